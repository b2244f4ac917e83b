/*
 * Exports two bookmarks through the file manager, one with icon bytes and one without, and checks
 * the HTML entry and the icon file written beside it. It then empties the list and imports the
 * file back. Each job runs on the transfer's worker thread, so finished() waits for it before
 * anything on disk or in the list is read.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserParts.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import multime.Suite;

import org.junit.Test;

/** Bookmarks written to bookmark.htm with their icons (action 29) and read back (action 37). */
public class BrowserBookmarksTest {
    /**
     * Builds an entry in the layout AppUtil.entryList holds: address, title, icon bytes or null,
     * then the two fixed values; only the first three are read back.
     */
    static Object[] bookmark(String url, String title, byte[] icon) {
        return new Object[] {url, title, icon, new Byte((byte) 0), "/"};
    }

    /** Waits until the bookmark job the file manager started has ended (its files and store written). */
    static void finished() throws Exception {
        // Reflection is used because the field is private. The loop polls at most 200 times at 25
        // ms, about five seconds, and then returns without failing, so a job that hangs shows up
        // only as a failed assertion below.
        Field worker = BookmarkTransfer.class.getDeclaredField("worker");
        worker.setAccessible(true);
        for (int i = 0; i < 200 && worker.get(canvas.engine.bookmarkTransfer) != null; i++) {
            Thread.sleep(25);
        }
    }

    @Test
    public void exportThenImport() throws Exception {
        Suite.start();
        drive();
        start();
        page();
        // A fresh list means only these two bookmarks are exported.
        AppUtil.entryList = new Vector();
        AppUtil.entryList.addElement(bookmark("http://127.0.0.1/a", "Первая", new byte[] {1, 2, 3, 4, 5}));
        AppUtil.entryList.addElement(bookmark("http://127.0.0.1/b", "Second", null));
        canvas.engine.showStatus();
        FileBrowser files = files(3);
        files.editSelected();
        finished();
        File html = new File(drive(), "bookmark.htm");
        assertTrue(read(html).contains("<A HREF=\"http://127.0.0.1/a\" a>Первая</A>"));
        // Only the first bookmark has an icon, and it is written as 1.png in the drive's root.
        assertTrue(new File(drive(), "1.png").isFile());

        // Cleared so that anything found afterwards can only have come from the import.
        AppUtil.entryList = new Vector();
        canvas.engine.showDetails();
        files = files(4);
        files.openEntry("bookmark.htm");
        finished();
        AppUtil.initCaches();
        // Both bookmarks return in their original order, the first with its five icon bytes
        // intact.
        assertEquals(2, AppUtil.entryList.size());
        Object[] first = (Object[]) AppUtil.entryList.elementAt(0);
        assertEquals("http://127.0.0.1/a", first[0]);
        assertEquals("Первая", first[1]);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, (byte[]) first[2]);
    }
}
