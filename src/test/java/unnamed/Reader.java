package unnamed;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import multime.Suite;

/** Drives the text reader in the suite: its card folder, its keys, menus and forms. */
class Reader {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, CANCEL = -7, INFO = '0', GOTO = '4', SEARCH = '5', ROTATE = '7';

    /** The memory card folder MicroEmulator serves as file:///e/. */
    static File card() {
        Suite.start();
        File f = new File(System.getProperty("user.home"), ".microemulator/filesystem/e");
        f.mkdirs();
        return f;
    }

    static void put(String name, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(card(), name))) {
            out.write(data);
        }
    }

    /** Starts the suite and chooses the reader in its list, then waits for the first page. */
    static void start() throws Exception {
        Suite.start();
        card();
        Suite.choose("unnamed.MIDlet1");
        idle();
    }

    static boolean idle(int task) {
        return Displayable1.task == task && Displayable1.pendingKey == 0 && Displayable1.pageLoader != null
                && Displayable1.pageLoader.isIdle() && (task != 0 || Displayable1.currentFile != null);
    }

    static void waitFor(int task) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        do {
            Thread.sleep(60);
        } while (!(idle(task) && idle(task)) && System.currentTimeMillis() < end);
        if (!idle(task)) {
            throw new AssertionError("task " + Displayable1.task + "/" + Displayable1.subTask + " instead of " + task);
        }
        Thread.sleep(60);
    }

    /** Waits until the reader shows a page and nothing is pending. */
    static void idle() throws Exception {
        waitFor(0);
    }

    /** Presses keys on the reader's canvas, as the container forwards them. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            Thread.sleep(60);
            MIDlet1.displayable.__keyPressed(key);
            Thread.sleep(60);
            long end = System.currentTimeMillis() + 20000;
            while (Displayable1.pendingKey != 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
    }

    /** Presses keys in a menu and waits until the menu has handled them. */
    static void menu(int... keys) throws Exception {
        press(keys);
        waitFor(3);
    }

    /** Moves the menu selection to the row. */
    static void moveTo(int row) throws Exception {
        while (TMenu.selectedRow + TMenu.scrollOffset != row) {
            menu(TMenu.selectedRow + TMenu.scrollOffset < row ? DOWN : UP);
        }
    }

    /** Moves the menu selection to the row and chooses it. */
    static void choose(int row) throws Exception {
        moveTo(row);
        press(SELECT);
    }

    /** Fills the shown input form and answers it with OK (or Back). */
    static Displayable form() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!(Displayable1.task == 21 && Suite.current() instanceof Form) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return Suite.current();
    }

    static void answer(String text, boolean ok) throws Exception {
        Displayable form = form();
        if (text != null) {
            TInputForm.inputField.setString(text);
        }
        MIDlet1.displayable.commandAction(new Command("", ok ? Command.OK : Command.BACK, 1), form);
    }

    /** Opens a book the way the file browser does, at its start. */
    static void open(String path) throws Exception {
        Displayable1.openPath(path);
        idle();
        if (Displayable1.position != 0) {
            press(GOTO);
            answer("1", true);
            idle();
        }
    }

    static String text() {
        return Displayable1.readPageText();
    }
}
