/*
 * Checks reading one book, which @BeforeClass builds and writes once and then starts the reader.
 * The book has 60 lines, each "Part i of the book …\n", saved as ISO-8859-1. Each character is one
 * byte, so a String index into book equals a file offset in Displayable1.position. The reader is
 * never restarted, so the tests share its statics. Each test opens BOOK.TXT itself and undoes any
 * changes that would leak, such as rotation or the reminder time. firstPath is read right after
 * start, before any test opens a file.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Reader.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import multime.Suite;

/** Reading a book: paging, go to page, search, bookmarks, info screen, rotation, slideshow, timers. */
public class ReaderTest {
    static String book;
    static String firstPath;

    @BeforeClass
    public static void startReader() throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            b.append("Part ").append(i).append(" of the book goes on with some words to fill the page.\n");
        }
        book = b.toString();
        put("book.txt", book.getBytes("ISO-8859-1"));
        start();
        firstPath = Displayable1.currentPath;
    }

    @Test
    public void startsOnTheNoFilePageAndPagesForwardAndBack() throws Exception {
        assertEquals("resource:res/nofile.txt", firstPath);
        assertSame(MIDlet1.displayable, Suite.current());
        open("BOOK.TXT");
        assertEquals(0, Displayable1.position);
        press(DOWN);
        idle();
        int second = Displayable1.position;
        assertTrue(second > 100);
        // The second page must begin where the position points in the book: the first 10 shown
        // characters are matched against the book from that offset.
        assertTrue(book.substring(second).startsWith(text().substring(0, 10)));
        press(DOWN);
        idle();
        assertTrue(Displayable1.position > second);
        press(UP);
        idle();
        assertEquals(second, Displayable1.position);
    }

    @Test
    public void pagesBackThroughACrLfBookAsThroughAnLfOne() throws Exception {
        put("crlf.txt", book.replace("\n", "\r\n").getBytes("ISO-8859-1"));
        String[] back = new String[2];
        for (int i = 0; i < 2; i++) {
            open(i == 0 ? "BOOK.TXT" : "CRLF.TXT");
            Displayable1.searchText = "";
            press(SEARCH);
            answer("part 40 of", true);
            idle();
            press(UP);
            idle();
            back[i] = text().replaceAll("\\s+", " ").substring(0, 40);
        }
        assertEquals(back[0], back[1]);
    }

    @Test
    public void goesToAPage() throws Exception {
        open("BOOK.TXT");
        press(GOTO);
        assertTrue(Suite.current() instanceof Form);
        answer("3", true);
        idle();
        assertEquals(256, Displayable1.position);
    }

    @Test
    public void searchesAndSearchesNext() throws Exception {
        open("BOOK.TXT");
        Displayable1.searchText = "";
        press(SEARCH);
        // The lower-case query must find "Part 12 of", so the match ignores case.
        answer("part 12 of", true);
        idle();
        int first = book.indexOf("Part 12 of");
        assertEquals(first, Displayable1.position);
        // Setting searchText and searchPage directly makes SEARCH go on from the last match
        // without a prompt; the next hit must lie after first.
        Displayable1.searchText = "the book";
        Displayable1.searchPage = first;
        press(SEARCH);
        idle();
        assertEquals(book.indexOf("the book", first + 1), Displayable1.position);
        Displayable1.searchText = "";
        press(SEARCH);
        answer("no such words", true);
        idle();
        // A search that finds nothing leaves searchPage at 0.
        assertEquals(0, Displayable1.searchPage);
    }

    @Test
    public void keepsNamedBookmarksAndTheLastPosition() throws Exception {
        open("BOOK.TXT");
        press(GOTO);
        answer("5", true);
        idle();
        press(CANCEL);
        waitFor(3);
        choose(4);
        answer("Fifth", true);
        waitFor(3);
        assertEquals("Fifth", Displayable1.bookmarkNames[1]);
        moveTo(15);
        press(CANCEL);
        idle();
        press(DOWN, DOWN);
        idle();
        int furthest = Displayable1.position;
        Displayable1.openPath("BOOK.TXT");
        idle();
        assertEquals("Fifth", Displayable1.bookmarkNames[1]);
        assertEquals(furthest, Displayable1.position);
        press(GOTO);
        answer("1", true);
        idle();
        press(CANCEL);
        waitFor(3);
        moveTo(4);
        press(CANCEL);
        idle();
        assertEquals(512, Displayable1.position);
        press(CANCEL);
        waitFor(3);
        choose(14);
        idle();
        assertEquals(Displayable1.highestPosition, Displayable1.position);
        assertTrue(Displayable1.position >= furthest);
    }

    @Test
    public void showsTheInfoScreenAndLocksTheKeys() throws Exception {
        open("BOOK.TXT");
        press(INFO);
        Thread.sleep(200);
        // The 200 ms pause lets the info screen start; task is 12 while it is shown. '#' moves it
        // to 22, and DOWN, '#', '*' must bring it back to 12.
        assertEquals(12, Displayable1.task);
        press('#');
        assertEquals(22, Displayable1.task);
        press(DOWN, '#', '*');
        assertEquals(12, Displayable1.task);
        press(DOWN);
        idle();
    }

    @Test
    public void rotatesTheScreen() throws Exception {
        open("BOOK.TXT");
        int w = Displayable1.width;
        press(ROTATE);
        idle();
        assertEquals(1, Displayable1.rotation);
        // After one ROTATE the text width equals the canvas height; four turns in total return
        // rotation to 0 and the first width.
        assertEquals(MIDlet1.displayable.getHeight(), Displayable1.width);
        press(ROTATE, ROTATE, ROTATE);
        idle();
        assertEquals(0, Displayable1.rotation);
        assertEquals(w, Displayable1.width);
    }

    @Test
    public void pagesWithTheSideKeysOfTheTurnedScreen() throws Exception {
        open("BOOK.TXT");
        press(ROTATE);
        idle();
        // On the turned screen LEFT pages forward and RIGHT back to 0; the three ROTATEs at the
        // end restore rotation 0 for the tests that follow.
        press(LEFT);
        idle();
        assertTrue(Displayable1.position > 100);
        press(RIGHT);
        idle();
        assertEquals(0, Displayable1.position);
        press(ROTATE, ROTATE, ROTATE);
        idle();
    }

    @Test
    public void turnsPagesInEachSlideshowMode() throws Exception {
        // Runs each slide mode 0–2 with a 100 ms slide and waits up to 10 s for the position to
        // pass 600. Mode 0 is stopped with '1' and the others with DOWN, and in every mode
        // slideshowPage must then be 0.
        for (byte mode = 0; mode < 3; mode++) {
            open("BOOK.TXT");
            Displayable1.slideMode = mode;
            Displayable1.slideDurations[0] = 100;
            press('1');
            long end = System.currentTimeMillis() + 10000;
            while (Displayable1.position < 600 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertTrue("mode " + mode, Displayable1.position >= 600);
            press(mode == 0 ? '1' : DOWN);
            assertEquals(0, Displayable1.slideshowPage);
        }
        idle();
    }

    @Test
    public void remindsAfterTheSetTime() throws Exception {
        open("BOOK.TXT");
        Displayable1.reminderMinutes = 1;
        // A one-minute reminder whose start lies 61 s back is overdue. Within 1.5 s the start time
        // must move forward by exactly one interval, to due + 60000, and not to the current time.
        // The reminder is then switched off, since the reader's state carries over to later tests.
        long due = System.currentTimeMillis() - 61000;
        Displayable1.startTime = due;
        Thread.sleep(1500);
        assertEquals(due + 60000, Displayable1.startTime);
        Displayable1.reminderMinutes = 0;
    }

    @Test
    public void opensTheHelpFromTheMainMenu() throws Exception {
        open("BOOK.TXT");
        press(SELECT);
        waitFor(3);
        choose(3);
        idle();
        // Main-menu entry 3 loads the help resource in place of the book.
        assertEquals("resource:res/rmhelp.txt", Displayable1.currentPath);
        assertTrue(text().startsWith("HELP"));
    }
}
