/*
 * Renders text pages from ReaderCanvas.archive into a ring of four off-screen images on a
 * low-priority worker thread, and runs downloads, text searches and archive closing on that same
 * thread. Each request method first calls waitUntilIdle to cancel and drain the running job, then
 * sets mode and signals the worker; run performs the job and sets mode back to 0. Every slot
 * records the archive offsets its page starts and ends at, so findSlot can reuse an already drawn
 * page instead of queueing work. prepareLayout must run before any render, because run relies on
 * the format, break characters and linesPerPage it sets.
 */
package unnamed;

import com.siemens.mp.game.ExtendedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Lays out and renders pages of text into a ring of off-screen page images on a
 * background worker thread; also runs downloads and text searches on that thread.
 */
public class dh implements Runnable {
    /**
     * Read size in bytes for searches, chosen on each construction from total heap: 4096 when it
     * exceeds 300000 bytes, otherwise 512.
     */
    private static int chunkSize;
    public final int slotCount = 4;

    /**
     * Per slot, the archive offset where the page text starts; -1 marks an empty slot.
     */
    public int[] slotLines = new int[slotCount];
    /**
     * Per slot, the archive offset just after the last byte shown. Forward renders write the
     * requested offset into slotLines and the final position here, and backward renders write them
     * swapped, so both arrays always mean start and end.
     */
    public int[] slotPositions = new int[slotCount];
    public Image[] slotImages = new Image[slotCount];
    public ExtendedImage[] slotExtImages = new ExtendedImage[slotCount];
    public Graphics[] slotGraphics = new Graphics[slotCount];
    /**
     * Slot being drawn or last drawn; forward requests advance it and backward requests step it
     * back, wrapping within 0..slotCount-1.
     */
    public int currentSlot = 0;

    /**
     * Search progress, 0 to 70 while mode 4 runs; every job start resets it.
     */
    public static int progress;
    public static int pendingCount;
    public static int pendingFlag;
    public static boolean searching;

    /**
     * Offset a search starts from; after the search it holds the match offset, or -1 when nothing
     * matched.
     */
    public int searchOffset;
    public String searchText;
    public GlyphRenderer textFormat;
    /**
     * Rows of text per page, computed by prepareLayout.
     */
    public static int linesPerPage;

    /**
     * Set by waitUntilIdle and stopLoading so the render and search loops stop early; each new
     * request clears it before setting a mode.
     */
    private boolean stopRequested;
    private boolean finished;
    /**
     * 0 is idle, 1 to 5 are the jobs listed on run; both the caller thread and the worker write it
     * through setMode.
     */
    private int mode;
    /**
     * Archive offset a render starts at: forward renders read on from it, backward renders read
     * back from it.
     */
    public int lineIndex;
    private String pendingUrl;
    private boolean pendingForce;
    private DataFile pendingFile;
    /**
     * Indexed by byte value; true for bytes after which a word may be split with a hyphen when
     * optionFour is on.
     */
    private boolean[] breakChars = new boolean[256];
    private int hyphenWidth;
    private Thread worker;
    /**
     * Index in run's line buffer where the current row would be cut; splitWords shifts it when it
     * inserts a space at or before it.
     */
    private int breakPos;
    /**
     * Wakes the worker after each mode change.
     */
    private WaitSignal signal;

    static {
        // Registers the class load with MultiME.
        MultiME.classLoaded("dh");
    }

    /**
     * Allocates four images of the given height, with width passed through BrowserScreen.alignTo8,
     * plus their ExtendedImage wrappers and Graphics, marks all slots empty and starts the worker,
     * which waits until the first mode is set.
     */
    public dh(int width, int height) {
        BrowserScreen.gcIfLowMemory();
        // Example: 250000 bytes of heap gives 512-byte search reads.
        chunkSize = Runtime.getRuntime().totalMemory() > 300000L ? 4096 : 512;
        signal = new WaitSignal();
        stopRequested = false;
        finished = false;
        mode = 0;
        pendingUrl = null;
        pendingFile = null;
        searchOffset = 0;
        searchText = null;

        for (int slot = 0; slot < slotCount; slot++) {
            slotImages[slot] = Image.createImage(BrowserScreen.alignTo8(width), height);
            slotExtImages[slot] = new ExtendedImage(slotImages[slot]);
            slotGraphics[slot] = slotImages[slot].getGraphics();
        }

        resetSlots();
        worker = new Thread(this);
        worker.start();
        worker.setPriority(1);
    }

    /**
     * Writes the job code and wakes the worker; waitUntilIdle polls mode for 0 to know a job has
     * ended.
     */
    private void setMode(int newMode) {
        mode = newMode;
        signal.signal();
    }

    /**
     * Empties every slot so findSlot matches none of them; needed after layout changes because
     * cached pages hold the old line breaks.
     */
    private void resetSlots() {
        for (int slot = 0; slot < slotCount; slot++) {
            slotLines[slot] = -1;
            slotPositions[slot] = -1;
        }
    }

    /**
     * A null format keeps the previous textFormat, which then has to be set already.
     */
    public final void prepareLayout(GlyphRenderer format) {
        if (format != null) {
            textFormat = format;
        }

        // Width of the hyphen drawn at split words, used to check that a hyphen still fits on a
        // row.
        hyphenWidth = textFormat.measureChar((byte) '-');
        for (int k = 0; k < breakChars.length; k++) {
            breakChars[k] = false;
        }

        // With bold above 0, characters from 0x80 up are mapped through the CharTables entry for
        // that value before being marked; otherwise the character code itself is the index.
        byte[] table = null;
        if (textFormat.bold > 0) {
            table = CharTables.tables[textFormat.bold - 1];
        }
        int charCount = BrowserScreen.resourceStrings[98].length();
        for (int k = 0; k < charCount; k++) {
            char ch = BrowserScreen.resourceStrings[98].charAt(k);
            char copy = ch;
            if (ch >= '\u0080' && table != null) {
                breakChars[table[ch - 128] & 255] = true;
            } else {
                breakChars[ch] = true;
            }
        }

        // Example: screenHeight 80, zoomLevel 0, no overlay and optionNine off gives 81; with
        // ascent 10 that is 8 rows per page.
        int avail = ReaderCanvas.screenHeight + 1 + ReaderCanvas.zoomLevel;
        if (ReaderCanvas.overlayPosition != 0) {
            avail -= ReaderCanvas.statusHeight + 1;
        }
        if (ReaderCanvas.optionNine) {
            avail--;
        }
        linesPerPage = avail / (textFormat.ascent + ReaderCanvas.zoomLevel);
        // Cached pages used the old metrics, so they are dropped.
        resetSlots();
    }

    /**
     * Until prepareLayout gets a non-null format again, no render or search may run.
     */
    public final void releaseFormat() {
        textFormat = null;
        BrowserScreen.gcIfLowMemory();
    }

    /**
     * Returns true when a forward render of line is already running or has now been queued into
     * the next slot, and false when a cached slot already starts at line, in which case
     * currentSlot points at it.
     */
    public final boolean requestLine(int line) {
        // A repeat of the running request returns at once instead of cancelling and restarting the
        // render.
        if (mode == 1 && lineIndex == line && !stopRequested) {
            return true;
        }
        waitUntilIdle();
        // Passing -2 as position makes only the start offset count, as slots hold -1 or an offset.
        if (findSlot(line, -2)) {
            return false;
        }
        if (++currentSlot == slotCount) {
            currentSlot = 0;
        }
        lineIndex = line;
        stopRequested = false;
        setMode(1);
        return true;
    }

    /**
     * Backward twin of requestLine: a cached slot matches when it ends at line, and a new render
     * goes into the previous slot.
     */
    public final boolean requestReverseLine(int line) {
        if (mode == 2 && lineIndex == line && !stopRequested) {
            return true;
        }
        waitUntilIdle();
        if (findSlot(-2, line)) {
            return false;
        }
        if (--currentSlot < 0) {
            currentSlot = slotCount - 1;
        }
        lineIndex = line;
        stopRequested = false;
        setMode(2);
        return true;
    }

    /**
     * Cancels the current job, resets the shared counters and hands url, file and force to mode 3,
     * which calls HttpFetcher.download.
     */
    public final void startLoad(String url, DataFile file, boolean force) {
        waitUntilIdle();
        progress = 0;
        pendingCount = 0;
        pendingFlag = 0;
        searching = true;
        pendingUrl = url;
        pendingForce = force;
        pendingFile = file;
        stopRequested = false;
        setMode(3);
    }

    /**
     * When mode returns to 0, searchOffset holds the match offset or -1.
     */
    public final void startSearch(String text, int offset) {
        waitUntilIdle();
        progress = 0;
        searchOffset = offset;
        searchText = text;
        stopRequested = false;
        setMode(4);
    }

    /**
     * Mode 5 only closes the archive, on the worker thread.
     */
    public final void pause() {
        waitUntilIdle();
        progress = 0;
        stopRequested = false;
        setMode(5);
    }

    /**
     * Blocks the caller, polling mode every 50 ms until the worker is idle, after asking the
     * render and search loops, HttpFetcher and the archive to abandon their work. Any exception,
     * including an interrupted sleep, ends the wait silently.
     */
    public final void waitUntilIdle() {
        stopRequested = true;
        HttpFetcher.cancelled = true;
        try {
            if (ReaderCanvas.archive != null) {
                ReaderCanvas.archive.cancel();
            }
            while (mode != 0) {
                Thread.currentThread();
                Thread.sleep(50L);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unlike waitUntilIdle it does not wait, does not set HttpFetcher.cancelled and requires a
     * non-null archive.
     */
    public final void stopLoading() {
        stopRequested = true;
        ReaderCanvas.archive.cancel();
    }

    /**
     * Percent of the archive before offset i, computed under the archive lock; an empty archive
     * gives 100. Example: i 250 of size 1000 gives 25.
     */
    private int progressPercent(int i) {
        int p = 0;
        synchronized (ReaderCanvas.archive) {
            if (ReaderCanvas.archive.size > 0) {
                p = i * 100 / ReaderCanvas.archive.size;
            } else {
                p = 100;
            }
        }
        return p;
    }

    /** Justifies a line by inserting extra spaces between words; returns the number inserted. */
    private int splitWords(byte[] bytes, int end, int used, int maxWidth, int spaceWidth) {
        // Width of the first end bytes; trailing spaces are then dropped from end and their width
        // subtracted, so they take no part in justification.
        int width = textFormat.measureBytes(bytes, end);
        int inserted = 0;
        while (end > 0 && bytes[end - 1] == 32) {
            end--;
            width -= spaceWidth;
        }
        int attempts = 0;
        int pos;
        // Leading spaces are skipped; start marks the first word so later passes can wrap back to
        // it.
        for (pos = 0; pos < end && bytes[pos] == 32; pos++) {
        }
        int start = pos;
        // Each pass widens the next gap after a word by one space, while one more space fits and
        // used stays below 95 in the 100-byte buffer. Example: maxWidth 100, width 90, spaceWidth
        // 3 inserts three spaces (93, 96, 99) and stops at 102.
        while (width + spaceWidth <= maxWidth && used < 95) {
            for (; pos < end && bytes[pos] != 32; pos++) {
            }
            if (pos != end) {
                // Shifts bytes from pos through used one place right, which also moves the carried
                // bytes of the next row, so end and used both grow by one.
                int shift = (used - pos) + 1;
                if (shift > 0) {
                    System.arraycopy(bytes, pos, bytes, pos + 1, shift);
                }
                end++;
                used++;
                inserted++;
                // Keeps breakPos on the same byte after the shift.
                if (pos <= breakPos) {
                    breakPos++;
                }
                for (; pos < end && bytes[pos] == 32; pos++) {
                }
                // After the last gap the passes wrap to the first word, so spaces are spread
                // round-robin.
                if (pos >= end) {
                    pos = start;
                }
                width += spaceWidth;
                continue;
            }
            // A pass that reaches end without any gap, as on a single-word row, counts as a miss;
            // three misses end the loop.
            if (++attempts == 3) {
                break;
            }
            pos = start;
        }
        return inserted;
    }

    /**
     * Worker loop. Modes: 1/2 render a page forward/backward, 3 download,
     * 4 search, 5 close the archive.
     */
    @Override
    public final void run() {
        // Holds the current partial row with the byte just read at buf[byteLen]; rows are cut by
        // 95 bytes so splitWords' inserts stay inside 100.
        byte[] buf = new byte[100];
        Graphics gfx;

        int rowIndex;
        // 1 when breakPos is a hyphenation split, so a '-' is drawn there; the prev values hold
        // the previous candidate so it can be restored.
        int hyphenFlag = 0;
        int prevHyphenFlag = 0;

        int lineNo = 0;
        int lineWidth = 0;
        int byteLen = 0;
        int spaceWidth = 0;
        int prevByte = 0;
        int lineEnd = 0;
        int prevBreak = 0;
        // Set by a form feed byte; ends the page after the current row.
        int formFeed = 0;
        boolean readFailed = false;
        boolean forward = false;
        boolean forceBreak = false;

        try {
            while (!finished) {
                MIDlet1.monitor.poll();
                // Sleeps until a request sets a mode.
                signal.waitFor(2147483647L);

                switch (mode) {
                    case 1:
                    case 2:
                        // Clamps the start to the archive end so the EOF page can show.
                        if (lineIndex >= ReaderCanvas.archive.size) {
                            lineIndex = ReaderCanvas.archive.size;
                        }
                        ReaderCanvas.archive.seek(lineIndex);
                        lineNo = 0;
                        byteLen = 0;
                        breakPos = 0;
                        prevBreak = 0;
                        lineWidth = 0;
                        // A negative space width is replaced by 1.
                        spaceWidth = textFormat.measureChar((byte) 32);
                        if (spaceWidth < 0) {
                            spaceWidth = 1;
                        }

                        // Pixels kept free on the right for the scroll bar when optionSix is on.
                        int scrollWidth = 0;
                        if (ReaderCanvas.optionSix) {
                            scrollWidth = 3;
                        }

                        int leftInset = 0;
                        if (ReaderCanvas.optionEight) {
                            leftInset = 1;
                        }

                        int topInset = 0;
                        if (ReaderCanvas.optionNine) {
                            topInset = 1;
                        }

                        // Overlay position 1 puts the status bar on top, so text starts below it.
                        if (ReaderCanvas.overlayPosition == 1) {
                            topInset += ReaderCanvas.statusHeight + 1;
                        }

                        // spaceRun counts consecutive CRs for optionOne; spaceSeen marks a space
                        // just kept for optionFive.
                        int spaceRun = 0;
                        int spaceSeen = 0;
                        formFeed = 0;
                        readFailed = false;
                        prevByte = 0;
                        // Fixed for the whole render even if mode changes later.
                        forward = mode == 1;
                        forceBreak = false;

                        BrowserScreen.fillBackground(slotImages[currentSlot], slotGraphics[currentSlot], textFormat.spacing);
                        slotGraphics[currentSlot].setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);

                        // A forward request at the archive end draws only the EOF marker.
                        if (ReaderCanvas.archive.size == lineIndex && mode == 1) {
                            textFormat.drawText(slotGraphics[currentSlot], 0, topInset, "EOF");
                        } else {
                            // Each iteration reads one byte into buf[byteLen]. Backward renders
                            // read in reverse and draw rows from the bottom up with the reverse
                            // flag set.
                            while (lineNo < linesPerPage && !stopRequested && formFeed == 0 && !readFailed) {
                                if (forward) {
                                    // A pending sentence-end break is turned into a space before
                                    // the next byte.
                                    if (forceBreak) {
                                        buf[byteLen] = 32;
                                        byteLen++;
                                        forceBreak = false;
                                        lineWidth += textFormat.measureChar((byte) 32);
                                    }
                                    readFailed = !ReaderCanvas.archive.readNext(buf, byteLen);
                                } else {
                                    readFailed = !ReaderCanvas.archive.readPrevious(buf, byteLen);
                                }

                                if (readFailed) {
                                    continue;
                                }

                                int lineBreak = 0;
                                int crMark = 1;

                                // A hyphen at the end of a source line joins the word with the next line
                                if (ReaderCanvas.optionThree && buf[byteLen] == '\r' && byteLen >= 1 && buf[byteLen - 1] == '-') {
                                    // The hyphen slot becomes LF, which is dropped below, so
                                    // hyphen and CR vanish and the word continues. With optionFour
                                    // the join becomes a hyphenation candidate; without it the
                                    // candidate the hyphen itself set is undone.
                                    byteLen--;
                                    buf[byteLen] = 10;
                                    if (!ReaderCanvas.optionFour) {
                                        breakPos = prevBreak;
                                        hyphenFlag = prevHyphenFlag;
                                    } else {
                                        prevBreak = breakPos;
                                        prevHyphenFlag = hyphenFlag;
                                        breakPos = byteLen;
                                        hyphenFlag = 1;
                                    }
                                } else if (buf[byteLen] == 10 && prevByte == 0) {
                                    buf[byteLen] = 13;
                                    crMark = 0;
                                }

                                // lineBreak 1 means the byte is dropped: byteLen is not advanced,
                                // so the next read overwrites it.
                                if (buf[byteLen] == 10) {
                                    lineBreak = 1;
                                } else if (buf[byteLen] == 12) {
                                    // The form feed ends the row as a CR would and then ends the
                                    // page.
                                    formFeed = 1;
                                    buf[byteLen] = 13;
                                } else if (buf[byteLen] == 9) {
                                    buf[byteLen] = 32;
                                    spaceRun = 0;
                                } else if (buf[byteLen] == 13) {
                                    // Remembers a real CR so the LF of a CRLF pair is dropped.
                                    prevByte = crMark;
                                    // With optionTen a CR after a '.' whose preceding byte lies
                                    // outside '.'..'9' counts as a sentence end and forces a
                                    // break.
                                    if (ReaderCanvas.optionTen && byteLen > 1 && buf[byteLen - 1] == '.' && (buf[byteLen - 2] < '.' || buf[byteLen - 2] > '9')) {
                                        forceBreak = true;
                                        lineBreak = 0;
                                    } else if (ReaderCanvas.optionOne) {
                                        if (spaceRun == 0) {
                                            buf[byteLen] = 32;
                                            spaceRun = 1;
                                        } else if (spaceRun == 1) {
                                            spaceRun = 2;
                                            if (ReaderCanvas.optionTen) {
                                                forceBreak = true;
                                            }
                                        } else {
                                            lineBreak = 1;
                                        }
                                    } else if (ReaderCanvas.optionTen) {
                                        forceBreak = true;
                                    }
                                } else {
                                    if (buf[byteLen] != 32) {
                                        spaceRun = 0;
                                    }
                                    prevByte = 0;
                                }

                                // The same sentence-end rule for a space: it is turned into CR to
                                // end the row.
                                if (ReaderCanvas.optionTen && buf[byteLen] == 32 && byteLen > 1 && buf[byteLen - 1] == '.' && (buf[byteLen - 2] < '.' || buf[byteLen - 2] > '9')) {
                                    buf[byteLen] = 13;
                                    forceBreak = true;
                                    lineBreak = 0;
                                }

                                if (lineBreak == 0) {
                                    // With optionFive a space at row start or right after another
                                    // kept space is dropped.
                                    if (ReaderCanvas.optionFive && buf[byteLen] == 32) {
                                        if (byteLen == 0) {
                                            lineBreak = 1;
                                        } else if (spaceSeen != 0) {
                                            lineBreak = 1;
                                        } else {
                                            spaceSeen = 1;
                                        }
                                    } else {
                                        spaceSeen = 0;
                                    }
                                }

                                if (lineBreak == 0) {
                                    // Hyphenation candidate before this byte: the byte before is a
                                    // break character, not preceded by a space, and a hyphen still
                                    // fits on the row.
                                    if (ReaderCanvas.optionFour && byteLen > 1 && breakChars[buf[byteLen - 1] & 255] && buf[byteLen - 2] != 32 && lineWidth < (ReaderCanvas.screenWidth - scrollWidth - hyphenWidth - leftInset)) {
                                        prevBreak = breakPos;
                                        prevHyphenFlag = hyphenFlag;
                                        breakPos = byteLen;
                                        hyphenFlag = 1;
                                    }

                                    // Spaces and CRs, and in backward renders also punctuation,
                                    // are break points at the byte itself; forward renders record
                                    // punctuation after the byte below, so it stays on the row.
                                    if (buf[byteLen] == 32 || buf[byteLen] == 13 || !forward && (buf[byteLen] == '.' || buf[byteLen] == ',' || buf[byteLen] == '-' || buf[byteLen] == '?')) {
                                        prevBreak = breakPos;
                                        prevHyphenFlag = hyphenFlag;
                                        breakPos = byteLen;
                                        hyphenFlag = 0;
                                    }

                                    lineWidth += textFormat.measureChar(buf[byteLen]);
                                    // The byte is kept while the row fits the text width, stays
                                    // within 96 bytes and is not a CR; otherwise the row is cut.
                                    if (byteLen <= 95 && lineWidth <= (ReaderCanvas.screenWidth - scrollWidth - leftInset) && buf[byteLen] != 13) {
                                        if (forward) {
                                            if (buf[byteLen] == '.' || buf[byteLen] == ',' || buf[byteLen] == '-' || buf[byteLen] == '?') {
                                                prevBreak = breakPos;
                                                prevHyphenFlag = hyphenFlag;
                                                breakPos = byteLen + 1;
                                                hyphenFlag = 0;
                                            }
                                        }
                                        byteLen++;
                                    } else {
                                        // With no candidate the row is cut hard at the current
                                        // byte.
                                        if (breakPos > 0) {
                                            lineEnd = breakPos;
                                        } else {
                                            lineEnd = byteLen;
                                            breakPos = lineEnd;
                                        }

                                        if (forward) {
                                            int extra;
                                            // For a hyphenated split a '-' is written at lineEnd
                                            // for drawing and the byte is restored afterwards.
                                            if (breakPos > 0 && hyphenFlag != 0) {
                                                int savedByte = buf[lineEnd];
                                                buf[lineEnd] = 45;
                                                // Rows ended by a forced sentence break are not
                                                // justified.
                                                if (ReaderCanvas.justifyText && !forceBreak) {
                                                    extra = splitWords(buf, lineEnd + 1, byteLen, ReaderCanvas.screenWidth - scrollWidth - leftInset, spaceWidth);
                                                    lineEnd += extra;
                                                    byteLen += extra;
                                                }

                                                // Row y is lineNo * (ascent + zoomLevel) + topInset;
                                                // example: row 2 with ascent 10 and zoom 1 is at 22.
                                                textFormat.drawBytes(slotGraphics[currentSlot], leftInset, (lineNo * (textFormat.ascent + ReaderCanvas.zoomLevel)) + topInset, buf, 0, lineEnd + 1, false);
                                                buf[lineEnd] = (byte) savedByte;
                                            } else {
                                                if (ReaderCanvas.justifyText && !forceBreak) {
                                                    extra = splitWords(buf, lineEnd, byteLen, ReaderCanvas.screenWidth - scrollWidth - leftInset, spaceWidth);
                                                    lineEnd += extra;
                                                    byteLen += extra;
                                                }

                                                textFormat.drawBytes(slotGraphics[currentSlot], leftInset, (lineNo * (textFormat.ascent + ReaderCanvas.zoomLevel)) + topInset, buf, 0, lineEnd, false);
                                            }
                                        } else {
                                            // Backward rows are placed from the bottom: row
                                            // linesPerPage - lineNo - 1.
                                            if (breakPos > 0 && hyphenFlag != 0) {
                                                textFormat.drawBytes(slotGraphics[currentSlot], leftInset, (((linesPerPage - lineNo) - 1) * (textFormat.ascent + ReaderCanvas.zoomLevel)) + topInset, buf, 0, lineEnd + 1, true);
                                                buf[lineEnd] = 45;
                                            } else {
                                                // A trailing space is not drawn.
                                                if (lineEnd > 0 && buf[lineEnd - 1] == 32) {
                                                    lineEnd--;
                                                }
                                                textFormat.drawBytes(slotGraphics[currentSlot], leftInset, (((linesPerPage - lineNo) - 1) * (textFormat.ascent + ReaderCanvas.zoomLevel)) + topInset, buf, 0, lineEnd, true);
                                            }
                                        }

                                        // The separator itself is not carried into the next row.
                                        if (buf[breakPos] == 32 || buf[breakPos] == 13) {
                                            breakPos++;
                                        }

                                        // Carries the bytes after the break, plus the byte just
                                        // read (hence + 1), to the buffer start. Example: byteLen
                                        // 20 and a space at 15 carry bytes 16 to 20, 5 bytes.
                                        byteLen = byteLen + 1 - breakPos;
                                        if (byteLen > 0) {
                                            System.arraycopy(buf, breakPos, buf, 0, byteLen);
                                        }

                                        lineNo++;
                                        lineWidth = textFormat.measureBytes(buf, byteLen);
                                        breakPos = 0;
                                        prevBreak = 0;
                                        spaceSeen = 0;
                                    }
                                }
                            }
                        }

                        // Only a render not cancelled is stored in the slot.
                        if (!stopRequested) {
                            // A short page, from a read failure or end of text, draws the leftover
                            // partial row; a full page instead moves the archive back over the
                            // carried bytes, so the stored end offset is the first byte not shown.
                            if (lineNo < linesPerPage && formFeed == 0) {
                                if (mode == 1) {
                                    rowIndex = lineNo;
                                } else {
                                    rowIndex = (linesPerPage - lineNo) - 1;
                                }
                                textFormat.drawBytes(slotGraphics[currentSlot], leftInset, (rowIndex * (textFormat.ascent + ReaderCanvas.zoomLevel)) + topInset, buf, 0, byteLen, !forward);
                            } else if (forward) {
                                ReaderCanvas.archive.seek(ReaderCanvas.archive.position() - byteLen);
                            } else {
                                ReaderCanvas.archive.seek(ReaderCanvas.archive.position() + byteLen);
                            }

                            // Scroll bar along the right edge
                            if (ReaderCanvas.optionSix) {
                                // Draws a two-pixel track, once in the off shade and once dotted
                                // in the on shade, then a 5-pixel thumb at the percentage of
                                // lineIndex. Example: areaHeight 80 at 50% gives thumbY 37.
                                gfx = slotGraphics[currentSlot];
                                gfx.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
                                int areaHeight = ReaderCanvas.screenHeight;
                                if (ReaderCanvas.overlayPosition != 0) {
                                    areaHeight -= ReaderCanvas.statusHeight;
                                }

                                int topOffset = 0;
                                if (ReaderCanvas.overlayPosition == 1) {
                                    topOffset = ReaderCanvas.statusHeight;
                                }

                                gfx.setGrayScale(BrowserScreen.getGrayOff());
                                gfx.drawLine(ReaderCanvas.screenWidth - 1, topOffset, ReaderCanvas.screenWidth - 1, (areaHeight - 1) + topOffset);
                                gfx.drawLine(ReaderCanvas.screenWidth - 2, 0 + 1 + topOffset, ReaderCanvas.screenWidth - 2, ((areaHeight - 1) - 1) + topOffset);

                                gfx.setGrayScale(BrowserScreen.getGrayOn());
                                gfx.setStrokeStyle(1);
                                gfx.drawLine(ReaderCanvas.screenWidth - 1, topOffset, ReaderCanvas.screenWidth - 1, (areaHeight - 1) + topOffset);
                                gfx.drawLine(ReaderCanvas.screenWidth - 2, 0 + 1 + topOffset, ReaderCanvas.screenWidth - 2, ((areaHeight - 1) - 1) + topOffset);

                                int thumbY = ((progressPercent(lineIndex) * (areaHeight - 5)) / 100) + topOffset;
                                gfx.setStrokeStyle(0);
                                gfx.drawLine(ReaderCanvas.screenWidth - 1, thumbY, ReaderCanvas.screenWidth - 1, thumbY + 5);
                                gfx.drawLine(ReaderCanvas.screenWidth - 2, thumbY, ReaderCanvas.screenWidth - 2, thumbY + 5);
                                gfx.drawLine(ReaderCanvas.screenWidth - 2, 0 + topOffset, ReaderCanvas.screenWidth, 0 + topOffset);
                                gfx.drawLine(ReaderCanvas.screenWidth - 2, (areaHeight - 1) + topOffset, ReaderCanvas.screenWidth, (areaHeight - 1) + topOffset);

                                gfx.setGrayScale(BrowserScreen.getGrayOff());
                                if (thumbY >= 2) {
                                    gfx.drawLine(ReaderCanvas.screenWidth - 2, thumbY - 1, ReaderCanvas.screenWidth, thumbY - 1);
                                }
                                if (thumbY + 5 <= areaHeight - 2) {
                                    gfx.drawLine(ReaderCanvas.screenWidth - 2, thumbY + 5 + 1, ReaderCanvas.screenWidth, thumbY + 5 + 1);
                                }
                            }

                            // After this both arrays hold the start and end offsets of the page.
                            if (forward) {
                                slotLines[currentSlot] = lineIndex;
                                slotPositions[currentSlot] = ReaderCanvas.archive.position();
                            } else {
                                slotPositions[currentSlot] = lineIndex;
                                slotLines[currentSlot] = ReaderCanvas.archive.position();
                            }
                        } else {
                            // A cancelled render leaves the slot empty so it is never reused.
                            slotLines[currentSlot] = -1;
                            slotPositions[currentSlot] = -1;
                        }

                        // Reached the start while paging back: render the first page forward instead
                        if (mode == 2 && slotLines[currentSlot] == 0) {
                            // Continue returns to the top of the loop, which redraws the same slot
                            // forward from offset 0.
                            setMode(1);
                            lineIndex = 0;
                            continue;
                        }

                        setMode(0);
                        continue;

                    case 3:
                        // Blocks the worker until the download returns; waitUntilIdle cancels it
                        // through HttpFetcher.cancelled.
                        HttpFetcher.download(pendingUrl, pendingFile, pendingForce);
                        pendingUrl = null;
                        pendingFile = null;
                        setMode(0);
                        continue;

                    case 4:
                        // With no search text the case falls through to closing the archive.
                        if (searchText != null) {
                            // Normalized with the same codec that decodes the chunks, so both
                            // sides compare alike.
                            searchText = MIDlet1.codec.normalize(searchText);
                            // Clamps the start offset into 0..size-1.
                            if (searchOffset < 0) {
                                searchOffset = 0;
                            }
                            if (searchOffset > ReaderCanvas.archive.size - 1) {
                                searchOffset = ReaderCanvas.archive.size - 1;
                            }
                            ReaderCanvas.archive.seek(searchOffset);
                            BrowserScreen.gcIfLowMemory();
                            byte[] readBuf = new byte[chunkSize];
                            int readCount = 0;
                            String text = "";
                            boolean found = false;
                            int searchLength = searchText.length();

                            while (!ReaderCanvas.archive.isEof() && !stopRequested) {
                                int pos;
                                if (readCount == 0) {
                                    pos = ReaderCanvas.archive.position();
                                    readCount = ReaderCanvas.archive.read(readBuf, 0, chunkSize);
                                    text = MIDlet1.codec.decode(1, false, textFormat.bold, readBuf, 0, readCount, false);
                                } else {
                                    // Keep the tail of the previous chunk so matches across chunk borders are found
                                    pos = ReaderCanvas.archive.position() - (searchLength - 1);
                                    readCount = ReaderCanvas.archive.read(readBuf, 0, chunkSize);
                                    // The last searchLength - 1 characters of the previous text
                                    // lead the new one and pos moves back by as many. Example: for
                                    // "abc", a match at index 1 gives offset position - 2 + 1.
                                    text = new StringBuffer().append(text.substring(text.length() - (searchLength - 1), text.length())).append(MIDlet1.codec.decode(1, false, textFormat.bold, readBuf, 0, readCount, false)).toString();
                                }

                                int matchIndex = text.indexOf(searchText);
                                if (matchIndex >= 0) {
                                    found = true;
                                    searchOffset = pos + matchIndex;
                                    break;
                                }
                                if (ReaderCanvas.archive.size > 0) {
                                    // Search progress is scaled to at most 70.
                                    progress = (ReaderCanvas.archive.position() * 70) / ReaderCanvas.archive.size;
                                } else {
                                    progress = 0;
                                }
                            }
                            if (!found) {
                                searchOffset = -1;
                            }
                            searchText = null;
                        }
                        // After a search, break leads on to closing the archive, as in mode 5.
                        break;

                    case 5:
                        break;

                    default:
                        // Mode 0 or an unknown value: go back to waiting.
                        continue;
                }

                // Reached only after modes 4 and 5.
                ReaderCanvas.archive.close();
                setMode(0);
            }
        } catch (Exception e) {
            // Any exception ends the loop and with it this worker thread; the job is marked idle
            // and, unless shutting down, a new worker takes over.
            e.printStackTrace();
            setMode(0);
            if (!finished) {
                worker = new Thread(this);
                worker.start();
                worker.setPriority(1);
            }
        }
    }

    /**
     * Cancels the running job, sets finished and wakes the worker so it leaves its loop, then
     * waits for the thread to end.
     */
    public final void shutdown() {
        waitUntilIdle();
        finished = true;
        try {
            signal.signal();
            worker.join();
        } catch (Exception e) {
        }
    }

    /**
     * Points currentSlot at the first slot that starts at line, or ends at position while its
     * start and end differ, which excludes empty slots.
     */
    private boolean findSlot(int line, int position) {
        for (byte slot = 0; slot < slotCount; slot++) {
            if (slotLines[slot] == line || (slotPositions[slot] == position && slotLines[slot] != slotPositions[slot])) {
                currentSlot = slot;
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the slot starting at line, leaving currentSlot as it was when none does, steps one
     * slot back, empties that slot and returns its index. Example: a match in slot 2 empties slot
     * 1.
     */
    public final int discardSlot(int line) {
        waitUntilIdle();
        findSlot(line, -2);
        if (--currentSlot < 0) {
            currentSlot = slotCount - 1;
        }
        slotLines[currentSlot] = -1;
        slotPositions[currentSlot] = -1;
        return currentSlot;
    }

    public final boolean isIdle() {
        return mode == 0;
    }

    public static void staticClinitSuperClone() {
        // Registers the class load again.
        MultiME.classLoaded("dh");
    }

    /**
     * Resets every static field to its default.
     */
    public static void staticSuperCleaningRoutine() {
        chunkSize = 0;
        progress = 0;
        pendingCount = 0;
        pendingFlag = 0;
        searching = false;
        linesPerPage = 0;
    }
}
