package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserParts.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import com.sun.net.httpserver.HttpServer;

import multime.Suite;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.ReaderHttpServer;

/**
 * Downloads (db) of a page's links from the run's HTTP stand-in into the folder chosen in the
 * file manager, started and cancelled with the soft keys.
 */
public class BrowserDownloadTest {
    static final java.util.List<String> LINKS = new java.util.ArrayList<>(Arrays.asList("f.bin", "moved", "a.bin", "b.bin", "slow"));
    static String base;
    static byte[] data = new byte[20000];
    static byte[] a = new byte[3000];
    static byte[] b = new byte[4000];
    static CountDownLatch sent = new CountDownLatch(1);
    static CountDownLatch release = new CountDownLatch(1);

    @BeforeClass
    public static void begin() throws Exception {
        File site = Files.createTempDirectory(new File("target").toPath(), "site").toFile();
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7 + 1);
        }
        Arrays.fill(a, (byte) 'a');
        Arrays.fill(b, (byte) 'b');
        Files.write(new File(site, "f.bin").toPath(), data);
        Files.write(new File(site, "a.bin").toPath(), a);
        Files.write(new File(site, "b.bin").toPath(), b);
        HttpServer server = ReaderHttpServer.start(0, site);
        // A relative redirect, then one to an absolute path.
        server.createContext("/moved", exchange -> redirect(exchange, "sub/moved"));
        server.createContext("/sub/", exchange -> redirect(exchange, "/f.bin"));
        // The body (asked for with a range) stops after 1000 bytes until the test lets it go on.
        server.createContext("/slow", exchange -> {
            boolean body = exchange.getRequestHeaders().getFirst("Range") != null;
            exchange.sendResponseHeaders(200, data.length);
            try {
                exchange.getResponseBody().write(data, 0, body ? 1000 : data.length);
                exchange.getResponseBody().flush();
                if (body) {
                    sent.countDown();
                    release.await(10, TimeUnit.SECONDS);
                    exchange.getResponseBody().write(data, 1000, data.length - 1000);
                }
            } catch (IOException | InterruptedException e) {
            }
            exchange.close();
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // A host whose address has no path redirects to one on itself.
        HttpServer bare = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/")) {
                redirect(exchange, "/f.bin");
                return;
            }
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        bare.start();
        LINKS.add("http://127.0.0.1:" + bare.getAddress().getPort());
        File folder = Files.createTempDirectory(new File("target").toPath(), "pages").toFile();
        StringBuffer html = new StringBuffer("<html><head><title>Files</title></head><body>");
        for (String link : LINKS) {
            html.append("<a href=\"").append(link).append("\">").append(link).append("</a><br>");
        }
        Files.write(new File(folder, "links.html").toPath(), html.append("</body></html>").toString().getBytes("UTF-8"));
        int port = pages.PageServer.start(0, folder).getAddress().getPort();
        Suite.start();
        drive();
        start();
        Browser2.serverAddress = "127.0.0.1:" + port;
    }

    static void redirect(com.sun.net.httpserver.HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** Loads that page into the view, as the action whose address it is does. */
    static void load(String url) throws Exception {
        canvas.currentPage2.load(url, false, true, null, null);
        loaded();
    }

    /**
     * Opens the menu panel and closes it again: that also drops the sub-panel that db's openings
     * of its pages leave with the blank StringTable, which would take the keys.
     */
    static void menuClosed(boolean open) throws Exception {
        if (open) {
            menu();
        }
        for (int i = 0; i < 5 && canvas.hasOverlay; i++) {
            key(Canvas.LEFT);
        }
    }

    /**
     * Follows the link to that file on the page of links, opens the menu and the download page
     * (StringTable 60 + "2": the blank table leaves the test to load it, as its action does),
     * chooses the folder c/ in the file manager (mode 1, whose choice reopens that page), closes
     * the menu and starts with the download page's left soft key.
     */
    static void download(String file) throws Exception {
        load(base + "links.html");
        menuClosed(true);
        for (int i = 0; i <= LINKS.indexOf(file); i++) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
        menu();
        load(StringTable.getString(60) + "2");
        files(1).editSelected();
        menuClosed(false);
        key(-6);
    }

    static byte[] saved(String name, int length) throws Exception {
        File f = new File(drive(), name);
        for (int i = 0; i < 200 && (Browser2.offline || f.length() != length); i++) {
            Thread.sleep(25);
        }
        return Files.readAllBytes(f.toPath());
    }

    static byte[] saved(int length) throws Exception {
        return saved("f.bin", length);
    }

    /** The entry of the download history (81) with that address chosen. */
    static List history(String url) throws Exception {
        canvas.engine.downloader.showHistory();
        List history = (List) await(List.class);
        for (int i = 0; i < history.size(); i++) {
            if (history.getString(i).equals(url)) {
                history.setSelectedIndex(i, true);
            }
        }
        return history;
    }

    @Test
    public void theDownloadPageTakesTheAddressOfTheLinkFollowed() throws Exception {
        new File(drive(), "a.bin").delete();
        download("a.bin");
        // drawn by the download painter
        assertEquals(StringTable.getString(79), canvas.currentPage2.page.getKind());
        assertArrayEquals(a, saved("a.bin", a.length));
    }

    @Test
    public void theProgressPageCancelsWithItsRightSoftKey() throws Exception {
        File f = new File(drive(), "slow");
        f.delete();
        download("slow");
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        // The page db shows the progress on (StringTable 79), as its action loads it.
        load(StringTable.getString(79));
        assertEquals(StringTable.getString(79), canvas.currentPage2.page.getKind());
        key(-7);
        release.countDown();
        // Cancelled, the page no longer offers cancel: the right soft key goes back.
        for (int i = 0; i < 200 && canvas.lastMenu == BaseCanvas.addressButton; i++) {
            Thread.sleep(25);
        }
        key(-7);
        for (int i = 0; i < 200 && Browser2.offline; i++) {
            Thread.sleep(25);
        }
        assertTrue(f.length() + " bytes", f.length() < data.length);
    }

    @Test
    public void theEntryChosenInTheHistoryIsTheOneFetched() throws Exception {
        new File(drive(), "a.bin").delete();
        new File(drive(), "b.bin").delete();
        download("a.bin");
        saved("a.bin", a.length);
        download("b.bin");
        saved("b.bin", b.length);
        new File(drive(), "a.bin").delete();
        new File(drive(), "b.bin").delete();
        List history = history(base + "a.bin");
        Field select = List.class.getDeclaredField("selCommand");
        select.setAccessible(true);
        canvas.engine.downloader.commandAction((Command) select.get(history), history);
        press(Command.BACK);
        key(-6);
        assertArrayEquals(a, saved("a.bin", a.length));
        assertFalse(new File(drive(), "b.bin").exists());
    }

    @Test
    public void downloadFollowsRelativeAndAbsoluteRedirectsAndKeepsTheHistory() throws Exception {
        new File(drive(), "f.bin").delete();
        download("moved");
        assertArrayEquals(data, saved(data.length));
        List history = history(base + "f.bin");
        assertEquals(base + "f.bin", history.getString(history.getSelectedIndex()));
        press(Command.SCREEN, 2);
        assertFalse(db.history.contains(base + "f.bin"));
        new File(drive(), "f.bin").delete();
        download(LINKS.get(5));
        assertArrayEquals(data, saved(data.length));
    }

    @Test
    public void resumeAsksForTheRestOnly() throws Exception {
        Files.write(new File(drive(), "f.bin").toPath(), new byte[5000]);
        Browser2.loading = true;
        try {
            download("f.bin");
            byte[] got = saved(data.length);
            assertArrayEquals(new byte[5000], Arrays.copyOf(got, 5000));
            assertArrayEquals(Arrays.copyOfRange(data, 5000, data.length), Arrays.copyOfRange(got, 5000, got.length));
        } finally {
            Browser2.loading = false;
        }
    }

    @Test
    public void anExistingFileIsOverwrittenOnlyWhenConfirmed() throws Exception {
        Files.write(new File(drive(), "f.bin").toPath(), new byte[5]);
        download("f.bin");
        await(Form.class);
        press(Command.CANCEL);
        assertEquals(5, saved(5).length);
        download("f.bin");
        await(Form.class);
        press(Command.OK);
        assertArrayEquals(data, saved(data.length));
    }
}
