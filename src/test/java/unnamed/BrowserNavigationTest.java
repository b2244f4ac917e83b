/*
 * Tests back, reload and stop on the browser canvas against an HttpServer on a free local port.
 * Page addresses keep the pages.test host while Browser2.serverAddress points at the local server,
 * and every request gets the same small page in the tag format the page view reads. The server
 * counts requests for the reload test and holds any request whose query ends in /slow until the
 * release latch opens, which keeps a load running for the stop test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** Back, reload and stop through the canvas's soft keys and commands, against a local page server. */
public class BrowserNavigationTest {
    static String base;
    static final AtomicInteger requests = new AtomicInteger();
    /**
     * Opened once, by stopEndsTheLoad; later /slow requests are not held.
     */
    static final CountDownLatch release = new CountDownLatch(1);
    static BaseCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, read back below for serverAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            if (exchange.getRequestURI().getQuery().endsWith("/slow")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            }
            // One record: tag 'T', a two-byte length of 2 with its high byte first, then the text
            // "hi".
            byte[] page = {'T', 0, 0, 2, 'h', 'i'};
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        base = "http://pages.test/";
        canvas = BrowserParts.start();
        Browser2.serverAddress = "127.0.0.1:" + server.getAddress().getPort();
    }

    static void open(String path) throws Exception {
        canvas.currentPage2.load(base + path, false, true, null, null);
        // Polls up to 100 times at 50 ms, about five seconds, then refreshes the soft keys so they
        // fit the page now shown.
        for (int i = 0; i < 100 && canvas.currentPage2.isLoading(); i++) {
            Thread.sleep(50);
        }
        canvas.updateSoftKeys();
    }

    @Test
    public void backReturnsToThePreviousPage() throws Exception {
        open("a");
        open("b");
        // With the load finished, -7 goes back one page, from b to a.
        canvas.__keyPressed(-7);
        canvas.__keyReleased(-7);
        assertEquals(base + "a", canvas.currentPage2.page.getUrl());
    }

    @Test
    public void reloadFetchesThePageAgain() throws Exception {
        open("c");
        int before = requests.get();
        // gameOverScreen sent to the canvas reloads the current page, shown by one more request at
        // the server.
        canvas.commandAction(BaseCanvas.gameOverScreen, canvas);
        for (int i = 0; i < 100 && requests.get() == before; i++) {
            Thread.sleep(50);
        }
        assertEquals(before + 1, requests.get());
        assertEquals(base + "c", canvas.currentPage2.page.getUrl());
    }

    @Test
    public void stopEndsTheLoad() throws Exception {
        canvas.currentPage2.load(base + "slow", false, true, null, null);
        canvas.updateSoftKeys();
        assertTrue(canvas.currentPage2.isLoading());
        // While a load runs, the same key -7 stops it instead of going back.
        canvas.__keyPressed(-7);
        canvas.__keyReleased(-7);
        // Lets the held request finish so the server thread is not left waiting.
        release.countDown();
        assertFalse(canvas.currentPage2.isLoading());
    }
}
