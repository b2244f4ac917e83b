/*
 * Path helpers: one wraps a path in a ResourceFile fed by a ConnectorSource on the same path, and
 * one tests for the "resource:" prefix.
 */
package unnamed;

import multime.MultiME;

public final class ResourceUtil {

    static {
        MultiME.classLoaded("cy");
    }

    public static final ResourceFile createSource(String path) {
        return new ResourceFile(path, new ConnectorSource(path), false);
    } 

    public static final boolean isResourcePath(String path) {
        return path.startsWith("resource:");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cy");
    }

    public static void staticSuperCleaningRoutine() {}
}
