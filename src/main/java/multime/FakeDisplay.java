package multime;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * One application's view of the display: it keeps the application's screen, and shows it while
 * that application is in front.
 */
public class FakeDisplay {
    private final FakeMIDlet app;
    Displayable current;

    private FakeDisplay(FakeMIDlet app) {
        this.app = app;
    }

    public static FakeDisplay getDisplay(FakeMIDlet m) {
        if (m.display == null) {
            m.display = new FakeDisplay(m);
        }
        return m.display;
    }

    private static Display real() {
        return Display.getDisplay(MultiME.instance);
    }

    /** A null screen leaves the current one unchanged. */
    public void setCurrent(Displayable d) {
        if (d != null) {
            current = d;
            if (MultiME.front == app) {
                real().setCurrent(d);
            }
        }
    }

    public void setCurrent(final Alert alert, final Displayable next) {
        current = next;
        if (MultiME.front == app) {
            // The display shows a screen later, through its event queue, but an alert at once:
            // queued as well, the alert comes after the screens set before it.
            real().callSerially(new Runnable() {
                public void run() {
                    real().setCurrent(alert, next);
                }
            });
        }
    }

    public Displayable getCurrent() {
        return current;
    }

    public void callSerially(Runnable r) {
        real().callSerially(r);
    }

    public boolean vibrate(int duration) {
        return real().vibrate(duration);
    }

    public boolean flashBacklight(int duration) {
        return real().flashBacklight(duration);
    }

    public boolean isColor() {
        return real().isColor();
    }

    public int numColors() {
        return real().numColors();
    }

    public int numAlphaLevels() {
        return real().numAlphaLevels();
    }
}
