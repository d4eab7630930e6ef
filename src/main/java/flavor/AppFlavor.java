/*
 * All three constants are final and set to the standard flavor, so the brand is fixed when
 * compiled and none of them holds the other enum value.
 */
package flavor;

/**
 * The brand this build carries. The standard brand is built here; the viebrockhaus brand (a
 * partner's) hides the weather links and adds a support menu item.
 */
public class AppFlavor {

    public enum Flavor {
        standard,
        viebrockhaus
    }

    public static final Flavor defaultFlavor = Flavor.standard;
    public static final Flavor flavor = defaultFlavor;
    public static final Flavor current = defaultFlavor;

    private AppFlavor() {
    }
}
