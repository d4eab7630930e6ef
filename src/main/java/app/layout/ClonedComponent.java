/*
 * BaseComponent subclass that is constructed only from another BaseComponent.
 */
package app.layout;

import com.evnelio.common.models.layout.BaseComponent;

public class ClonedComponent extends BaseComponent {
    public ClonedComponent(BaseComponent component) {
        super(component);
    }
}
