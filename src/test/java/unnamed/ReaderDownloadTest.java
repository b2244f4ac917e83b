/*
 * Tests the reader's download and web search against ReaderHttpServer, which serves a web folder
 * in the home folder. The setup writes one HTML page with CRLF line ends, an &nbsp; and a percent
 * sign, points the JVM's HTTP proxy at the same server so the search host is reached there, and
 * starts the reader. Each download goes through the file browser menu: row 1 opens a form whose
 * suffix field takes the start byte, then the URL and the name to save as are answered in turn.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Reader.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stub.ReaderHttpServer;

/** Downloads from a local HTTP server, with resume and HTML stripped, and the web search. */
public class ReaderDownloadTest {
    static HttpServer server;
    static String host;

    @BeforeClass
    public static void startReader() throws Exception {
        // card() is .microemulator/filesystem/e in the home folder, so three parents up is the
        // home folder itself.
        File web = new File(card().getParentFile().getParentFile().getParentFile(), "web");
        web.mkdirs();
        Files.write(new File(web, "page.html").toPath(),
                "<html><body><p>Hello world</p>\r\n<p>Second&nbsp;paragraph with 50% more words.</p></body></html>\r\n".getBytes("ISO-8859-1"));
        server = ReaderHttpServer.start(0, web);
        host = "127.0.0.1:" + server.getAddress().getPort();
        // the search host of the code is reached through the proxy setting, which points here
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        start();
    }

    static String saved(String name) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the saved text is checked byte for byte.
        return new String(Files.readAllBytes(new File(Reader.card(), name).toPath()), "ISO-8859-1");
    }

    static void download(String url, String from, String saveAs) throws Exception {
        ReaderFilesTest.browse();
        choose(1);
        form();
        TInputForm.suffixField.setString(from);
        answer(url, true);
        // A null answer leaves the proposed name as it is, page.txt for page.html in the first
        // test.
        answer(saveAs, true);
        idle();
    }

    @Test
    public void downloadsAPageWithoutItsTagsAndResumesIt() throws Exception {
        download(host + "/page.html", "0", null);
        assertEquals("page.txt", Displayable1.currentPath);
        String saved = saved("page.txt");
        // The file starts with a Source line: the URL, '!' and the start byte.
        assertTrue(saved, saved.startsWith("Source: http://" + host + "/page.html!0\r\n"));
        assertTrue(saved, saved.contains("Hello world"));
        // The &nbsp; entity is dropped, joining the two words, while the percent sign stays.
        assertTrue(saved, saved.contains("Secondparagraph with 50% more words."));
        assertFalse(saved, saved.contains("<"));
        assertTrue(text().startsWith("Source:"));

        download(host + "/page.html", "40", "rest");
        assertEquals("rest.txt", Displayable1.currentPath);
        saved = saved("rest.txt");
        assertTrue(saved, saved.contains("Resumed at byte: 40"));
        // The first 40 bytes end with "<p>Secon", so the resumed text begins at "dparagraph".
        assertTrue(saved, saved.contains("\r\n\r\ndparagraph with 50% more words."));
        assertFalse(saved, saved.contains("Hello"));
    }

    @Test
    public void searchesTheWebIntoSearchTxt() throws Exception {
        ReaderFilesTest.browse();
        choose(2);
        // Row 2 of the file browser is the web search; its result is saved as search.txt.
        answer("50% more", true);
        idle();
        assertEquals("search.txt", Displayable1.currentPath);
        String found = saved("search.txt");
        assertTrue(found, found.contains("http://www.search.example/page.html"));
        assertTrue(found, found.contains("Secondparagraph with 50% more words."));
    }
}
