package multime;

import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/** Starts the suite once per test JVM in MicroEmulator headless, with its home in target/test-home. */
public class Suite {
    public static MultiME start() {
        if (MultiME.instance == null) {
            File home = new File("target/test-home/" + System.nanoTime());
            home.mkdirs();
            System.setProperty("user.home", home.getAbsolutePath());
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "multime.MultiME",
                    "--propertiesjad", "multime.jad"});
        }
        return MultiME.instance;
    }

    /** The screen shown once the display has handled what is queued before this call. */
    public static Displayable current() {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        Display display = Display.getDisplay(MultiME.instance);
        display.callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return display.getCurrent();
    }

    /** Chooses the application of that class in the container's list, as a user would. */
    public static void choose(String app) {
        List list = start().list;
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(app)) {
                list.setSelectedIndex(i, true);
                MultiME.instance.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new IllegalArgumentException(app);
    }
}
