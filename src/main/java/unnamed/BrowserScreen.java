/*
 * Builds and holds the file browser's list of entries, the font catalogue and the interface
 * strings, and draws the reader's overlays: message boxes, the progress bar, the info screen and
 * list rows. refreshFileList tries four sources in turn: a virtual folder, the platform File API,
 * a native storage query, and the saved filelist.dat. The first source that yields entries fills
 * the shared fileNames/fileCount pair, which is then sorted with directories first. initFonts
 * fills fontNames, fontIds and fontFlags, which createFont turns into TextFont objects. initFonts
 * also allocates fileNames, so it has to run before any listing. The drawing methods take
 * ReaderCanvas.drawLock while they use bufferGraphics, then copy the whole back buffer to the
 * screen.
 */
package unnamed;

import nativeio.NativeCall;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;
import multime.io.FakeConnector;

/**
 * File browser, fonts, backlight, menu items, status overlays, misc. helpers.
 */
public class BrowserScreen {
    /**
     * Width in pixels of the message box and the progress bar; both are centred horizontally using
     * it.
     */
    public static int dialogWidth;
    /**
     * Height of a one-line message box and of the progress bar; drawMessage makes the box taller
     * for multi-field messages.
     */
    public static int dialogHeight;
    /**
     * Off-screen image for the progress bar; its width sets the scale of the fill in drawProgress.
     */
    public static Image barImage;
    public static Graphics barGraphics;
    /**
     * Buffer behind the progress bar; drawProgress clears it and sends it straight to the screen.
     */
    public static ExtendedImage barBuffer;
    /**
     * Label or file path for each font slot, at most 20, kept parallel to fontIds and fontFlags by
     * index.
     */
    public static String[] fontNames;
    /**
     * Font kind per slot: 0..4 are bundled resource fonts, 5..8 are system faces, and any other
     * value comes from BitmapFont.fontId for a font file.
     */
    public static int[] fontIds;
    /**
     * Whether a slot's bitmap font can be loaded; the system slots are set true, and slots found
     * through fontpath or storage keep the array default of false.
     */
    public static boolean[] fontFlags;
    /**
     * Number of filled font slots, capped at 20 by every loop in initFonts.
     */
    public static int fontCount;
    /**
     * initFonts sets this to 5, or to the index j of the last fontN application property it finds.
     */
    public static int fontIndex;
    /**
     * Browser entries, 40 slots; directories are stored with a leading backslash, and "\.." stands
     * for the parent.
     */
    public static String[] fileNames;
    /**
     * Number of valid entries in fileNames, between 0 and 40.
     */
    public static int fileCount;
    /**
     * Reset to false by addToFileList.
     */
    public static boolean busy;
    /**
     * Returned by createFont when picking or building a font throws.
     */
    private static TextFont defaultFont;
    /**
     * The 125 interface strings from res/rm.dat, indexed by string id.
     */
    public static String[] resourceStrings;
    /**
     * The capability flags below are derived from microedition.platform in the constructor and
     * steer which listing source is tried.
     */
    private static boolean canListFiles;
    public static boolean hasRootPath;
    public static boolean hasStorage;
    public static boolean hasSecondDrive;
    public static boolean canBuildPath;
    public static boolean isColor;
    /**
     * Current browser directory; "." marks the root, as tested by isRootDir.
     */
    public static String rootPrefix;
    /**
     * Extra entries added to a top-level listing by loadFileList.
     */
    public static String fallbackName;
    public static String fallbackAlt;
    /**
     * Four extension slots filled by the constructor.
     */
    public static String[] extensions;
    /**
     * Last backlight state requested, so that setBacklight only calls Light when the state
     * changes.
     */
    private static boolean backlightOn;
    /**
     * True when the heap is under 300000 bytes; it gates the extra collections in gcIfLowMemory.
     */
    private static boolean lowMemory;
    /**
     * Set by createFont when a bitmap font failed to load and a system font was used instead.
     */
    public static boolean fallbackUsed;
    /**
     * Colours that drawOptionMarks indexes with ReaderCanvas.paletteA and paletteB.
     */
    public static int[] colorPalette;
    public static int reserved;
    /**
     * Passed as the first argument of every NativeCall.invoke in this class.
     */
    private static byte[] emptyBytes;

    static {
        // Registers the class with MultiME before the defaults are assigned;
        // staticClinitSuperClone repeats exactly these assignments.
        MultiME.classLoaded("");
        busy = false;
        fallbackName = "";
        fallbackAlt = "";
        extensions = new String[4];
        backlightOn = false;
        colorPalette = new int[]{};
        reserved = 0;
        emptyBytes = ""
                .getBytes();
    }

    /**
     * Fills the extension slots, detects heap size, colour support and platform capabilities, then
     * loads the string table.
     */
    BrowserScreen() {
        extensions[0] = ".txt";
        extensions[1] = "";
        extensions[2] = "";
        extensions[3] = ".zip";
        // totalMemory is the heap the VM currently has, so a device that reports under 300000
        // bytes gets an extra GC before each large allocation.
        lowMemory = Runtime.getRuntime().totalMemory() < 300000L;
        isColor = FakeDisplay.getDisplay(MIDlet1.instance).isColor();
        String microeditionPlatform = System.getProperty("microedition.platform");
        canListFiles = microeditionPlatform.startsWith("") || microeditionPlatform.startsWith("") || microeditionPlatform.startsWith("") || microeditionPlatform.startsWith("") || microeditionPlatform.startsWith("");
        // Because && binds tighter than ||, !canListFiles only qualifies the last startsWith test,
        // not the whole expression.
        hasRootPath = microeditionPlatform.indexOf("65") >= 0 || microeditionPlatform.indexOf("70") >= 0 || microeditionPlatform.startsWith("") || microeditionPlatform.startsWith("") && !canListFiles;
        hasSecondDrive = microeditionPlatform.startsWith("");
        // Native storage listing needs a matching platform, an OSVersion property equal to "56"
        // and a storage application property, which also supplies the path prefix for the native
        // queries.
        hasStorage = microeditionPlatform.startsWith("") && System.getProperty("com.siemens.OSVersion").equals("56") && MIDlet1.instance.getAppProperty("storage") != null;
        // The starting directory depends on hasRootPath; "." is the value isRootDir treats as the
        // root.
        if (hasRootPath)
            rootPrefix = "";
        else
            rootPrefix = ".";
        // Allows loadFileList to retry a relative listing under File.buildPath.
        canBuildPath = hasRootPath || microeditionPlatform.startsWith("") || microeditionPlatform.startsWith("");
        // loadResourceStrings allocates resourceStrings before it opens the stream, so a swallowed
        // failure leaves null entries rather than a null array.
        try {
            loadResourceStrings();
        } catch (Exception e) {
        }
    }

    /**
     * Rounds up to a multiple of 8 with integer division: 13 gives 16, 16 stays 16, 0 stays 0.
     */
    public static final int alignTo8(int n) {
        return ((n + 7) / 8) * 8;
    }

    /**
     * Appends string 9 when flag is set and string 10 otherwise.
     */
    public static final String withSuffix(String s, boolean flag) {
        return flag ? s + resourceStrings[9] : s + resourceStrings[10];
    }

    /**
     * Callers upper-case names first, so these suffix tests match upper-case endings only; a
     * matching name is left out of every listing.
     */
    public static final boolean isSkippedFile(String name) {
        return name.endsWith(".IDX") || name.endsWith("") || name.endsWith("") || name.endsWith("");
    }

    /**
     * Tries to list the directory rootPrefix, falling back to File.buildPath
     * or to another root prefix on failure, and collects directories (prefixed
     * with \) and files, up to 40 entries.
     */
    private static boolean loadFileList() {
        // With neither capability the File API is not tried, and refreshFileList moves on to the
        // native storage query.
        if (!canListFiles && !hasRootPath) {
            return false;
        }
        String[] listing = null;
        boolean listed = false;
        // Retry loop: list rootPrefix directly; on failure, list it under the File.buildPath base
        // if it is relative and that is allowed; otherwise reset rootPrefix to a top-level prefix
        // and try again. The loop ends because a failure at that prefix returns false.
        while (!listed) {
            try {
                listing = File.list(rootPrefix);
                listed = true;
                // listed is now true, so continue leaves the loop.
                continue;
            } catch (Exception e) {
                try {
                    if (!Storage.isAbsolute(rootPrefix) && canBuildPath) {
                        if (isRootDir())
                            listing = File.list(File.buildPath(""));
                        else
                            listing = File.list(new StringBuffer().append(File.buildPath("")).append(rootPrefix).toString());
                        listed = true;
                    } else {
                        // Jumps to the outer handler so that a path that cannot be built is
                        // handled like a failed build.
                        throw new Exception();
                    }
                } catch (Exception e2) {
                    // A second failure at the reset prefix means nothing can be listed, so the
                    // method gives up.
                    if (hasRootPath) {
                        if (rootPrefix.equals(""))
                            return false;
                        rootPrefix = "";
                    } else if (rootPrefix.equals(".")) {
                        return false;
                    } else {
                        rootPrefix = ".";
                    }
                }
            }
        }
        // Any previous list is discarded only after the listing succeeded.
        fileCount = 0;
        boolean pad = false;
        // A top-level prefix gets the fallback entries appended at the end; any other directory
        // starts with a "\.." parent entry.
        if (rootPrefix.equals("") || rootPrefix.equals("")) {
            pad = true;
        } else {
            fileNames[fileCount++] = new String("\\..");
        }
        for (int j = 0; listing != null && j < listing.length; j++) {
            // The entry is upper-cased in place, so the skip test and the stored name are both
            // upper case.
            listing[j] = listing[j].toUpperCase();
            if (!isSkippedFile(listing[j])) {
                boolean dir = false;
                boolean file = false;
                try {
                    String candidate;
                    // At the root the bare name is the path; elsewhere it is appended to
                    // rootPrefix.
                    if (isRootDir())
                        candidate = listing[j];
                    else
                        candidate = rootPrefix + listing[j];
                    boolean listFailed = false;
                    // Entries on drive 4:\ must also accept a listing with a trailing backslash
                    // before they count as directories; if that listing throws, only the exists
                    // test below can keep them, as plain files.
                    if (hasSecondDrive && candidate.startsWith("4:\\")) {
                        try {
                            File.list(candidate + "\\");
                        } catch (Exception e3) {
                            listFailed = true;
                        }
                    }
                    if (!listFailed && File.isDirectory(candidate)) {
                        dir = true;
                    } else if (File.exists(candidate) >= 0) {
                        file = true;
                    }
                } catch (Exception e4) {
                }
                // Directories get a leading backslash so that sortFileList and the browser can
                // tell them apart from files.
                if (dir)
                    fileNames[fileCount++] = new String("\\" + listing[j]);
                else if (file)
                    fileNames[fileCount++] = listing[j];
            }
            // 40 is the capacity of fileNames, so the listing stops once it is full.
            if (fileCount == 40) {
                break;
            }
        }
        // Fallback entries are added only while room remains, the second one only on devices with
        // the second drive.
        if (pad && fileCount < 40) {
            fileNames[fileCount++] = fallbackName;
            if (hasSecondDrive && fileCount < 40) {
                fileNames[fileCount++] = fallbackAlt;
            }
        }
        return true;
    }

    /**
     * Lists files through NativeCall.invoke: appends "*.*" to the storage
     * prefix and walks the name block beginning at offset 432.
     */
    private static boolean loadStorageList() {
        // Only used with native storage support enabled; otherwise refreshFileList falls back to
        // filelist.dat.
        if (hasStorage && MIDlet1.nativeEnabled) {
            System.gc();
            // The query path goes in at offset 432 as NUL-terminated bytes; the native call fills
            // the buffer with NUL-separated names from offset 432, and its return value is used as
            // the end of that block.
            byte[] storageBuffer = new byte[1500];
            String storageQuery;
            // At the root the query is the storage prefix plus *.*; elsewhere rootPrefix is
            // inserted between them.
            if (isRootDir())
                storageQuery = MIDlet1.instance.getAppProperty("storage") + "*.*";
            else
                storageQuery = MIDlet1.instance.getAppProperty("storage") + rootPrefix + "*.*";
            System.arraycopy(storageQuery.getBytes(), 0, storageBuffer, 432, storageQuery.length());
            storageBuffer[432 + storageQuery.length()] = 0;
            int totalLen = NativeCall.invoke(emptyBytes, 0, storageBuffer, storageBuffer.length);
            int startIdx = 432;
            fileCount = 0;
            if (!isRootDir())
                fileNames[fileCount++] = new String("\\..");
            while (startIdx < totalLen && fileCount < 40) {
                int endIdx;
                // Finds the end of the current name: the next NUL or the end of the block.
                for (endIdx = startIdx; storageBuffer[endIdx] != 0 && endIdx < totalLen; endIdx++) {
                }
                fileNames[fileCount] = new String(storageBuffer, startIdx, endIdx - startIdx).toUpperCase();
                if (!isSkippedFile(fileNames[fileCount])) {
                    // A name ending in a backslash is a directory and is turned into the
                    // leading-backslash form, so "BOOKS\" becomes "\BOOKS".
                    if (fileNames[fileCount].endsWith("\\")) {
                        // The "." and ".." entries are dropped: the decrement cancels the
                        // increment that follows.
                        if (!fileNames[fileCount].equals(".\\") && !fileNames[fileCount].equals("..\\"))
                            fileNames[fileCount] = "\\" + fileNames[fileCount].substring(0, fileNames[fileCount].length() - 1);
                        else
                            fileCount--;
                    }
                    // A skipped name does not advance fileCount, so the next name overwrites its
                    // slot.
                    fileCount++;
                }
                startIdx = endIdx + 1;
            }
            // Below the root the "\.." entry alone makes this true, so an empty subdirectory still
            // counts as listed.
            return fileCount != 0;
        }
        return false;
    }

    /**
     * Bubble-sorts fileNames[0..fileCount-1]; items starting with \ are
     * placed before the items that don't.
     */
    public static final void sortFileList() {
        // Passes repeat until one makes no swap, which is plain bubble sort in O(n squared) over
        // at most 40 entries.
        boolean swapped;
        do {
            swapped = false;
            for (int i = 0; i < fileCount - 1; i++) {
                int movedLeft = 0;
                int movedRight = 0;
                // The -100/+100 bias pushes backslash-prefixed directories ahead of files: for "A"
                // then "\B" the comparison is 65 - 92 + 100 = 73 > 0, so they swap. Two
                // directories get -100 and +100, which cancel, so directories are ordered by name
                // among themselves.
                if (fileNames[i].startsWith("\\"))
                    movedLeft = -100;
                if (fileNames[i + 1].startsWith("\\"))
                    movedRight = 100;
                if (fileNames[i].compareTo(fileNames[i + 1]) + movedLeft + movedRight > 0) {
                    String tmp = fileNames[i];
                    fileNames[i] = fileNames[i + 1];
                    fileNames[i + 1] = tmp;
                    swapped = true;
                }
            }
        } while (swapped == true);
    }

    /**
     * Populates the file list from the target directory's contents, showing up
     * to 40 entries. First entry is always \.. (the \-prefixed parent).
     */
    public static final void loadDirectory() {
        // Slot 0 is the parent entry, so at most 39 folder names fit: with 50 names fileCount
        // becomes 40 and names[0..38] are copied.
        String[] names = VirtualFolder.list(rootPrefix);
        int realSize = Math.min(40, names.length + 1);
        fileCount = realSize;
        fileNames[0] = new String("\\..");
        for (int j = 1; j < fileCount; j++) {
            fileNames[j] = names[j - 1];
        }
    }

    /**
     * Entry point for browsing: tries each listing source in turn, falling back
     * to the entries stored in filelist.dat, and sorts the result.
     */
    public static final void refreshFileList() {
        // Sources in priority order: virtual folder, File API, native storage, then the saved
        // list. Only the last one reads filelist.dat, and it keeps only the paths that still
        // exist.
        gcIfLowMemory();
        if (VirtualFolder.handles(rootPrefix)) {
            loadDirectory();
            sortFileList();
        } else if (loadFileList()) {
            sortFileList();
        } else if (loadStorageList()) {
            sortFileList();
        } else {
            fileCount = 0;
            // Without a saved list the browser shows no entries.
            if (!Storage.exists("filelist.dat")) {
                return;
            }
            DataFile dataFile;
            try {
                dataFile = Storage.open("filelist.dat");
            } catch (Exception e) {
                return;
            }
            String line;
            while (!dataFile.isEof() && fileCount < 40) {
                try {
                    // A read error closes the file and returns, keeping the entries read so far
                    // without sorting them.
                    line = dataFile.readLine().trim();
                    if (Storage.exists(line)) {
                        // Saved paths are stored upper-case to match the other sources and
                        // addToFileList's duplicate check.
                        fileNames[fileCount] = new String(line.toUpperCase());
                        fileCount++;
                    }
                } catch (Exception e) {
                    dataFile.close();
                    return;
                }
            }
            dataFile.close();
            sortFileList();
        }
    }

    /**
     * Builds the font index (built-in/resource/file/storage).
     */
    public static final void initFonts(TextFont defaultFontRef) {
        // fileNames is allocated here as well, so initFonts must run before any listing method.
        defaultFont = defaultFontRef;
        fileNames = new String[40];
        fontNames = new String[20];
        fontIds = new int[20];
        fontFlags = new boolean[20];
        // The MIDP size constants SMALL (8), MEDIUM (0) and LARGE (16) of the system face; each
        // label shows the pixel height minus 2.
        int faceHeight0 = Font.getFont(0, 0, 8).getHeight();
        int faceHeight1 = Font.getFont(0, 0, 0).getHeight();
        int faceHeight2 = Font.getFont(0, 0, 16).getHeight();
        gcIfLowMemory();
        fontNames[0] = new String("" + (faceHeight0 - 2));
        // Ids 5..8 are the system-font cases in createFont; slot 1 is the bold variant of the
        // small face.
        fontIds[0] = 5;
        fontFlags[0] = true;
        fontNames[1] = new String("" + (faceHeight0 - 2) + "(Bold)");
        fontIds[1] = 6;
        fontFlags[1] = true;
        fontNames[2] = new String("" + (faceHeight1 - 2));
        fontIds[2] = 7;
        fontFlags[2] = true;
        fontNames[3] = new String("" + (faceHeight2 - 2));
        fontIds[3] = 8;
        fontFlags[3] = true;
        fontCount = 4;
        fontIndex = 5;
        // Reads up to five properties font1..font5 into slots 4..8 and stops at the first one
        // missing; the ids 0..4 select bundled resource fonts in createFont.
        for (int j = 0; j <= 4; j++) {
            String optionalHint = MIDlet1.instance.getAppProperty("font" + (j + 1));
            if (optionalHint == null) {
                break;
            }
            fontNames[4 + j] = new String(optionalHint);
            fontIds[4 + j] = j;
            fontIndex = j;
            fontFlags[4 + j] = BitmapFont.isLoadable("resource:res/" + fontNames[4 + j] + "");
            fontCount++;
        }
        // Throwing skips the list when fontlist.dat is absent; any read error also ends the list,
        // without closing the file.
        try {
            if (!Storage.exists("fontlist.dat")) {
                throw new Exception();
            }
            DataFile dataFile = Storage.open("fontlist.dat");
            String line;
            while (!dataFile.isEof() && fontCount < 20) {
                line = dataFile.readLine().trim().toUpperCase();
                // Only paths that exist are added, and their loadability is tested now so the menu
                // can mark fonts that fail.
                if (Storage.exists(line)) {
                    fontNames[fontCount] = line;
                    fontIds[fontCount] = BitmapFont.fontId(line);
                    fontFlags[fontCount] = BitmapFont.isLoadable(line);
                    fontCount++;
                }
            }
            dataFile.close();
        } catch (Exception ignored) {
        }
        String path = MIDlet1.instance.getAppProperty("fontpath");
        // Precedence reads this as (path != null && canListFiles) || hasRootPath; a listing that
        // throws is swallowed.
        if (path != null && canListFiles || hasRootPath) {
            try {
                String[] fontChunks = File.list(path);
                if (fontChunks != null) {
                    int j = 0;
                    while (j < fontChunks.length && fontCount < 20) {
                        String f = path + fontChunks[j].toUpperCase();
                        // Slots added here do not set fontFlags, so they keep false.
                        if (f.endsWith("") && Storage.exists(f)) {
                            fontNames[fontCount] = f;
                            fontIds[fontCount] = BitmapFont.fontId(f);
                            fontCount++;
                        }
                        j++;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Same native layout as loadStorageList, with a 1000-byte buffer: query at offset 432,
        // NUL-separated names back, and the return value as the end of the block.
        if (hasStorage && MIDlet1.nativeEnabled) {
            System.gc();
            byte[] sb = new byte[1000];
            String query = MIDlet1.instance.getAppProperty("storage") + "";
            System.arraycopy(query.getBytes(), 0, sb, 432, query.length());
            sb[432 + query.length()] = 0;
            Object object = null;
            int totalLen = NativeCall.invoke(emptyBytes, 0, sb, sb.length);
            int startIdx = 432;
            while (startIdx < totalLen && fontCount < 20) {
                int endIdx;
                for (endIdx = startIdx; sb[endIdx] != 0 && endIdx < totalLen; endIdx++) {
                }
                String name = new String(sb, startIdx, endIdx - startIdx).toUpperCase();
                if (name.endsWith("")) {
                    fontNames[fontCount] = name;
                    fontIds[fontCount] = BitmapFont.fontId(name);
                    fontCount++;
                }
                startIdx = endIdx + 1;
            }
        }
    }

    /**
     * Creates a font instance for a fontIds index. ids 0..4 = bundled resource
     * fonts, 5..8 = system fonts, other ids = font files. A bitmap font that
     * fails to load is replaced by a system font and sets fallbackUsed; any
     * other failure returns defaultFont.
     */
    public static final TextFont createFont(int fontIndex, byte threshold, byte dither) {
        // The parameter shadows the static fontIndex; any array index error, for example an index
        // of fontCount or more, is caught below and returns defaultFont.
        TextFont fontObject;
        fallbackUsed = false;
        try {
            switch (fontIds[fontIndex]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    try {
                        fontObject = new BitmapFont("resource:res/" + fontNames[fontIndex] + "", threshold, ReaderCanvas.optionEleven, dither, ReaderCanvas.optionSeven);
                        // A resource font records its id 0..4 in advance.
                        fontObject.advance = fontIds[fontIndex];
                    } catch (Exception e) {
                        fallbackUsed = true;
                        // The fallback uses palette entries 0 and 1 rather than paletteA and
                        // paletteB.
                        fontObject = new SystemFont(0, 8, 5, threshold, ReaderCanvas.optionEleven, dither, ReaderCanvas.optionSeven, 0, 1);
                    }
                    return fontObject;
                case 5:
                    // Arguments are style (0 plain, 1 bold), MIDP size and the slot's id, followed
                    // by the rendering options shared by every font.
                    return new SystemFont(0, 8, 5, threshold, ReaderCanvas.optionEleven, dither, ReaderCanvas.optionSeven, ReaderCanvas.paletteA, ReaderCanvas.paletteB);
                case 6:
                    return new SystemFont(1, 8, 6, threshold, ReaderCanvas.optionEleven, dither, ReaderCanvas.optionSeven, ReaderCanvas.paletteA, ReaderCanvas.paletteB);
                case 7:
                    return new SystemFont(0, 0, 7, threshold, ReaderCanvas.optionEleven, dither, ReaderCanvas.optionSeven, ReaderCanvas.paletteA, ReaderCanvas.paletteB);
                case 8:
                    return new SystemFont(0, 16, 8, threshold, ReaderCanvas.optionEleven, dither, ReaderCanvas.optionSeven, ReaderCanvas.paletteA, ReaderCanvas.paletteB);
                default:
                    try {
                        // Any id other than 0..8 is treated as a font file whose path is the slot
                        // name.
                        return new BitmapFont(fontNames[fontIndex], threshold, ReaderCanvas.optionEleven, dither, ReaderCanvas.optionSeven);
                    } catch (Exception e) {
                        fallbackUsed = true;
                        return new SystemFont(0, 8, 5, threshold, ReaderCanvas.optionEleven, dither, ReaderCanvas.optionSeven, 0, 1);
                    }
            }
        } catch (Exception e) {
            return defaultFont;
        }
    }

    /**
     * Linear search by fontIds value, returns slot index or -1.
     */
    public static final int findFontIndex(int id) {
        // Returns the first slot with the id, so 7 gives slot 2 after initFonts.
        for (int idx = 0; idx < fontCount; idx++) {
            if (fontIds[idx] == id) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Sets the backlight on or off, only when the state is changing.
     */
    public static final void setBacklight(boolean on) {
        // Repeated requests for the same state make no Light call.
        if (backlightOn == on) {
            return;
        }
        backlightOn = on;
        if (on) {
            Light.setLightOn();
        } else {
            Light.setLightOff();
        }
    }

    /**
     * Adds a path to the file list if not there yet (case-insensitive,
     * skipping resource paths) and rewrites filelist.dat.
     */
    public static final void addToFileList(String dirPath) {
        int i;
        busy = false;
        // Resource paths are never saved to the list.
        if (ResourceFiles.isResource(dirPath)) {
            return;
        }
        dirPath = dirPath.toUpperCase();
        // Both sides are upper-case, so paths differing only in case count as the same.
        for (i = 0; i < fileCount; i++) {
            if (fileNames[i].toUpperCase().equals(dirPath)) {
                return;
            }
        }
        // When the list is full the path is not added, but the file is still rewritten from the
        // current entries.
        if (fileCount < 40) {
            fileNames[fileCount] = dirPath;
            fileCount++;
        }
        try {
            // The old file is removed before rewriting; a missing file is ignored.
            File.delete("filelist.dat");
        } catch (Exception ignored) {
        }
        DataFile dataFile;
        try {
            dataFile = Storage.open("filelist.dat");
        } catch (Exception e) {
            return;
        }
        for (i = 0; i < fileCount; i++) {
            try {
                // A line that fails to write is printed and skipped, and the rest are still
                // written.
                dataFile.writeLine(fileNames[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dataFile.close();
    }

    /**
     * Formats the current time as H:MM:SS, zero-padding minutes and seconds.
     * Uses rm.dat string id 11 as separator.
     */
    public static final String currentTime() {
        // Calendar fields 13, 12 and 11 are SECOND, MINUTE and HOUR_OF_DAY.
        Calendar cal = Calendar.getInstance();
        int second = cal.get(13);
        int minute = cal.get(12);
        int hour = cal.get(11);
        // Only minutes and seconds are padded, so 9:05:30 gives 9, 05 and 30 joined by string 11,
        // and the hour gets no leading zero.
        if (minute < 10 && second < 10)
            return hour + resourceStrings[11] + "0" + minute + resourceStrings[11] + "0" + second;
        else if (minute < 10)
            return hour + resourceStrings[11] + "0" + minute + resourceStrings[11] + second;
        else if (second < 10)
            return hour + resourceStrings[11] + minute + resourceStrings[11] + "0" + second;
        else
            return hour + resourceStrings[11] + minute + resourceStrings[11] + second;
    }

    /**
     * Static helper mapping bytes [offset, offset+len) to String.
     */
    public static final String bytesToString(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length);
    }

    /**
     * Static helper mapping a String to bytes in the platform default encoding.
     */
    public static final byte[] stringToBytes(String s) {
        return s.getBytes();
    }

    /**
     * Loads 125 length-prefixed strings from res/rm.dat.
     */
    public static final void loadResourceStrings() throws IOException {
        gcIfLowMemory();
        resourceStrings = new String[125];
        InputStream stream = FakeConnector.openInputStream("resource:res/rm.dat");
        byte[] entry = new byte[100];
        for (int j = 0; j < resourceStrings.length; j++) {
            // Each record is one length byte followed by that many bytes, read into a 100-byte
            // scratch buffer; the length byte is signed.
            stream.read(entry, 0, 1);
            byte len = entry[0];
            stream.read(entry, 0, len);
            resourceStrings[j] = bytesToString(entry, 0, len);
        }
        stream.close();
    }

    /**
     * True when rootPrefix is ".".
     */
    public static final boolean isRootDir() {
        return rootPrefix.equals(".");
    }

    /**
     * Splits the string at its last '!' into the two form fields; without a
     * separator the second field gets "0".
     */
    public static final void setUrlFields(String url) {
        try {
            // 33 is '!'. For "host/page!12" the fields get "host/page" and "12"; a '!' at index 0
            // or no '!' at all puts the whole string in the first field and "0" in the second.
            int separator = url.lastIndexOf(33);
            if (separator < 1 || separator > url.length() - 1) {
                ReaderCanvas.inputField.setString(url);
                ReaderCanvas.secondInput.setString("0");
            } else {
                ReaderCanvas.inputField.setString(url.substring(0, separator));
                ReaderCanvas.secondInput.setString(url.substring(separator + 1, url.length()));
            }
        } catch (Exception e) {
            ReaderCanvas.inputField.setString("[invalid URL]");
            ReaderCanvas.secondInput.setString("0");
        }
    }

    /**
     * True when the upper-cased name contains neither ".TXT" nor the second
     * marker string.
     */
    public static final boolean isViewableFile(String word) {
        // "BOOK.TXT" contains ".TXT", so it gives false.
        word = word.toUpperCase();
        return word.indexOf(".TXT") < 0 && word.indexOf("") < 0;
    }

    /**
     * Scans the text around ReaderCanvas.position, and then the start of the
     * file, for embedded links, collects up to 10 into urlList and returns the
     * count. Links containing the excluded host are not counted.
     */
    public static final int collectUrls(String[] urlList) {
        int count = 0;
        try {
            // Pass 0 reads the text near the reading position, and pass 1 reads the first 384
            // bytes of the file; pass 1 runs only when pass 0 found nothing.
            for (int pass = 0; pass < 2; pass++) {
                int from;
                int size;
                if (pass == 0) {
                    from = ReaderCanvas.position;
                    // Near the end of the archive the window starts 128 bytes earlier, and it
                    // never starts before 0.
                    if (from > ReaderCanvas.archive.size - 5) {
                        from -= 128;
                    }
                    if (from < 0) {
                        from = 0;
                    }
                    // The window covers the visible span, viewPosition minus position, plus 256
                    // bytes.
                    size = ReaderCanvas.viewPosition - ReaderCanvas.position + 256;
                } else {
                    from = 0;
                    size = 384;
                }
                byte[] buf = new byte[size];
                ReaderCanvas.archive.seek(from);
                // Only the bytes actually read become text, so a short read near the end gives a
                // shorter chunk.
                String chunk = bytesToString(buf, 0, ReaderCanvas.archive.read(buf, 0, size));
                String upper = chunk.toUpperCase();
                int searchPos = 0;
                int foundAt;
                do {
                    foundAt = upper.indexOf("HTTP://", searchPos);
                    if (foundAt < 0) {
                        foundAt = upper.indexOf("", searchPos);
                    }
                    if (foundAt >= 0) {
                        int end = foundAt;
                        // A link ends at a control or space character, a comma or a parenthesis,
                        // or after 99 characters.
                        while (end < chunk.length() && chunk.charAt(end) > 32 && chunk.charAt(end) != ',' && chunk.charAt(end) != ')' && chunk.charAt(end) != '(' && end - foundAt < 99) {
                            end++;
                        }
                        // The link is stored before the host test; a rejected link is overwritten
                        // by the next one because count does not advance.
                        urlList[count] = chunk.substring(foundAt, end);
                        if (urlList[count].toUpperCase().startsWith("HTTP://"))
                            urlList[count] = urlList[count].substring(7, urlList[count].length());
                        // links to the excluded host are skipped
                        if (urlList[count].toUpperCase().indexOf("WWW.APP-HOMEPAGE.EXAMPLE") < 0)
                            count++;
                        // Searching resumes after this link, so the same text is not found twice.
                        searchPos = end;
                    }
                } while (foundAt != -1 && count < 10);
                if (count != 0)
                    return count;
            }
            return count;
        } catch (Exception e) {
            return count;
        }
    }

    /**
     * Builds and shows a small input form. Dialog types 6 and 7 show only a
     * text item, type 2 adds a second field and the links found in the text,
     * type 3 adds a choice group of options.
     */
    public static final void showForm(String question, int inputKind, String defaultValue, byte dialogType) {
        // Sets the canvas task so that key handling knows a form is open.
        ReaderCanvas.task = 21;
        gcIfLowMemory();
        Form sf = new Form(MIDlet1.textCodec.decode(0, false, (byte) 0, stringToBytes(question), 0, question.length(), false));
        // MIDP command types 4 and 3 are OK and CANCEL; both labels come from the string table.
        sf.addCommand(new Command(resourceStrings[64], 4, 1));
        sf.addCommand(new Command(resourceStrings[65], 3, 2));
        if (dialogType != 6 && dialogType != 7) {
            // The main field takes up to 100 characters with the caller's constraints.
            ReaderCanvas.inputField = new TextField("", "", 100, inputKind);
            sf.append(ReaderCanvas.inputField);
            if (dialogType == 2) {
                // Constraint 2 is NUMERIC, so the second field takes a number, with a default of
                // 0.
                ReaderCanvas.secondInput = new TextField(MIDlet1.textCodec.decode(0, false, (byte) 0, stringToBytes(resourceStrings[101]), 0, resourceStrings[101].length(), false), "0", 100, 2);
                sf.append(ReaderCanvas.secondInput);
                String[] urlList = new String[10];
                int count = collectUrls(urlList);
                for (int j = 0; j < count; j++) {
                    try {
                        // Each link becomes an ITEM command; a label the device rejects is
                        // replaced by a placeholder.
                        sf.addCommand(new Command(urlList[j], 8, 3));
                    } catch (Exception e) {
                        sf.addCommand(new Command("[invalid URL]", 8, 3));
                    }
                }
                if (count > 0) {
                    // The first link found fills the fields in advance, split at its last '!'.
                    setUrlFields(urlList[0]);
                }
            } else {
                try {
                    ReaderCanvas.inputField.setString(defaultValue);
                } catch (Exception e) {
                    ReaderCanvas.inputField.setString("");
                }
            }
        } else {
            sf.append(new StringItem("", MIDlet1.textCodec.decode(0, false, (byte) 0, stringToBytes(defaultValue), 0, defaultValue.length(), false)));
        }
        ReaderCanvas.optionGroup = null;
        if (dialogType == 3) {
            // Type 2 is MULTIPLE, so the options can be ticked independently.
            ReaderCanvas.optionGroup = new ChoiceGroup("", 2);
            ReaderCanvas.optionGroup.append(MIDlet1.textCodec.decode(0, false, (byte) 0, stringToBytes(resourceStrings[117]), 0, resourceStrings[117].length(), false), null);
            // The first option starts ticked when defaultValue is not a .TXT name.
            if (isViewableFile(defaultValue)) {
                ReaderCanvas.optionGroup.setSelectedIndex(0, true);
            }
            if (Storage.exists("search.txt")) {
                ReaderCanvas.optionGroup.append(MIDlet1.textCodec.decode(0, false, (byte) 0, stringToBytes(resourceStrings[106]), 0, resourceStrings[106].length(), false), null);
                // The second option exists only when search.txt exists, and it starts ticked when
                // free space is below 50000.
                if (Storage.freeSpace() < 50000) {
                    ReaderCanvas.optionGroup.setSelectedIndex(1, true);
                }
            }
            sf.append(ReaderCanvas.optionGroup);
        }
        // The command listener reads actionType to tell which dialog produced the command.
        ReaderCanvas.actionType = dialogType;
        sf.setCommandListener(MIDlet1.commandListener);
        FakeDisplay.getDisplay(MIDlet1.instance).setCurrent(sf);
    }

    /**
     * Counts pipe-separated fields in a composite message string.
     */
    private static final int countSeparators(String buf) {
        int fields = 1;
        int pos = 0;
        // 124 is '|'. "A|B|C" gives 3 fields; a '|' at index 0 ends the loop because the test is >
        // 0.
        while ((pos = buf.indexOf(124, pos)) > 0) {
            fields++;
            pos++;
        }
        return fields;
    }

    /**
     * Returns the nth pipe-separated field of buf, or null when out of range.
     */
    private static final String splitField(String buf, int n) {
        int idx = 0;
        int start = 0;
        int skipped = 0;
        do {
            // For "A|B|C" and n = 1, the first '|' is at 1, start moves to 2, the next '|' is at
            // 3, so "B" is returned; n = 2 runs to the end of the string and gives "C"; n = 3
            // finds no separator and returns null.
            idx = buf.indexOf('|', idx);
            if (skipped == n) {
                if (idx == -1) {
                    idx = buf.length();
                }
                return buf.substring(start, idx);
            }
            skipped++;
            idx++;
            start = idx;
        } while (idx > 0);
        return null;
    }

    /**
     * Draws a multi-line pipe-delimited message dialog onto the back-buffer.
     */
    public static final void drawMessage(String buf) {
        int height;
        int x;
        int y;
        synchronized (ReaderCanvas.drawLock) {
            // A message with more than one field grows to 5 + ascent * fields, so 3 lines with an
            // ascent of 10 give 35.
            height = dialogHeight;
            int fieldCount = countSeparators(buf);
            if (fieldCount > 1) {
                height = 5 + ReaderCanvas.font.ascent * fieldCount;
            }
            x = (ReaderCanvas.screenWidth - dialogWidth) / 2;
            y = (ReaderCanvas.screenHeight - height) / 2;
            // The clip is reset because other drawing may have left it narrower.
            ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
            ReaderCanvas.bufferGraphics.setGrayScale(255);
            // White box first, then black text and a black frame on top.
            ReaderCanvas.bufferGraphics.fillRect(x, y, dialogWidth - 1, height - 1);
            ReaderCanvas.bufferGraphics.setGrayScale(0);
            int lineIdx = 0;
            while (lineIdx < fieldCount) {
                String line = splitField(buf, lineIdx);
                int textWidth = ReaderCanvas.font.measureText(line);
                // Each line is centred in the box and placed ascent pixels below the previous one,
                // starting 3 pixels inside.
                ReaderCanvas.font.drawText(ReaderCanvas.bufferGraphics, x + (dialogWidth - textWidth) / 2, y + 3 + lineIdx * ReaderCanvas.font.ascent, line);
                lineIdx++;
            }
            ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
            ReaderCanvas.bufferGraphics.drawRect(x, y, dialogWidth - 1, height - 1);
        }
        // Called outside the lock; refresh ignores its rectangle and copies the whole back buffer.
        refresh(x, y, dialogWidth, height);
    }

    /**
     * Shows the message dialog with rm.dat string id 30.
     */
    public static final void showLoading() {
        drawMessage(resourceStrings[30]);
    }

    /**
     * Draws the progress bar, with an optional "a/b" caption, below the
     * screen centre.
     */
    public static final void drawProgress(int progress, int a, int b) {
        // The bar is redrawn from a cleared buffer on each call.
        barBuffer.clear((byte) 0);
        barGraphics.setGrayScale(0);
        barGraphics.setClip(0, 0, dialogWidth, dialogHeight);
        barGraphics.drawRect(0, 0, dialogWidth - 1, dialogHeight - 1);
        barGraphics.setGrayScale(0);
        // A positive value fills (width - 4) * progress / 70 pixels, so a 104-pixel bar at 35
        // fills 50. A negative value instead draws a 4-pixel marker at 2 + (width - 8) * -progress
        // / 70, which is 50 for -35. Zero draws only the frame.
        if (progress > 0) {
            barGraphics.fillRect(2, 2, (barImage.getWidth() - 4) * progress / 70, dialogHeight - 4);
        } else if (progress != 0) {
            int i = (barImage.getWidth() - 4 - 4) * -progress / 70;
            barGraphics.fillRect(2 + i, 2, 4, dialogHeight - 4);
        }
        if (a > 0) {
            String caption;
            // The caption is "a/b" when b > 0, otherwise just "a", and it is not drawn when a <=
            // 0.
            if (b > 0)
                caption = Integer.toString(a) + "/" + Integer.toString(b) + "";
            else
                caption = Integer.toString(a) + "";
            int captionWidth = ReaderCanvas.font.measureText(caption);
            ReaderCanvas.font.drawText(barGraphics, (barImage.getWidth() - captionWidth) / 2, 3, caption);
        }
        // The bar sits centred horizontally, 9 pixels below the vertical centre.
        int x2 = (ReaderCanvas.screenWidth - dialogWidth) / 2;
        int y2 = (ReaderCanvas.screenHeight / 2) + 9;
        // Sent straight to the screen first, then copied into the back buffer under the lock, so
        // later full-frame copies keep the bar.
        barBuffer.blitToScreen(x2, y2);
        synchronized (ReaderCanvas.drawLock) {
            barGraphics.setClip(0, 0, dialogWidth, 11);
            ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
            ReaderCanvas.bufferGraphics.drawImage(barImage, x2, y2, 20);
        }
    }

    /**
     * Finds the longest prefix of buf that fits in maxWidth pixels and advances
     * the horizontal scroll offset over time. Returns -1 when the whole text
     * fits and the current offset is 0.
     */
    public static final int fitTextOffset(String buf, int length, int maxWidth) {
        // Callers pass the text already cut at listOffset, so length - listOffset is its full
        // length; the loop shortens it until it fits maxWidth.
        int curLen = length - ReaderCanvas.listOffset;
        boolean fits = true;
        while (ReaderCanvas.font.measureText(buf.substring(0, curLen)) > maxWidth) {
            curLen--;
            fits = false;
        }
        // -1 tells the caller that nothing scrolls and the row need not be redrawn.
        if (fits && ReaderCanvas.listOffset == 0) {
            return -1;
        }
        long now = System.currentTimeMillis();
        // lastSaveTime serves as the scroll deadline: while the text overflows, the offset
        // advances one character every 470 ms; once the tail fits, it returns to 0 and waits 1470
        // ms.
        if (ReaderCanvas.lastSaveTime < now) {
            if (fits) {
                ReaderCanvas.listOffset = 0;
                ReaderCanvas.lastSaveTime = now + 1470;
            } else {
                ReaderCanvas.listOffset++;
                ReaderCanvas.lastSaveTime = now + 470;
            }
        }
        return curLen;
    }

    /**
     * Draws the info screen: clock, current path, page, percentage, file size
     * and free space.
     */
    public static final void drawInfoScreen() {
        ReaderCanvas.bufferExt.clear((byte) 0);
        ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
        ReaderCanvas.bufferGraphics.setGrayScale(0);
        ReaderCanvas.bufferGraphics.setStrokeStyle(1);
        // Vertical lines whose start alternates between y 0 and 1, drawn with stroke style 1
        // (DOTTED), fill the background with a fine pattern behind the white panel.
        for (int j = 0; j < ReaderCanvas.screenWidth; j++) {
            ReaderCanvas.bufferGraphics.drawLine(j, j & 1, j, ReaderCanvas.screenHeight);
        }
        ReaderCanvas.bufferGraphics.setStrokeStyle(0);
        ReaderCanvas.bufferGraphics.setGrayScale(255);
        ReaderCanvas.bufferGraphics.fillRect(3, 3, ReaderCanvas.screenWidth - 6, ReaderCanvas.screenHeight - 6);
        ReaderCanvas.bufferGraphics.setGrayScale(0);
        ReaderCanvas.bufferGraphics.drawRect(3, 3, ReaderCanvas.screenWidth - 7, ReaderCanvas.screenHeight - 7);
        String timeString = resourceStrings[66] + currentTime();
        int timeWidth = ReaderCanvas.font.measureText(timeString);
        ReaderCanvas.font.drawText(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - timeWidth) / 2, 5, timeString);
        ReaderCanvas.bufferGraphics.setGrayScale(0);
        ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
        ReaderCanvas.bufferGraphics.drawLine(4, ReaderCanvas.font.ascent + 5, ReaderCanvas.screenWidth - 4, ReaderCanvas.font.ascent + 5);
        int spacing = 14;
        // Centres a block of 74 pixels of rows; on a 160-pixel screen this gives (160 - 91) / 2 =
        // 34, so the first line is at y 43. A screen too short for that halves the spacing to 7.
        int remainingSpace = (ReaderCanvas.screenHeight - 4 - 74 - 2 - 11) / 2;
        if (remainingSpace < 0) {
            spacing = 7;
            remainingSpace = (ReaderCanvas.screenHeight - 4 - 37 - 2 - 11) / 2;
        }
        int y = 9 + remainingSpace;
        String helpLine = resourceStrings[67];
        int helpWidth = ReaderCanvas.font.measureText(helpLine);
        ReaderCanvas.font.drawText(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - helpWidth) / 2 + 1, y, helpLine);
        y += spacing;
        int contentWidth = ReaderCanvas.screenWidth - 6 - 5;
        String path = MIDlet1.textCodec.displayName(ReaderCanvas.currentPath);
        int pathWidth = ReaderCanvas.font.measureText(path);
        if (pathWidth <= contentWidth) {
            ReaderCanvas.font.drawText(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - pathWidth) / 2 + 1, y, path);
        } else {
            String name = path;
            int len = name.length();
            // A scroll offset left over from a longer string is reset before cutting.
            if (ReaderCanvas.listOffset > len - 1) {
                ReaderCanvas.listOffset = 0;
            }
            String truncated = name.substring(ReaderCanvas.listOffset, len);
            // A long path scrolls horizontally the same way list rows do, and it is skipped when
            // fitTextOffset returns -1.
            int cut = fitTextOffset(truncated, len, contentWidth);
            if (cut != -1) {
                ReaderCanvas.font.drawText(ReaderCanvas.bufferGraphics, 6, y, truncated.substring(0, cut));
            }
        }
        y += spacing;
        y += 1;
        // Pages are 128-byte blocks, so position 1000 in a 5000-byte file shows 8/40.
        String pageLine = resourceStrings[68] + (ReaderCanvas.position / 128 + 1) + "/" + (ReaderCanvas.archive.size / 128 + 1);
        int pageWidth = ReaderCanvas.font.measureText(pageLine);
        ReaderCanvas.font.drawText(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - pageWidth) / 2, y, pageLine);
        y += spacing;
        // The percentage is kept in hundredths: (1000 + 128) * 10000 / 5000 = 2256 shows 22 and 56
        // joined by string 91. It is capped at 100%, and an empty archive shows 100%.
        long percentValue = ReaderCanvas.archive.size > 0 ? ((long) (ReaderCanvas.position + 128)) * 10000L / ReaderCanvas.archive.size : 10000L;
        if (percentValue > 10000) {
            percentValue = 10000;
        }
        String percentLine = resourceStrings[90] + (percentValue / 100) + resourceStrings[91] + (percentValue % 100) + "%";
        int percentWidth = ReaderCanvas.font.measureText(percentLine);
        ReaderCanvas.font.drawText(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - percentWidth) / 2, y, percentLine);
        y += spacing;
        y += 1;
        // Size in KB rounded up, so 5000 bytes shows 5; free space below is rounded down.
        String sizeLine = resourceStrings[69] + ((ReaderCanvas.archive.size + 1023) / 1024) + "";
        int sizeWidth = ReaderCanvas.font.measureText(sizeLine);
        ReaderCanvas.font.drawText(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - sizeWidth) / 2, y, sizeLine);
        y += spacing;
        String freeLine = resourceStrings[70] + (Storage.freeSpace() / 1024) + "";
        int freeWidth = ReaderCanvas.font.measureText(freeLine);
        ReaderCanvas.font.drawText(ReaderCanvas.bufferGraphics, (ReaderCanvas.screenWidth - freeWidth) / 2, y, freeLine);
        blitFrame();
    }

    /**
     * Returns 255 when optionSeven is set, else 0.
     */
    public static final int getGrayOn() {
        // getGrayOn and getGrayOff always return opposite levels, swapping black and white when
        // optionSeven is set.
        return ReaderCanvas.optionSeven ? 255 : 0;
    }

    /**
     * Returns 0 when optionSeven is set, else 255.
     */
    public static final int getGrayOff() {
        return ReaderCanvas.optionSeven ? 0 : 255;
    }

    /**
     * Label from string id 45 followed by a suffix chosen by overlayPosition.
     */
    public static final String getFontLabel() {
        if (ReaderCanvas.overlayPosition == 1) {
            return resourceStrings[45] + resourceStrings[92];
        } else if (ReaderCanvas.overlayPosition == 2) {
            return resourceStrings[45] + resourceStrings[93];
        } else {
            return resourceStrings[45] + resourceStrings[10];
        }
    }

    /**
     * Hints a GC only on <300KB Runtime totalMemory (small-heap guard).
     */
    public static final void gcIfLowMemory() {
        if (lowMemory) {
            System.gc();
        }
    }

    /**
     * Sleep helper that swallows interruption.
     */
    public static final void sleepMillis(int millis) {
        try {
            Thread.currentThread();
            Thread.sleep(millis);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reverses the byte order of a 32-bit value.
     */
    public static final int swapEndian(int v) {
        // 0x11223344 becomes 0x44332211; the final mask drops the sign bits that >> copies in from
        // a negative value.
        return ((v & 255) << 24) | ((v & 65280) << 8) | ((v & 16711680) >> 8) | (v >> 24 & 255);
    }

    /**
     * Periodic timer work: shows a message after timeoutShort minutes of
     * inactivity and clears the hotkey 10 s later, vibrates every timeoutLong
     * minutes, and switches the backlight off after gapSize idle minutes.
     */
    public static final void checkTimers() {
        long now = System.currentTimeMillis();
        // Idle limits are kept in minutes and turned into milliseconds from lastActivity.
        long nextShortTimeout = ReaderCanvas.lastActivity + ReaderCanvas.timeoutShort * 1000 * 60;
        if (ReaderCanvas.timeoutShort > 0) {
            if (nextShortTimeout < now) {
                // The message is drawn again on every call after the deadline until activity moves
                // lastActivity.
                drawMessage(resourceStrings[62]);
            }
            if (nextShortTimeout + 10000 < now) {
                ReaderCanvas.clearHotkey();
            }
        }
        long longTimeoutMs = ReaderCanvas.timeoutLong * 60 * 1000;
        // lastVibrate advances by one period rather than being set to now, so missed periods fire
        // on the following calls.
        if (ReaderCanvas.lastVibrate + longTimeoutMs < now && ReaderCanvas.timeoutLong != 0) {
            Vibrator.triggerVibrator(1000);
            ReaderCanvas.lastVibrate += longTimeoutMs;
            drawMessage(resourceStrings[63]);
        }
        // The backlight is turned off only when hotkeySlot is 0.
        if (ReaderCanvas.hotkeySlot == 0 && now > ReaderCanvas.lastActivity + ReaderCanvas.gapSize * 1000 * 60) {
            setBacklight(false);
        }
    }

    /**
     * Draws a small framed box with a shadow at the right edge; top is its
     * upper edge.
     */
    public static final void drawScrollBar(Graphics g, int top) {
        g.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
        g.setGrayScale(255);
        // White fill inset by one pixel from the frame, with a height of ascent + 1.
        g.fillRect((ReaderCanvas.screenWidth - 1) - ReaderCanvas.scrollbarWidth, top + 1, ReaderCanvas.scrollbarWidth - 3, ReaderCanvas.font.ascent + 1);
        g.setGrayScale(0);
        g.drawRect((ReaderCanvas.screenWidth - 2) - ReaderCanvas.scrollbarWidth, top, ReaderCanvas.scrollbarWidth - 2, ReaderCanvas.font.ascent + 2);
        // The lines below and at the right edge form the shadow; the last call has equal endpoints
        // and draws a single pixel.
        g.drawLine((ReaderCanvas.screenWidth - 1) - ReaderCanvas.scrollbarWidth, top + 3 + ReaderCanvas.font.ascent, (ReaderCanvas.screenWidth - 2) - 4, top + 3 + ReaderCanvas.font.ascent);
        g.drawLine(ReaderCanvas.screenWidth - 3, top, (ReaderCanvas.screenWidth - 3) + 0, top + ReaderCanvas.font.ascent);
        g.drawLine(ReaderCanvas.screenWidth - 5, top + 1 + ReaderCanvas.font.ascent, (ReaderCanvas.screenWidth - 5) + 0, top + 1 + ReaderCanvas.font.ascent);
    }

    /**
     * On step 6 with a colour display, paints swatches of the chosen palette
     * colours next to menu items 5 and 6.
     */
    private static final void drawOptionMarks() {
        if (ReaderCanvas.step == 6 && isColor) {
            // Visible row j shows menu item j + scrollOffset; swatches go only on items 5 and 6.
            for (int j = 0; j < ReaderCanvas.visibleRows && j + ReaderCanvas.scrollOffset < ReaderCanvas.menuItems.length; j++) {
                boolean whatColor = false;
                if (j + ReaderCanvas.scrollOffset == 5) {
                    ReaderCanvas.bufferGraphics.setColor(colorPalette[ReaderCanvas.paletteA]);
                    whatColor = true;
                }
                if (j + ReaderCanvas.scrollOffset == 6) {
                    ReaderCanvas.bufferGraphics.setColor(colorPalette[ReaderCanvas.paletteB]);
                    whatColor = true;
                }
                if (whatColor) {
                    ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
                    int x = ReaderCanvas.listWidth - ReaderCanvas.font.ascent - 6;
                    // Same row spacing as redrawItem, ascent + 1 per row, placed one pixel above
                    // the text line.
                    int y = ((8 + ReaderCanvas.font.ascent) + j * (ReaderCanvas.font.ascent + 1)) - 1;
                    ReaderCanvas.bufferGraphics.fillRect(x, y, ReaderCanvas.font.ascent + 1, ReaderCanvas.font.ascent + 1);
                    ReaderCanvas.bufferGraphics.setGrayScale(0);
                    ReaderCanvas.bufferGraphics.drawRect(x - 1, y - 1, ReaderCanvas.font.ascent + 2, ReaderCanvas.font.ascent + 2);
                }
            }
        }
    }

    /**
     * Draws the selection rectangle around the current list row in the given
     * gray level.
     */
    public static final void drawSelection(int grayLevel) {
        synchronized (ReaderCanvas.drawLock) {
            ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
            ReaderCanvas.bufferGraphics.setGrayScale(grayLevel);
            // The rectangle encloses row cursorRow, at the same row spacing used to draw the text.
            ReaderCanvas.bufferGraphics.drawRect(4, (7 + ReaderCanvas.font.ascent + (ReaderCanvas.font.ascent + 1) * ReaderCanvas.cursorRow) - 1, (ReaderCanvas.listWidth - 7) - 1, (ReaderCanvas.font.ascent + 1) + 1);
            // On the last visible row an extra black pixel is drawn near the bottom-right corner.
            if (ReaderCanvas.cursorRow == ReaderCanvas.visibleRows - 1) {
                ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
                ReaderCanvas.bufferGraphics.setGrayScale(0);
                ReaderCanvas.bufferGraphics.drawLine(ReaderCanvas.listWidth - 4, ReaderCanvas.screenHeight - 5, (ReaderCanvas.listWidth - 4) + 0, ReaderCanvas.screenHeight - 5);
            }
        }
        drawOptionMarks();
    }

    /**
     * Re-renders the row at cursorRow. full=true → the menu text of the row
     * plus the scroll arrows; full=false → the part of the file name that fits
     * at the current horizontal scroll offset.
     */
    public static final void redrawItem(boolean full) {
        // The first four menu items are not file rows, so the file index is cursorRow +
        // scrollOffset - 4: row 2 with an offset of 5 shows fileNames[3].
        if (ReaderCanvas.cursorRow + ReaderCanvas.scrollOffset < 4) {
            return;
        }
        int fittable = ReaderCanvas.listWidth - 10;
        TextFont f = ReaderCanvas.font;
        synchronized (ReaderCanvas.drawLock) {
            String itemStr = MIDlet1.textCodec.displayName(fileNames[ReaderCanvas.cursorRow + ReaderCanvas.scrollOffset - 4]);
            int len = itemStr.length();
            // A scroll offset carried over from a longer name is reset before cutting.
            if (ReaderCanvas.listOffset >= len) {
                ReaderCanvas.listOffset = 0;
            }
            String sub = itemStr.substring(ReaderCanvas.listOffset, len);
            int chars = fitTextOffset(sub, len, fittable);
            // A name that fits without scrolling is left untouched, even when full is set.
            if (chars == -1) {
                return;
            }
            ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
            ReaderCanvas.bufferGraphics.setGrayScale(255);
            // Clears the row to white before the new text is drawn.
            ReaderCanvas.bufferGraphics.fillRect(4, 7 + f.ascent + ReaderCanvas.cursorRow * (f.ascent + 1), ReaderCanvas.listWidth - 7, f.ascent + 1);
            if (full) {
                f.drawText(ReaderCanvas.bufferGraphics, 6, 8 + f.ascent + ReaderCanvas.cursorRow * (f.ascent + 1), ReaderCanvas.menuItems[ReaderCanvas.cursorRow + ReaderCanvas.scrollOffset]);
                // Drawing the full menu text restarts horizontal scrolling for the next row.
                ReaderCanvas.listOffset = 0;
                if (ReaderCanvas.scrollOffset > 0) {
                    // Up and down arrows show whether menu items lie above or below the visible
                    // rows.
                    f.drawText(ReaderCanvas.bufferGraphics, ReaderCanvas.listWidth - 10, 8 + f.ascent, ReaderCanvas.arrowUp, 0, 1, false);
                }
                if (ReaderCanvas.scrollOffset + ReaderCanvas.visibleRows < ReaderCanvas.menuItems.length) {
                    f.drawText(ReaderCanvas.bufferGraphics, ReaderCanvas.listWidth - 10, 8 + f.ascent + (f.ascent + 1) * (ReaderCanvas.visibleRows - 1), ReaderCanvas.arrowDown, 0, 1, false);
                }
            } else {
                f.drawText(ReaderCanvas.bufferGraphics, 6, 8 + f.ascent + ReaderCanvas.cursorRow * (f.ascent + 1), sub.substring(0, chars));
            }
        }
        drawSelection(0);
        // With full set the buffer is not copied to the screen here.
        if (!full) {
            blitFrame();
        }
    }

    /**
     * Only the low 24 bits are used as RGB; alpha is ignored, and the whole image area is filled
     * through g.
     */
    public static final void fillBackground(Image img, Graphics g, int argb) {
        int w = img.getWidth();
        int h = img.getHeight();
        g.setColor((argb >> 16) & 255, (argb >> 8) & 255, argb & 255);
        g.setClip(0, 0, w, h);
        g.fillRect(0, 0, w, h);
    }

    /**
     * The rectangle is ignored; the whole back buffer is copied to the screen from its origin.
     */
    public static final void refresh(int x, int y, int w, int h) {
        ReaderCanvas.bufferExt.blitToScreen(0, 0);
    }

    public static final void blitFrame() {
        ReaderCanvas.bufferExt.blitToScreen(0, 0);
    }

    /**
     * The whole resource is read into memory and decoded with Image.createImage.
     */
    public static final Image loadImage(String path) {
        DataFile dataFile = ResourceFiles.open(path);
        int size = dataFile.size;
        byte[] bytes = new byte[size];
        dataFile.read(bytes, 0, size);
        dataFile.close();
        Object object = null;
        return Image.createImage(bytes, 0, size);
    }

    // Re-runs the static initialisation.
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("");
        busy = false;
        fallbackName = "";
        fallbackAlt = "";
        extensions = new String[4];
        backlightOn = false;
        colorPalette = new int[]{};
        reserved = 0;
        emptyBytes = ""
                .getBytes();
    }

    // Resets the static state.
    public static void staticSuperCleaningRoutine() {
        // colorPalette and emptyBytes are not reset here, so they keep their values until
        // staticClinitSuperClone runs.
        dialogWidth = 0;
        dialogHeight = 0;
        barImage = null;
        barGraphics = null;
        barBuffer = null;
        fontNames = null;
        fontIds = null;
        fontFlags = null;
        fontCount = 0;
        fontIndex = 0;
        fileNames = null;
        fileCount = 0;
        busy = false;
        defaultFont = null;
        resourceStrings = null;
        canListFiles = false;
        hasRootPath = false;
        hasStorage = false;
        hasSecondDrive = false;
        canBuildPath = false;
        isColor = false;
        rootPrefix = null;
        fallbackName = null;
        fallbackAlt = null;
        extensions = null;
        backlightOn = false;
        lowMemory = false;
        fallbackUsed = false;
        reserved = 0;
    }
}
