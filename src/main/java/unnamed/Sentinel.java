package unnamed;

import multime.MultiME;

/**
 * Marker class used as the constructor parameter of DataBlock.
 *
 */
public final class Sentinel {

    static {
        MultiME.classLoaded("cn");
    }

    /**
     * Creates a new instance of the class.
     */
    public Sentinel() {
    }

    /**
     * This records the class as loaded again. The static block does the same.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cn");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
