/*
 * Abstract resolver that turns an Intent into an asynchronous DeepLink task; the concrete resolver
 * is looked up by class in a component container, by default the shared one.
 */
package app.deeplink;

import android.content.Intent;

import tasks.Task;

import components.ComponentContainer;

public abstract class DeepLinkResolver {

    public abstract Task<DeepLink> resolve(Intent intent);

    public synchronized static DeepLinkResolver getInstance() {
        return fromContainer(ComponentContainer.getInstance());
    }

    public synchronized static DeepLinkResolver fromContainer(ComponentContainer container) {
        return container.get(DeepLinkResolver.class);
    }

}
