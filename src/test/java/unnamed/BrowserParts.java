package unnamed;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import com.sun.net.httpserver.HttpServer;

import multime.Suite;

/** Drives the browser's support classes as its canvas joins them. */
class BrowserParts {
    static BaseCanvas canvas;

    /** Chooses the browser in the container's list and waits for its first page screen. */
    static BaseCanvas start() throws Exception {
        Suite.choose("unnamed.Browser");
        for (int i = 0; i < 100 && (Browser.game == null || !Browser.game.fullyLoaded); i++) {
            Thread.sleep(100);
        }
        return canvas = Browser.game;
    }

    /**
     * Opens the menu panel with the left soft key, where the user picks the actions: the blank
     * StringTable sends each message of the actions to a sub-panel of the open panel.
     */
    static void menu() {
        if (!canvas.hasOverlay) {
            canvas.__keyPressed(-6);
            canvas.__keyReleased(-6);
        }
    }

    static String site;

    /**
     * Loads a page from a local server, so that the canvas has a current page: one text of that
     * many letters, in the tag format the page view reads.
     */
    static void page(String path, int letters) throws Exception {
        if (site == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String query = exchange.getRequestURI().getQuery();
                int n = Integer.parseInt(query.substring(query.lastIndexOf('?') + 1));
                byte[] page = new byte[4 + n];
                Arrays.fill(page, (byte) 'x');
                page[0] = 'T';
                page[1] = 0;
                page[2] = (byte) (n >> 8);
                page[3] = (byte) n;
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            server.start();
            site = "http://pages.test/";
            Browser2.serverAddress = "127.0.0.1:" + server.getAddress().getPort();
        }
        canvas.currentPage2.load(site + path + "?" + letters, false, true, null, null);
        for (int i = 0; i < 100 && canvas.currentPage2.isLoading(); i++) {
            Thread.sleep(50);
        }
    }

    static void page() throws Exception {
        page("p", 2);
    }

    /** The folder MicroEmulator serves as file:///c/. */
    static File drive() {
        File f = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        f.mkdirs();
        return f;
    }

    /** Waits until the screen shown is of that kind. */
    static Displayable await(Class<?> kind) throws Exception {
        for (int i = 0; i < 200 && !kind.isInstance(Suite.current()); i++) {
            Thread.sleep(25);
        }
        return Suite.current();
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Waits until the file manager's worker has ended. */
    static FileBrowser idle() throws Exception {
        FileBrowser files = canvas.engine.fileBrowser;
        for (int i = 0; i < 200 && files != null && files.worker != null; i++) {
            Thread.sleep(25);
        }
        Suite.current();
        return files;
    }

    /** The file manager in that mode, gone up to the drives and into the drive c/. */
    static FileBrowser files(int mode) throws Exception {
        canvas.engine.setConnectionMode(mode);
        FileBrowser files = idle();
        while (!FileBrowser.isAtRoot()) {
            files.openEntry("..");
            idle();
        }
        files.openEntry("c/");
        return idle();
    }

    /** Waits while the page view loads, then sets the soft keys of its page. */
    static void loaded() throws Exception {
        for (int i = 0; i < 100 && canvas.currentPage2.isLoading(); i++) {
            Thread.sleep(50);
        }
        canvas.updateSoftKeys();
    }

    /** Presses and releases a key on the canvas: a game action, or a key code below 0. */
    static void key(int action) throws Exception {
        int code = action < 0 ? action : canvas.getKeyCode(action);
        canvas.__keyPressed(code);
        canvas.__keyReleased(code);
        loaded();
    }

    /** Chooses the command of that type on the shown screen (the labels are blank). */
    static void press(int type) throws Exception {
        press(type, -1);
    }

    /** The same, where several commands share the type: the one of that priority. */
    static void press(int type, int priority) throws Exception {
        Displayable d = Suite.current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector) commands.invoke(d)) {
            if (((Command) c).getCommandType() == type && (priority < 0 || ((Command) c).getPriority() == priority)) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command of type " + type + " on " + d);
    }
}
