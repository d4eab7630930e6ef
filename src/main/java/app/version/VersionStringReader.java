package app.version;

import kotlin.KotlinVersion;

public final class VersionStringReader {

    // Returns null when the class holding the version is not on the classpath.
    public static String getVersionString() {
        try {
            // Reading this field loads its class, which throws NoClassDefFoundError when absent.
            return KotlinVersion.CURRENT.toString();
        }
        catch (NoClassDefFoundError e) {
            return null;
        }
    }

}
