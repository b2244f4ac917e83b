package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.BrowserParts.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import com.sun.net.httpserver.HttpServer;

import multime.Suite;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.ReaderHttpServer;

/** Downloads (db) from the run's HTTP stand-in into the folder chosen in the file manager. */
public class BrowserDownloadTest {
    static String base;
    static byte[] data = new byte[20000];

    @BeforeClass
    public static void begin() throws Exception {
        File site = Files.createTempDirectory(new File("target").toPath(), "site").toFile();
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7 + 1);
        }
        Files.write(new File(site, "f.bin").toPath(), data);
        HttpServer server = ReaderHttpServer.start(0, site);
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", "f.bin");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Suite.start();
        drive();
        start();
    }

    /**
     * The address of the page's link, the folder chosen in the file manager (mode 1, whose choice
     * reopens the download page), then the download page's start soft key.
     */
    static void download(String path) throws Exception {
        Browser2.currentUrl = base + path;
        canvas.engine.saveCurrentUrl();
        FileBrowser files = files(1);
        menu();
        files.editSelected();
        canvas.commandAction(BaseCanvas.battleScreen, canvas);
    }

    static byte[] saved(int length) throws Exception {
        File f = new File(drive(), "f.bin");
        for (int i = 0; i < 200 && (Browser2.offline || f.length() != length); i++) {
            Thread.sleep(25);
        }
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void downloadFollowsARedirectAndKeepsTheHistory() throws Exception {
        new File(drive(), "f.bin").delete();
        download("moved");
        assertArrayEquals(data, saved(data.length));
        canvas.engine.parser.showHistory();
        List history = (List) Suite.current();
        assertEquals(base + "f.bin", history.getString(0));
        press(Command.SCREEN, 2);
        assertEquals(0, db.history.size());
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
