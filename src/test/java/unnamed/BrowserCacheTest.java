/*
 * Chooses the cache folder through the file manager, then caps the cache at 1 KB and runs three
 * pages of 700 units through the page strip, removing each from the strip in turn. The test
 * expects the first page evicted and the last two kept as files. It also expects the second page
 * still to be found by address, with its stored size.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static unnamed.BrowserParts.*;

import java.util.Arrays;

import multime.Suite;

import org.junit.Test;

/** The page cache in files (FileCache) in the folder chosen with action 120, as the page strip keeps it. */
public class BrowserCacheTest {
    @Test
    public void pagesKeptInFilesAndEvictedBySize() throws Exception {
        Suite.start();
        drive();
        start();
        FileBrowser files = files(15);
        menu();
        files.editSelected();
        // The folder is given relative to the drive, as c/.
        assertEquals("c/", FileCache.basePath);
        BaseCanvas.compactHistory = true;
        BaseCanvas.useFileCache = true;
        // With a 1 KB cap, three stored pages of 704 bytes cannot all stay, so at least the oldest
        // has to go.
        FileCache.maxSizeKb = 1;
        String[] urls = new String[3];
        for (int i = 0; i < 3; i++) {
            page("p" + i, 700);
            urls[i] = canvas.currentPage2.page.getUrl();
            canvas.removeEntry(canvas.currentPage2, canvas.currentPage2.page);
        }
        String[] names = drive().list();
        Arrays.sort(names);
        // After sorting, the drive holds one .url file and two page files; no file is left for the
        // first page.
        assertEquals(Arrays.asList("dcache4.url", "opr0001.omc", "opr0002.omc"), Arrays.asList(names));
        assertNull(canvas.findEntry(canvas.currentPage2, urls[0], "", true));
        CacheManager kept = canvas.findEntry(canvas.currentPage2, urls[1], "", true);
        assertNotNull(kept);
        assertEquals(urls[1], kept.getUrl());
        // The size is checked exactly: a 700-unit page is stored as 704 bytes of raw data.
        assertEquals(704, kept.rawData.getSize());
    }
}
