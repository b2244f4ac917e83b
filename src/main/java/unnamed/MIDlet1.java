/*
 * Application entry that builds the shared Common and Displayable1 objects on first start and
 * tears the display down on exit. quit destroys and notifies in one step, and runLater defers that
 * quit to the display's serial queue through run.
 */
package unnamed;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class MIDlet1
extends FakeMIDlet
implements Runnable {

    public static MIDlet1 instance;
    public static Displayable1 displayable = null;
    public static TCPMan textCodec = null;
    public boolean paused = false;
    public static Common common = null;

    public MIDlet1() {
        System.gc();
        MIDlet1.instance = this;
    }

    @Override
    public void startApp() {
        // A resume after pauseApp keeps the existing objects; only the first start creates them,
        // Common before Displayable1.
        if (this.paused) {
            this.paused = false;
        } else {
            hxshared.collectGarbage();
            Common.setBrightness(10);
            MIDlet1.common = new Common();
            hxshared.collectGarbage();
            MIDlet1.displayable = new Displayable1();
        }
    }

    @Override
    public void pauseApp() {
        this.paused = true;
        MIDlet1.displayable.resetSlideshow();
    }

    @Override
    public void destroyApp(boolean bl) {
        MIDlet1.displayable.shutdown();
        FakeDisplay.getDisplay(this).setCurrent(null);
        MIDlet1.displayable = null;
    }

    /**
     * Clears instance afterwards, so runLater needs a live instance and must be called before
     * quit.
     */
    public static void quit() {
        MIDlet1.instance.destroyApp(true);
        MIDlet1.instance.notifyDestroyed();
        instance = null;
    }

    public static void runLater() {
        FakeDisplay.getDisplay(MIDlet1.instance).callSerially(MIDlet1.instance);
    }

    /**
     * Invoked from the serial queue set up by runLater, so quitting takes place on the display's
     * event thread rather than the caller's.
     */
    @Override
    public void run() {
        MIDlet1.quit();
    }

    static {
        MultiME.classLoaded("MIDlet1");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("MIDlet1");
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
        displayable = null;
        textCodec = null;
        common = null;
    }
}
