/*
 * BrowserCanvas is the browser's main drawing surface, and it prepares itself in stages. The
 * constructor sizes the title bar from the bold font, builds the colour palette and the overlay
 * icon, creates the soft keys and commands, and shows the canvas. After that, run() does the rest
 * of start-up one step per call, driven by the static counter dotCount. A Timer task keeps the
 * clock caption current. drawTitleBar paints the gradient bar, the icon and the page title. The
 * parts share static state (barColors, colorTable2, locked, showHeader, initialized2, menuStep),
 * so the order of calls matters: barSize must be set before loadSkin, and alertTimer must exist
 * before setClockTicking.
 */
package unnamed;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * The canvas is its own CommandListener and its own Runnable; run() is the staged start-up routine
 * that is queued on the display again and again.
 */
public class BrowserCanvas extends Canvas implements CommandListener, Runnable, PublicKeys
{
    /**
     * Created in start-up step 6 of run(), so it is null until then.
     */
    public Browser2 engine;
    public boolean dirtyFlag = false;
    public static int rotation;
    public Image background;
    public static boolean compact;
    public static boolean directMode;
    private Sprite cursorSprite;
    public static boolean debugMode2;
    /**
     * Set from AppUtil.fullScreenMode, and forced true by windowedOverride; the constructor calls
     * setFullScreenMode(true) only when this stays false.
     */
    private boolean fullScreen;
    public static boolean transitioned;
    public static boolean painting;
    public boolean pendingRepaint;
    public CacheManager currentPage;
    private static boolean initialized;
    public static SoftKey homeButton;
    public static SoftKey activeMenu;
    public static Command backCommand;
    public static Command backCommand2;
    public static Command forwardCommand;
    public static Command cmdHome;
    public static Command clearCommand;
    public static Command bookmarkCommand;
    public static Command exportCommand;
    public static Command exitCommand;
    public static Command exitCommand2;
    public static Command cmdSelect;
    public static Command settingsCommand;
    public static Command aboutCommand;
    public static Command optionsCommand;
    public boolean fullRepaint;
    public long lastInputTime;
    public boolean finished = false;
    public boolean editing = false;
    public static int[] digitCodes;
    public static int[] colorBuffer;
    public static int[] labelIds;
    public boolean pointerDragged;
    private int lastKey2 = -1;
    public static SoftKey confirmCommand;
    public static SoftKey helpButton2;
    public static SoftKey reloadKey;
    public static SoftKey addressWidget;
    public static SoftKey closeButton2;
    public static SoftKey tabKey;
    private TextBox textBox;
    private boolean inputActive;
    private AppUtil previousPage;
    private AppUtil nextPage;
    public AppUtil startPage;
    private AppUtil homePage;
    private AppUtil searchPage;
    private AppUtil bookmarksPage;
    private AppUtil historyPage;
    private AppUtil savedPage;
    private AppUtil settingsPage;
    private int historyIndex = -1;
    public static boolean dialogShown;
    public static boolean keyLocked;
    public static boolean closing;
    public static int[] colorTable;
    private Vector history;
    public FakeDisplay display;
    public AppUtil currentPage2;
    public AppUtil[] pageStack;
    public int pageCount;
    public boolean busy4;
    public boolean paused;
    public boolean hasOverlay = false;
    /**
     * Title bar height in pixels, computed once in the constructor. It also sets the footer
     * height, the length of barColors and the vertical centring of the 12-pixel icons.
     */
    private int barSize;
    public int firstVisible = 1;
    public int visibleCount = 1;
    public int scrollIndex = 0;
    public SoundPlayer animator;
    public Timer timer;
    public boolean suspended;
    public AppUtil backgroundTab;
    public AppUtil bottomPanel;
    public AppUtil closeButton;
    private AppUtil confirmDialog;
    private Image background2;
    private int[] navKeys = {1, 6, 2, 5};
    /**
     * Not null exactly while the clock is ticking; setClockTicking uses that null check so it
     * never schedules a second task.
     */
    public TimerTask minuteTask;
    private TimerTask animTask;
    public TimerTask refreshTask;
    public int lastKey;
    public long lastClick;
    public boolean repeating;
    public boolean keyHeld;
    public long deadline;
    public boolean pressed;
    public long pressTime;
    public Browser browser;
    /**
     * Equal to barSize, plus 4 pixels on devices with pointer events; both the constructor and
     * resetBarLayout apply this rule.
     */
    public int footerHeight;
    public static boolean locked;
    /**
     * Reset to barSize by resetTopOffset; drawTitleBar draws its separator line at topMargin - 1.
     */
    public int topMargin;
    public static boolean showHeader;
    public static boolean initialized2;
    private StringBuffer statusBuffer;
    /**
     * Holds the time text that refreshClock produces through formatTime.
     */
    public String caption;
    /**
     * Sized to colorTable, which has 8 entries.
     */
    private int[] keyHistory;
    public static SoftKey menuKey;
    public static SoftKey helpButton;
    public static SoftKey exitKey;
    public static SoftKey addressButton;
    public static SoftKey optionsKey;
    public static SoftKey gameOverScreen;
    public static SoftKey closeMenu;
    public static SoftKey aboutMenu;
    public static SoftKey creditsScreen;
    public static SoftKey statusScreen;
    public static SoftKey helpScreen;
    public static SoftKey loadScreen;
    public static SoftKey confirmScreen;
    public static SoftKey errorWidget;
    public static SoftKey helpWidget;
    public static SoftKey footerWidget;
    public static SoftKey linkWidget;
    public static SoftKey boldFont;
    private SoftKey currentScreen;
    private SoftKey lastMenu;
    public boolean hasShadow;
    private Vector history2;
    public static Font titleFont;
    public static Font smallFont;
    public String pageUrl;
    public String pageBase;
    public String urlText;
    public String hintText;
    public String errorText;
    public String warningText;
    public int currentItemIndex;
    public Timer alertTimer;
    private int lastWidth;
    public boolean fullyLoaded;
    public Image skinBar;
    /**
     * One colour per pixel row of the title bar, indexed from 0 to barSize - 1 and filled by
     * initBarColors.
     */
    public static int[] barColors;
    public Image backIcon;
    public Image bottomShadow;
    public Image reloadIcon;
    public Image shadowEdgeV;
    public Image bookmarkIcon;
    public Image historyIcon;
    public Image menuIcon;
    /**
     * Holds 44 RGB palette entries read from the first pixel row of the skin image with alpha
     * removed; entry 0 is the title text colour.
     */
    public static int[] colorTable2;
    public boolean digitSeen;
    public static boolean needsRelayout;
    public static boolean needsReload;
    public FormItem currentLink;
    public FormItem rightMenu;
    private PagedTextBox addressField;
    /**
     * Step counter for run(): values 0 to 7 keep start-up going, and 8 or more stops it.
     */
    public static int dotCount;
    /**
     * Cycles 0, 1, 2 in updateTransition, where it switches the locked and showHeader flags.
     */
    public static int menuStep;
    public static int drawStep;
    public static boolean windowedOverride;
    private Image arrowImage = null;
    private Image arrowDown = null;
    private Image arrowLeft = null;
    private Image arrowRight = null;
    private Image overlayImage;
    public boolean keyboardMode;
    public int contentOffset;
    private Command menuCommand;
    /**
     * Soft-key positions and command kind; createWidgets overrides them for platform types 2 and 3
     * before any key is built.
     */
    public int softKeyLeft = 3;
    public int softKeyRight = 3;
    public int commandKind = 1;
    /**
     * Field initializers read AppUtil.platformType when the object is built, so it must be set
     * before construction.
     */
    public int columnCount = AppUtil.platformType == 3 ? 4 : 8;
    public int rowCount = AppUtil.platformType == 1 ? 2 : 4;
    private List bookmarkList;
    private int selectedRow = 0;
    public static int frameCount;
    private Image bannerImage;
    public PageView pageView;
    public int scrollX = 0;
    public int scrollY = 0;
    private Command newCommand;
    private Command closeCommand;
    private Command cmdDelete;
    private Command cmdRemove;
    private List choiceList;
    public PagedTextBox currentDisplay;
    private PagedTextBox editBox;
    
    static {
        // The static block is run once, when the class loads.
        MultiME.classLoaded("cg");
        BrowserCanvas.rotation = 0;
        BrowserCanvas.transitioned = false;
        digitCodes = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        colorBuffer = new int[] { 10, 11, -1, 12, -1, -1, -1, 13, -1, 15 };
        // Most entries add ColorPickerListener.offset, which is read here once, so changing it
        // later does not change this table.
        BrowserCanvas.labelIds = new int[] { 5, 47, 7, 67, 54, 17, 53, 8, 9, 38, ColorPickerListener.offset + 153, ColorPickerListener.offset + 16, ColorPickerListener.offset + 17, ColorPickerListener.offset + 18, ColorPickerListener.offset + 19, ColorPickerListener.offset + 156, ColorPickerListener.offset + 159, ColorPickerListener.offset + 185, ColorPickerListener.offset + 242, ColorPickerListener.offset + 245, ColorPickerListener.offset + 10, ColorPickerListener.offset + 11, ColorPickerListener.offset + 13, ColorPickerListener.offset + 250, ColorPickerListener.offset + 261, ColorPickerListener.offset + 271, ColorPickerListener.offset + 276 };
        colorTable = new int[] { 52, 52, 52, 54, 54, 54, 56, 50 };
        BrowserCanvas.initialized2 = true;
        // Face 64 and style 1 are the MIDP proportional face and bold style; the plain variant
        // below uses style 0. Both use AppUtil.fontSize as it stands when the class loads.
        BrowserCanvas.titleFont = Font.getFont(64, 1, AppUtil.fontSize);
        BrowserCanvas.smallFont = Font.getFont(64, 0, AppUtil.fontSize);
        BrowserCanvas.needsRelayout = false;
        BrowserCanvas.needsReload = false;
        BrowserCanvas.dotCount = 0;
        BrowserCanvas.drawStep = 0;
        BrowserCanvas.frameCount = 0;
    }
    
    /**
     * The order matters: barSize is needed by loadSkin (to size barColors and centre the icon),
     * and the widgets are built before the browser and display fields are set.
     */
    public BrowserCanvas(final Browser browser) {
        this.suspended = false;
        this.pressed = false;
        this.footerHeight = 0;
        this.topMargin = 0;
        this.statusBuffer = new StringBuffer();
        this.caption = "";
        this.keyHistory = new int[BrowserCanvas.colorTable.length];
        this.hasShadow = false;
        this.history2 = new Vector();
        this.urlText = null;
        this.currentItemIndex = -1;
        this.backIcon = null;
        this.bottomShadow = null;
        this.reloadIcon = null;
        this.shadowEdgeV = null;
        this.bookmarkIcon = null;
        this.historyIcon = null;
        this.menuIcon = null;
        this.digitSeen = false;
        this.currentLink = null;
        this.rightMenu = null;
        this.addressField = null;
        attach(browser, this);
        // The bar is at least 10 pixels of text plus 3. For example, a font height of 14 gives
        // max(10, 14) + 3 = 17, and a height of 8 gives 13, so the 12-pixel icon always fits.
        this.barSize = Math.max(10, fontHeight(BrowserCanvas.titleFont, true)) + 3;
        this.topMargin = this.barSize;
        this.footerHeight = this.barSize;
        // Touch devices get 4 more footer pixels, the same rule resetBarLayout applies later.
        if (this.hasPointerEvents()) {
            this.footerHeight += 4;
        }
        initFontCache();
        this.loadSkin(true);
        this.createWidgets();
        this.browser = browser;
        this.display = browser.display;
        this.fullScreen = AppUtil.fullScreenMode;
        // windowedOverride forces the full-screen flag on, whatever the saved setting says.
        if (BrowserCanvas.windowedOverride) {
            this.fullScreen = true;
        }
        // In full-screen or forced full-screen mode, start-up begins locked with the header
        // hidden.
        if (this.fullScreen || AppUtil.forceFullScreen) {
            BrowserCanvas.locked = true;
            BrowserCanvas.showHeader = false;
            BrowserCanvas.initialized2 = false;
        }
        // setFullScreenMode(true) is called only when the full-screen flag is false.
        if (!this.fullScreen) {
            this.setFullScreenMode(true);
        }
        // Browser2.canvas is set only after the canvas is current, so code that reads that static
        // reference sees a canvas that is already shown.
        this.display.setCurrent(this);
        Browser2.canvas = this;
        // aboutMenu is passed to addCommand, so SoftKey must be a Command subtype.
        if (AppUtil.commandSupport) {
            super.addCommand(BrowserCanvas.aboutMenu);
        }
        AppUtil.lastMemCheck = 0L;
        BrowserCanvas.debugMode2 = false;
        // Stores the rotated width at construction time.
        this.lastWidth = this.getRotatedWidth();
        this.refreshLayout();
        this.repaint();
        // Resets the step counter so the first run() call starts at step 0.
        BrowserCanvas.dotCount = 0;
    }
    
    /**
     * Builds nothing: no skin, fonts, widgets or display, so the fields keep their default values.
     */
    public BrowserCanvas() {
    }
    
    // Mixes two channel values using the first argument as alpha (0..255)
    private static int blendChannel(final int n, final int n2, final int n3) {
        // A weighted average shifted right by 8. For example, with alpha 128, foreground 200 and
        // background 100: (128*200 + 127*100) >> 8 = (25600 + 12700) >> 8 = 149.
        return n * n2 + (255 - n) * n3 >> 8;
    }
    
    public final void loadSkin(final boolean resetCaches) {
        // A new zero-filled palette; if the skin image fails to load, every entry stays 0.
        BrowserCanvas.colorTable2 = new int[44];
        this.skinBar = AppUtil.loadImage("/skin.png");
        if (this.skinBar != null) {
            // Reads 44 pixels from row 0 of the skin image, packed as ARGB.
            this.skinBar.getRGB(BrowserCanvas.colorTable2, 0, 44, 0, 0, 44, 1);
            for (int i = 0; i < 44; ++i) {
                final int[] colorTable = BrowserCanvas.colorTable2;
                final int n = i;
                // Removes the alpha byte so entries can be passed straight to Graphics.setColor.
                colorTable[n] &= 0xFFFFFF;
            }
        }
        // Sized from barSize, which is why the constructor computes barSize before it calls
        // loadSkin.
        BrowserCanvas.barColors = new int[this.barSize];
        if (resetCaches) {
            AppUtil.initCaches();
        }
        initBarColors(this.barSize);
        AppUtil.sharedPalette = BrowserCanvas.colorTable2;
        // This replaces skinBar with the 12x12 icon, so the skin image itself is used only to read
        // the palette.
        this.buildOverlayIcon();
    }
    
    // Blends the 12x12 alpha icon from "/ol" onto the title bar gradient
    public final void buildOverlayIcon() {
        // The data holds 4 bytes per pixel: byte 0 is alpha, and bytes 1 to 3 are red, green and
        // blue. That means 144 pixels need 576 bytes.
        final byte[] bytes = AppUtil.readBytes("/ol");
        final int[] array = new int[144];
        int n2 = 0;
        // First gradient row behind the icon, which centres it vertically. For example, a barSize
        // of 17 gives (17 - 12) / 2 = 2, so rows 2 to 13 of barColors are used.
        final int n3 = (this.barSize - 12) / 2;
        for (int j = 0; j < 144; ++j) {
            // j / 12 is the icon row; the gradient changes only by row, so all 12 pixels in a row
            // blend against the same colour.
            final int n4 = BrowserCanvas.barColors[n3 + j / 12];
            array[j] = (blendChannel(bytes[n2] & 0xFF, bytes[n2 + 1] & 0xFF, n4 >> 16 & 0xFF) << 16 | blendChannel(bytes[n2] & 0xFF, bytes[n2 + 2] & 0xFF, n4 >> 8 & 0xFF) << 8 | blendChannel(bytes[n2] & 0xFF, bytes[n2 + 3] & 0xFF, n4 & 0xFF));
            n2 += 4;
        }
        // processAlpha is false, so the image is opaque; the transparency is already baked in by
        // blending against the bar colours.
        this.skinBar = Image.createRGBImage(array, 12, 12, false);
    }
    
    /**
     * Reloads the text table into history2, and applies the current locale again only when a page
     * object exists.
     */
    private void resetPages() {
        this.history2 = AppUtil.loadTexts();
        if (this.currentPage2 != null) {
            AppUtil.setLocale(AppUtil.currentLocale());
        }
    }
    
    public final void createWidgets() {
        // Platform types 3 and 2 change the soft-key positions and command kind before any SoftKey
        // or Command below reads them.
        if (AppUtil.platformType == 3) {
            this.softKeyLeft = 2;
            this.softKeyRight = 1;
            this.commandKind = 2;
        }
        switch (AppUtil.platformType) {
            case 2: {
                this.softKeyLeft = 8;
                this.softKeyRight = 1;
                this.commandKind = 8;
                break;
            }
        }
        BrowserCanvas.menuKey = new SoftKey(this, AppUtil.text(31), 1, 1);
        BrowserCanvas.helpButton = new SoftKey(this, AppUtil.text(51), 1, 1);
        BrowserCanvas.exitKey = new SoftKey(this, AppUtil.text(40), 1, 1);
        BrowserCanvas.addressButton = new SoftKey(this, AppUtil.text(1), this.softKeyLeft, 2);
        BrowserCanvas.optionsKey = new SoftKey(this, AppUtil.text(3), 6, 2);
        BrowserCanvas.closeMenu = new SoftKey(this, AppUtil.text(6), this.columnCount, 2);
        BrowserCanvas.linkWidget = new SoftKey(this, AppUtil.text(20), this.columnCount, 1);
        BrowserCanvas.gameOverScreen = new SoftKey(this, AppUtil.text(5), 2);
        BrowserCanvas.aboutMenu = new SoftKey(this, AppUtil.text(10), 7, 2);
        BrowserCanvas.creditsScreen = new SoftKey(this, AppUtil.text(4), 2, 2);
        BrowserCanvas.statusScreen = new SoftKey(this, AppUtil.text(11), 4, 1);
        BrowserCanvas.helpScreen = new SoftKey(this, AppUtil.text(12), this.softKeyLeft, 2);
        BrowserCanvas.loadScreen = new SoftKey(this, AppUtil.text(91), 1);
        BrowserCanvas.confirmScreen = new SoftKey(this, AppUtil.text(0), this.rowCount, 1);
        BrowserCanvas.errorWidget = new SoftKey(this, AppUtil.text(18), 1);
        BrowserCanvas.helpWidget = new SoftKey(this, AppUtil.text(104), 2);
        BrowserCanvas.footerWidget = new SoftKey(this, AppUtil.text(106), 4, 1);
        // Created only once and reused by later instances; currentScreen and lastMenu both start
        // out pointing to this placeholder key.
        if (BrowserCanvas.boldFont == null) {
            BrowserCanvas.boldFont = new SoftKey(this, "", 2, 2);
        }
        this.currentScreen = BrowserCanvas.boldFont;
        this.lastMenu = BrowserCanvas.boldFont;
        BrowserCanvas.homeButton = new SoftKey(this, AppUtil.text(118), 1, 1);
        BrowserCanvas.activeMenu = new SoftKey(this, AppUtil.text(4), 2, 2);
        // Command labels come from the text table at positions shifted by
        // ColorPickerListener.offset; the last constructor argument is each command's priority.
        BrowserCanvas.backCommand = new Command(AppUtil.text(ColorPickerListener.offset + 180), this.softKeyRight, 1);
        BrowserCanvas.forwardCommand = new Command(AppUtil.text(ColorPickerListener.offset + 181), this.softKeyRight, 1);
        BrowserCanvas.cmdHome = new Command(AppUtil.text(ColorPickerListener.offset + 182), this.softKeyRight, 1);
        BrowserCanvas.backCommand2 = new Command(AppUtil.text(ColorPickerListener.offset + 183), this.commandKind, 4);
        BrowserCanvas.clearCommand = new Command(AppUtil.text(ColorPickerListener.offset + 184), this.commandKind, 5);
        BrowserCanvas.cmdSelect = new Command(AppUtil.text(ColorPickerListener.offset + 154), this.commandKind, 6);
        BrowserCanvas.aboutCommand = new Command(AppUtil.text(ColorPickerListener.offset + 190), this.commandKind, 7);
        BrowserCanvas.bookmarkCommand = new Command(AppUtil.text(ColorPickerListener.offset + 172), this.commandKind, 8);
        BrowserCanvas.exportCommand = new Command(AppUtil.text(ColorPickerListener.offset + 173), this.commandKind, 9);
        BrowserCanvas.exitCommand = new Command(AppUtil.text(47), this.commandKind, 10);
        BrowserCanvas.exitCommand2 = new Command(AppUtil.text(ColorPickerListener.offset + 187), this.commandKind, 11);
        BrowserCanvas.optionsCommand = new Command(AppUtil.text(ColorPickerListener.offset + 248), this.commandKind, 11);
        BrowserCanvas.confirmCommand = new SoftKey(this, AppUtil.text(ColorPickerListener.offset + 55), 1, 0);
        BrowserCanvas.helpButton2 = new SoftKey(this, AppUtil.text(ColorPickerListener.offset + 28), 1, 1);
        BrowserCanvas.reloadKey = new SoftKey(this, AppUtil.text(ColorPickerListener.offset + 82), 1, 0);
        BrowserCanvas.addressWidget = new SoftKey(this, AppUtil.text(ColorPickerListener.offset + 83), 2, 2);
        BrowserCanvas.closeButton2 = new SoftKey(this, AppUtil.text(40), 1, 1);
        this.newCommand = new Command(AppUtil.text(ColorPickerListener.offset + 28), this.softKeyLeft, 2);
        this.cmdRemove = new Command(AppUtil.text(ColorPickerListener.offset + 26), this.rowCount, 1);
        this.addressField = createAddressField();
        this.bottomPanel = null;
    }
    
    private static PagedTextBox createAddressField() {
        return new PagedTextBox(AppUtil.text(47), "www.", 512, 512, 4);
    }
    
    // Start-up runs one step per call and reschedules itself until all steps are done
    public void run() {
        try {
            // Each call runs one step and then advances the static counter, so a step never
            // repeats unless dotCount is reset.
            switch (BrowserCanvas.dotCount) {
                case 0: {
                    // Step 0 sets the header state and the bar layout before the main view is
                    // built.
                    this.updateTransition();
                    this.resetBarLayout();
                    this.createMainView();
                    ++BrowserCanvas.dotCount;
                    break;
                }
                case 1: {
                    if (AppUtil.splashData == null) {
                        AppUtil.loadSplash();
                    }
                    ++BrowserCanvas.dotCount;
                    break;
                }
                case 2: {
                    this.resetPages();
                    ++BrowserCanvas.dotCount;
                    break;
                }
                case 3: {
                    // Step 3 creates alertTimer before setClockTicking, which schedules the minute
                    // task on that timer; the other order would fail.
                    detectJpegSupport();
                    FormItem.defaultFont = Font.getFont(64, 0, AppUtil.fontSize);
                    this.setCommandListener(this);
                    this.alertTimer = new Timer();
                    this.setClockTicking(AppUtil.startTimer);
                    ++BrowserCanvas.dotCount;
                    break;
                }
                case 4: {
                    showMessage(StringTable.getString(48));
                    ++BrowserCanvas.dotCount;
                    break;
                }
                case 5: {
                    if (!AppUtil.hasStartScreen) {
                        showMessage(StringTable.getString(31));
                    }
                    ++BrowserCanvas.dotCount;
                    break;
                }
                case 6: {
                    // Step 6 sets up the engine. A data size under 128 becomes 10240, and a
                    // download size under 128 takes the data size, so both end up at 10240 when
                    // neither is set. An empty title is replaced by a fixed default.
                    this.engine = new Browser2();
                    Browser2.sequence = AppUtil.platformType;
                    Browser2.fsType = (Browser2.failed ? 4 : AppUtil.defaultMode);
                    AppUtil.setDefaults();
                    AppUtil.initNetwork();
                    if (Browser2.dataSize < 128) {
                        Browser2.dataSize = 10240;
                    }
                    if (Browser2.dlSize < 128) {
                        Browser2.dlSize = Browser2.dataSize;
                    }
                    if (Browser2.clampBufferSizes()) {
                        AppUtil.initDefaults();
                    }
                    if (Browser2.title == null || Browser2.title.equals("")) {
                        Browser2.title = "http://203.0.113.18:80/products/mobile/browser/faq/index.dml";
                    }
                    ++BrowserCanvas.dotCount;
                    break;
                }
                case 7: {
                    // Step 7 marks the canvas fully loaded and sizes the temp buffer from the
                    // memory estimate.
                    this.updateSoftKeys();
                    this.fullyLoaded = true;
                    this.repaint();
                    measureMemory(false);
                    if (AppUtil.checkMemory) {
                        final long freeMemoryBytes;
                        // If the stored estimate is higher than the heap free now, it moves
                        // halfway down. For example, stored 800000 and free 600000 give 600000 +
                        // 200000 / 2 = 700000.
                        if (AppUtil.freeMemoryBytes > (freeMemoryBytes = Runtime.getRuntime().freeMemory())) {
                            AppUtil.freeMemoryBytes = freeMemoryBytes + (AppUtil.freeMemoryBytes - freeMemoryBytes) / 2L;
                        }
                    }
                    // Over 1,000,000 bytes gives 20000, over 500,000 gives 10000, and anything
                    // else gives 5000; for example, 700000 gives 10000.
                    Browser2.tempCount = ((AppUtil.freeMemoryBytes > 1000000L) ? 20000 : ((AppUtil.freeMemoryBytes > 500000L) ? 10000 : 5000));
                    ++BrowserCanvas.dotCount;
                    AppUtil.initTimers();
                    AppUtil.startTasks();
                    break;
                }
                case 8: {
                    ++BrowserCanvas.dotCount;
                    break;
                }
            }
            this.repaint();
            // Steps 0 to 7 continue. When AppUtil.ready is true the next step runs at once by
            // recursion; otherwise it is queued with callSerially, so paints and input can run
            // between steps. After step 7 the counter reaches 8 and nothing more is scheduled.
            if (BrowserCanvas.dotCount >= 0 && BrowserCanvas.dotCount <= 7) {
                if (AppUtil.ready) {
                    this.run();
                }
                else {
                    this.display.callSerially(this);
                }
            }
        }
        catch (Throwable t) {}
    }
    
    // Estimates free heap by allocating 8 KB blocks until it fails or 257 blocks are held
    public static void measureMemory(final boolean b) {
        System.gc();
        // With a memory API, the free heap is scaled by 10/8; for example, 400000 free gives
        // 500000.
        if (AppUtil.hasMemoryApi) {
            AppUtil.freeMemoryBytes = Runtime.getRuntime().freeMemory() * 10L / 8L;
            return;
        }
        // The allocation probe runs when forced, when gcOnlyOnce is false, or when there is no
        // estimate yet.
        if (b || !AppUtil.gcOnlyOnce || AppUtil.freeMemoryBytes <= 0L) {
            final Vector vector = new Vector<byte[]>(256);
            int n = 0;
            try {
                System.gc();
                // Stops after 257 blocks, or earlier when an allocation throws; the Throwable
                // catch ends the loop without reporting an error.
                while (vector.size() <= 256) {
                    vector.addElement(new byte[8192]);
                    ++n;
                }
            }
            catch (Throwable t) {}
            finally {
                System.gc();
            }
            // For example, 100 blocks give 100 * 8192 + 4 = 819204 bytes, and the maximum of 257
            // blocks gives 2105348, which maps to a tempCount of 20000.
            AppUtil.freeMemoryBytes = n * 8192 + 4;
            Browser2.tempCount = ((AppUtil.freeMemoryBytes > 1000000L) ? 20000 : ((AppUtil.freeMemoryBytes > 500000L) ? 10000 : 5000));
        }
    }
    
    public final void setClockTicking(final boolean b) {
        if (b) {
            if (this.minuteTask == null) {
                this.minuteTask = new SoundPlayer(this, 3);
                // Calendar field 13 is SECOND.
                final int value = Calendar.getInstance().get(13);
                // Without seconds, the first tick comes (61 - s) seconds from now, just after the
                // next minute starts, and then every 60 s; at second 45 that is 16000 ms. With
                // seconds shown, it ticks at once and then every 1000 ms.
                this.alertTimer.scheduleAtFixedRate(this.minuteTask, AppUtil.showSeconds ? 0L : ((61 - value) * 1000), AppUtil.showSeconds ? 1000L : 60000L);
                // Fills the caption at once instead of waiting for the first tick.
                this.refreshClock();
            }
        }
        else if (this.minuteTask != null) {
            this.minuteTask.cancel();
            this.minuteTask = null;
            // Repaints the footer after stopping, so the screen reflects the stopped clock.
            this.repaintFooter();
        }
    }
    
    public final void refreshClock() {
        // Passing -1 makes formatTime use the current hour.
        this.caption = formatTime(-1);
        if (this.currentPage2 != null && this.currentPage2.loader != null) {
            final CacheManager loader;
            // Only a loader whose URL matches StringTable entry 47 is refreshed on each clock
            // tick.
            if ((loader = this.currentPage2.loader).getUrl().equals(StringTable.getString(47))) {
                loader.refresh();
                if (!AppUtil.skipRepaint) {
                    this.repaint();
                }
            }
        }
    }
    
    // An hour outside 0..23 means the current hour
    public static String formatTime(int value) {
        String s = "";
        Calendar calendar = AppUtil.calendarNow();
        // Field 12 is MINUTE; the seconds below come from a second calendarNow() call.
        int value2 = calendar.get(12);
        if (AppUtil.showSeconds) {
            calendar = AppUtil.calendarNow();
            final int value3;
            s = ":" + (((value3 = calendar.get(13)) < 10) ? "0" : "") + value3;
        }
        if (value < 0 || value > 23) {
            value = calendar.get(11);
        }
        // With a 24-hour clock, hour 9 and minute 5 give "09:05"; with seconds shown and second 7,
        // "09:05:07".
        if (AppUtil.use24HourClock) {
            return ((value < 10) ? "0" : "") + value + ":" + ((value2 < 10) ? "0" : "") + value2 + s;
        }
        boolean b = true;
        // For the 12-hour clock, 13:05 gives "1:05 PM", 0:30 gives "12:30 AM" and 12:00 gives
        // "12:00 PM"; the hour has no leading zero.
        if (value >= 12) {
            b = false;
            value -= 12;
        }
        return (value = ((value == 0) ? 12 : value)) + ":" + ((value2 < 10) ? "0" : "") + value2 + s + (b ? " AM" : " PM");
    }
    
    public final void updateTransition() {
        // Step changes: from 0, the step goes to 2 if the page is loaded and to 1 otherwise; 1
        // goes to 2; and 2 sets -1, which the increment below turns into 0.
        switch (BrowserCanvas.menuStep) {
            case 0: {
                BrowserCanvas.initialized2 = true;
                if (this.currentPage2 != null && this.currentPage2.loader != null && this.currentPage2.loader.isLoaded()) {
                    ++BrowserCanvas.menuStep;
                    BrowserCanvas.locked = false;
                    BrowserCanvas.showHeader = false;
                }
                break;
            }
            case 1: {
                BrowserCanvas.locked = false;
                BrowserCanvas.showHeader = false;
                break;
            }
            case 2: {
                BrowserCanvas.initialized2 = false;
                BrowserCanvas.locked = true;
                BrowserCanvas.showHeader = true;
                BrowserCanvas.menuStep = -1;
                break;
            }
        }
        ++BrowserCanvas.menuStep;
        if (this.currentPage2 != null) {
            this.currentPage2.dirty = false;
        }
        // Forced full-screen mode keeps the canvas locked whatever step was just taken.
        if (AppUtil.forceFullScreen) {
            BrowserCanvas.locked = true;
        }
        BrowserCanvas.transitioned = true;
        this.resetTopOffset();
        this.repaint();
    }
    
    public final void resetTopOffset() {
        this.topMargin = this.barSize;
    }
    
    /**
     * Gives the footer the same height as in the constructor, then clears the panels and resets
     * the top margin.
     */
    public final void resetBarLayout() {
        this.footerHeight = this.barSize;
        if (this.hasPointerEvents()) {
            this.footerHeight += 4;
        }
        this.clearPanels();
        this.resetTopOffset();
    }
    
    public final void drawTitleBar(final Graphics graphics) {
        String s = null;
        String s2 = null;
        int n4 = 0;
        // Left text inset: 2 pixels, plus 16 when the session has an icon.
        int n5 = 2;
        int barSize = 0;
        final CacheManager currentSession = (this.currentPage2 == null) ? null : this.currentPage2.loader;
        final int rotatedWidth = this.getRotatedWidth();
        if (currentSession != null) {
            s = currentSession.getLabel();
            s2 = (currentSession.isLoaded() ? null : currentSession.getSubtitle());
            if (currentSession.icon != null) {
                n5 += 16;
            }
        }
        // The local barSize is the amount by which the bar exceeds 22 pixels; it fills the strip
        // above the gradient and shifts the icons down.
        if (this.barSize > 22) {
            barSize = this.barSize - 22;
        }
        // On platform type 0, screens 208 or 320 pixels high add a fixed extra inset of 17 or 22
        // pixels.
        if (AppUtil.platformType == 0) {
            if (this.getRotatedHeight() == 208) {
                n4 = 17;
            }
            else if (this.getRotatedHeight() == 320) {
                n4 = 22;
            }
        }
        final int n6 = n5 + n4;
        if (barSize > 0) {
            graphics.setColor(BrowserCanvas.barColors[0]);
            graphics.fillRect(0, 0, rotatedWidth, barSize);
        }
        for (int i = 0; i < this.barSize; ++i) {
            graphics.setColor(BrowserCanvas.barColors[i]);
            graphics.drawLine(0, i, rotatedWidth, i);
        }
        if (this.skinBar != null) {
            // Anchor 24 is TOP | RIGHT, so the icon's right edge sits 4 pixels from the screen
            // edge.
            graphics.drawImage(this.skinBar, rotatedWidth - 4, barSize + (this.barSize - 12) / 2, 24);
        }
        // While initialized2 is set and the page is still loading, its cleaned subtitle replaces
        // the label.
        if (BrowserCanvas.initialized2 && s2 != null) {
            s = CacheManager.cleanText(s2);
        }
        if (s != null && this.skinBar != null) {
            // The space left is the width minus the inset, the icon width and a 4-pixel gap. For
            // example, 176 - 18 - 12 - 4 = 142 pixels.
            s = truncateText(BrowserCanvas.titleFont, s, rotatedWidth - n6 - this.skinBar.getWidth() - 4, true);
            graphics.setColor(BrowserCanvas.colorTable2[0]);
            drawText(graphics, BrowserCanvas.titleFont, s, n6, 1, 0, 0, true);
        }
        if (currentSession != null && currentSession.icon != null) {
            // Anchor 20 is TOP | LEFT; the page icon is drawn at n4 + 2, inside the 16 pixels that
            // the text inset reserves for it.
            graphics.drawImage(currentSession.icon, n4 + 2, barSize + (this.barSize - 12) / 2, 20);
        }
        // The black separator under the bar is drawn only when there is no overlay and busy4 is
        // false.
        if (!this.hasOverlay && !this.busy4) {
            graphics.setColor(0);
            graphics.drawLine(0, this.topMargin - 1, rotatedWidth - 1, this.topMargin - 1);
        }
    }
    
}
