package multime;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import multime.misc.PublicKeys;

/**
 * The suite's one MIDlet: it lists the hosted applications, starts the chosen one in front and
 * shows the list again when that application ends.
 */
public class MultiME extends MIDlet implements CommandListener {
    static final String[] APPS = {"agent.JAgent", "unnamed.MIDlet1", "unnamed.Browser", "unnamed.SMSSend"};

    public static PrintStream out = System.out;
    /** Tags of the classes loaded so far, in order. */
    static final Vector loaded = new Vector();
    static MultiME instance;
    /** The application in front, or null while the list is shown. */
    static FakeMIDlet front;
    private static boolean started;

    final List list = new List("MultiME", List.IMPLICIT, APPS, null);
    private final Command exit = new Command("Exit", Command.EXIT, 1);

    public MultiME() {
        instance = this;
        list.addCommand(exit);
        list.setCommandListener(this);
    }

    protected void startApp() {
        if (front == null) {
            Display.getDisplay(this).setCurrent(list);
        } else {
            Display.getDisplay(this).setCurrent(front.display.current);
            front.startApp();
        }
    }

    protected void pauseApp() {
        if (front != null && started) {
            front.pauseApp();
        }
    }

    protected void destroyApp(boolean unconditional) {
        FakeMIDlet app = front;
        if (app != null) {
            try {
                app.destroyApp(true);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        front = null;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exit) {
            destroyApp(true);
            notifyDestroyed();
        } else if (c == List.SELECT_COMMAND) {
            launch(APPS[list.getSelectedIndex()]);
        }
    }

    /** Creates the application of the given class in front and starts it. */
    void launch(String name) {
        Display display = Display.getDisplay(this);
        try {
            started = false;
            // The new application is in front from its constructor on, so the screens it sets there show.
            ((FakeMIDlet) Class.forName(name).newInstance()).startApp();
            started = true;
        } catch (Throwable t) {
            t.printStackTrace();
            front = null;
            display.setCurrent(new Alert(name, t.toString(), null, AlertType.ERROR), list);
        }
    }

    static void closed(FakeMIDlet app) {
        if (front == app) {
            front = null;
            Display.getDisplay(instance).setCurrent(instance.list);
        }
    }

    /** The container has no commands on the applications' screens: their commands stay theirs. */
    public static boolean previewCommandAction(javax.microedition.lcdui.CommandListener l, Command c, Displayable d) {
        return false;
    }

    public static void globalKeyPressed(PublicKeys canvas, int keyCode) {
        canvas.__keyPressed(keyCode);
    }

    public static void globalKeyReleased(PublicKeys canvas, int keyCode) {
        canvas.__keyReleased(keyCode);
    }

    public static void globalKeyRepeated(PublicKeys canvas, int keyCode) {
        canvas.__keyRepeated(keyCode);
    }

    public static void classLoaded(String tag) {
        loaded.addElement(tag);
    }

    private static String absolute(String path) {
        return path.startsWith("/") ? path : "/" + path;
    }

    public static Image createImage(String path, String tag) throws IOException {
        return Image.createImage(absolute(path));
    }

    /** Null when the resource is missing. */
    public static InputStream getResourceAsStream(Class c, String path, String tag) {
        return c.getResourceAsStream(absolute(path));
    }

    public static RecordStore openRecordStore(String name, boolean create, String tag)
            throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
        return RecordStore.openRecordStore(name, create);
    }

    public static void deleteRecordStore(String name, String tag)
            throws RecordStoreException, RecordStoreNotFoundException {
        RecordStore.deleteRecordStore(name);
    }

    public static String[] listRecordStores(String tag) {
        return RecordStore.listRecordStores();
    }
}
