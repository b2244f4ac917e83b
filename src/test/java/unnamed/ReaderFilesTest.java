/*
 * Tests the reader's file browser on the card: a French line saved in four code pages, PalmDoc
 * books plain, compressed and broken, a TCR book, a zip archive entered and left, and deleting a
 * file with its index and then clearing the cache. The setup writes every file before starting the
 * reader, so the browser lists them all. Browsing starts from the reading screen through the menu,
 * and row() maps a listed name to its menu row, four below its index in Common.items.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Reader.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The file browser over the card: code pages, PalmDoc and TCR books, zip archives, delete, clear cache. */
public class ReaderFilesTest {
    /**
     * Accented letters differ between these code pages, so reading with the wrong one changes the
     * text.
     */
    static final String FRENCH = "Déjà vu à l'été, garçon!";
    static final String[] CHARSETS = {"windows-1252", "IBM437", "IBM850", "x-MacRoman"};

    @BeforeClass
    public static void startReader() throws Exception {
        for (int i = 0; i < 4; i++) {
            put("cp" + i + ".txt", (FRENCH + "\n").getBytes(CHARSETS[i]));
        }
        // 21 is the length of "A plain PalmDoc book.", the text size stored in the header.
        put("plain.pdb", palmDoc(1, "A plain PalmDoc book.".getBytes("ISO-8859-1"), 21));
        // "hello" as it is, " h" as one byte, "ello" as a copy from 6 bytes back
        put("packed.pdb", palmDoc(2, new byte[] {'h', 'e', 'l', 'l', 'o', (byte) ('h' ^ 0x80), (byte) 0x80, 0x31}, 11));
        // A hundred zero bytes, which the reader answers with its not-a-PalmDoc text.
        put("bad.pdb", new byte[100]);
        ByteArrayOutputStream tcr = new ByteArrayOutputStream();
        // The header is followed by 256 phrases, each a length byte and its bytes: phrase 1 is
        // "TCR book " and every other phrase i is the single byte i.
        tcr.write("!!8-Bit!!".getBytes("ISO-8859-1"));
        for (int i = 0; i < 256; i++) {
            byte[] phrase = i == 1 ? "TCR book ".getBytes("ISO-8859-1") : new byte[] {(byte) i};
            tcr.write(phrase.length);
            tcr.write(phrase);
        }
        // The body: code 1, then the codes 'o' and 'k', each standing for itself, giving "TCR book
        // ok".
        tcr.write(new byte[] {1, 'o', 'k'});
        put("book.tcr", tcr.toByteArray());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(zip);
        z.putNextEntry(new ZipEntry("inside.txt"));
        z.write("Packed inside the archive.".getBytes("ISO-8859-1"));
        z.close();
        put("books.zip", zip.toByteArray());
        start();
    }

    /**
     * Lays out a PalmDoc file of two records: 78 header bytes with type TEXtREAd and a count of 2,
     * entries for record 0 at offset 96 and record 1 at 112, two pad bytes, then record 0
     * (compression, text length, one text record of at most 4096 bytes) and record 1, the text.
     */
    static byte[] palmDoc(int compression, byte[] record, int size) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[60]);
        d.writeBytes("TEXtREAd");
        d.write(new byte[8]);
        d.writeShort(2);
        d.writeInt(96);
        d.writeInt(0);
        d.writeInt(112);
        d.writeInt(1);
        d.writeShort(0);
        d.writeShort(compression);
        d.writeShort(0);
        d.writeInt(size);
        d.writeShort(1);
        d.writeShort(4096);
        d.writeInt(0);
        d.write(record);
        return b.toByteArray();
    }

    /** Opens the file browser from the reading screen. */
    static void browse() throws Exception {
        press(SELECT);
        waitFor(3);
        choose(0);
        waitFor(3);
        // The reader marks the file browser with subTask 1, so a wrong menu row fails here.
        assertEquals(1, Displayable1.subTask);
    }

    static int row(String item) {
        for (int i = 0; i < Common.itemCount; i++) {
            if (Common.items[i].equals(item)) {
                // Listed files start at row 4; the rows above are actions, such as row 1,
                // download, and row 2, search.
                return i + 4;
            }
        }
        throw new AssertionError(item);
    }

    @Test
    public void readsATextFileInEachCodePage() throws Exception {
        for (int i = 0; i < 4; i++) {
            browse();
            choose(row("CP" + i + ".TXT"));
            idle();
            // SELECT opens the menu; rows 1 and 3 lead to the code pages, row i picks one, and
            // CANCEL twice backs out to the page.
            press(SELECT);
            waitFor(3);
            choose(1);
            waitFor(3);
            choose(3);
            waitFor(3);
            choose(i);
            waitFor(3);
            menu(CANCEL);
            press(CANCEL);
            idle();
            assertEquals(i, Displayable1.fontIndex);
            // The charset name is the assertion message, so a failure tells which code page broke.
            assertEquals(CHARSETS[i], FRENCH, text());
        }
    }

    @Test
    public void readsPalmDocAndTcrBooks() throws Exception {
        open("PLAIN.PDB");
        assertEquals("A plain PalmDoc book.", text());
        open("PACKED.PDB");
        assertEquals("hello hello", text());
        open("BOOK.TCR");
        assertEquals("TCR book ok", text());
        open("BAD.PDB");
        assertEquals("BAD.PDB", Displayable1.currentPath);
        assertTrue(text().startsWith("This book is not in a PalmDoc format"));
        // A missing file falls back to the bundled nofile.txt resource.
        open("NONE.TXT");
        assertEquals("resource:res/nofile.txt", Displayable1.currentPath);
    }

    @Test
    public void opensAnEntryOfAZipArchiveAndLeavesIt() throws Exception {
        browse();
        choose(row("BOOKS.ZIP"));
        waitFor(3);
        // Inside an archive Common.pathSeparator holds its name; after leaving, it is "." again.
        assertEquals("BOOKS.ZIP", Common.pathSeparator);
        choose(row("inside.txt"));
        idle();
        assertEquals("zipfile:BOOKS.ZIP,inside.txt", Displayable1.currentPath);
        assertEquals("Packed inside the archive.", text());
        browse();
        choose(row("\\.."));
        waitFor(3);
        assertEquals(".", Common.pathSeparator);
        // Back in the card folder the archive is at row 6, index 2 of the list.
        assertEquals(6, row("BOOKS.ZIP"));
        menu(CANCEL);
        press(CANCEL);
        idle();
    }

    @Test
    public void deletesAFileAndClearsTheCache() throws Exception {
        put("old.txt", "to be deleted".getBytes("ISO-8859-1"));
        open("OLD.TXT");
        // Opening a book writes an index file named after it, its dot turned to an underscore.
        assertTrue(new File(card(), "OLD_TXT.idx").exists());
        browse();
        moveTo(row("OLD.TXT"));
        // '#' on a listed file asks to delete it, and OK confirms.
        press('#');
        answer(null, true);
        waitFor(3);
        assertFalse(new File(card(), "old.txt").exists());
        assertFalse(new File(card(), "OLD_TXT.idx").exists());
        // The fallback book's index is present after the delete, so the clear below has one to
        // remove.
        assertTrue(new File(card(), "nofile_txt.idx").exists());
        // Row 0 of the browser, confirmed with OK, clears the cache: index files go and
        // options.dat stays.
        choose(0);
        answer(null, true);
        waitFor(3);
        assertFalse(new File(card(), "nofile_txt.idx").exists());
        assertTrue(new File(card(), "options.dat").exists());
        press(CANCEL);
        waitFor(3);
        press(CANCEL);
        idle();
        // With OLD.TXT gone the reader shows the fallback nofile resource.
        assertEquals("resource:res/nofile.txt", Displayable1.currentPath);
    }
}
