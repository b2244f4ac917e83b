/*
 * Exercises the browser canvas against pages.PageServer serving src/test/resources/pages: reading
 * and following links, taps and drags, an error page, a form sent with its fields, the page cache
 * with compactHistory, bookmarks and the editor's clipboard. Each test loads a page through
 * currentPage2 and drives the canvas with keys, pointer events and commands, waiting through
 * BrowserParts.loaded after each step. Helpers reach the editor of the start page's field q, join
 * the labels of the page's records into lines, and read private commands of BaseCanvas by
 * reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import multime.Suite;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pages from the page-server stand-in, shown, followed, sent and kept, through the browser's canvas. */
public class BrowserPagesTest {
    static String base = "http://pages.test/";
    static BaseCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 picks a free port; URLs keep the pages.test host while serverAddress sends the
        // requests to this port.
        int port = pages.PageServer.start(0, new File("src/test/resources/pages")).getAddress().getPort();
        canvas = BrowserParts.start();
        Browser2.serverAddress = "127.0.0.1:" + port;
    }

    static void open(String page) throws Exception {
        canvas.currentPage2.load(base + page, false, true, null, null);
        BrowserParts.loaded();
    }

    static void down(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            BrowserParts.key(Canvas.DOWN);
        }
    }

    /** FIRE on the text field q of the start page: its editor. */
    static NumericTextBox editField() throws Exception {
        open("index.html");
        // One DOWN focuses the start page's link, as followsALink shows; the second reaches the
        // field, and FIRE opens its editor.
        down(2);
        BrowserParts.key(Canvas.FIRE);
        return (NumericTextBox) Suite.current();
    }

    static String lines() {
        StringBuffer sb = new StringBuffer();
        // One line per record, each ended by a newline, so the expected text in sendsAForm ends
        // with one too.
        for (int i = 0; i < canvas.currentPage2.page.records.size(); i++) {
            sb.append(canvas.currentPage2.page.getLabelAt(i)).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void followsALink() throws Exception {
        open("index.html");
        assertEquals("Start", canvas.currentPage2.page.getTitle());
        assertEquals("Welcome to the test pages.", canvas.currentPage2.page.getLabelAt(0));
        down(1);
        BrowserParts.key(Canvas.FIRE);
        assertEquals(base + "next.html", canvas.currentPage2.page.getUrl());
        assertEquals("Next", canvas.currentPage2.page.getTitle());
    }

    /** A tap on a line that is no link follows nothing, though a link has the focus. */
    @Test
    public void aTapOnTextFollowsNoLink() throws Exception {
        open("index.html");
        down(1);
        // Just inside the top of the page's first line, plain text, below the top offset and the
        // margin.
        int y = canvas.currentPage2.topOffset + canvas.currentPage2.marginY + 2;
        canvas.pointerPressed(20, y);
        canvas.pointerReleased(20, y);
        BrowserParts.loaded();
        assertEquals(base + "index.html", canvas.currentPage2.page.getUrl());
    }

    @Test
    public void missingPageIsAnError() throws Exception {
        open("missing.html");
        assertTrue(canvas.currentPage2.page.hasError);
        // An error page keeps no records.
        assertEquals(0, canvas.currentPage2.page.records.size());
        // Drawn by the page view, with its error text, and not as a download's progress.
        assertFalse(canvas.currentPage2.page.getKind().equals(StringTable.getString(79)));
    }

    @Test
    public void sendsAForm() throws Exception {
        NumericTextBox box = editField();
        box.setString("hello there");
        // Confirming returns to the page; the next two fields are fired in turn, the second
        // opening an OptionList whose first entry is chosen, and the last FIRE sends the form.
        canvas.commandAction(BaseCanvas.confirmScreen, box);
        down(1);
        BrowserParts.key(Canvas.FIRE);
        down(1);
        BrowserParts.key(Canvas.FIRE);
        OptionList options = (OptionList) Suite.current();
        options.setSelectedIndex(0, true);
        canvas.commandAction(List.SELECT_COMMAND, options);
        down(1);
        BrowserParts.key(Canvas.FIRE);
        assertEquals("Sent", canvas.currentPage2.page.getTitle());
        // The fields arrive in page order: q with its space kept, then all, size and the button
        // go.
        assertEquals("The form arrived:\nq=hello there\nall=yes\nsize=s\ngo=Send\n", lines());
    }

    @Test
    public void pageCacheKeepsThePageAndItsPlace() throws Exception {
        // compactHistory is static, so the finally block resets it for the other tests.
        BaseCanvas.compactHistory = true;
        try {
            open("long.html");
            down(8);
            int scrolled = canvas.currentPage2.scrollY;
            assertTrue(scrolled > 0);
            // Steps on until a record has the focus, since the eight steps may only have scrolled.
            while (canvas.currentPage2.selectedIndex < 0) {
                BrowserParts.key(Canvas.DOWN);
            }
            BrowserParts.key(Canvas.FIRE);
            assertEquals("Next", canvas.currentPage2.page.getTitle());
            int before = canvas.currentPage2.scrollY;
            // Back with -7; the long page comes from the cache with its records and its scroll
            // place, deeper than the new page's.
            BrowserParts.key(-7);
            assertTrue(canvas.currentPage2.page.fromCache);
            assertEquals("Long", canvas.currentPage2.page.getTitle());
            assertEquals("Line 40 of a long page.", canvas.currentPage2.page.getLabelAt(39));
            assertTrue(canvas.currentPage2.scrollY > before);
        } finally {
            BaseCanvas.compactHistory = false;
        }
    }

    /** The page scrolls with the pointer dragged on it. */
    @Test
    public void dragScrollsThePage() throws Exception {
        open("long.html");
        // Pressed 40 pixels below the top offset and dragged up 30, so the page scrolls down by
        // exactly 30.
        int y = canvas.currentPage2.topOffset + 40;
        canvas.pointerPressed(20, y);
        canvas.pointerDragged(20, y - 30);
        canvas.pointerReleased(20, y - 30);
        assertEquals(30, canvas.currentPage2.scrollY);
    }

    /** A command or screen of the canvas that it keeps to itself. */
    static Object own(String name) throws Exception {
        java.lang.reflect.Field f = BaseCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    @Test
    public void bookmarksAreAddedPickedAndDeleted() throws Exception {
        Browser2.optionsEnabled = true;
        NumericTextBox box = editField();
        // The editor's options command opens the bookmark list; closeCommand on it opens a form
        // for an address, and cancelTabCommand stores it as one more entry at the end.
        canvas.commandAction(BaseCanvas.optionsCommand, box);
        List list = (List) Suite.current();
        int count = list.size();
        canvas.commandAction((Command) own("closeCommand"), list);
        PagedTextBox form = (PagedTextBox) Suite.current();
        form.setString("www.pages.test");
        canvas.commandAction((Command) own("cancelTabCommand"), form);
        list = (List) Suite.current();
        assertEquals(count + 1, list.size());
        list.setSelectedIndex(count, true);
        // Choosing the new entry puts its address into the editor and shows the editor again.
        canvas.commandAction(List.SELECT_COMMAND, list);
        assertEquals(box, Suite.current());
        assertEquals("www.pages.test", box.getString());
        canvas.commandAction(BaseCanvas.optionsCommand, box);
        list = (List) Suite.current();
        list.setSelectedIndex(count, true);
        // cmdRemove deletes the selected entry, bringing the list back to its former size.
        canvas.commandAction((Command) own("cmdRemove"), list);
        assertEquals(count, ((List) Suite.current()).size());
    }

    @Test
    public void editorCopiesAndPastes() throws Exception {
        NumericTextBox box = editField();
        box.setString("abc");
        // backCommand is sent before the insert and forwardCommand after it; the clipboard then
        // holds just the inserted "xyz", and cmdHome pastes it next to itself.
        canvas.commandAction(BaseCanvas.backCommand, box);
        box.insert("xyz", box.getCaretPosition());
        canvas.commandAction(BaseCanvas.forwardCommand, box);
        assertEquals("xyz", PagedTextBox.getClipboard());
        canvas.commandAction(BaseCanvas.cmdHome, box);
        // The editor's text is the assertion message, so a failure shows it.
        assertTrue(box.getString(), box.getString().indexOf("xyzxyz") >= 0);
    }
}
