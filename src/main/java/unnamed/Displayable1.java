/*
 * Shows a full-screen text reader whose single worker thread runs a state machine keyed by the
 * static task and subTask codes. Key handlers and other classes set those codes and signal
 * eventQueue; run() wakes on the signal or after a short timeout, performs one step and loops.
 * Startup draws a title screen, builds the menu font and page loader, then opens currentPath,
 * falling back to bundled text resources when the file is missing or a save fails. Paging moves
 * position and endPosition, asks the page loader for the next or previous page image and copies it
 * into the off-screen buffer that paint() rotates onto the display. A per-document index file
 * stores the position, highest position, font index and ten named bookmarks. Nearly all state is
 * static and shared by the worker, the key callbacks and other classes, with lock held around some
 * task changes and Common.drawLock around buffer drawing.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Acts as the shown Canvas, as its own command listener and as the Runnable for the worker thread
 * that initialize() starts.
 */
public class Displayable1 extends Canvas implements CommandListener, Runnable, PublicKeys {
    /**
     * Despite its name, holds the time the title screen was painted; 0 means no title is showing,
     * so the opening message is drawn and the two-second title hold is skipped.
     */
    private long errorTime;
    /**
     * The open document; it is null between closing one file and opening the next, and paging code
     * reads its size as the upper bound for positions.
     */
    public static TMyFile currentFile;
    /**
     * Index file of the current document, opened or created beside it; it also serves as the
     * monitor for every read and write of that file.
     */
    public static TMyFile saveFile;
    public static String currentPath;
    /**
     * File offset where the shown page starts; it is clamped to 0..currentFile.size when paging,
     * and position / 128 + 1 is the page number shown to the user.
     */
    public static int position;
    /**
     * File offset where the shown page ends, taken from the loader's pageLastLine; a forward page
     * load starts here.
     */
    public static int endPosition;
    /**
     * Furthest position saved for this document; reloadPage jumps back to it.
     */
    public static int highestPosition;
    /**
     * Ten bookmark offsets, paired by index with bookmarkNames; saveData and loadState walk
     * exactly ten slots.
     */
    public static int[] bookmarks;
    public static String[] bookmarkNames;
    /**
     * Logical drawing width; setRotation swaps it with the height when the rotation is odd, so it
     * can differ from the canvas width.
     */
    public static int width;
    public static int height;
    /**
     * Off-screen image holding everything drawn; paint() copies it to the screen through
     * Common.rotateImage.
     */
    public static Image buffer;
    public static Graphics bufferGraphics;
    public static TPageLoader pageLoader;
    /**
     * Last key action for the worker: 1 and 3 page back and forward, 2 opens the options menu, 4
     * the toggle menu, 5 the statistics screen, 7 the go-to form and 8 the special action; the
     * worker resets it to 0 once handled.
     */
    public static byte pendingKey;
    /**
     * Key-repeat acceleration counter; markActivity raises it and the paging step is derived from
     * it.
     */
    private int repeatCount;
    /**
     * End of the 500 ms window in which another key counts as a repeat.
     */
    private long nextRepeatTime;
    /**
     * Set by an up or down key so that a page load still running is aborted and restarted with the
     * new direction.
     */
    private boolean needsRefresh;
    private boolean showProgress;
    /**
     * Ends the worker loop once set; shutdown sets it and the constructor path clears it.
     */
    private static boolean stopRequested;
    /**
     * A distinct Integer object used only as a monitor; new Integer always creates a new instance,
     * so no other code shares it by boxing.
     */
    private static Integer lock;
    /**
     * Worker state: 0 idle, 1 page forward, 10 page back, 11 redraw at position, 3 menu, 4
     * startup, 6 open file, 7 save download, 12 statistics, 13 search, 14 after a fatal error, 15
     * delete a browsed file, 16 to 20 waits, 22 locked screen.
     */
    public static int task;
    /**
     * Step inside the current task; tasks 6, 7, 13 and the paging tasks move through it in order,
     * starting from 0.
     */
    public static int subTask;
    /**
     * Progress value last drawn while saving or searching, so the progress bar is redrawn only
     * when it changes.
     */
    private int lastLoaderState;
    public static boolean menuPending;
    public static boolean pausedFlag;
    public static String savePath;
    public static String targetPath;
    public static boolean compressSave;
    public static boolean searchEnabled;
    public static String searchText;
    public static int searchPage;
    public static long lastKeyTime;
    public static long lastActivityTime;
    private long operationStart;
    public static long startTime;
    public static long timeoutDeadline;
    public static long pageTimer;
    /**
     * Chosen slideshow speed slot, 1 to 3, indexing slideDurations at slideshowPage - 1; 0 means
     * the slideshow is off.
     */
    public static int slideshowPage;
    public static byte powerOffMinutes;
    public static byte reminderMinutes;
    public static byte fontSpacing;
    public static boolean collapseSpaces;
    public static byte fontSize;
    public static byte fontIndex;
    public static int startPage;
    public static byte pendingSound;
    public static boolean joinLines;
    public static boolean justify;
    public static boolean joinHyphenated;
    public static boolean invertColors;
    public static boolean narrowScreen;
    public static byte statusBarSide;
    public static boolean wordWrap;
    public static boolean hyphenation;
    public static boolean topBarVisible;
    public static boolean leftIndent;
    public static boolean upperMap;
    public static boolean accessDenied;
    /**
     * Per-line durations in milliseconds for the three slideshow speeds; a full page lasts
     * slideDurations[i] * TPageLoader.linesPerPage.
     */
    public static int[] slideDurations;
    public static byte bandColorIndex;
    public static byte backgroundColorIndex;
    public static byte textColorIndex;
    public static byte lineColorIndex;
    /**
     * Slideshow style: 0 flips pages at once when the timer expires, 1 scrolls the next page in, 2
     * reveals it one line at a time.
     */
    public static byte slideMode;
    public static boolean fileFound;
    /**
     * Rotation the user chose, kept when paint() has to fall back to rotation 0; rotation is the
     * one currently applied to the buffer.
     */
    public static byte rotationBase;
    public static byte rotation;
    public static boolean rotationEnabled;
    private Thread worker;
    private boolean fileOpen;
    /**
     * How many pixels the scrolling slideshow has already moved in the current page, so each frame
     * shifts only by the difference.
     */
    private static int slideOffset;
    public static TEvent eventQueue;
    /**
     * Screen class picked in initialize: 0 narrow, 1 normal, 2 large font; it selects the menu
     * font and widths at startup.
     */
    public static byte screenSizeClass;
    public static boolean settingsChanged;
    /**
     * Result of TMyMMCFile.isFirstRun, read once at construction; when true the first document
     * opened is forced as described at startup.
     */
    private boolean firstRun;
    /**
     * True until checkLayout has compared the buffer size with the canvas once; only the
     * constructor sets it, so the check runs a single time per instance.
     */
    private boolean layoutPending;
    /**
     * Progress through the unlock key sequence of the locked screen, holding the key code expected
     * next.
     */
    private static int exitKeyState;

    static {
        // Sets the same defaults as staticClinitSuperClone, and the two lists must stay in step.
        MultiME.classLoaded("Displayable1");
        Displayable1.currentFile = null;
        Displayable1.saveFile = null;
        Displayable1.currentPath = "";
        Displayable1.bookmarks = new int[10];
        Displayable1.bookmarkNames = new String[10];
        Displayable1.pageLoader = null;
        Displayable1.pendingKey = 0;
        Displayable1.stopRequested = false;
        // A fresh object, so synchronizing on it never contends with unrelated code.
        Displayable1.lock = new Integer(0);
        Displayable1.lastKeyTime = System.currentTimeMillis();
        Displayable1.lastActivityTime = System.currentTimeMillis();
        Displayable1.startTime = System.currentTimeMillis();
        Displayable1.timeoutDeadline = 0L;
        Displayable1.pageTimer = 0L;
        Displayable1.slideshowPage = 0;
        Displayable1.slideDurations = new int[3];
        Displayable1.slideMode = 0;
        Displayable1.rotationBase = 0;
        Displayable1.rotation = 0;
        // Event object the worker waits on; signal() wakes it before its timeout so a new task
        // starts at once.
        Displayable1.eventQueue = new TEvent();
        Displayable1.settingsChanged = false;
    }

    /**
     * Builds the canvas, runs initialize and makes the canvas current; any failure, including
     * missing resource strings, becomes a fatal error alert instead of an exception.
     */
    public Displayable1() {
        this.repeatCount = 0;
        this.nextRepeatTime = System.currentTimeMillis();
        this.showProgress = true;
        this.worker = null;
        this.fileOpen = false;
        this.layoutPending = true;
        try {
            if (Common.resourceStrings == null) {
                throw new Exception("Unable to load resources");
            }
            initialize();
            FakeDisplay.getDisplay(MIDlet1.instance).setCurrent((Displayable)this);
        } catch (Exception ex) {
            showFatalError(String.valueOf(ex.toString()).concat(String.valueOf(ex.getMessage())));
        }
    }
    
    /**
     * Sizes the screen buffer, queues the startup task and starts the worker; the worker performs
     * the slow loading, so this returns quickly.
     */
    private void initialize() throws Exception {
        // Common.pending is the phase number that showFatalError reports, so an error here shows
        // phase 1.
        Common.pending = 1;
        this.firstRun = TMyMMCFile.isFirstRun();
        hxshared.collectGarbage();
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        // Example: a 176-pixel-wide screen gives class 1, or class 2 when a LARGEFONT config value
        // exists; any width below 128 gives class 0.
        if (width >= 128) {
            if (hxshared.getConfigValue("LARGEFONT") != null) {
                screenSizeClass = 2;
            }
            else {
                screenSizeClass = 1;
            }
        }
        else {
            screenSizeClass = 0;
        }
        // The buffer is made at the full canvas size before any rotation; checkLayout and
        // setRotation rebuild it later if needed.
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
        // Task 4 draws the title screen and loads fonts, then falls through to opening the first
        // document.
        task = 4;
        Displayable1.eventQueue.signal();
        // Raises the calling thread to priority 10, Thread.MAX_PRIORITY, while the worker below
        // runs at 5, Thread.NORM_PRIORITY.
        Thread.currentThread().setPriority(10);
        // shutdown leaves the flag set; the container can start the reader again in the same VM
        Displayable1.stopRequested = false;
        this.worker = new Thread(this);
        this.worker.start();
        this.worker.setPriority(5);
    }
    
    /**
     * Stores only the current position, plus highestPosition when it grew, without rewriting the
     * rest of the index; the offsets match saveData's layout, with the marker byte at 0, position
     * at 1 and the highest position at 5.
     */
    private void saveBookmarkPosition() {
        if (Displayable1.saveFile == null) {
            return;
        }
        synchronized (Displayable1.saveFile) {
            try {
                Displayable1.saveFile.seek(1);
                Displayable1.saveFile.writeInt(Displayable1.position);
                if (Displayable1.position > Displayable1.highestPosition) {
                    Displayable1.highestPosition = Displayable1.position;
                    // Written right after position, so the file pointer is already at offset 5;
                    // when position has not grown, only the four position bytes are rewritten.
                    Displayable1.saveFile.writeInt(Displayable1.highestPosition);
                }
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Maps MIDP command types: 7 (EXIT) quits, 4 (OK) and 2 (BACK) end the input form with true or
     * false, and 8 (ITEM) passes the command label to TInputForm.showSplitValue.
     */
    public void commandAction(final Command command, final Displayable displayable) {
        // MultiME may consume the command first, in which case nothing here runs.
        if (MultiME.previewCommandAction(this, command, displayable)) {
            return;
        }
        if (command.getCommandType() == 7) {
            MIDlet1.quit();
        }
        else if (command.getCommandType() == 4) {
            TInputForm.handleInputResult(true);
        }
        else if (command.getCommandType() == 2) {
            TInputForm.handleInputResult(false);
        }
        else if (command.getCommandType() == 8) {
            TInputForm.showSplitValue(command.getLabel());
        }
    }
    
    /**
     * Handed to MultiME.globalKeyRepeated rather than handled here.
     */
    public void keyRepeated(final int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }
    
    /**
     * A key within 500 ms of the previous one raises repeatCount by 1 + repeatCount / 5, so fast
     * repeats speed up: 0, 1, 2, 3, 4, 5, 7, 9; a slower key resets it to 0.
     */
    private void markActivity() {
        this.needsRefresh = true;
        if (System.currentTimeMillis() > this.nextRepeatTime) {
            this.repeatCount = 0;
        }
        else {
            this.repeatCount += 1 + this.repeatCount / 5;
        }
        this.nextRepeatTime = System.currentTimeMillis() + 500L;
    }
    
    /**
     * Pressing the key for the active speed turns the slideshow off; pressing another starts that
     * speed with the page timer counting from now.
     */
    private final void setSlideshow(final int slideshowPage) {
        if (Displayable1.slideshowPage == slideshowPage) {
            Displayable1.slideshowPage = 0;
            Displayable1.pageTimer = 0L;
            // With the status bar hidden the mode change is announced as a message, and the
            // deadline makes the idle task redraw the page after one second to remove it.
            if (Displayable1.statusBarSide == 0) {
                Common.showMessage(Common.resourceStrings[28]);
                Displayable1.timeoutDeadline = System.currentTimeMillis() + 1000L;
            }
        }
        else {
            long remaining;
            if (Displayable1.slideshowPage == 0) {
                remaining = 0L;
            }
            else {
                remaining = Displayable1.pageTimer - System.currentTimeMillis();
                if (remaining < 0L) {
                    remaining = 0L;
                }
                final long duration = Displayable1.slideDurations[slideshowPage - 1] * TPageLoader.linesPerPage;
                if (duration - remaining * duration / (Displayable1.slideDurations[Displayable1.slideshowPage - 1] * TPageLoader.linesPerPage) < 0L) {
                    remaining = 0L;
                }
            }
            // The idle task turns the page once pageTimer has passed, so the first turn comes on
            // the next idle pass, or one second later when the message was shown.
            Displayable1.slideshowPage = slideshowPage;
            Displayable1.pageTimer = System.currentTimeMillis();
            if (Displayable1.statusBarSide == 0) {
                Common.showMessage(String.valueOf(Common.resourceStrings[29]).concat(String.valueOf(slideshowPage)));
                Displayable1.pageTimer += 1000L;
            }
        }
    }
    
    /**
     * Maps a direction code 1 to 4 onto the current rotation. Example: rotation 1 and up (1) gives
     * (1 + 1 - 1) % 4 + 1 = 2; rotation 2 and down (3) gives (2 + 3 - 1) % 4 + 1 = 1.
     */
    private static final byte applyRotation(final byte direction, final int keyCode, final int gameAction) {
        if (!Displayable1.rotationEnabled) {
            return direction;
        }
        // Keys bound to DONTROTATE keep their direction whatever the rotation.
        if (hxshared.isKeyBound("DONTROTATE", keyCode, gameAction, false)) {
            return direction;
        }
        byte rotated = (byte)((Displayable1.rotation + direction - 1) % 4 + 1);
        // With FLIPSIDEKEYS set and an odd rotation, the result is mirrored: 1 swaps with 3 and 2
        // with 4, so rotation 1 and up become 4 instead of 2.
        if (hxshared.getConfigValue("FLIPSIDEKEYS") != null && (Displayable1.rotation & 0x1) != 0x0) {
            if (rotated == 1) {
                rotated = 3;
            }
            else if (rotated == 3) {
                rotated = 1;
            }
            else if (rotated == 2) {
                rotated = 4;
            }
            else if (rotated == 4) {
                rotated = 2;
            }
        }
        return rotated;
    }
    
    /**
     * Handed to MultiME.globalKeyPressed rather than handled here.
     */
    public void keyPressed(final int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }
    
    /**
     * True for the select, cancel and statistics keys, which interrupt a running load, save or
     * search; the paging keys 1 and 3 go through needsRefresh instead.
     */
    private boolean hasPendingDraw() {
        return Displayable1.pendingKey == 2 || Displayable1.pendingKey == 4 || Displayable1.pendingKey == 5;
    }
    
    /**
     * Runs while the page loader is busy. A newer up or down key aborts the load and restarts the
     * step in the new direction with a larger repeat count; a menu or statistics key aborts it and
     * restarts the display from the start of the file.
     */
    private void processPending() {
        if (this.needsRefresh) {
            pageLoader.abortLoading();
            Displayable1.subTask = 0;
            this.needsRefresh = false;
            if (Displayable1.pendingKey == 3) {
                Displayable1.task = 1;
            }
            if (Displayable1.pendingKey == 1) {
                Displayable1.task = 10;
            }
            // Each interrupted step raises repeatCount, so the next step computed from
            // (repeatCount + 2) / 3 * 128 jumps further.
            ++this.repeatCount;
        }
        if (this.hasPendingDraw()) {
            Common.showMessage(Common.resourceStrings[115]);
            Displayable1.pendingKey = 0;
            pageLoader.abortLoading();
            Displayable1.subTask = 0;
            Displayable1.task = 11;
            this.repeatCount = 0;
            this.nextRepeatTime = System.currentTimeMillis();
            // The old end position is kept as highestPosition before the rewind to 0, so
            // reloadPage can return to it.
            Displayable1.highestPosition = Displayable1.endPosition;
            Displayable1.position = 0;
            Displayable1.endPosition = 0;
        }
    }
    
    /**
     * Rebuilds the buffer when the canvas height no longer matches the logical height for
     * rotations 0 and 2, or the logical width for rotations 1 and 3. Example: rotationBase 1 with
     * a logical width of 220 and a canvas height of 176 forces setRotation and a redraw.
     */
    private final void checkLayout() {
        if (!this.layoutPending) {
            return;
        }
        this.layoutPending = false;
        boolean sizeChanged = false;
        if ((Displayable1.rotationBase == 0 || Displayable1.rotationBase == 2) && Displayable1.height != this.getHeight()) {
            sizeChanged = true;
        }
        if ((Displayable1.rotationBase == 1 || Displayable1.rotationBase == 3) && Displayable1.width != this.getHeight()) {
            sizeChanged = true;
        }
        if (sizeChanged) {
            setRotation(Displayable1.rotationBase, true);
            Displayable1.task = 11;
            Displayable1.subTask = 0;
            Displayable1.eventQueue.signal();
        }
    }
    
    /**
     * Each pass waits, reads task once under lock and runs one step of it; the paging tasks 1, 10
     * and 11 leave the switch by break and continue in the shared paging code after it.
     */
    public void run() {
        while (!Displayable1.stopRequested) {
            // The statistics screen and task 3 at subTask 1 poll every 100 ms, idle reading every
            // 500 ms, the scrolling slideshow every 20 ms and the line-reveal slideshow every 100
            // ms; a signal ends any wait early.
            if (Displayable1.task == 12 || (Displayable1.task == 3 && Displayable1.subTask == 1)) {
                Displayable1.eventQueue.awaitSignal(100L);
            }
            else if (Displayable1.slideMode == 0 || Displayable1.slideshowPage == 0) {
                Displayable1.eventQueue.awaitSignal(500L);
            }
            else if (Displayable1.slideMode == 1) {
                Displayable1.eventQueue.awaitSignal(20L);
            }
            else {
                Displayable1.eventQueue.awaitSignal(100L);
            }
            // Once the repeat window has passed, the next paging step starts again from the
            // smallest size.
            if (System.currentTimeMillis() > this.nextRepeatTime) {
                this.repeatCount = 0;
            }
            try {
                int task;
                synchronized (Displayable1.lock) {
                    task = Displayable1.task;
                }
                // Any task other than idle, paging or redraw stops the slideshow.
                if (task != 0 && task != 1 && task != 11 && task != 10) {
                    Displayable1.slideshowPage = 0;
                }
                switch (task) {
                    case 0: {
                        // A pending message deadline has expired: redraw the page to remove the
                        // message, then clear the deadline so it fires once.
                        if (Displayable1.timeoutDeadline != 0L && Displayable1.timeoutDeadline < System.currentTimeMillis()) {
                            Displayable1.task = 11;
                            Displayable1.subTask = 0;
                            Displayable1.eventQueue.signal();
                            Displayable1.timeoutDeadline = 0L;
                            continue;
                        }
                        // A due slideshow timer acts like a forward key and rearms the timer for
                        // the next page.
                        if (Displayable1.slideshowPage != 0 && Displayable1.pageTimer != 0L && Displayable1.pageTimer < System.currentTimeMillis()) {
                            Displayable1.task = 1;
                            Displayable1.subTask = 0;
                            Displayable1.eventQueue.signal();
                            this.restartPageTimer();
                            Common.setBrightness(Displayable1.pendingSound);
                            continue;
                        }
                        TStatusBar.update();
                        // Key actions wait for the idle task; each case clears pendingKey once it
                        // is taken.
                        switch (Displayable1.pendingKey) {
                            case 4: {
                                Displayable1.menuPending = false;
                                TMenu.showToggleMenu(true);
                                Displayable1.pendingKey = 0;
                                break;
                            }
                            case 2: {
                                Displayable1.menuPending = false;
                                TMenu.showOptionsMenu(0);
                                Displayable1.pendingKey = 0;
                                break;
                            }
                            case 3: {
                                this.restartPageTimer();
                                Displayable1.task = 1;
                                Displayable1.subTask = 0;
                                Displayable1.eventQueue.signal();
                                Displayable1.pendingKey = 0;
                                break;
                            }
                            case 5: {
                                Common.storageBytes = TMyMMCFile.getFreeSpace();
                                Displayable1.task = 12;
                                Displayable1.eventQueue.signal();
                                Displayable1.pendingKey = 0;
                                break;
                            }
                            case 7: {
                                TMenu.showToggleMenu(true);
                                Displayable1.pendingKey = 0;
                                // The go-to form starts from the current page number; position
                                // 1000 shows 1000 / 128 + 1 = 8.
                                TInputForm.showInputForm(Common.resourceStrings[55], 2, String.valueOf(Displayable1.position / 128 + 1), (byte)0);
                                break;
                            }
                            case 1: {
                                this.restartPageTimer();
                                // Paging back is ignored at the start of the file.
                                if (Displayable1.position > 0) {
                                    Displayable1.task = 10;
                                    Displayable1.subTask = 0;
                                    Displayable1.eventQueue.signal();
                                }
                                Displayable1.pendingKey = 0;
                                break;
                            }
                        }
                        // Layout check and timers run only on idle passes that did not start a new
                        // task.
                        this.checkLayout();
                        Common.checkTimers();
                        continue;
                    }
                    case 1:
                    // Paging tasks are handled by the code after this switch.
                    case 10: {
                        break;
                    }
                    case 3: {
                        // While the menu is shown, TMenu handles key events on each pass.
                        TMenu.handleKeyEvent();
                        continue;
                    }
                    case 4: {
                        // Screens at least 150 pixels high show one centered title image; smaller
                        // ones compose three images at fixed offsets from the center. Example: a
                        // 128 x 128 screen places middle.png at (64 - 34, 64 - 22) = (30, 42). The
                        // anchor 20 is Graphics.TOP | Graphics.LEFT.
                        if (Displayable1.height >= 150) {
                            final Image image = hxshared.loadImage("resource:res/title_cx65.png");
                            Displayable1.bufferGraphics.drawImage(image, (Displayable1.width - image.getWidth()) / 2, (Displayable1.height - image.getHeight()) / 2, 20);
                        }
                        else {
                            int middleX;
                            int middleY;
                            int logoY;
                            int versionX;
                            int versionY;
                            if (Displayable1.height >= 80) {
                                middleX = -34;
                                middleY = -22;
                                logoY = -34;
                                versionX = 21;
                                versionY = -22;
                            }
                            else {
                                middleX = -33;
                                middleY = -24;
                                logoY = -31;
                                versionX = 22;
                                versionY = -21;
                            }
                            final Image middleImage = hxshared.loadImage("resource:res/middle.png");
                            Displayable1.bufferGraphics.drawImage(middleImage, Displayable1.width / 2 + middleX, Displayable1.height / 2 + middleY, 20);
                            hxshared.collectGarbage();
                            final Image logoImage = hxshared.loadImage("resource:res/readmaniac.png");
                            Displayable1.bufferGraphics.drawImage(logoImage, Displayable1.width / 2 - 39, Displayable1.height / 2 + logoY, 20);
                            hxshared.collectGarbage();
                            final Image versionImage = hxshared.loadImage("resource:res/version.png");
                            Displayable1.bufferGraphics.drawImage(versionImage, Displayable1.width / 2 + versionX, Displayable1.height / 2 + versionY, 20);
                        }
                        // serviceRepaints forces the title onto the screen before the slow loading
                        // below starts.
                        this.repaint();
                        this.serviceRepaints();
                        // Marks when the title appeared; opening the file later waits until two
                        // seconds have passed.
                        this.errorTime = System.currentTimeMillis();
                        hxshared.collectGarbage();
                        MIDlet1.textCodec = new TCPMan();
                        hxshared.collectGarbage();
                        Common.updateLayout();
                        try {
                            int fontNameIndex;
                            // Example: class 1 on a 176-pixel-wide screen gives a menu width of
                            // 176 - 45 = 131 and a scroll bar of 39, with the font named by
                            // resource string 86.
                            switch (Displayable1.screenSizeClass) {
                                case 2: {
                                    fontNameIndex = 88;
                                    TMenu.width = Displayable1.width - 55;
                                    TMenu.scrollBarWidth = 49;
                                    break;
                                }
                                case 1: {
                                    fontNameIndex = 86;
                                    TMenu.width = Displayable1.width - 38 - 7;
                                    TMenu.scrollBarWidth = 39;
                                    break;
                                }
                                default: {
                                    fontNameIndex = 84;
                                    TMenu.width = Displayable1.width - 38;
                                    TMenu.scrollBarWidth = 32;
                                    break;
                                }
                            }
                            TMenu.font = new TMyPngFont("resource:res/".concat(String.valueOf(Common.resourceStrings[fontNameIndex])).concat(".fnt"), (byte)0, false, (byte)0, false);
                        }
                        catch (Exception ex) {
                            // Any failure while building the menu font is rethrown as one message,
                            // which the outer catch turns into a fatal alert.
                            throw new Exception("Unable to create menu font. Not enought heap memory ?");
                        }
                        // Rows that fit under an 11-pixel margin and a header row; a 160-pixel
                        // screen with a 10-pixel font gives (160 - 11 - 10) / 11 = 12.
                        TMenu.visibleRows = (Displayable1.height - 11 - TMenu.font.height) / (TMenu.font.height + 1);
                        hxshared.collectGarbage();
                        TFontManager.initFonts(TMenu.font);
                        // When Common.loadOptions returns true, the bundled help text becomes the
                        // first document.
                        if (Common.loadOptions()) {
                            Displayable1.currentPath = "resource:res/rmhelp.txt";
                        }
                        // On first run the start page is set to 5 and the path is cleared,
                        // overriding any help text chosen just above.
                        if (this.firstRun) {
                            Displayable1.startPage = 5;
                            Displayable1.currentPath = "";
                        }
                        hxshared.collectGarbage();
                        // The page loader needs TMenu.font and the font manager already set up, so
                        // it is created last.
                        Displayable1.pageLoader = new TPageLoader(Displayable1.width, Displayable1.height);
                        Displayable1.task = 6;
                        Displayable1.subTask = 0;
                        Displayable1.eventQueue.signal();
                        // falls through to open the first file right away
                    }
                    // Opens currentPath: subTask 0 closes references and starts loading, then
                    // falls into subTask 1, which polls until the first page is ready.
                    case 6: {
                        switch (Displayable1.subTask) {
                            case 0: {
                                // The opening message is drawn only when no title screen is
                                // showing.
                                if (this.errorTime == 0L) {
                                    Common.showMessage(Common.resourceStrings[51]);
                                }
                                hxshared.collectGarbage();
                                Displayable1.searchText = "";
                                // A path that is not a bundled resource, not a zip entry and not
                                // an existing file is replaced by the no-file notice, and
                                // fileFound is cleared.
                                if (!TMyResourceFile.isResourceName(Displayable1.currentPath) && !TMyZipFile.isZipEntryName(Displayable1.currentPath) && !TMyMMCFile.exists(Displayable1.currentPath)) {
                                    Displayable1.fileFound = false;
                                    Displayable1.currentPath = "resource:res/nofile.txt";
                                }
                                // Options are saved before the file references are dropped.
                                Common.saveOptions(true);
                                Displayable1.currentFile = null;
                                Displayable1.saveFile = null;
                                hxshared.collectGarbage();
                                try {
                                    Displayable1.currentFile = TMyFile.open(Displayable1.currentPath);
                                }
                                catch (Exception ex) {
                                    Displayable1.fileFound = false;
                                    Displayable1.currentPath = "resource:res/nofile.txt";
                                    Displayable1.currentFile = TMyFile.open(Displayable1.currentPath);
                                }
                                // The index file name is derived from the document path, so each
                                // document keeps its own bookmarks and position.
                                Displayable1.saveFile = TMyMMCFile.openOrCreate(TMyFile.toIndexFileName(Displayable1.currentPath));
                                if (TMyZipFile.isZipEntryName(Displayable1.currentPath)) {
                                    // For a document inside a zip archive, Common.pathSeparator is
                                    // set to the archive path.
                                    Common.pathSeparator = TMyZipFile.getArchivePath(Displayable1.currentPath);
                                }
                                // loadState needs saveFile open and fills position, bookmarks and
                                // fontIndex before the font is chosen below.
                                this.loadState();
                                hxshared.collectGarbage();
                                Displayable1.pageLoader.setFont(TFontManager.createFont(TFontManager.findIndex(Displayable1.startPage), Displayable1.fontSize, Displayable1.fontIndex));
                                // Streamable files have the loader's pages cleared before reading.
                                if (Displayable1.currentFile.isStreamable()) {
                                    Displayable1.pageLoader.requestClear();
                                }
                                // Falls through to check the loader on this same pass.
                                Displayable1.subTask = 1;
                            }
                            case 1: {
                                // Loader idle means the file is ready: options are saved again and
                                // task 11 draws the page at the restored position.
                                if (Displayable1.pageLoader.isIdle()) {
                                    Common.saveOptions(false);
                                    this.fileOpen = true;
                                    Displayable1.task = 11;
                                    Displayable1.subTask = 0;
                                    Displayable1.eventQueue.signal();
                                    if (this.errorTime != 0L) {
                                        // keep the title screen visible for at least two seconds
                                        while (System.currentTimeMillis() - this.errorTime < 2000L) {}
                                        this.errorTime = 0L;
                                    }
                                    // Applies the saved rotation; it does nothing when that
                                    // rotation is already in place.
                                    setRotation(Displayable1.rotationBase, false);
                                    continue;
                                }
                                Common.showMessage(Common.resourceStrings[116]);
                                final int progress = Displayable1.currentFile.getProgress();
                                if (progress >= 0) {
                                    Common.drawProgress(progress, -1, 0);
                                }
                                // A menu or statistics key abandons the open and reopens with an
                                // empty path.
                                if (this.hasPendingDraw()) {
                                    Common.showMessage(Common.resourceStrings[115]);
                                    Displayable1.pageLoader.cancelAndWait();
                                    openPath("");
                                    Displayable1.pendingKey = 0;
                                    continue;
                                }
                                continue;
                            }
                        }
                        continue;
                    }
                    // Saves the download from savePath into targetPath: subTask 0 releases the
                    // open document and starts the transfer, subTask 1 polls it and then opens the
                    // result.
                    case 7: {
                        Common.repaintScreen();
                        Displayable1.lastActivityTime = System.currentTimeMillis();
                        switch (Displayable1.subTask) {
                            case 0: {
                                Displayable1.pageLoader.cancelAndWait();
                                if (Displayable1.currentFile != null) {
                                    Displayable1.currentFile.close();
                                    Displayable1.currentFile = null;
                                }
                                if (Displayable1.saveFile != null) {
                                    Displayable1.saveFile.close();
                                    Displayable1.saveFile = null;
                                }
                                // Any earlier target file is deleted first, and search.txt too
                                // when search is enabled.
                                TMyMMCFile.delete(Displayable1.targetPath, true);
                                if (Displayable1.searchEnabled) {
                                    TMyMMCFile.delete("search.txt", true);
                                }
                                // Below 5000 free storage units the save is not started and the
                                // no-space notice is opened.
                                if (TMyMMCFile.getFreeSpace() < 5000) {
                                    TMenu.ensureFontLoaded();
                                    Displayable1.fileFound = false;
                                    openPath("resource:res/nospace.txt");
                                    continue;
                                }
                                try {
                                    Displayable1.pageLoader.startDownload(Displayable1.savePath, TMyMMCFile.openOrCreate(Displayable1.targetPath), Displayable1.compressSave);
                                    Displayable1.subTask = 1;
                                    // Resets the cached progress before polling starts.
                                    this.lastLoaderState = 255;
                                }
                                catch (Exception ex) {
                                    TMenu.ensureFontLoaded();
                                    openPath("resource:res/cantsave.txt");
                                }
                                continue;
                            }
                            case 1: {
                                if (Displayable1.pageLoader.isIdle()) {
                                    // After the transfer, errorState 1 opens the no-space notice,
                                    // 2 the bderror notice and 0 the saved file.
                                    switch (TDownloader.errorState) {
                                        case 1: {
                                            TMenu.ensureFontLoaded();
                                            Displayable1.fileFound = false;
                                            openPath("resource:res/nospace.txt");
                                            continue;
                                        }
                                        case 2: {
                                            TMenu.ensureFontLoaded();
                                            openPath("resource:res/bderror.txt");
                                            continue;
                                        }
                                        case 0: {
                                            // A saved zip archive is opened in the file browser at
                                            // its root rather than as text.
                                            if (!TMyZipFile.isZipArchive(Displayable1.targetPath)) {
                                                TMenu.ensureFontLoaded();
                                                openPath(Displayable1.targetPath);
                                                continue;
                                            }
                                            TMenu.parentPath = "";
                                            Common.pathSeparator = Displayable1.targetPath;
                                            Displayable1.task = 3;
                                            TMenu.showFileBrowser();
                                            continue;
                                        }
                                    }
                                }
                                else {
                                    if (this.lastLoaderState != TPageLoader.loadProgress) {
                                        int messageIndex;
                                        // The label shows resource 102 at progress 0, 103 while
                                        // the download is active and 58 otherwise.
                                        if (TPageLoader.loadProgress == 0) {
                                            messageIndex = 102;
                                        }
                                        else if (TPageLoader.downloadActive) {
                                            messageIndex = 103;
                                        }
                                        else {
                                            messageIndex = 58;
                                        }
                                        Common.showMessage(Common.resourceStrings[messageIndex]);
                                        Common.drawProgress(TPageLoader.loadProgress, TPageLoader.pendingCount, TPageLoader.fileProgress);
                                        this.lastLoaderState = TPageLoader.loadProgress;
                                    }
                                    // A menu or statistics key cancels the transfer; the next pass
                                    // finds the loader idle and acts on TDownloader.errorState.
                                    if (this.hasPendingDraw()) {
                                        Common.showMessage(Common.resourceStrings[115]);
                                        Displayable1.pageLoader.cancelAndWait();
                                        Displayable1.pendingKey = 0;
                                    }
                                    continue;
                                }
                                continue;
                            }
                        }
                        continue;
                    }
                    case 11: {
                        // When the font manager had to use its fallback font, a notice is shown
                        // for two seconds through task 19, which then returns here with the flag
                        // cleared.
                        if (TFontManager.fallbackUsed) {
                            TFontManager.fallbackUsed = false;
                            Common.showMessage(Common.resourceStrings[119]);
                            Displayable1.timeoutDeadline = System.currentTimeMillis() + 2000L;
                            Displayable1.task = 19;
                            continue;
                        }
                        break;
                    }
                    case 12: {
                        // On the statistics screen, any pending key returns to the page, and
                        // Common.drawInfo redraws the statistics every pass.
                        if (Displayable1.pendingKey != 0) {
                            Displayable1.pendingKey = 0;
                            Displayable1.task = 11;
                            Displayable1.subTask = 0;
                            Displayable1.eventQueue.signal();
                            continue;
                        }
                        Common.drawInfo();
                        Common.checkTimers();
                        continue;
                    }
                    // Runs a search: subTask 0 shows the message and falls into subTask 1, which
                    // polls the loader until it finishes.
                    case 13: {
                        Displayable1.lastActivityTime = System.currentTimeMillis();
                        switch (Displayable1.subTask) {
                            case 0: {
                                Common.showMessage(Common.resourceStrings[59]);
                                Displayable1.subTask = 1;
                                this.lastLoaderState = 255;
                            }
                            case 1: {
                                if (Displayable1.pageLoader.isIdle()) {
                                    Displayable1.subTask = 2;
                                    // A negative searchOffset means no hit: a not-found message
                                    // stays for a second, then the page is redrawn where it was.
                                    if (Displayable1.pageLoader.searchOffset < 0) {
                                        Displayable1.searchPage = 0;
                                        Common.showMessage(Common.resourceStrings[60]);
                                        Common.drawProgress(70, -1, 0);
                                        hxshared.sleep(1000);
                                        Displayable1.task = 11;
                                        Displayable1.subTask = 0;
                                        Displayable1.eventQueue.signal();
                                        continue;
                                    }
                                    // On a hit the page moves to the hit and searchPage remembers
                                    // it, so the next search key continues after it.
                                    Displayable1.searchPage = Displayable1.pageLoader.searchOffset;
                                    Displayable1.position = Displayable1.pageLoader.searchOffset;
                                    Displayable1.task = 11;
                                    Displayable1.subTask = 0;
                                    Displayable1.eventQueue.signal();
                                    continue;
                                }
                                else {
                                    if (this.lastLoaderState != TPageLoader.loadProgress) {
                                        Common.drawProgress(TPageLoader.loadProgress, -1, 0);
                                        this.lastLoaderState = TPageLoader.loadProgress;
                                    }
                                    // Checked under lock, the monitor the SEARCH key path holds
                                    // while it cancels a running search, so only one of them
                                    // cancels.
                                    synchronized (Displayable1.lock) {
                                        if (Displayable1.task == 13 && this.hasPendingDraw()) {
                                            Displayable1.pageLoader.cancelAndWait();
                                            Displayable1.task = 11;
                                            Displayable1.subTask = 0;
                                            Displayable1.eventQueue.signal();
                                            Displayable1.pendingKey = 0;
                                        }
                                        continue;
                                    }
                                }
                            }
                        }
                        continue;
                    }
                    case 17: {
                        // Tasks 16 and 17 wait until TMenu.ensureFontLoaded returns true, then
                        // redraw the page or start the search.
                        if (TMenu.ensureFontLoaded()) {
                            Displayable1.task = 13;
                            Displayable1.subTask = 0;
                            Displayable1.eventQueue.signal();
                            Displayable1.pageLoader.startSearch(Displayable1.searchText, Displayable1.searchPage);
                            continue;
                        }
                        continue;
                    }
                    case 18: {
                        // Tasks 18 and 20 wait for timeoutDeadline, then open extra options page 4
                        // or 7.
                        if (Displayable1.timeoutDeadline <= System.currentTimeMillis()) {
                            TMenu.showExtraOptions(4);
                            Displayable1.pendingKey = 0;
                            continue;
                        }
                        continue;
                    }
                    case 19: {
                        if (Displayable1.timeoutDeadline <= System.currentTimeMillis()) {
                            Displayable1.task = 11;
                            continue;
                        }
                        continue;
                    }
                    case 16: {
                        if (TMenu.ensureFontLoaded()) {
                            Displayable1.task = 11;
                            Displayable1.subTask = 0;
                            Displayable1.eventQueue.signal();
                            continue;
                        }
                        continue;
                    }
                    case 15: {
                        // The browsed item under the cursor, with the first four rows skipped;
                        // scrollOffset 2 and selectedRow 6 give item 4.
                        int itemIndex = TMenu.scrollOffset + TMenu.selectedRow - 4;
                        Common.repaintScreen();
                        hxshared.sleep(100);
                        Common.showMessage(Common.resourceStrings[52]);
                        // When the item is the open document, or the archive holding it, the
                        // document and its index are closed before deleting.
                        if (Displayable1.currentPath.toUpperCase().endsWith(Common.items[itemIndex]) || (TMyZipFile.isZipEntryName(Displayable1.currentPath) && Displayable1.currentPath.toUpperCase().indexOf(Common.items[itemIndex]) > 0)) {
                            Displayable1.pageLoader.cancelAndWait();
                            if (Displayable1.currentFile != null) {
                                Displayable1.currentFile.close();
                                Displayable1.saveFile.close();
                                Displayable1.currentFile = null;
                                Displayable1.saveFile = null;
                            }
                            hxshared.collectGarbage();
                        }
                        // After deleting, the item list is reloaded and the file browser shown
                        // again.
                        TMyMMCFile.delete(Common.items[itemIndex], true);
                        Common.reloadItems();
                        Displayable1.task = 3;
                        TMenu.showFileBrowser();
                        continue;
                    }
                    case 20: {
                        if (Displayable1.timeoutDeadline <= System.currentTimeMillis()) {
                            TMenu.showExtraOptions(7);
                            Displayable1.pendingKey = 0;
                            continue;
                        }
                        continue;
                    }
                    case 22: {
                        // The locked screen only redraws and checks timers; keys are handled in
                        // __keyPressed.
                        Common.drawLocked();
                        Common.checkTimers();
                        continue;
                    }
                    default: {
                        // Unknown tasks, including 14 after a fatal error, only wait.
                        continue;
                    }
                }
                // paging forward (1), backward (10) or redrawing the current page (11)
                Displayable1.timeoutDeadline = 0L;
                Displayable1.lastActivityTime = System.currentTimeMillis();
                switch (Displayable1.subTask) {
                    case 0: {
                        this.needsRefresh = false;
                        this.operationStart = System.currentTimeMillis();
                        // Extra skip on top of the normal page step: repeatCount 0 gives (0 + 2) /
                        // 3 * 128 = 0, 1 gives 128 and 4 gives 256, so fast repeats jump ahead.
                        int step = (this.repeatCount + 2) / 3 * 128;
                        switch (Displayable1.task) {
                            case 10:
                                // Paging back negates the skip and falls through to the same
                                // update and clamping.
                                step = -step;
                            case 1: {
                                Displayable1.position += step;
                                Displayable1.endPosition += step;
                                // Both offsets are clamped to 0..currentFile.size, so a large skip
                                // near either end stops at that end.
                                if (Displayable1.endPosition > Displayable1.currentFile.size) {
                                    Displayable1.endPosition = Displayable1.currentFile.size;
                                }
                                if (Displayable1.position > Displayable1.currentFile.size) {
                                    Displayable1.position = Displayable1.currentFile.size;
                                }
                                if (Displayable1.position < 0) {
                                    Displayable1.position = 0;
                                }
                                if (Displayable1.endPosition < 0) {
                                    Displayable1.endPosition = 0;
                                }
                                if (this.repeatCount != 0) {
                                    // While skipping, the target page number is shown instead of
                                    // the loading message.
                                    Common.showMessage(String.valueOf(Common.resourceStrings[57]).concat(String.valueOf(Displayable1.position / 128 + 1)));
                                    this.showProgress = false;
                                }
                                break;
                            }
                        }
                        Displayable1.subTask = 1;
                        // A load already running is aborted so the new request below starts from
                        // the updated offsets.
                        if (!Displayable1.pageLoader.isIdle()) {
                            Displayable1.pageLoader.abortLoading();
                        }
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        if (Displayable1.pageLoader.isIdle()) {
                            // The loader has finished: the page's start and end offsets become
                            // position and endPosition.
                            Displayable1.position = Displayable1.pageLoader.pageFirstLine[Displayable1.pageLoader.currentPage];
                            Displayable1.endPosition = Displayable1.pageLoader.pageLastLine[Displayable1.pageLoader.currentPage];
                            TStatusBar.setPage(Displayable1.pageLoader.pageGraphics[Displayable1.pageLoader.currentPage], Displayable1.pageLoader.pageImages[Displayable1.pageLoader.currentPage]);
                            // Without an animated slideshow the page is shown at once, saved as
                            // the reading position, and the next page in the same direction is
                            // requested ahead.
                            if (Displayable1.slideshowPage <= 0 || Displayable1.slideMode < 1) {
                                Common.drawImageAt(0, 0, Displayable1.pageLoader.pageImages[Displayable1.pageLoader.currentPage]);
                                this.saveBookmarkPosition();
                                switch (Displayable1.task) {
                                    case 1:
                                    case 11: {
                                        Displayable1.pageLoader.requestForward(Displayable1.endPosition);
                                        break;
                                    }
                                    case 10: {
                                        Displayable1.pageLoader.requestBackward(Displayable1.position);
                                        break;
                                    }
                                }
                                Displayable1.task = 0;
                                Displayable1.pendingKey = 0;
                                Displayable1.eventQueue.signal();
                                this.showProgress = true;
                                // The load time is added to the slideshow timer, so the page is
                                // not counted as shown while it was loading.
                                Displayable1.pageTimer += System.currentTimeMillis() - this.operationStart;
                                continue;
                            }
                            // Animated slideshow: subTask 3 draws the page in over later passes,
                            // timed from now.
                            Displayable1.subTask = 3;
                            Displayable1.pageTimer = System.currentTimeMillis();
                            Displayable1.slideOffset = 0;
                            Common.setBrightness(Displayable1.pendingSound);
                            continue;
                        }
                        else {
                            final int progress = Displayable1.currentFile.getProgress();
                            if (progress >= 0) {
                                Common.drawProgress(progress, -1, 0);
                            }
                            // While loading, newer keys may abort and restart the step.
                            this.processPending();
                            continue;
                        }
                    }
                    case 3: {
                        // Without a slideshow, subTask 3 copies the finished page to the buffer
                        // and returns to idle.
                        if (Displayable1.slideshowPage == 0) {
                            synchronized (Common.drawLock) {
                                Displayable1.bufferGraphics.setClip(0, 0, Displayable1.width, Displayable1.height);
                                Displayable1.bufferGraphics.drawImage(Displayable1.pageLoader.pageImages[Displayable1.pageLoader.currentPage], 0, 0, 20);
                            }
                            Common.repaintScreen();
                            Displayable1.task = 0;
                            Displayable1.subTask = 0;
                            Displayable1.eventQueue.signal();
                            continue;
                        }
                        boolean finished = false;
                        // Scroll mode: the area below the top bar line and outside the status bar
                        // scrolls up by the time fraction elapsed. Example: a visible height of
                        // 200, 100 ms per line and 20 lines give 2000 ms per page, so after 500 ms
                        // the scroll is 200 * 500 / 2000 = 50.
                        if (Displayable1.slideMode == 1) {
                            int top = 0;
                            int visibleHeight = Displayable1.height;
                            int visibleWidth = Displayable1.width;
                            if (Displayable1.topBarVisible) {
                                --visibleHeight;
                                ++top;
                            }
                            if (Displayable1.statusBarSide != 0) {
                                visibleHeight -= TStatusBar.height;
                            }
                            if (Displayable1.statusBarSide == 1) {
                                top += TStatusBar.height;
                            }
                            if (Displayable1.narrowScreen) {
                                visibleWidth -= 2;
                            }
                            final int elapsed = (int)(System.currentTimeMillis() - Displayable1.pageTimer);
                            final int page = Displayable1.slideshowPage;
                            if (page == 0) {
                                continue;
                            }
                            int scrolled = visibleHeight * elapsed / (Displayable1.slideDurations[page - 1] * TPageLoader.linesPerPage);
                            if (scrolled < 0) {
                                scrolled = 0;
                            }
                            if (scrolled > visibleHeight) {
                                scrolled = visibleHeight;
                            }
                            // Only the change since the last frame is scrolled, and slideOffset
                            // keeps the total for the next frame.
                            final int delta = scrolled - Displayable1.slideOffset;
                            Displayable1.slideOffset = scrolled;
                            if (scrolled <= 0) {
                                continue;
                            }
                            synchronized (Common.drawLock) {
                                Displayable1.bufferGraphics.setClip(0, top, visibleWidth, visibleHeight);
                                // The existing content is moved up by delta, and the newly
                                // uncovered bottom strip, scrolled pixels high, shows the top of
                                // the new page.
                                Displayable1.bufferGraphics.drawImage(Displayable1.buffer, 0, -delta, 20);
                                int statusOffset = 0;
                                if (Displayable1.statusBarSide == 1) {
                                    statusOffset = TStatusBar.height;
                                }
                                final int clipTop = top + visibleHeight - scrolled;
                                Displayable1.bufferGraphics.setClip(0, clipTop, visibleWidth, top + visibleHeight - clipTop);
                                // The page image is shifted up by statusOffset when the status bar
                                // is at the top, the same amount top was moved down by.
                                Displayable1.bufferGraphics.drawImage(Displayable1.pageLoader.pageImages[Displayable1.pageLoader.currentPage], 0, top + visibleHeight - scrolled - statusOffset, 20);
                            }
                            Common.repaintRegion(0, 0, Displayable1.width, Displayable1.height);
                            // Scrolling ends when the whole visible height has been replaced.
                            finished = (scrolled == visibleHeight);
                        }
                        if (Displayable1.slideMode == 2) {
                            final int page = Displayable1.slideshowPage;
                            if (page == 0) {
                                continue;
                            }
                            // Mode 2 reveals one more line every slideDurations[page-1] ms,
                            // starting with one line. It finishes once linesPerPage lines are shown.
                            final int linesShown = (int)(System.currentTimeMillis() - Displayable1.pageTimer) / Displayable1.slideDurations[page - 1] + 1;
                            // The revealed band is linesShown rows of font height plus spacing and
                            // one pixel; 3 lines with a 12-pixel font and 2 of spacing give 43,
                            // plus a top bar line and the status bar height when shown.
                            int revealHeight = linesShown * (Displayable1.pageLoader.font.height + Displayable1.fontSpacing) + 1;
                            if (Displayable1.topBarVisible) {
                                ++revealHeight;
                            }
                            if (Displayable1.statusBarSide == 1) {
                                revealHeight += TStatusBar.height;
                            }
                            synchronized (Common.drawLock) {
                                Displayable1.bufferGraphics.setClip(0, 0, Displayable1.width, revealHeight);
                                Displayable1.bufferGraphics.drawImage(Displayable1.pageLoader.pageImages[Displayable1.pageLoader.currentPage], 0, 0, 20);
                                // A line in the line color marks the lower edge of the revealed
                                // part.
                                Displayable1.bufferGraphics.setColor(hxshared.intPalette[Displayable1.lineColorIndex]);
                                Displayable1.bufferGraphics.drawLine(0, revealHeight - 1, Displayable1.width, revealHeight - 1);
                            }
                            Common.repaintScreen();
                            finished = (linesShown >= TPageLoader.linesPerPage);
                        }
                        // A finished animation leaves the whole page in the buffer, goes idle,
                        // restarts the page timer from now and saves the position.
                        if (finished) {
                            synchronized (Common.drawLock) {
                                Displayable1.bufferGraphics.setClip(0, 0, Displayable1.width, Displayable1.height);
                                Displayable1.bufferGraphics.drawImage(Displayable1.pageLoader.pageImages[Displayable1.pageLoader.currentPage], 0, 0, 20);
                            }
                            Displayable1.task = 0;
                            Displayable1.subTask = 0;
                            Displayable1.eventQueue.signal();
                            Displayable1.pageTimer = System.currentTimeMillis();
                            this.saveBookmarkPosition();
                            this.showProgress = false;
                        }
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
                // The loading message is shown only outside a slideshow and only on the first pass
                // of a step.
                boolean showProgress = this.showProgress && Displayable1.slideshowPage == 0;
                // Once the loader is idle, the request for the step's page is made and the next
                // pass waits for it in subTask 2.
                if (Displayable1.pageLoader.isIdle()) {
                    Displayable1.subTask = 2;
                    Displayable1.eventQueue.signal();
                    boolean requested = false;
                    switch (Displayable1.task) {
                        case 1: {
                            requested = Displayable1.pageLoader.requestForward(Displayable1.endPosition);
                            break;
                        }
                        case 10: {
                            requested = Displayable1.pageLoader.requestBackward(Displayable1.position);
                            break;
                        }
                        case 11: {
                            // A redraw loads forward from position, so endPosition is first reset
                            // to the same offset.
                            Displayable1.endPosition = Displayable1.position;
                            requested = Displayable1.pageLoader.requestForward(Displayable1.position);
                            break;
                        }
                    }
                    // When the request call returns false the loading message is skipped.
                    if (!requested) {
                        showProgress = false;
                    }
                }
                else {
                    // While the loader is still busy with an earlier request, newer keys are
                    // checked instead.
                    this.processPending();
                }
                if (showProgress) {
                    Common.showMessage(Common.resourceStrings[57]);
                }
                this.showProgress = false;
            }
            catch (Exception ex) {
                // Any exception in a step becomes a fatal alert; the loop keeps running with task
                // 14.
                showFatalError(String.valueOf(ex.toString()).concat("\n").concat(String.valueOf(ex.getMessage())));
            }
        }
    }
    
    /**
     * Rewrites the whole index: the marker byte 52, position, highestPosition, fontIndex, then for
     * each of the ten bookmarks its offset, a length byte and that many name bytes, with a length
     * of 0 for an empty slot. Write errors are ignored.
     */
    public static final void saveData() {
        if (Displayable1.saveFile == null) {
            return;
        }
        synchronized (Displayable1.saveFile) {
            try {
                Displayable1.saveFile.seek(0);
                Displayable1.saveFile.writeByte((byte)52);
                Displayable1.saveFile.writeInt(Displayable1.position);
                Displayable1.saveFile.writeInt(Displayable1.highestPosition);
                Displayable1.saveFile.writeByte(Displayable1.fontIndex);
                for (int i = 0; i < 10; ++i) {
                    Displayable1.saveFile.writeInt(Displayable1.bookmarks[i]);
                    if (Displayable1.bookmarkNames[i] != null) {
                        final byte[] bytes = hxshared.toBytes(Displayable1.bookmarkNames[i]);
                        final byte length = (byte)bytes.length;
                        Displayable1.saveFile.writeByte(length);
                        Displayable1.saveFile.write(bytes, 0, length);
                    }
                    else {
                        Displayable1.saveFile.writeByte((byte)0);
                    }
                }
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Resets bookmarks and positions, then reads the index written by saveData; a file without the
     * 52 marker leaves the defaults. The index is then rewritten, so a new or unreadable index
     * gets a valid header.
     */
    private void loadState() {
        for (int i = 0; i < 10; ++i) {
            Displayable1.bookmarks[i] = 0;
            Displayable1.bookmarkNames[i] = null;
        }
        Displayable1.position = 0;
        Displayable1.highestPosition = 0;
        // Bundled resource documents start with font 0 unless their index says otherwise.
        if (TMyResourceFile.isResourceName(Displayable1.currentPath)) {
            Displayable1.fontIndex = 0;
        }
        if (Displayable1.saveFile == null) {
            return;
        }
        synchronized (Displayable1.saveFile) {
            try {
                Displayable1.saveFile.seek(0);
                if (Displayable1.saveFile.readByte() != 52) {
                    throw new Exception();
                }
                Displayable1.position = Displayable1.saveFile.readInt();
                // A negative saved position is treated as the start of the file.
                if (Displayable1.position < 0) {
                    Displayable1.position = 0;
                }
                Displayable1.highestPosition = Displayable1.saveFile.readInt();
                Displayable1.fontIndex = Displayable1.saveFile.readByte();
                // Font indexes outside 0..3 fall back to 0.
                if (Displayable1.fontIndex < 0 || Displayable1.fontIndex > 3) {
                    Displayable1.fontIndex = 0;
                }
                for (int i = 0; i < 10; ++i) {
                    Displayable1.bookmarks[i] = Displayable1.saveFile.readInt();
                    final byte length = Displayable1.saveFile.readByte();
                    // A length of 0 leaves the slot's name null, matching the empty-slot byte
                    // saveData writes.
                    if (length > 0) {
                        final byte[] data = new byte[length];
                        Displayable1.saveFile.read(data, 0, length);
                        Displayable1.bookmarkNames[i] = hxshared.fromBytes(data, 0, length);
                    }
                }
            }
            catch (Exception ex) {}
        }
        saveData();
    }
    
    /**
     * Closes the open document and its index, then queues task 6 to open the given path; a
     * non-null currentFile means pageLoader exists, since it is cancelled first.
     */
    public static final void openPath(final String currentPath) {
        Common.showNotice();
        if (Displayable1.currentFile != null) {
            Displayable1.pageLoader.cancelAndWait();
            Displayable1.currentFile.close();
            Displayable1.saveFile.close();
            Displayable1.currentFile = null;
            Displayable1.saveFile = null;
        }
        Displayable1.currentPath = currentPath;
        // The task change is made under lock, like the worker's task read.
        synchronized (Displayable1.lock) {
            Displayable1.task = 6;
            Displayable1.subTask = 0;
            Displayable1.eventQueue.signal();
        }
    }
    
    /**
     * index must be 0 to 9, otherwise the array access throws; the name is encoded with the text
     * codec and the whole index is written at once.
     */
    public static final void storeBookmark(final int index, final String name, final int bookmarkPosition) {
        Displayable1.bookmarks[index] = bookmarkPosition;
        Displayable1.bookmarkNames[index] = MIDlet1.textCodec.encode(name);
        saveData();
    }
    
    /**
     * Reads 50 bytes from the start of the page, decodes them with the loader font's code page and
     * trims them; returns an empty string when no file is open or reading fails.
     */
    public static final String readPageText() {
        try {
            if (Displayable1.currentFile != null) {
                final byte[] data = new byte[50];
                Displayable1.currentFile.seek(Displayable1.position);
                Displayable1.currentFile.read(data, 0, 50);
                return MIDlet1.textCodec.decodeString(0, false, Displayable1.pageLoader.font.codePage, data, 0, 50, false).trim();
            }
        }
        catch (Exception ex) {}
        return "";
    }
    
    /**
     * Moves to the saved offset and queues a redraw from there.
     */
    public static final void gotoBookmark(final int index) {
        Displayable1.position = Displayable1.bookmarks[index];
        Displayable1.task = 11;
        Displayable1.subTask = 0;
        Displayable1.eventQueue.signal();
    }
    
    /**
     * Returns to the furthest saved position and redraws from there.
     */
    public static final void reloadPage() {
        try {
            Displayable1.position = Displayable1.highestPosition;
            Displayable1.task = 11;
            Displayable1.subTask = 0;
            Displayable1.eventQueue.signal();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Switches to task 14 so the worker stops doing work, then shows an alert with the message,
     * the phase and the task state, followed by this canvas.
     */
    private void showFatalError(final String message) {
        Displayable1.task = 14;
        try {
            final String details = String.valueOf(message).concat(",phase:").concat(String.valueOf(Common.pending));
            final String text = details.concat(",task:").concat(String.valueOf(Displayable1.task)).concat("/").concat(String.valueOf(Displayable1.subTask));
            final Alert alert = new Alert("Fatal error", text, null, AlertType.ERROR);
            // -2 is Alert.FOREVER, so the alert stays until the user dismisses it.
            alert.setTimeout(-2);
            FakeDisplay.getDisplay(MIDlet1.instance).setCurrent((Alert)alert, (Displayable)this);
            // Clearing fileOpen makes shutdown skip saving files and options after the error.
            this.fileOpen = false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        Displayable1.eventQueue.signal();
    }
    
    /**
     * Order matters: options are saved while the files are open, the worker is stopped and joined,
     * and only then are the loader and files released, so the worker no longer uses them.
     */
    public void shutdown() {
        if (this.fileOpen) {
            TMyMMCFile.closeAll();
            Common.saveOptions(false);
        }
        if (this.worker != null) {
            Displayable1.stopRequested = true;
            try {
                Displayable1.eventQueue.signal();
                this.worker.join();
            }
            catch (Exception ex) {}
        }
        if (Displayable1.pageLoader != null) {
            Displayable1.pageLoader.cancelAndWait();
            Displayable1.pageLoader.shutdown();
            Displayable1.pageLoader = null;
        }
        if (Displayable1.currentFile != null) {
            Displayable1.currentFile.close();
        }
        if (Displayable1.saveFile != null) {
            Displayable1.saveFile.close();
        }
    }
    
    /**
     * Draws the buffer through Common.rotateImage under drawLock, anchored at Graphics.LEFT |
     * Graphics.TOP.
     */
    protected void paint(final Graphics graphics) {
        try {
            synchronized (Common.drawLock) {
                graphics.drawImage(Common.rotateImage(Displayable1.rotation, Displayable1.buffer, Displayable1.bufferGraphics), 0, 0, 4 | 0x10);
            }
        }
        catch (OutOfMemoryError outOfMemoryError) {
            // Out of memory while rotating falls back to rotation 0 and makes that the chosen
            // rotation too.
            if (Displayable1.rotation != 0) {
                setRotation((byte)0, false);
                Displayable1.rotationBase = 0;
            }
        }
    }
    
    /**
     * Lets other classes wake the worker after changing task or subTask.
     */
    public void notifyEvents() {
        Displayable1.eventQueue.signal();
    }
    
    private void restartPageTimer() {
        if (Displayable1.slideshowPage != 0) {
            // A page turn is due after slideDurations[page-1] * linesPerPage ms. For example, 100 *
            // 20 gives 2000 ms. slideshowPage is 1-based, and 0 means off.
            Displayable1.pageTimer = System.currentTimeMillis() + Displayable1.slideDurations[Displayable1.slideshowPage - 1] * TPageLoader.linesPerPage;
        }
    }
    
    public void resetSlideshow() {
        Displayable1.slideshowPage = 0;
        Displayable1.pageTimer = 0L;
    }
    
    /**
     * Does nothing when the rotation is unchanged unless force is set. Even rotations use the
     * canvas size as it is; odd ones swap it, so a 176 x 220 canvas at rotation 1 gives width 220
     * and height 176.
     */
    public static final void setRotation(final byte newRotation, final boolean force) {
        if (Displayable1.rotation == newRotation && !force) {
            return;
        }
        synchronized (Common.drawLock) {
            Displayable1.rotation = newRotation;
            if (newRotation % 2 == 0) {
                Displayable1.height = MIDlet1.displayable.getHeight();
                Displayable1.width = MIDlet1.displayable.getWidth();
            }
            else {
                Displayable1.height = MIDlet1.displayable.getWidth();
                Displayable1.width = MIDlet1.displayable.getHeight();
            }
            // Old references are dropped before the new image is allocated, so the old buffer is
            // not held during the allocation.
            Displayable1.buffer = null;
            Displayable1.bufferGraphics = null;
            Displayable1.buffer = Image.createImage(Displayable1.width, Displayable1.height);
            Displayable1.bufferGraphics = Displayable1.buffer.getGraphics();
            Common.updateLayout();
            // Needs TMenu.font and pageLoader, so it can only run after startup has created them.
            TMenu.visibleRows = (Displayable1.height - 11 - TMenu.font.height) / (TMenu.font.height + 1);
            Displayable1.pageLoader.recreatePageImages();
        }
    }
    
    /**
     * Repeats the static initializer's defaults, for rerunning class setup after
     * staticSuperCleaningRoutine.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Displayable1");
        Displayable1.currentFile = null;
        Displayable1.saveFile = null;
        Displayable1.currentPath = "";
        Displayable1.bookmarks = new int[10];
        Displayable1.bookmarkNames = new String[10];
        Displayable1.pageLoader = null;
        Displayable1.pendingKey = 0;
        Displayable1.stopRequested = false;
        Displayable1.lock = new Integer(0);
        Displayable1.lastKeyTime = System.currentTimeMillis();
        Displayable1.lastActivityTime = System.currentTimeMillis();
        Displayable1.startTime = System.currentTimeMillis();
        Displayable1.timeoutDeadline = 0L;
        Displayable1.pageTimer = 0L;
        Displayable1.slideshowPage = 0;
        Displayable1.slideDurations = new int[3];
        Displayable1.slideMode = 0;
        Displayable1.rotationBase = 0;
        Displayable1.rotation = 0;
        Displayable1.eventQueue = new TEvent();
        Displayable1.settingsChanged = false;
    }

	/**
	 * This class's own key handling. Keys within 50 ms of the last one are dropped. Any key during
	 * an animated slideshow only stops it; otherwise the key is matched against the bound actions
	 * in order, and the first match wins.
	 */
	public void __keyPressed(int keyCode) {
	    // Key code -200 gets no game action.
	    int gameAction = (keyCode != -200)?MIDlet1.displayable.getGameAction(keyCode):0;
	    if (System.currentTimeMillis() - lastKeyTime < 50L)
	      return; 
	    lastKeyTime = System.currentTimeMillis();
	    lastActivityTime = lastKeyTime;
	    Common.setBrightness(pendingSound);
	    if (slideshowPage != 0 && slideMode != 0) {
	      slideshowPage = 0;
	      pendingKey = 0;
	      return;
	    } 
	    // The mapping for the four direction keys depends on whether the menu is open.
	    boolean bool = (task == 3);
	    if (hxshared.isKeyBound("UP", keyCode, gameAction, bool)) {
	      // Up and down also drive the repeat acceleration; cancel and select do not.
	      pendingKey = applyRotation((byte)1, keyCode, gameAction);
	      markActivity();
	    } else if (hxshared.isKeyBound("DOWN", keyCode, gameAction, bool)) {
	      pendingKey = applyRotation((byte)3, keyCode, gameAction);
	      markActivity();
	    } else if (hxshared.isKeyBound("CANCEL", keyCode, gameAction, bool)) {
	      pendingKey = applyRotation((byte)4, keyCode, gameAction);
	    } else if (hxshared.isKeyBound("SELECT", keyCode, gameAction, bool)) {
	      pendingKey = applyRotation((byte)2, keyCode, gameAction);
	    } else if (hxshared.isKeyBound("STATISTICS", keyCode, gameAction, false)) {
	      pendingKey = 5;
	    } else if (hxshared.isKeyBound("GOTO", keyCode, gameAction, false)) {
	      pendingKey = 7;
	    } else if (hxshared.isKeyBound("SPECIALACTION", keyCode, gameAction, false) && task == 3) {
	      pendingKey = 8;
	    } else if (hxshared.isKeyBound("SLIDESHOW1", keyCode, gameAction, false)) {
	      setSlideshow(1);
	    } else if (hxshared.isKeyBound("SLIDESHOW2", keyCode, gameAction, false)) {
	      setSlideshow(2);
	    } else if (hxshared.isKeyBound("SLIDESHOW3", keyCode, gameAction, false)) {
	      setSlideshow(3);
	    } else if (hxshared.isKeyBound("SEARCH", keyCode, gameAction, false)) {
	      // A search still running is cancelled under lock, and the search text is cleared.
	      synchronized (lock) {
	        if (task == 13 && subTask == 1) {
	          pageLoader.cancelAndWait();
	          task = 0;
	          searchText = "";
	        } 
	      } 
	      // When idle with no search text, the search input form opens; otherwise the search
	      // continues from after the last hit.
	      if (task == 0)
	        if (searchText.equals("")) {
	          menuPending = false;
	          TMenu.showToggleMenu(true);
	          pendingKey = 0;
	          TInputForm.showInputForm(Common.resourceStrings[56], 0, searchText, (byte)4);
	        } else {
	          // The search is started before task 13 is set, so the worker never takes the loader
	          // as idle with the previous hit still in searchOffset.
	          if (searchPage > 0)
	            searchPage++; 
	          pageLoader.startSearch(searchText, searchPage);
	          Displayable1.task = 13;
	          Displayable1.subTask = 0;
	          eventQueue.signal();
		    } 
	    } else if (hxshared.isKeyBound("DELAYPAGE", keyCode, gameAction, false)) {
	      // Pushes the next slideshow page turn back by three seconds.
	      Displayable1.pageTimer += 3000L;
	    } else if (task == 0 && hxshared.isKeyBound("ROTATE", keyCode, gameAction, false)) {
	      setRotation((byte)((rotationBase + 1) % 4), false);
	      rotationBase = rotation;
	      task = 11;
	      subTask = 0;
	      eventQueue.signal();
	    } 
	    // On the statistics screen, key 35 (Canvas.KEY_POUND) locks the screen with task 22.
	    if (task == 12 && keyCode == 35) {
	      pendingKey = 0;
	      task = 22;
	      subTask = 0;
	      eventQueue.signal();
	      exitKeyState = 35;
	    } else if (task == 22) {
	      if (exitKeyState != keyCode) {
	        exitKeyState = 35;
	      } else if (exitKeyState == 35) {
	        exitKeyState = 42;
	      } else {
	        task = 12;
	        eventQueue.signal();
	      } 
	      pendingKey = 0;
	    } 
	    // Wakes the worker for whatever the key changed.
	    eventQueue.signal();
	  }

	/**
	 * Repeats are handled as presses, so the 50 ms filter and acceleration apply to them too.
	 */
	public void __keyRepeated(int keyCode) {
		__keyPressed(keyCode);
	}

	public void keyReleased(int keyCode) {
		MultiME.globalKeyReleased(this, keyCode);
	}

	public void __keyReleased(int keyCode) {
	}
	
	/**
	 * Clears every static field, including lock and eventQueue, so staticClinitSuperClone must run
	 * before the class is used again; otherwise code that synchronizes on lock or signals the
	 * queue would throw a NullPointerException.
	 */
	public static void staticSuperCleaningRoutine() {
		  currentFile = null;
		  saveFile = null;
		  currentPath = null;
		  position = 0;
		  endPosition = 0;
		  highestPosition = 0;
		  bookmarks = null;
		  bookmarkNames = null;
		  width = 0;
		  height = 0;
		  buffer = null;
		  bufferGraphics = null;
		  pageLoader = null;
		  pendingKey = 0;
		  stopRequested = false;
		  lock = null;
		  task = 0;
		  subTask = 0;
		  menuPending = false;
		  pausedFlag = false;
		  savePath = null;
		  targetPath = null;
		  compressSave = false;
		  searchEnabled = false;
		  searchText = null;
		  searchPage = 0;
		  lastKeyTime = 0L;
		  lastActivityTime = 0L;
		  startTime = 0L;
		  timeoutDeadline = 0L;
		  pageTimer = 0L;
		  slideshowPage = 0;
		  powerOffMinutes = 0;
		  reminderMinutes = 0;
		  fontSpacing = 0;
		  collapseSpaces = false;
		  fontSize = 0;
		  fontIndex = 0;
		  startPage = 0;
		  pendingSound = 0;
		  joinLines = false;
		  justify = false;
		  joinHyphenated = false;
		  invertColors = false;
		  narrowScreen = false;
		  statusBarSide = 0;
		  wordWrap = false;
		  hyphenation = false;
		  topBarVisible = false;
		  leftIndent = false;
		  upperMap = false;
		  slideDurations = null;
		  bandColorIndex = 0;
		  backgroundColorIndex = 0;
		  textColorIndex = 0;
		  lineColorIndex = 0;
		  slideMode = 0;
		  fileFound = false;
		  rotationBase = 0;
		  rotation = 0;
		  rotationEnabled = false;
		  slideOffset = 0;
		  eventQueue = null;
		  screenSizeClass = 0;
		  settingsChanged = false;
		  exitKeyState = 0;
		}
	
	
}
