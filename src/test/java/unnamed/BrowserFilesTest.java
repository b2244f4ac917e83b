package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserParts.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import multime.Suite;

import org.junit.BeforeClass;
import org.junit.Test;

/** The file manager (FileBrowser over the JSR-75 store) as the canvas's file actions reach it. */
public class BrowserFilesTest {
    static final String TEXT = "Привет, мир";

    @BeforeClass
    public static void begin() throws Exception {
        Suite.start();
        drive();
        start();
    }

    static void name(String name) throws Exception {
        ((TextBox) await(TextBox.class)).setString(name);
        press(Command.OK);
        idle();
    }

    @Test
    public void drivesNewFolderNewFileRenameAndDelete() throws Exception {
        assertEquals(3, Browser2.fsType);
        FileBrowser files = files(2);
        files.startNewFolder();
        name("docs");
        assertEquals("c/docs/", Browser2.currentPath);
        files.startNewFile();
        name("a.txt");
        assertTrue(new File(drive(), "docs/a.txt").isFile());
        files.openEntry("a.txt");
        files.startRename();
        name("b.txt");
        assertEquals(Arrays.asList("..", "b.txt"), Arrays.asList(files.entries));
        files.openEntry("b.txt");
        files.confirmDelete();
        await(Alert.class);
        press(Command.OK);
        idle();
        assertFalse(new File(drive(), "docs/b.txt").exists());
    }

    /** Action 95 marks for a move and 96 for a copy (files only); 97 puts it in the folder shown. */
    @Test
    public void moveAndCopy() throws Exception {
        new File(drive(), "to").mkdir();
        Files.write(new File(drive(), "m.txt").toPath(), "m".getBytes());
        Files.write(new File(drive(), "k.txt").toPath(), "k".getBytes());
        FileBrowser files = files(2);
        files.openEntry("m.txt");
        menu();
        files.startCopy();
        files.openEntry("to/");
        idle();
        files.executePending();
        idle();
        files.openEntry("..");
        idle();
        files.openEntry("k.txt");
        menu();
        files.startMove();
        files.openEntry("to/");
        idle();
        files.executePending();
        idle();
        assertFalse(new File(drive(), "m.txt").exists());
        assertEquals("m", read(new File(drive(), "to/m.txt")));
        assertEquals("k", read(new File(drive(), "k.txt")));
        assertEquals("k", read(new File(drive(), "to/k.txt")));
        // a paste into the folder the file is in keeps it
        files.openEntry("k.txt");
        menu();
        files.startCopy();
        files.executePending();
        idle();
        assertEquals("k", read(new File(drive(), "to/k.txt")));
        files.openEntry("m.txt");
        menu();
        files.startMove();
        files.executePending();
        idle();
        assertEquals("m", read(new File(drive(), "to/m.txt")));
    }

    /** Without a file API the files are record stores (RmsFile); a folder lists what lies one level down. */
    @Test
    public void recordStoreFolderListsItsFilesAndFolders() {
        RmsFile store = new RmsFile();
        store.setPath("/RMS:/d/sub/");
        store.createDirectory();
        store.setPath("/RMS:/d/sub/b.txt");
        store.createFile();
        store.setPath("/RMS:/d/a.txt");
        store.createFile();
        store.setPath("/RMS:/d/");
        String[] names = store.list();
        Arrays.sort(names);
        assertEquals(Arrays.asList("a.txt", "sub/"), Arrays.asList(names));
    }

    /** 62 keeps the page and opens mode 5, where 87 saves it as .oms; mode 6 (63) opens it again. */
    @Test
    public void pageSavedAndOpenedAgain() throws Exception {
        page("s", 5);
        canvas.currentPage = canvas.currentPage2.page;
        files(5).editSelected();
        name("saved");
        page();
        files(6).openEntry("saved.oms");
        idle();
        assertEquals("xxxxx", canvas.currentPage2.page.getTitle());
        // Drawn by the page view as a fetched page is, not as a download's progress.
        assertFalse(canvas.currentPage2.page.getKind().equals(StringTable.getString(79)));
    }

    /** The editor's select command opens the file manager in mode 9: 87 saves UTF-8, 88 cp1251. */
    @Test
    public void editorTextSavedInUtf8AndCp1251() throws Exception {
        page();
        canvas.engine.initLoader();
        canvas.engine.loader.listener = canvas;
        canvas.engine.loader.start();
        PagedTextBox box = (PagedTextBox) await(PagedTextBox.class);
        box.setString(TEXT);
        canvas.commandAction(BaseCanvas.cmdSelect, box);
        FileBrowser files = files(9);
        files.editSelected();
        name("u");
        files.editSelectedAlternate();
        name("w");
        assertEquals(TEXT, read(new File(drive(), "u.txt")));
        assertArrayEquals(TEXT.getBytes("windows-1251"), Files.readAllBytes(new File(drive(), "w.txt").toPath()));
    }

    /** A text file read in the encoding chosen with 89-91, a .gz one unpacked. */
    @Test
    public void textFilesReadInTheChosenEncoding() throws Exception {
        Files.write(new File(drive(), "r.txt").toPath(), TEXT.getBytes("windows-1251"));
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(TEXT.getBytes("UTF-8"));
        }
        Files.write(new File(drive(), "r.gz").toPath(), gz.toByteArray());
        FileBrowser files = files(2);
        files.openEntry("r.txt");
        FileBrowser.setEncoding(1);
        Browser2.shutdownAndWait();
        assertEquals(TEXT, new String(CacheManager.text));
        files.openEntry("r.gz");
        FileBrowser.setEncoding(0);
        Browser2.shutdownAndWait();
        assertEquals(TEXT, new String(CacheManager.text));
    }
}
