/*
 * Holds the browser's shared state and helpers, and as instances draws and drives a page. Static
 * methods load the text table, keep settings, traffic totals, histories and bookmark entries in
 * record stores (one record per store name), convert UTF-8 and escape query text. A page-view
 * instance owns its current CacheManager: load starts a worker thread running fetch against the
 * page server, while cancelLoad, progress and the page's state field let the UI thread stop it.
 * layout cuts the page's records into cached lines that scrolling, key and pointer focus and draw
 * all read. A font instance wraps one platform font.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * The browser's shared helper, in three roles. Its statics hold the settings and data kept in the
 * record store, the device flags that BaseCanvas.initPlatform computes and the text lookup. An
 * instance built with the canvas is a page view: a rectangle of the canvas that shows one page
 * document (or a menu panel) and takes its keys. An instance built with only a style is a font.
 */
public class AppUtil {
    // Device flags, set by BaseCanvas.initPlatform and initDisplayCapabilities.
    public static int vendor = -1;
    /**
     * None of the device flags from here to userAgent is written by saveSettings.
     */
    public static String platform = "";
    public static int fileApi = -1;
    public static int alphaLevels;
    public static int colorCount;
    public static boolean alphaSupported;
    public static boolean isNokia3220OrPalm, isMotorola, isSprintDevice, skipWmaCheck, hasWma, isPalm, isP910;
    public static boolean isNokia6600, isNokia6600Like, isNokia6630, isNokia6630Or6280, isSymbianOs, isS75;
    public static boolean firmwareSupported = true, firmwareSupportedCaseSensitive = true;
    public static boolean platformInitialized, platformDetected, hasDeviceControl, hasPointerMotion;
    public static boolean smallScreen, isSamsung240x286, sprintRepeatEvents, samsungSmallScreen;
    public static boolean isJbedLike, jbedWorkaround, jbedWorkaround2, jbedSmallScreen, isSxg75OrPlainJ2me;
    public static int samsungAdjust;
    public static int intervalShort = 500;
    public static int intervalLong = 1000;
    public static int screenHeight;
    public static String userAgent;

    // Settings, kept in the record store by saveSettings.
    public static int platformType;
    /**
     * Read by the font constructor when a font is made; fonts made earlier keep the size they were
     * built with.
     */
    public static int fontSize = Font.SIZE_SMALL;
    public static int keyMode;
    public static int deviceType;
    public static int layoutMode;
    public static int timeZoneOffset;
    public static int softKeyMargin = 2;
    public static long scrollDelay = 400;
    public static String language = "en";
    public static String sourceId = "";
    public static boolean showCaption = true, showClock = true, showSeconds, showStatusLine = true;
    public static boolean use24HourClock = true, startTimer = true, simpleStatus, showAlerts;
    public static boolean commandSupport = true, hasMenu = true, hasStartScreen, wwwMode, singlePageMode;
    public static boolean tabsDisabled, actOnRelease, keyRepeatEnabled = true, clearKeyEnabled, disableAnim;
    public static boolean fullScreen, fullScreenMode, forceFullScreen, fullscreen, resetOnShow;
    public static boolean shadowsEnabled = true, useBitmapFonts, skipJpegProbe, copyImageData;
    public static boolean checkMemory = true, hasMemoryApi = true, gcOnlyOnce, iconsDisabled, swapKeys;
    public static boolean suppressRepaint, skipRepaint, runInline, ready;
    public static int listMode;
    public static int restoreAction;

    // Running state.
    public static boolean loading, clearPending, resetRequested, entriesChanged, stateChanged, closed;
    public static boolean inverted, secretMode, nativeImageDecoding, localFile, mediaFlags, stopped;
    /**
     * baseBytes and extraBytes are the sent and received totals of earlier runs, read by loadData;
     * saveData adds this run's counters to them when writing.
     */
    public static long freeMemoryBytes, lastMemCheck, baseBytes, extraBytes;
    public static int focusIndex = -1;
    public static int imageIndex;
    public static int pageScrollX, pageScrollY;
    public static Object selectedObject;
    /** Font metrics measured by BaseCanvas.measureFontMetrics. */
    public static int fontTopOffset, baselineOffset;
    public static byte[] arrowData, pagerArrowData, splashData;
    public static int[] sharedPalette;
    /**
     * Bookmark entries, each an Object[5] of url, title, icon bytes, type Byte and folder;
     * initCaches replaces this Vector with one read from the eurls store.
     */
    public static Vector entryList = new Vector();
    public static AppUtil regularFont, boldFont;
    /**
     * The page whose item labels storeItem keeps.
     */
    public static CacheManager currentDocument;
    private static String[] texts;

    static {
        // Adds this class's tag to the container's list of loaded classes when the class is
        // loaded.
        MultiME.classLoaded("AppUtil");
    }

    // ---- text lookup -------------------------------------------------------------------------

    /** Text number id of the browser's text table, "" when there is none. */
    public static String getString(int id) {
        // The table is read on first use with the saved language, so getString works before any
        // explicit setLocale call.
        if (texts == null) {
            setLocale(language);
        }
        // An id outside the table, or one the file never set, gives the empty string rather than
        // null.
        return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
    }

    public static String currentLocale() {
        return language;
    }

    /** Reads the text table of the locale (/lang_xx.txt: lines "id=text", \n for a line break). */
    public static void setLocale(String locale) {
        // A locale with no file falls back to English and leaves language unchanged, so
        // saveSettings never stores a locale whose file is missing.
        byte[] data = loadResource("/lang_" + locale + ".txt");
        if (data == null) {
            data = loadResource("/lang_en.txt");
        } else {
            language = locale;
        }
        // Ids of 600 or more are dropped below; if even the English file is missing, the table
        // stays all null and every lookup gives the empty string.
        String[] table = new String[600];
        if (data != null) {
            String all = utf8(data);
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                int eq = line.indexOf('=');
                // Lines with no '=' after their first character, or starting with '#', are
                // skipped; the id is trimmed, the text is not.
                if (eq > 0 && line.charAt(0) != '#') {
                    int id = Integer.parseInt(line.substring(0, eq).trim());
                    StringBuffer sb = new StringBuffer();
                    for (int i = eq + 1; i < line.length(); i++) {
                        char c = line.charAt(i);
                        // A backslash followed by n becomes one line break and carriage returns
                        // are dropped, so CRLF files read the same; 12=Hello\nWorld sets text 12
                        // to Hello, a break, then World.
                        if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                            sb.append('\n');
                            i++;
                        } else if (c != '\r') {
                            sb.append(c);
                        }
                    }
                    if (id < table.length) {
                        table[id] = sb.toString();
                    }
                }
                // Moves past the newline; the last line needs none, because end is then the text's
                // length and the loop ends.
                start = end + 1;
            }
        }
        texts = table;
    }

    // ---- resources ---------------------------------------------------------------------------

    public static byte[] loadResource(String path) {
        try {
            // The whole resource is read in 1 KB chunks; a missing resource or any read failure
            // gives null, which callers treat as absent.
            InputStream in = MultiME.getResourceAsStream(AppUtil.class, path, "Browser");
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The image, or null when it is missing. */
    public static Image loadImage(String path) {
        try {
            return MultiME.createImage(path, "Browser");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    public static Calendar calendarNow() {
        return BaseCanvas.currentCalendar();
    }

    /** 512 gives "512 B", 2048 "2 kB", 3145728 "3.0 MB". */
    public static String formatBytes(int n) {
        if (n < 1024) {
            return n + " B";
        }
        if (n < 1024 * 1024) {
            return (n / 1024) + " kB";
        }
        // The decimal is the remainder in tenths, truncated: 1572864 gives 1 and 524288 * 10 /
        // 1048576 = 5, so "1.5 MB". kB values are truncated too, so 2047 gives "1 kB".
        return (n / (1024 * 1024)) + "." + (n % (1024 * 1024)) * 10 / (1024 * 1024) + " MB";
    }

    // ---- bytes and characters ----------------------------------------------------------------

    public static short readShort(byte[] b, int pos) {
        // Big-endian: bytes 0x01, 0x02 give 258, and 0xFF, 0xFF give -1 after the cast to short.
        return (short) (((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF));
    }

    /** UTF-8 bytes to chars; returns the number of chars written. */
    public static int decodeChars(byte[] src, int off, int len, char[] dst, int dstOff) {
        int end = off + len;
        int o = dstOff;
        // Stops when either the input or dst runs out, so chars that would fall past dst's end are
        // not written.
        while (off < end && o < dst.length) {
            int c = src[off++] & 0xFF;
            // A lead byte of 0xE0 or more takes the low six bits of the next two bytes; one of
            // 0xC0 or more takes the next byte. A lead byte whose continuation lies past end, and
            // any other byte, becomes a char of its own value. For example, 0xC3 0xA9 gives (3 <<
            // 6) | 0x29 = 0xE9.
            if (c >= 0xE0 && off + 1 < end) {
                c = ((c & 0x0F) << 12) | ((src[off] & 0x3F) << 6) | (src[off + 1] & 0x3F);
                off += 2;
            } else if (c >= 0xC0 && off < end) {
                c = ((c & 0x1F) << 6) | (src[off++] & 0x3F);
            }
            dst[o++] = (char) c;
        }
        return o - dstOff;
    }

    /** Chars to UTF-8 bytes (3 bytes of room per char); returns the number of bytes written. */
    public static int encodeUtf8(char[] src, int off, int len, byte[] dst, int dstOff, boolean unused) {
        int o = dstOff;
        for (int i = off; i < off + len; i++) {
            char c = src[i];
            // Below 0x80 takes one byte, below 0x800 two, otherwise three, so 0xE9 becomes 0xC3
            // 0xA9. The caller must give dst three bytes of room per char, as utf8(String) does.
            if (c < 0x80) {
                dst[o++] = (byte) c;
            } else if (c < 0x800) {
                dst[o++] = (byte) (0xC0 | (c >> 6));
                dst[o++] = (byte) (0x80 | (c & 0x3F));
            } else {
                dst[o++] = (byte) (0xE0 | (c >> 12));
                dst[o++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                dst[o++] = (byte) (0x80 | (c & 0x3F));
            }
        }
        return o - dstOff;
    }

    public static String utf8(byte[] data) {
        // Each char uses at least one input byte, so data.length chars are always enough room.
        char[] chars = new char[data.length];
        return new String(chars, 0, decodeChars(data, 0, data.length, chars, 0));
    }

    public static byte[] utf8(String s) {
        char[] chars = s.toCharArray();
        // Sized for the worst case of three bytes per char, then trimmed to the bytes actually
        // written.
        byte[] b = new byte[chars.length * 3];
        int n = encodeUtf8(chars, 0, chars.length, b, 0, false);
        byte[] r = new byte[n];
        System.arraycopy(b, 0, r, 0, n);
        return r;
    }

    /** Escapes a query key or value; spaces become '+' when plus is set. */
    public static String urlEncode(String s, boolean plus, boolean utf) {
        if (s == null) {
            return "";
        }
        // With utf false the bytes come from the platform's default encoding.
        byte[] b = utf ? utf8(s) : s.getBytes();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            // Letters, digits and - _ . * stay as they are, and every other byte becomes %XX in
            // upper-case hex. With utf set, "a b/é" gives "a%20b%2F%C3%A9", or "a+b%2F%C3%A9" with
            // plus.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
                    || c == '.' || c == '*') {
                sb.append((char) c);
            } else if (c == ' ' && plus) {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    // ---- drawing -----------------------------------------------------------------------------

    /** A field frame; pressed draws it sunken. */
    public static void drawBox(Graphics g, int x, int y, int w, int h, boolean pressed) {
        // Raised: a mid-grey frame with dark bottom and right edges. Pressed: a dark frame with
        // light bottom and right edges, which reads as sunken.
        g.setColor(pressed ? 0x404040 : 0x808080);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(pressed ? 0xC0C0C0 : 0x404040);
        g.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
    }

    /** The highlight behind a pressed soft key or a focused item. */
    public static void drawHighlight(Graphics g, int x, int y, int w, int h, boolean light) {
        int[] colors = BaseCanvas.colorTable2;
        // The gradient's two ends come from BaseCanvas.colorTable2, entries 29 and 30 for light
        // and 34 and 35 otherwise.
        BaseCanvas.fillGradientRect(g, x, y, w, h, colors[light ? 29 : 34], colors[light ? 30 : 35]);
    }

    // ---- record store ------------------------------------------------------------------------

    public static byte[] readStore(String name) {
        try {
            RecordStore rs = MultiME.openRecordStore(name, false, "Browser");
            try {
                // Each store holds one record, id 1; a store that is missing, empty or unreadable
                // gives null.
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeStore(String name, byte[] data) {
        try {
            RecordStore rs = MultiME.openRecordStore(name, true, "Browser");
            try {
                // Record 1 is replaced in place when present; otherwise the first add into the
                // empty store creates it, since RMS numbers records from 1. Any failure is ignored
                // and the store keeps whatever it held.
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static void removeKey(String name) {
        try {
            MultiME.deleteRecordStore(name, "Browser");
        } catch (Exception e) {
        }
    }

    /**
     * Layout: an int count, then each element's String.valueOf in modified UTF-8; readStrings
     * reads the same layout back.
     */
    private static void writeStrings(String name, Vector list) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                out.writeUTF(String.valueOf(list.elementAt(i)));
            }
            writeStore(name, b.toByteArray());
        } catch (Exception e) {
        }
    }

    private static Vector readStrings(String name) {
        Vector list = new Vector();
        byte[] data = readStore(name);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
                // A truncated or damaged record stops the loop, and the catch keeps the strings
                // read so far; a missing store gives an empty Vector, never null.
                for (int n = in.readInt(); n > 0; n--) {
                    list.addElement(in.readUTF());
                }
            } catch (Exception e) {
            }
        }
        return list;
    }

    /** The settings: display, clock, keys, network and buffer choices. */
    public static void loadSettings() {
        byte[] data = readStore("s");
        if (data == null) {
            return;
        }
        try {
            // Fields are read in exactly the order saveSettings writes them, so a new setting must
            // go at the same place in both. A record with fewer fields ends in an end-of-file
            // exception: fields before it take their saved values and the rest keep their current
            // ones.
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
            BaseCanvas.rotation = in.readInt();
            fullScreenMode = in.readBoolean();
            showClock = in.readBoolean();
            showSeconds = in.readBoolean();
            use24HourClock = in.readBoolean();
            startTimer = in.readBoolean();
            showCaption = in.readBoolean();
            fontSize = in.readInt();
            timeZoneOffset = in.readInt();
            language = in.readUTF();
            BaseCanvas.compactHistory = in.readBoolean();
            BaseCanvas.useFileCache = in.readBoolean();
            FileCache.basePath = in.readUTF();
            Browser2.serverAddress = in.readUTF();
            Browser2.title = in.readUTF();
            Browser2.dataSize = in.readInt();
            Browser2.dlSize = in.readInt();
            Browser2.maxBytes = in.readInt();
            Browser2.chunkSize = in.readInt();
            Browser2.showImages = in.readBoolean();
            Browser2.useCompression = in.readBoolean();
        } catch (Exception e) {
        }
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            out.writeInt(BaseCanvas.rotation);
            out.writeBoolean(fullScreenMode);
            out.writeBoolean(showClock);
            out.writeBoolean(showSeconds);
            out.writeBoolean(use24HourClock);
            out.writeBoolean(startTimer);
            out.writeBoolean(showCaption);
            out.writeInt(fontSize);
            out.writeInt(timeZoneOffset);
            out.writeUTF(language);
            out.writeBoolean(BaseCanvas.compactHistory);
            out.writeBoolean(BaseCanvas.useFileCache);
            out.writeUTF(FileCache.basePath);
            // A null address or title is stored as the empty string, which initNetwork treats as
            // an unset address.
            out.writeUTF(Browser2.serverAddress == null ? "" : Browser2.serverAddress);
            out.writeUTF(Browser2.title == null ? "" : Browser2.title);
            out.writeInt(Browser2.dataSize);
            out.writeInt(Browser2.dlSize);
            out.writeInt(Browser2.maxBytes);
            out.writeInt(Browser2.chunkSize);
            out.writeBoolean(Browser2.showImages);
            out.writeBoolean(Browser2.useCompression);
            writeStore("s", b.toByteArray());
        } catch (Exception e) {
        }
    }

    /** The data: the traffic counted in earlier runs. */
    public static void loadData() {
        byte[] data = readStore("d");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
                baseBytes = in.readLong();
                extraBytes = in.readLong();
            } catch (Exception e) {
            }
        }
    }

    public static void saveData() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            // Writes the earlier totals plus this run's counters without changing baseBytes or
            // extraBytes. Saving twice with no new traffic writes the same value: 1000 stored plus
            // 200 sent gives 1200 both times, not 1400.
            out.writeLong(baseBytes + Browser2.sentBytes);
            out.writeLong(extraBytes + Browser2.receivedBytes);
            writeStore("d", b.toByteArray());
        } catch (Exception e) {
        }
    }

    /** The state: the address shown last. */
    public static void saveState() {
        Vector v = new Vector();
        // A one-element list under "st", holding the empty string when no address is set; clearing
        // stateChanged marks the state as written.
        v.addElement(Browser2.currentUrl == null ? "" : Browser2.currentUrl);
        writeStrings("st", v);
        stateChanged = false;
    }

    /** The download history (db.history), read by the first download job. */
    public static void init() {
        // The stored addresses are appended to whatever db.history already holds.
        Vector v = readStrings("dl");
        for (int i = 0; i < v.size(); i++) {
            db.history.addElement(v.elementAt(i));
        }
    }

    public static void saveLog() {
        if (db.history != null) {
            writeStrings("dl", db.history);
        }
    }

    /** The bookmarks are Browser2.pending. */
    public static void loadBookmarks() {
        Browser2.pending = readStrings("b");
    }

    public static void saveChanges() {
        if (Browser2.pending != null) {
            writeStrings("b", Browser2.pending);
        }
        // dirty is cleared even when there is no list to write.
        Browser2.dirty = false;
    }

    /** The URL history of the address box, newest last. */
    public static Vector loadTexts() {
        return readStrings("h");
    }

    public static void saveHistory(Vector history) {
        writeStrings("h", history);
    }

    /**
     * The bookmarks (BookmarkTransfer's list too): url, title, icon bytes, type (Byte; 4 is a
     * folder, Browser2.threadCount) and the folder they stand in.
     */
    public static Vector getPending() {
        // getPending and getPendingList return the same live Vector, so changes made through
        // either are what savePending is later given.
        return entryList;
    }

    public static Vector getPendingList() {
        return entryList;
    }

    public static void savePending(Vector list) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            // Per entry: url, title, icon length (-1 for none) and its bytes, type byte, then
            // folder. initCaches reads this layout back, turning -1 into a null icon.
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                Object[] e = (Object[]) list.elementAt(i);
                byte[] icon = (byte[]) e[2];
                out.writeUTF((String) e[0]);
                out.writeUTF((String) e[1]);
                out.writeInt(icon == null ? -1 : icon.length);
                out.write(icon == null ? new byte[0] : icon);
                out.writeByte(((Byte) e[3]).byteValue());
                out.writeUTF((String) e[4]);
            }
            writeStore("eurls", b.toByteArray());
        } catch (Exception e) {
        }
    }

    private static Object[] entry(String text) {
        // A plain entry: the text is both url and title, with no icon, type 0 and the path
        // separator as its folder.
        return new Object[] {text, text, null, new Byte((byte) 0), Browser2.pathSeparator};
    }

    /** The kept entry that item idx of the page shows. */
    public static Object[] getEntryAt(int idx) {
        return getStoredEntry(toEntryIndex(idx));
    }

    public static byte getEntryType(Object[] e) {
        return e == null ? -1 : ((Byte) e[3]).byteValue();
    }

    public static Object[] getStoredEntry(int i) {
        // Null for any index outside the list, which getEntryType turns into -1.
        return i >= 0 && i < entryList.size() ? (Object[]) entryList.elementAt(i) : null;
    }

    public static int toEntryIndex(int item) {
        return item;
    }

    public static void moveEntry(Object[] e, int from, int to) {
        entryList.removeElementAt(from);
        // The target is clamped after the removal: moving from 1 to 9 among five entries puts the
        // entry last, at index 4.
        entryList.insertElementAt(e, Math.min(Math.max(to, 0), entryList.size()));
    }

    public static void clearItem(int idx) {
        int i = toEntryIndex(idx);
        // entriesChanged is set only when an entry was really removed.
        if (i >= 0 && i < entryList.size()) {
            entryList.removeElementAt(i);
            entriesChanged = true;
        }
    }

    /** Keeps the text of item idx of the current page. */
    public static void storeItem(int idx) {
        CacheManager page = currentDocument;
        // An empty label keeps nothing; a kept label goes at the end of the list.
        if (page != null && page.getLabelAt(idx).length() > 0) {
            entryList.addElement(entry(page.getLabelAt(idx)));
            entriesChanged = true;
        }
    }

    // ---- start-up steps ----------------------------------------------------------------------

    /** Reads the bookmarks and the images the page strip needs. */
    public static void initCaches() {
        entryList = new Vector();
        byte[] data = readStore("eurls");
        try {
            // With no eurls store, data is null, the first read fails and the catch leaves
            // entryList empty; a damaged record keeps the entries read before it.
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
            for (int n = in.readInt(); n > 0; n--) {
                Object[] e = new Object[5];
                e[0] = in.readUTF();
                e[1] = in.readUTF();
                int length = in.readInt();
                if (length >= 0) {
                    in.readFully((byte[]) (e[2] = new byte[length]));
                }
                e[3] = new Byte(in.readByte());
                e[4] = in.readUTF();
                entryList.addElement(e);
            }
        } catch (Exception e) {
        }
        // The pager reuses the same arrow bytes.
        arrowData = loadResource("/ar.png");
        pagerArrowData = arrowData;
    }

    public static void loadSplash() {
        splashData = loadResource("/om100.png");
    }

    /** Sizes that no setting gave take their defaults. */
    public static void setDefaults() {
        // Zero or negative means no size was set: history falls back to 10 and pages to 30.
        if (Browser2.maxHistory <= 0) {
            Browser2.maxHistory = 10;
        }
        if (Browser2.maxPages <= 0) {
            Browser2.maxPages = 30;
        }
    }

    /** The page server: the set address, else the first default one. */
    public static void initNetwork() {
        // An empty address, as saveSettings stores a null one, also takes the first default
        // server.
        if (Browser2.serverAddress == null || Browser2.serverAddress.length() == 0) {
            Browser2.serverAddress = Browser2.defaultServers[0];
        }
    }

    /** Settings were corrected at start: keep the corrected values. */
    public static void initDefaults() {
        saveSettings();
    }

    public static void initTimers() {
        BaseCanvas canvas = Browser2.mainCanvas;
        // The timer is made only once; a canvas that already has one keeps it.
        if (canvas != null && canvas.timer == null) {
            canvas.timer = new java.util.Timer();
        }
    }

    public static void startTasks() {
        // The height is 0 when there is no main canvas yet.
        screenHeight = Browser2.mainCanvas == null ? 0 : Browser2.mainCanvas.getRotatedHeight();
    }

    /** The file store failed: the browser ends. */
    public static void shutdown() {
        stopped = true;
        // stopped is set first, so it stays set even when there is no browser to shut down.
        if (Browser.game != null && Browser.game.browser != null) {
            Browser.game.browser.shutdown(true);
        }
    }

    // ---- font role ---------------------------------------------------------------------------

    private Font font;

    public AppUtil(boolean bold) {
        // The size is fontSize at this moment, and the face is always proportional.
        font = Font.getFont(Font.FACE_PROPORTIONAL, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, fontSize);
    }

    public short getHeight() {
        return (short) font.getHeight();
    }

    public int charsWidth(char[] c, int off, int len) {
        return font.charsWidth(c, off, len);
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor, int bg) {
        g.setFont(font);
        g.drawString(s, x, y, anchor);
    }

    /** Draws s whole: this font is the platform's, which needs no clip. */
    public void drawStringClipped(Graphics g, String s, int x, int y, int anchor, int bg, int split, int color) {
        drawString(g, s, x, y, anchor, bg);
    }

    // ---- page-view role ----------------------------------------------------------------------

    public BaseCanvas canvas;
    public int x, y, width, height, left, top, leftX, rightX, marginX, marginY;
    public int contentWidth, viewWidth, statusWidth, topOffset, rotation, viewId, tabIndex, itemIndex;
    public int selectedIndex, selectedItem = -1, scrollX, scrollY, targetScrollX, targetScrollY;
    public int lastScrollX, lastScrollY, savedView, scrollPos, pageIndex, lastPageIndex, afterDownloadAction;
    public int offset, originX, originY, dragY;
    public boolean invalidated, fullRedraw, needsLayout, needsRedraw, headerPainted, menuOpen, pagesVisible;
    public boolean pagesTrimmed, jumpPending, restoredFromCache, resubmit, dirty, panel;
    public Vector history = new Vector();
    public Vector pages = new Vector();
    public Vector entries = new Vector();
    public CacheManager page;
    public CacheManager form;
    public Object formData;
    public Object pendingRequest;
    public SoundPlayer progressTask;
    /**
     * loader is the worker of the latest load. connection is the HTTP connection that worker has
     * open, which cancelLoad closes from the UI thread to stop a blocked read.
     */
    private Thread loader;
    private HttpConnection connection;

    public AppUtil(BaseCanvas canvas, int w, int h, int x, int y, int mx, int my, boolean panel, int viewId) {
        this.canvas = canvas;
        this.width = w;
        this.height = h;
        this.x = x;
        this.y = y;
        this.left = x;
        this.top = y;
        this.leftX = x;
        this.rightX = x + w;
        this.marginX = mx;
        this.marginY = my;
        this.panel = panel;
        this.viewId = viewId;
        this.tabIndex = viewId;
        // Content is laid out 6 pixels narrower than the view; the other widths and bounds start
        // at the view's own edges.
        this.contentWidth = w - 6;
        this.viewWidth = w;
        this.statusWidth = w;
    }

    /**
     * Opens an address in this view: a new document that a worker fills from the page server. An
     * address the code gives as "0/" + text is the text typed in the address box, or a link.
     */
    public void load(String url, boolean fromCache, boolean addHistory, String referer, String post) {
        // The page still loading is stopped first and its connection closed. Its worker would drop
        // its data anyway, since fetch keeps data only while page is still its document.
        cancelLoad();
        if (url.startsWith("0/")) {
            url = url.substring(2);
            if (url.indexOf("://") < 0) {
                url = Browser2.httpUrlPrefix + url;
            }
        }
        final CacheManager doc = new CacheManager(canvas, this, url, "utf-8", referer);
        // Index 3 holds the post body and index 4 the referer; refresh reads both back to repeat
        // the request.
        doc.requestInfo = new Object[] {url, null, null, post, referer};
        // The download page hands the address it is opened from on to the downloader and starts
        // the download on its left soft key; the page a running download shows its progress on
        // hides that (left) or cancels the download (right).
        final boolean downloadPage = url.equals(StringTable.getString(60) + "2");
        final boolean progressPage = url.equals(StringTable.getString(79));
        if (downloadPage) {
            canvas.engine.saveCurrentUrl();
            doc.mainKey = BaseCanvas.battleScreen;
        } else if (progressPage) {
            progressKeys(doc);
        }
        // The old page enters the canvas's history only when history is asked for, and before page
        // is replaced; restore takes it back from there.
        if (page != null && addHistory && canvas != null) {
            canvas.savePage(this, page);
        }
        page = doc;
        // Only the main view, not a panel, sets the browser's current and base address.
        if (!panel) {
            Browser2.currentUrl = url;
            Browser2.baseUrl = url;
        }
        scrollX = scrollY = targetScrollX = targetScrollY = 0;
        selectedIndex = selectedItem = -1;
        // Panels and internal pages are marked loaded and ready without any network access.
        if (panel || CacheManager.isInternal(url)) {
            doc.loaded = true;
            doc.ready = true;
            invalidated = true;
            return;
        }
        // The page server's type, which an answer without one keeps: a page read from a file or
        // failed is drawn by the page view too, as a fetched one is. The download page and the
        // progress page keep none, so the download painter draws them.
        if (!downloadPage && !progressPage) {
            doc.mimeType = "application/octet-stream";
        }
        if (!downloadPage && !CacheManager.isValidUrl(url) && !CacheManager.isBlank(url)) {
            // Neither a web, internal, blank nor the download page's address: the marker with which
            // the file manager (task 23) opens a saved .oms page, after setting the store's path to
            // it; the page is that file.
            byte[] data = canvas.engine.fileSystem.readAll();
            doc.source.setData(data);
            doc.setContent(data);
            invalidated = true;
            return;
        }
        // State 1 means loading; fetch raises it to 2 and then 5 and sets 0 at the end, and
        // isLoading treats any non-zero state as busy.
        doc.state = 1;
        final String body = post;
        loader = new Thread() {
            public void run() {
                fetch(doc, body);
            }
        };
        // fetch runs on the worker, off the UI thread; the repaint here shows the loading state at
        // once.
        loader.start();
        repaintCanvas();
    }

    /**
     * Asks the page server (Browser2.serverAddress) for the page: GET /?url=ADDRESS, or a POST
     * of the form's fields, through the suite's connector; the answer is a page in the tag format.
     */
    private void fetch(CacheManager doc, String post) {
        HttpConnection c = null;
        InputStream in = null;
        try {
            // The address is escaped as UTF-8 with %20 for spaces, so a page "a/b c" is asked for
            // as "/?url=a%2Fb%20c". The connection is kept so cancelLoad can close it.
            c = (HttpConnection) FakeConnector.open("http://" + Browser2.serverAddress + "/?url="
                    + urlEncode(doc.getUrl(true), false, true), Connector.READ_WRITE, true);
            connection = c;
            if (userAgent != null && userAgent.length() > 0) {
                c.setRequestProperty("User-Agent", userAgent);
            }
            if (doc.referer != null) {
                c.setRequestProperty("Referer", doc.referer);
            }
            if (post != null) {
                // The body is sent in the platform's default encoding and counted in
                // Browser2.sentBytes.
                byte[] form = post.getBytes();
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream o = c.openOutputStream();
                o.write(form);
                o.close();
                Browser2.sentBytes += form.length;
            }
            // A page stopped meanwhile stays at 0, because progress only changes a non-zero state.
            progress(doc, 2);
            // Any status other than 200 is thrown as an IOException, so it takes the same path as
            // a network failure.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new java.io.IOException(c.getResponseMessage());
            }
            if (c.getType() != null) {
                doc.mimeType = c.getType();
            }
            in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            progress(doc, 5);
            // Reading stops as soon as this view shows another page; those bytes are then dropped,
            // while receivedBytes still counts what was read.
            while ((n = in.read(buf)) > 0 && page == doc) {
                out.write(buf, 0, n);
                Browser2.receivedBytes += n;
            }
            in.close();
            if (page == doc) {
                byte[] data = out.toByteArray();
                doc.source.setData(data);
                doc.setContent(data);
            }
        } catch (Exception e) {
            // An error is shown only when the failed page is still the one in view; a page that
            // was left or cancelled fails quietly.
            doc.hasError = page == doc;
            doc.loaded = true;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
            // The field is cleared only when no newer load has put its own connection there.
            if (connection == c) {
                connection = null;
            }
            // Whatever path the worker took, it ends with state 0, the view invalidated and a
            // repaint.
            doc.state = 0;
            invalidated = true;
            repaintCanvas();
        }
    }

    /** The worker's progress; a page stopped meanwhile stays stopped. */
    private static void progress(CacheManager doc, int state) {
        // Locks the document as cancelLoad does when setting 0, so a stopped page cannot be marked
        // loading again: a cancel followed by progress(doc, 5) leaves state 0.
        synchronized (doc) {
            if (doc.state != 0) {
                doc.state = state;
            }
        }
    }

    private void repaintCanvas() {
        if (canvas != null) {
            canvas.updateSoftKeys();
            canvas.repaint();
        }
    }

    public boolean isLoading() {
        return page != null && page.state != 0;
    }

    public boolean isBusy() {
        return isLoading();
    }

    public boolean hasLinks() {
        // True when any record is a link or a form field that is not hidden.
        for (int i = 0; page != null && i < page.records.size(); i++) {
            if (focusable(i)) {
                return true;
            }
        }
        return false;
    }

    /** Stops the page that is loading. */
    public void cancelLoad() {
        // The connection is read before the check, then closed, which makes the worker's blocked
        // read throw and end in fetch's catch.
        HttpConnection c = connection;
        if (page != null && page.state != 0) {
            synchronized (page) {
                page.state = 0;
            }
            page.loaded = true;
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
        repaintCanvas();
    }

    /** Loads the shown page again. */
    public void refresh() {
        if (page != null && page.getUrl().length() > 0) {
            String url = page.getUrl();
            Object[] info = page.requestInfo;
            // page is cleared first, so load's cancelLoad finds nothing to stop. addHistory false
            // keeps the old page out of history, and the saved referer and post body are reused,
            // so a posted form is posted again.
            page = null;
            load(url, false, false, info == null ? null : (String) info[4], info == null ? null : (String) info[3]);
        }
        invalidated = true;
    }

    public void reload() {
        refresh();
    }

    /** Back: the previous page of this view's history. */
    public void restore() {
        // The history is the canvas's list for this view, newest last. Each entry is either a kept
        // CacheManager, restored with its scroll position, or a CacheEntry that createPage
        // rebuilds; a failed rebuild leaves the page as it was.
        Vector list = canvas == null ? null : canvas.getList(this);
        if (list != null && list.size() > 0) {
            Object last = list.lastElement();
            list.removeElement(last);
            if (last instanceof CacheManager) {
                page = (CacheManager) last;
                scrollX = page.savedScrollX;
                scrollY = page.savedScrollY;
            } else {
                CacheManager p = canvas.createPage((CacheEntry) last, true);
                if (p != null) {
                    page = p;
                }
            }
            Browser2.currentUrl = page.getUrl();
            selectedIndex = selectedItem = -1;
        }
        invalidated = true;
        repaintCanvas();
    }

    /** A download started or ended (db): its progress page, if shown, takes the keys that follow. */
    public void pause() {
        // Only the progress page's soft keys change; any other page just repaints.
        if (page != null && page.getUrl().equals(StringTable.getString(79))) {
            progressKeys(page);
        }
        repaintCanvas();
    }

    /** The page a download shows its progress on hides it (left) or cancels it (right) while it runs. */
    private static void progressKeys(CacheManager doc) {
        // Browser2.offline chooses which pair of BaseCanvas actions the two soft keys get.
        doc.mainKey = Browser2.offline ? BaseCanvas.helpButton : BaseCanvas.defaultSoftAction;
        doc.altKey = Browser2.offline ? BaseCanvas.addressButton : BaseCanvas.aboutScreen;
    }

    public void reflow() {
        invalidated = true;
    }

    public void setHeight(int h) {
        height = h;
    }

    public void setCacheManager(CacheManager m) {
        page = m;
    }

    public void setPageId(int id) {
        selectedIndex = id;
    }

    // Lines of the page as drawn: {record, first char, end char, y, height}, for the page's
    // records and the view's width they were made for.
    private Vector lines = new Vector();
    /**
     * layout rebuilds the lines only when page.records is a different Vector, compared by
     * identity, or the usable width has changed.
     */
    private Object linesFor;
    private int linesWidth;

    private int lineHeight() {
        // A line is the small font's height plus 2 pixels of spacing.
        return BaseCanvas.lineHeight(BaseCanvas.smallFont, true) + 2;
    }

    private int visibleHeight() {
        // The view's height minus the top and bottom margins.
        return height - 2 * marginY;
    }

    /** Each text cut into lines at spaces to fit the width; a form field takes a line of its height. */
    private void layout() {
        int w = width - 2 * marginX;
        // The usable width is the view width minus both side margins.
        if (page == null || (linesFor == page.records && linesWidth == w)) {
            return;
        }
        Vector v = new Vector();
        Font f = BaseCanvas.smallFont;
        int ty = 0;
        for (int i = 0; i < page.records.size(); i++) {
            FormItem item = page.getItem(i);
            if (item != null) {
                // Hidden fields ('h') take no line. Every other field takes one line of its height
                // plus 2, with first and end char both 0.
                if (item.kind != 'h') {
                    v.addElement(new int[] {i, 0, 0, ty, item.getHeight() + 2});
                    ty += item.getHeight() + 2;
                }
                continue;
            }
            String text = ((String[]) page.records.elementAt(i))[1];
            // An empty text still gives one line, from 0 to 0, so a blank record takes vertical
            // space.
            int start = 0;
            do {
                int end = text.length();
                // Greedy wrap: while the piece is too wide, end moves back to the last space
                // before it, or one char back when there is none, and a line always keeps at least
                // one char. If "hello world" is too wide but "hello" fits, end goes from 11 to 5;
                // the next line skips the space and starts at 6.
                while (end > start + 1 && BaseCanvas.stringWidth(f, text.substring(start, end), true) > w) {
                    int space = text.lastIndexOf(' ', end - 1);
                    end = space > start ? space : end - 1;
                }
                v.addElement(new int[] {i, start, end, ty, lineHeight()});
                ty += lineHeight();
                start = end;
                while (start < text.length() && text.charAt(start) == ' ') {
                    start++;
                }
            } while (start < text.length());
        }
        lines = v;
        linesFor = page.records;
        linesWidth = w;
    }

    private int contentHeight() {
        layout();
        // The height is the last line's y plus its height, or 0 when the page has no lines.
        int[] last = lines.size() == 0 ? null : (int[]) lines.lastElement();
        return last == null ? 0 : last[3] + last[4];
    }

    /** The first line of record n, or null. */
    private int[] lineOf(int n) {
        layout();
        for (int i = 0; i < lines.size(); i++) {
            int[] l = (int[]) lines.elementAt(i);
            if (l[0] == n) {
                return l;
            }
        }
        return null;
    }

    /** Links and form fields take the focus. */
    private boolean focusable(int n) {
        FormItem item = page.getItem(n);
        return page.getLinkUrl(n) != null || (item != null && item.kind != 'h');
    }

    private void scrollTo(int y) {
        // Clamped to the range from 0 to contentHeight - visibleHeight; max is applied last, so a
        // page shorter than the view always scrolls to 0.
        scrollY = targetScrollY = Math.max(0, Math.min(y, contentHeight() - visibleHeight()));
    }

    public void pageUp() {
        // Moves by one screen less one line, so one line stays in view: 200 pixels visible with
        // 14-pixel lines gives a step of 186.
        scrollTo(scrollY - (visibleHeight() - lineHeight()));
    }

    public void pageDown() {
        scrollTo(scrollY + visibleHeight() - lineHeight());
    }

    public void scrollToTop() {
        scrollY = targetScrollY = 0;
        selectedIndex = selectedItem = -1;
    }

    public int scrollPosition(int axis, int unused) {
        return axis == 0 ? scrollX : scrollY;
    }

    /**
     * Up and down move the focus to the link or field before or after it when that is on the
     * screen, else scroll; fire follows the link or works the field.
     */
    public void handleInput(int key, int held) {
        if (page == null) {
            return;
        }
        layout();
        int step = key == javax.microedition.lcdui.Canvas.DOWN ? 1 : key == javax.microedition.lcdui.Canvas.UP ? -1 : 0;
        if (step != 0) {
            int n = selectedIndex + step;
            // Skips records that cannot take focus; when none is left, n runs off either end and
            // lineOf gives null.
            while (n >= 0 && n < page.records.size() && !focusable(n)) {
                n += step;
            }
            int[] l = lineOf(n);
            // Focus moves only if the next focusable item's first line is at least partly on
            // screen, and the view then scrolls to show that line whole. Otherwise the page
            // scrolls by half a screen, at least one line, and the focus stays.
            if (l != null && l[3] + l[4] > scrollY && l[3] < scrollY + visibleHeight()) {
                selectedIndex = selectedItem = n;
                if (l[3] < scrollY || l[3] + l[4] > scrollY + visibleHeight()) {
                    scrollTo(step > 0 ? l[3] + l[4] - visibleHeight() : l[3]);
                }
            } else {
                scrollTo(scrollY + step * Math.max(lineHeight(), visibleHeight() / 2));
            }
        } else if (key == javax.microedition.lcdui.Canvas.FIRE && selectedIndex >= 0) {
            // activate repaints by itself, so this branch returns before the repaint below.
            activate(selectedIndex);
            return;
        }
        canvas.repaint();
    }

    /** Follows link n, or works form field n: edits a text, checks a box, opens a select, sends. */
    private void activate(int n) {
        String link = page.getLinkUrl(n);
        FormItem item = page.getItem(n);
        if (link != null) {
            // The current page's address is sent as the referer, and the page goes into history.
            load(link, false, true, page.getUrl(), null);
        } else if (item != null && (item.kind == 'x' || item.kind == 'p' || item.kind == 'a')) {
            // Text, password and 'a' fields are edited in a NumericTextBox limited by
            // Browser2.maxBytes and chunkSize; 'p' gets the PASSWORD constraint, the others ANY.
            NumericTextBox box = new NumericTextBox(item.key, item.value, Browser2.maxBytes, Browser2.chunkSize,
                    item.kind == 'p' ? TextField.PASSWORD : TextField.ANY, item);
            canvas.addScreenCommands(box);
            if (box.updatePageCount() > 1) {
                box.addCommand(BaseCanvas.bookmarkCommand);
                box.addCommand(BaseCanvas.exportCommand);
            }
            box.setCommandListener(canvas);
            Browser2.show(box);
        } else if (item != null && item.kind == 'c') {
            item.checked = !item.checked;
        } else if (item != null && item.kind == 'r') {
            // Radio buttons with the same key and form url form a group: the chosen one is checked
            // and every other one in the group unchecked.
            for (int i = 0; i < page.formItems.length; i++) {
                FormItem f = page.formItems[i];
                if (f.kind == 'r' && f.key.equals(item.key) && f.url.equals(item.url)) {
                    f.checked = f == item;
                }
            }
        } else if (item != null && item.kind == 's') {
            item.openOptionList(canvas, 0);
        } else if (item != null && item.kind == 'b') {
            submit(item);
        }
        canvas.repaint();
    }

    public boolean hitTest(int px, int py) {
        // Half-open bounds: x + width and y + height fall outside.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    public boolean isInsideX(int px) {
        return px >= x && px < x + width;
    }

    public void press(int px, int py) {
        dragY = py;
        layout();
        // Screen y becomes page y: a panel sits at y and the main view at topOffset, then the
        // margin is taken off and the scroll added.
        int ly = py - (panel ? y : topOffset) - marginY + scrollY;
        // Cleared first, so a press on plain text or blank space leaves nothing focused.
        selectedIndex = selectedItem = -1;
        for (int i = 0; page != null && i < lines.size(); i++) {
            int[] l = (int[]) lines.elementAt(i);
            if (ly >= l[3] && ly < l[3] + l[4] && focusable(l[0])) {
                selectedIndex = selectedItem = l[0];
            }
        }
    }

    public void release(int px, int py) {
        int before = selectedIndex;
        // The item under the release is compared with the one focused before it. drag clears the
        // focus, so only a press and a release on the same item with no drag between activates it.
        press(px, py);
        if (selectedIndex >= 0 && selectedIndex == before) {
            activate(selectedIndex);
        }
    }

    /** The page moves with the pointer; a link pressed before is not followed on release. */
    public void drag(int px, int py) {
        // Moving the pointer up scrolls down: going from dragY 100 to 80 scrolls the page 20
        // pixels further.
        scrollTo(scrollY + dragY - py);
        dragY = py;
        selectedIndex = selectedItem = -1;
    }

    /** The form field in line n of the page, or null. */
    public FormItem itemAt(int n) {
        return page == null ? null : page.getItem(n);
    }

    /**
     * A field was changed (a text edited, an option chosen): the page shows it. A button, or a
     * field of a form that has no button, sends the form with it.
     */
    public void submit(FormItem item) {
        if (page == null || item == null) {
            return;
        }
        item.wrappedText = null;
        // The form is posted, encoded, to the item's url, or to the page's base address when it
        // has none. A field of a form that has a button only redraws and waits for the button.
        if (item.kind == 'b' || !hasButton(item.url)) {
            load(item.url == null ? page.baseUrl : item.url, false, true, page.baseUrl,
                    CacheManager.encodeForm(page.formItems, item));
        } else {
            invalidated = true;
            repaintCanvas();
        }
    }

    private boolean hasButton(String url) {
        for (int i = 0; i < page.formItems.length; i++) {
            // A null url matches any button on the page.
            if (page.formItems[i].kind == 'b' && (url == null || url.equals(page.formItems[i].url))) {
                return true;
            }
        }
        return false;
    }

    /** The page's lines, links in the link colour, the focused link or field framed. */
    public void draw(Graphics g) {
        int top = panel ? y : topOffset;
        g.setColor(0xFFFFFF);
        // The view is cleared to white even when it has no page.
        g.fillRect(x, top, width, height);
        if (page == null) {
            return;
        }
        layout();
        Font f = BaseCanvas.smallFont;
        // The caller's clip is saved and restored at the end, while drawing stays inside this
        // view.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, top, width, height);
        if (page.hasError) {
            g.setColor(0x000000);
            BaseCanvas.drawText(g, f, getString(130), x + marginX, top + marginY, Graphics.TOP | Graphics.LEFT, 0, true);
        }
        for (int i = 0; i < lines.size(); i++) {
            int[] l = (int[]) lines.elementAt(i);
            int ty = top + marginY - scrollY + l[3];
            // Lines wholly above or below the view are skipped.
            if (ty + l[4] < top || ty > top + height) {
                continue;
            }
            FormItem item = page.getItem(l[0]);
            boolean link = page.getLinkUrl(l[0]) != null;
            if (l[0] == selectedIndex) {
                g.setColor(0x0000C0);
                g.drawRect(x + marginX - 2, ty, width - 2 * marginX + 3, l[4] - 1);
            }
            if (item != null) {
                item.focused = l[0] == selectedIndex;
                item.paint(g, x + marginX, ty + 1);
                // A field's paint may set its own clip, so the view's clip is put back after each
                // field.
                g.setClip(cx, cy, cw, ch);
                g.clipRect(x, top, width, height);
            } else {
                String text = ((String[]) page.records.elementAt(l[0]))[1].substring(l[1], l[2]);
                g.setColor(link ? 0x0000C0 : 0x000000);
                BaseCanvas.drawText(g, f, text, x + marginX, ty + 1, Graphics.TOP | Graphics.LEFT, 0, true);
                if (link) {
                    // A link is underlined 2 pixels above its line's bottom, as wide as its text.
                    g.drawLine(x + marginX, ty + l[4] - 2, x + marginX + BaseCanvas.stringWidth(f, text, true), ty + l[4] - 2);
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
        // The view is now up to date until the next invalidation.
        invalidated = false;
        fullRedraw = false;
    }
}
