package unnamed;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

/**
 * The display light. MIDP 2.0 can only switch it on and off (Display.flashBacklight), so it is
 * supported without levels: any level above 0 is on.
 */
public class TLightController {
    private static TLightController instance;
    private FakeMIDlet midlet;

    static {
        MultiME.classLoaded("TLightController");
    }

    private TLightController(FakeMIDlet midlet) {
        this.midlet = midlet;
    }

    public static TLightController getInstance(FakeMIDlet midlet) {
        if (instance == null || instance.midlet != midlet) {
            instance = new TLightController(midlet);
        }
        return instance;
    }

    public boolean isSupported() {
        return true;
    }

    // Whether levels between off and full can be set
    public boolean isEnabled() {
        return false;
    }

    // level 0..255
    public void setLevel(int level) {
        FakeDisplay.getDisplay(this.midlet).flashBacklight(level > 0 ? Integer.MAX_VALUE : 0);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TLightController");
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
    }
}
