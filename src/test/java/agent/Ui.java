package agent;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import multime.MultiME;
import multime.Suite;
import multime.misc.PublicKeys;

/** Drives the client as a user would: chooses it in the suite, picks rows, presses keys and commands. */
class Ui {
    /** Chooses the client in the container's list; returns the screen it shows. */
    static Displayable start() {
        Suite.choose("agent.JAgent");
        return Suite.current();
    }

    /** The shown screen, as the given type. */
    static <T> T shown(Class<T> type) {
        Displayable d = Suite.current();
        assertTrue("shown: " + d, type.isInstance(d));
        return type.cast(d);
    }

    /** The list shown. */
    static ItemListCanvas list() {
        return shown(ItemListCanvas.class);
    }

    /** The row of the list whose text is text, else the first that holds it, or -1. */
    static int row(ItemListCanvas list, String text) {
        int holding = -1;
        for (int i = list.items.size() - 1; i >= 0; i--) {
            Vector parts = ((ListItem) list.items.elementAt(i)).parts;
            for (int j = 0; j < parts.size(); j++) {
                if (parts.elementAt(j) instanceof String) {
                    String s = (String) parts.elementAt(j);
                    if (s.equals(text)) {
                        return i;
                    }
                    if (s.indexOf(text) >= 0) {
                        holding = i;
                    }
                }
            }
        }
        return holding;
    }

    /** The texts of the list's rows, one a line. */
    static String text(ItemListCanvas list) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.items.size(); i++) {
            Vector parts = ((ListItem) list.items.elementAt(i)).parts;
            for (int j = 0; j < parts.size(); j++) {
                if (parts.elementAt(j) instanceof String) {
                    sb.append(parts.elementAt(j));
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** The text of the list's header. */
    static String header(ItemListCanvas list) {
        return (String) list.header.parts.lastElement();
    }

    /** Moves the shown list's selection to the row holding text with the UP and DOWN keys. */
    static ItemListCanvas select(String text) {
        ItemListCanvas list = list();
        int row = row(list, text);
        assertTrue(text + " in\n" + text(list), row >= 0);
        for (int i = 0; i < 100 && list.selected != row; i++) {
            key(list, list.getKeyCode(list.selected < row ? Canvas.DOWN : Canvas.UP));
        }
        assertEquals(row, list.selected);
        return list;
    }

    /** Selects the shown list's row holding text and presses FIRE on it. */
    static void pick(String text) {
        ItemListCanvas list = select(text);
        key(list, list.getKeyCode(Canvas.FIRE));
    }

    static void key(Canvas canvas, int keyCode) {
        MultiME.globalKeyPressed((PublicKeys) canvas, keyCode);
        MultiME.globalKeyReleased((PublicKeys) canvas, keyCode);
    }

    /** Holds the key down for longer than a second. */
    static void hold(Canvas canvas, int keyCode) throws InterruptedException {
        MultiME.globalKeyPressed((PublicKeys) canvas, keyCode);
        Thread.sleep(1300);
        MultiME.globalKeyReleased((PublicKeys) canvas, keyCode);
    }

    /** Presses the command labelled label on the shown screen. */
    static void press(String label) {
        Displayable d = Suite.current();
        try {
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
            commands.setAccessible(true);
            listener.setAccessible(true);
            Vector all = (Vector) commands.invoke(d);
            for (int i = 0; i < all.size(); i++) {
                Command c = (Command) all.elementAt(i);
                if (c.getLabel().equals(label)) {
                    ((CommandListener) listener.invoke(d)).commandAction(c, d);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        fail(label + " on " + d);
    }

    /** Types the values into the shown form's text fields in order; null leaves a field. */
    static void fill(String... values) {
        Form form = shown(Form.class);
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                ((TextField) form.get(i)).setString(values[i]);
            }
        }
    }

    /** Waits up to ten seconds for the condition. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what + " on " + Suite.current(), System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Leaves the client through the shown main menu's "Выход", which saves everything. */
    static void exit() {
        pick("Выход");
        assertNull(JAgent.instance);
    }
}
