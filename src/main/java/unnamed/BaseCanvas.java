package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;
import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;
import multime.misc.PublicKeys;

/*
 * The browser's main canvas, in one class. Its roles, part by part:
 *
 * The canvas is the browser's main drawing surface, and it prepares itself in stages. The
 * constructor sizes the title bar from the bold font, builds the colour palette and the overlay
 * icon, creates the soft keys and commands, and shows the canvas. After that, run() does the rest
 * of start-up one step per call, driven by the static counter dotCount. A Timer task keeps the
 * clock caption current. drawTitleBar paints the gradient bar, the icon and the page title. The
 * parts share static state (barColors, colorTable2, locked, showHeader, initialized2, menuStep),
 * so the order of calls matters: barSize must be set before loadSkin, and alertTimer must exist
 * before setClockTicking.
 *
 * Provides the main MIDP canvas that receives key input, along with static helpers for measuring
 * and drawing text, formatting dates and durations, decoding and scaling images, drawing
 * gradients, growing arrays and computing a CRC. The text helpers use the bitmap fonts cached in
 * AppUtil when AppUtil.useBitmapFonts is set and the caller does not force the platform font.
 * Otherwise they use a MIDP Font, corrected by the offsets that measureFontMetrics stores, so
 * initFontCache and measureFontMetrics need to run before text is laid out. Key events go through
 * the three __key methods, which filter them by load state, translate them and pass them to
 * handleKey while starting or stopping scrolling. staticClinitSuperClone sets up the static state
 * and staticSuperCleaningRoutine clears it again.
 *
 * Draws the canvas chrome around the page body: a strip of numbered page cells with scroll arrows,
 * a row of numbered tabs for the page stack, and a footer holding soft-key labels, a caption and a
 * download progress bar with status text. selectNext and selectPrevious move the 1-based selection
 * currentPage3 and the window start firstVisible. Both rely on visibleCount, which is only
 * recomputed when paintPages runs, so the strip must have been painted before scrolling behaves.
 * updateSelection then saves or drops the current entry and opens the newly selected one. The
 * remaining methods narrow repaints to the body, the footer or a clamped region.
 *
 * Turns action strings into screen changes and keeps a stack of open page views that work as tabs.
 * dispatchCommand first swaps a disallowed or too-short action for a default string. Panel actions
 * open at once; any other action first clears leftover panels, then is handled as a tab, edit,
 * connection or loader action, or is loaded into the current page. The page views live in
 * pageStack, with currentPage2 mirroring the slot at activeViewIndex. Switching stores the
 * outgoing view's scroll position in its document and restores it on activation. The edit helpers
 * share CacheManager.inputText and inputHistory, and lastKey2 carries a pending entry move from
 * beginEdit to applyEdit.
 *
 * Handles every command raised on the browser canvas and on the secondary screens it opens: page
 * choice list, bookmark list, paged text editor, page-number box, numeric and text inputs, option
 * lists and the history list. The commandAction method first routes by the screen the command came
 * from. Commands that screen does not consume fall through to a shared dispatch keyed on the
 * command, which acts on currentPage2 and its page. State is shared across calls through fields
 * such as currentDisplay, addressField, bookmarkList and history2, and through static flags on
 * Browser2, CacheManager and AppUtil. Every path that does not return early ends by refreshing the
 * soft keys.
 *
 * Translates raw device key codes into game actions and soft-key codes, then sends each key to the
 * topmost open popup panel or to the current page. It also manages the address text box, its
 * command set and a URL history that is saved after every change. Keys pass through translateKey,
 * which calls mapGameAction, and then through handleKey, which handles '#' direct-input mode, the
 * two soft keys (whose targets updateSoftKeys chooses) and left/right panel navigation. The
 * show*Panel methods build nested popup panels, most of them placed relative to backgroundTab. The
 * clear* methods tear these panels down at different depths.
 *
 * Handles the canvas's input and painting helpers: key events go to a global dispatcher, while
 * touch events are rotated into screen coordinates, tested against the pager and tab bars, and
 * then routed to one panel, button, menu, page or soft key. pointerPressed records the element it
 * hit in the static touchTarget, and pointerDragged and pointerReleased send later events only to
 * that element before pointerReleased resets it to 0. Two timer tasks run on the shared timer: a
 * 200 ms animation task and a 50 ms scroll task. The painting helpers draw framed buttons with
 * image shadows, the splash screen with a progress or traffic line, and a full-screen translucent
 * wash.
 *
 * Implements the browser's main canvas: it paints the current page with its header, tab and status
 * bars, overlays and footer, and keeps each view's back-history. paint() lays the bars out from
 * the top, growing the page's topOffset, and then gives the remaining height to the page view or
 * the parser. The history code has two storage forms, switched by compactHistory. In one, live
 * CacheManager objects sit in each view's history vector. In the other, pages are turned into
 * CacheEntry records via toRecord() and rebuilt with createPage(), either in the vector or in a
 * FileCache when useFileCache is set. Every history lookup goes through getList(), which finds the
 * view's owner in pageStack by viewId.
 *
 * Hosts the browser views on a canvas. It rebuilds pages from cache entries, keeps a capped
 * history of URL and form-data pairs, and prunes each view's page list against that history. It
 * also maps drawing and repaint areas for 90, 180 and 270 degree rotation, drops engine objects to
 * save memory, runs the bookmark screens, and sets static device flags at startup. finishLoad ties
 * history, view pruning and cleanup together around the focused view currentPage2, whose page
 * list most methods change. initPlatform must run before initDisplayCapabilities, because the
 * latter reads AppUtil.vendor and AppUtil.platform.
 *
 */
public class BaseCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    /**
     * Created in start-up step 6 of run(), so it is null until then.
     */
    public Browser2 engine;
    /**
     * One slot under two meanings, both kept: action 112 sets it to pin the tab row (the clear
     * methods then keep hasTabs), and the next paint draws the free heap once and clears it.
     */
    public boolean dirtyFlag = false;
    /**
     * Global rotation, copied into each page view when it is stored; setPage compares it with the
     * view it activates.
     */
    public static int rotation;
    /**
     * Off-screen image that exists only while rotation is nonzero; its width is doubled when dirty
     * is set.
     */
    public Image background;
    public static boolean compact;
    public static boolean directMode;
    /**
     * Wraps background so it can be drawn with a Sprite rotation transform; null whenever rotation
     * is 0.
     */
    private Sprite cursorSprite;
    public static boolean debugMode2;
    /**
     * Set from AppUtil.fullScreenMode, and forced true by windowedOverride; the constructor calls
     * setFullScreenMode(true) only when this stays false.
     */
    private boolean fullScreen;
    public static boolean transitioned;
    public static boolean alertFeedback;
    public boolean busy2;
    /**
     * Document of the active view, reassigned whenever a view is activated or refreshed.
     */
    public CacheManager currentPage;
    /**
     * Read by scaleImage: when true, the scaled pixels get their top byte set by the red threshold
     * and the image is created with alpha processing.
     */
    private static boolean initialized;
    public static SoftKey homeButton;
    public static SoftKey activeMenu;
    /**
     * On a PagedTextBox this command starts a selection. The command set is then rebuilt.
     */
    public static Command backCommand;
    /**
     * On a PagedTextBox this command clears the selection. The command set is then rebuilt.
     */
    public static Command backCommand2;
    /**
     * On a PagedTextBox this command copies the selection. The command set is then rebuilt.
     */
    public static Command forwardCommand;
    /**
     * On a PagedTextBox this command pastes the clipboard. The command set is left unchanged.
     */
    public static Command cmdHome;
    /**
     * Empties the shared PagedTextBox clipboard. The command set is then rebuilt.
     */
    public static Command clearCommand;
    /**
     * On a PagedTextBox this command moves to the next page.
     */
    public static Command bookmarkCommand;
    /**
     * On a PagedTextBox this command moves to the previous page.
     */
    public static Command exportCommand;
    /**
     * On a PagedTextBox this command commits the current page, then opens the text prompt.
     */
    public static Command exitCommand;
    /**
     * On a PagedTextBox this command commits the page, then shows an alert with the total text
     * length and page/pageCount.
     */
    public static Command exitCommand2;
    /**
     * On the bookmark list this command switches the engine to connection mode 13. On a
     * PagedTextBox it commits the page and opens the form.
     */
    public static Command cmdSelect;
    /**
     * On the bookmark list this command switches the engine to connection mode 14.
     */
    public static Command settingsCommand;
    /**
     * On a PagedTextBox this command copies the whole text into CacheManager.pendingText and
     * processes it. Control then continues into the shared dispatch.
     */
    public static Command aboutCommand;
    /**
     * On a PagedTextBox this command opens the bookmark list for that box.
     */
    public static Command optionsCommand;
    /**
     * While true, the key handlers let through only key code 35 (Canvas.KEY_POUND, the '#' key).
     */
    public boolean fullRepaint;
    /**
     * Most layout fields below are set elsewhere; paint() only reads topMargin and footerHeight.
     */
    public long lastActivityTime;
    public boolean finished = false;
    /**
     * True for the length of a paint() call and cleared in its finally block, so other code can
     * tell that a paint is in progress.
     */
    public boolean editing = false;
    public static int[] digitCodes;
    public static int[] colorBuffer;
    public static int[] labelIds;
    public boolean pointerDragged;
    /**
     * Entry index picked by beginEdit for a pending move; -1 means no move is pending, and applyEdit
     * resets it to -1.
     */
    private int lastKey2 = -1;
    public static SoftKey confirmCommand;
    public static SoftKey helpButton;
    public static SoftKey battleScreen;
    public static SoftKey addressButton;
    public static SoftKey closeButton2;
    public static SoftKey statusScreen;
    private TextBox textBox;
    /**
     * One-shot flag set when the page list is found empty; the next paintPages that draws the
     * selected cell opens that entry and clears it.
     */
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
    /**
     * Index that removeFromView moves down by one for each entry it removes while compactHistory is
     * set; -1 means no index and is never decremented.
     */
    private int historyIndex = -1;
    public static boolean compactHistory;
    public static boolean useFileCache;
    /**
     * While set, translateKey swaps the left (-6) and right (-7) soft-key codes.
     */
    public static boolean closing;
    public static int[] colorTable;
    /**
     * Entries are String[]{url, form data}; stays null until saveHistory creates it, and
     * clearHistory sets it back to null.
     */
    private Vector history;
    /**
     * Alerts go through setCurrent(alert, target), so the target screen is shown once the alert
     * times out. Several navigation paths check this field for null before showing anything.
     */
    public FakeDisplay display;
    /**
     * Active page view; it is written back into pageStack before another slot is loaded.
     */
    public AppUtil currentPage2;
    /**
     * One slot per open page view. pushNewPage grows it by one and closeCurrentPage shrinks it
     * through removePageAt.
     */
    public AppUtil[] pageStack;
    public int pageCount;
    /**
     * Whether the page strip is shown; paintPages clears it when the list is empty, and repaintBody
     * reserves a topMargin row for it while set.
     */
    public boolean busy4 = false;
    public boolean paused;
    /**
     * While set, the panel commands are re-sent as aboutScreen, and the back path resets the
     * panels instead of restoring the page.
     */
    public boolean hasOverlay = false;
    /**
     * Title bar height in pixels, computed once in the constructor. It also sets the footer
     * height, the length of barColors and the vertical centring of the 12-pixel icons.
     */
    private int barSize;
    /**
     * 1-based page number shown in the leftmost visible cell.
     */
    public int firstVisible = 1;
    public int visibleCount = 0;
    public int scrollIndex = 0;
    public SoundPlayer animator;
    /**
     * featureEnabled: the device plays media (MMAPI); featureActive: a media worker is running.
     * settingsChanged: a setting changed since start, so shutdown keeps the settings.
     * displayEventsEnabled: DisplayEvents is told when the canvas is shown or hidden.
     */
    public static boolean featureEnabled, featureActive, settingsChanged, displayEventsEnabled;
    /** The running midlet, kept by setMidlet for setup and attach. */
    private static Browser midlet;
    public Timer timer;
    public boolean suspended;
    public AppUtil backgroundTab;
    public AppUtil bottomPanel;
    public AppUtil closeButton;
    private AppUtil confirmDialog;
    private Image background2;
    /**
     * Canvas game actions UP, DOWN, LEFT and RIGHT (1, 6, 2, 5 in MIDP); isNavKey matches an
     * action against this list only.
     */
    private int[] navActions = {1, 6, 2, 5};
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
    public static SoftKey defaultSoftAction;
    public static SoftKey addressWidget;
    public static SoftKey helpScreen;
    public static SoftKey aboutScreen;
    public static SoftKey backAction;
    public static SoftKey gameOverScreen;
    public static SoftKey closeMenu;
    public static SoftKey aboutMenu;
    public static SoftKey creditsScreen;
    public static SoftKey linkWidget;
    public static SoftKey imageWidget;
    public static SoftKey loadScreen;
    public static SoftKey confirmScreen;
    public static SoftKey errorWidget;
    public static SoftKey helpWidget;
    public static SoftKey footerWidget;
    public static SoftKey aboutWidget;
    public static SoftKey boldFont;
    /**
     * handleKey fires this command when the left soft key (-6) is pressed; updateSoftKeys sets it.
     */
    SoftKey currentScreen;
    /**
     * handleKey fires this command when the right soft key (-7) is pressed, unless directMode is
     * on.
     */
    SoftKey lastMenu;
    /**
     * While true, the next command is swallowed and the flag is cleared, so exactly one command is
     * ignored.
     */
    public boolean hasShadow = false;
    /**
     * Stored oldest first, while the history list shows it newest first. List row i maps to
     * element size - i - 1.
     */
    private Vector history2;
    public static Font titleFont;
    public static Font smallFont;
    public String pageUrl;
    public String pageBase;
    public String urlText;
    public String smsNumber;
    public String smsText;
    public String warningText;
    public int currentItemIndex;
    /**
     * Runs the deferred SoundPlayer task 50 ms after the numeric-input alert is shown.
     */
    public Timer alertTimer;
    private int lastWidth;
    /**
     * All three key handlers ignore input until this is true.
     */
    public boolean fullyLoaded;
    public Image skinBar;
    /**
     * One colour per pixel row of the title bar, indexed from 0 to barSize - 1 and filled by
     * buildScratchImage.
     */
    public static int[] barColors;
    public Image backIcon;
    /**
     * Lazily built one-row image, cached after the first paint that needs it.
     */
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
    /**
     * Set after '#' so that the next key is treated as direct input; while set, mapGameAction no
     * longer turns keypad 2/4/6/8/5 into navigation.
     */
    public boolean digitSeen;
    public static boolean needsRelayout;
    public static boolean needsReload;
    /**
     * Receives the text accepted from a plain TextBox input, with its wrapped text invalidated.
     */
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
    /**
     * Set to true while the wait banner is active; cleared by hideWait or when the banner cannot
     * be loaded.
     */
    public boolean keyboardMode;
    public int contentOffset;
    public static Command menuCommand;
    /**
     * Soft-key positions and command kind; createWidgets overrides them for platform types 2 and 3
     * before any key is built.
     */
    public int softKeyLeft = 3;
    public int softKeyRight = 3;
    /**
     * Command type given to every command built for the bookmark screens.
     */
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
    /**
     * The wait image, loaded once by showWait and reused on later calls.
     */
    private Image bannerImage;
    public int scrollX = 0;
    public int scrollY = 0;
    /**
     * The history list's delete command. It is cleared whenever the list is left through a
     * selection or a back command.
     */
    private Command newCommand;
    /**
     * On the bookmark list this command opens the new-bookmark form. It is nulled when the list is
     * closed.
     */
    private Command closeCommand;
    /**
     * Acts as the leave/cancel command on the choice list, the defaultRule editor and the bookmark
     * list.
     */
    private Command cmdDelete;
    /**
     * On the bookmark list this command deletes the selected entry. It is nulled when the list is
     * closed.
     */
    private Command cmdRemove;
    /**
     * Page choice list. It is dropped after any command, so each showing starts from a fresh list.
     */
    private List choiceList;
    /**
     * The paged editor to return to from the bookmark list and the page-number box. It is cleared
     * when the editor is closed with aboutScreen.
     */
    public PagedTextBox currentDisplay;
    private PagedTextBox editBox;
    public static boolean debugMode;
    public static boolean dirty;
    public static boolean debugMode3;
    public static boolean busy;
    /**
     * Index into pageStack, kept within 0 to length-1 by wrapStackIndex.
     */
    public int activeViewIndex;
    public static boolean debugLogging;
    public static boolean privateMode;
    public static Command selectCommand;
    public static Command stopCommand;
    public static int[] keyCodes;
    private TextBox addressBox;
    public AppUtil activePage;
    public boolean hasTabs;
    /**
     * 1-based number of the selected page; openEntry receives currentPage3 - 1.
     */
    public int currentPage3 = 1;
    public boolean scrolling;
    public boolean pending;
    private Vector autoRefreshPages;
    public static boolean fullScreenMode;
    private static boolean firstRun;
    public static Command okCommand;
    private AppUtil certPage;
    public AppUtil pageLayerTop;
    private AppUtil helpButton2;
    /**
     * These AppUtil layers receive event 8 when addressWidget fires. Only the first non-null one
     * in a fixed priority order gets the event.
     */
    private AppUtil cachedPage;
    private AppUtil exitButton;
    private AppUtil confirmPanel;
    private AppUtil menuPanel;
    private AppUtil backButton;
    public boolean showStatusBar;
    /**
     * On the defaultRule editor this command saves its text and reopens the bookmark list.
     */
    private Command cancelTabCommand;
    public boolean busy3;
    public boolean busy5 = false;
    private PagedTextBox defaultRule;
    public static SoftKey cmdOpenLink;
    public static Command cmdReset;
    public boolean sideKeyToggled = false;
    public boolean afterMultiTap = false;
    public boolean hasOverlay2;
    public static SoftKey cmdPageInfo;
    public static Command CMD_OPTIONS2;
    public static Command CMD_FORWARD;
    public static Command CMD_EXIT;
    public static Command CMD_UNFREEZE;
    public static Command CMD_ABOUT;
    public Image shadowTopRight;
    public Image shadowRight;
    public Image shadowBottomRight;
    public Image shadowBottom;
    public Image shadowBottomLeft;
    /**
     * Element code recorded on pointer press (0 means none) so that drag and release events go to
     * the same element even after the pointer has moved off it.
     */
    public static int touchTarget;
    public static Command primaryCommand;
    public static Command secondaryCommand;
    public boolean started = false;
    public static int[] valueTable;
    public static boolean debugEnabled;
    /**
     * Only ever grows, so the cleared box always covers the widest memory figure drawn so far.
     */
    private int memoryTextWidth = 0;
    private Image bgImage;
    public FileCache pageLoader;
    public boolean isZoomed;


    
    static {
        // The static block is run once, when the class loads.
        MultiME.classLoaded("cg");
        BaseCanvas.rotation = 0;
        BaseCanvas.transitioned = false;
        digitCodes = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        colorBuffer = new int[] { 10, 11, -1, 12, -1, -1, -1, 13, -1, 15 };
        // Most entries add ColorPickerListener.textBase, which is read here once, so changing it
        // later does not change this table.
        BaseCanvas.labelIds = new int[] { 5, 47, 7, 67, 54, 17, 53, 8, 9, 38, ColorPickerListener.textBase + 153, ColorPickerListener.textBase + 16, ColorPickerListener.textBase + 17, ColorPickerListener.textBase + 18, ColorPickerListener.textBase + 19, ColorPickerListener.textBase + 156, ColorPickerListener.textBase + 159, ColorPickerListener.textBase + 185, ColorPickerListener.textBase + 242, ColorPickerListener.textBase + 245, ColorPickerListener.textBase + 10, ColorPickerListener.textBase + 11, ColorPickerListener.textBase + 13, ColorPickerListener.textBase + 250, ColorPickerListener.textBase + 261, ColorPickerListener.textBase + 271, ColorPickerListener.textBase + 276 };
        colorTable = new int[] { 52, 52, 52, 54, 54, 54, 56, 50 };
        BaseCanvas.initialized2 = true;
        // Face 64 and style 1 are the MIDP proportional face and bold style; the plain variant
        // below uses style 0. Both use AppUtil.fontSize as it stands when the class loads.
        BaseCanvas.titleFont = Font.getFont(64, 1, AppUtil.fontSize);
        BaseCanvas.smallFont = Font.getFont(64, 0, AppUtil.fontSize);
        BaseCanvas.needsRelayout = false;
        BaseCanvas.needsReload = false;
        BaseCanvas.dotCount = 0;
        BaseCanvas.drawStep = 0;
        BaseCanvas.frameCount = 0;
    }

    
    /**
     * The order matters: barSize is needed by loadSkin (to size barColors and centre the icon),
     * and the widgets are built before the browser and display fields are set.
     */
    public BaseCanvas(final Browser browser) {
        this.suspended = false;
        this.pressed = false;
        this.footerHeight = 0;
        this.topMargin = 0;
        this.statusBuffer = new StringBuffer();
        this.caption = "";
        this.keyHistory = new int[BaseCanvas.colorTable.length];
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
        this.barSize = Math.max(10, lineHeight(BaseCanvas.titleFont, true)) + 3;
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
        if (BaseCanvas.windowedOverride) {
            this.fullScreen = true;
        }
        // In full-screen or forced full-screen mode, start-up begins locked with the header
        // hidden.
        if (this.fullScreen || AppUtil.forceFullScreen) {
            BaseCanvas.locked = true;
            BaseCanvas.showHeader = false;
            BaseCanvas.initialized2 = false;
        }
        // setFullScreenMode(true) is called only when the full-screen flag is false.
        if (!this.fullScreen) {
            this.setFullScreenMode(true);
        }
        // Browser2.mainCanvas is set only after the canvas is current, so code that reads that static
        // reference sees a canvas that is already shown.
        this.display.setCurrent(this);
        Browser2.mainCanvas = this;
        // aboutMenu is passed to addCommand, so SoftKey must be a Command subtype.
        if (AppUtil.commandSupport) {
            super.addCommand(BaseCanvas.aboutMenu);
        }
        AppUtil.lastMemCheck = 0L;
        BaseCanvas.debugMode2 = false;
        // Stores the rotated width at construction time.
        this.lastWidth = this.getRotatedWidth();
        this.resizeCanvas();
        this.repaint();
        // Resets the step counter so the first run() call starts at step 0.
        BaseCanvas.dotCount = 0;
    }

    
    /**
     * Builds nothing: no skin, fonts, widgets or display, so the fields keep their default values.
     */
    public BaseCanvas() {
    }

    /** Keeps the running midlet for setup and attach. */
    public static void setMidlet(Browser m) {
        midlet = m;
    }

    /** Detects the device before the canvas is built. */
    public static void setup() {
        initPlatform(midlet);
        featureEnabled = isClassAvailable("javax.microedition.media.Manager");
    }

    /** Reads the display's capabilities for the canvas being built. */
    private static void attach(Browser browser, Canvas canvas) {
        initDisplayCapabilities(browser, canvas);
    }

    /** Turns the screen by 90 degrees (0, 90, 180, 270, 0, ...); the rotation is a setting. */
    public final void toggleRotation() {
        rotation = (rotation + 90) % 360;
        settingsChanged = true;
        resizeCanvas();
    }

    
    // Mixes two channel values using the first argument as alpha (0..255)
    private static int blendChannel(final int n, final int n2, final int n3) {
        // A weighted average shifted right by 8. For example, with alpha 128, foreground 200 and
        // background 100: (128*200 + 127*100) >> 8 = (25600 + 12700) >> 8 = 149.
        return n * n2 + (255 - n) * n3 >> 8;
    }

    
    public final void loadSkin(final boolean resetCaches) {
        // A new zero-filled palette; if the skin image fails to load, every entry stays 0.
        BaseCanvas.colorTable2 = new int[44];
        this.skinBar = AppUtil.loadImage("/skin.png");
        if (this.skinBar != null) {
            // Reads 44 pixels from row 0 of the skin image, packed as ARGB.
            this.skinBar.getRGB(BaseCanvas.colorTable2, 0, 44, 0, 0, 44, 1);
            for (int i = 0; i < 44; ++i) {
                final int[] colorTable = BaseCanvas.colorTable2;
                final int n = i;
                // Removes the alpha byte so entries can be passed straight to Graphics.setColor.
                colorTable[n] &= 0xFFFFFF;
            }
        }
        // Sized from barSize, which is why the constructor computes barSize before it calls
        // loadSkin.
        BaseCanvas.barColors = new int[this.barSize];
        if (resetCaches) {
            AppUtil.initCaches();
        }
        buildScratchImage(this.barSize);
        AppUtil.sharedPalette = BaseCanvas.colorTable2;
        // This replaces skinBar with the 12x12 icon, so the skin image itself is used only to read
        // the palette.
        this.buildOverlayIcon();
    }

    
    // Blends the 12x12 alpha icon from "/ol" onto the title bar gradient
    public final void buildOverlayIcon() {
        // The data holds 4 bytes per pixel: byte 0 is alpha, and bytes 1 to 3 are red, green and
        // blue. That means 144 pixels need 576 bytes.
        final byte[] bytes = AppUtil.loadResource("/ol");
        final int[] array = new int[144];
        int n2 = 0;
        // First gradient row behind the icon, which centres it vertically. For example, a barSize
        // of 17 gives (17 - 12) / 2 = 2, so rows 2 to 13 of barColors are used.
        final int n3 = (this.barSize - 12) / 2;
        for (int j = 0; j < 144; ++j) {
            // j / 12 is the icon row; the gradient changes only by row, so all 12 pixels in a row
            // blend against the same colour.
            final int n4 = BaseCanvas.barColors[n3 + j / 12];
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
        BaseCanvas.defaultSoftAction = new SoftKey(this, AppUtil.getString(31), 1, 1);
        BaseCanvas.addressWidget = new SoftKey(this, AppUtil.getString(51), 1, 1);
        BaseCanvas.helpScreen = new SoftKey(this, AppUtil.getString(40), 1, 1);
        BaseCanvas.aboutScreen = new SoftKey(this, AppUtil.getString(1), this.softKeyLeft, 2);
        BaseCanvas.backAction = new SoftKey(this, AppUtil.getString(3), 6, 2);
        BaseCanvas.closeMenu = new SoftKey(this, AppUtil.getString(6), this.columnCount, 2);
        BaseCanvas.aboutWidget = new SoftKey(this, AppUtil.getString(20), this.columnCount, 1);
        BaseCanvas.gameOverScreen = new SoftKey(this, AppUtil.getString(5), 2);
        BaseCanvas.aboutMenu = new SoftKey(this, AppUtil.getString(10), 7, 2);
        BaseCanvas.creditsScreen = new SoftKey(this, AppUtil.getString(4), 2, 2);
        BaseCanvas.linkWidget = new SoftKey(this, AppUtil.getString(11), 4, 1);
        BaseCanvas.imageWidget = new SoftKey(this, AppUtil.getString(12), this.softKeyLeft, 2);
        BaseCanvas.loadScreen = new SoftKey(this, AppUtil.getString(91), 1);
        BaseCanvas.confirmScreen = new SoftKey(this, AppUtil.getString(0), this.rowCount, 1);
        BaseCanvas.errorWidget = new SoftKey(this, AppUtil.getString(18), 1);
        BaseCanvas.helpWidget = new SoftKey(this, AppUtil.getString(104), 2);
        BaseCanvas.footerWidget = new SoftKey(this, AppUtil.getString(106), 4, 1);
        // Created only once and reused by later instances; currentScreen and lastMenu both start
        // out pointing to this placeholder key.
        if (BaseCanvas.boldFont == null) {
            BaseCanvas.boldFont = new SoftKey(this, "", 2, 2);
        }
        this.currentScreen = BaseCanvas.boldFont;
        this.lastMenu = BaseCanvas.boldFont;
        BaseCanvas.homeButton = new SoftKey(this, AppUtil.getString(118), 1, 1);
        BaseCanvas.activeMenu = new SoftKey(this, AppUtil.getString(4), 2, 2);
        // Command labels come from the text table at positions shifted by
        // ColorPickerListener.textBase; the last constructor argument is each command's priority.
        BaseCanvas.backCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 180), this.softKeyRight, 1);
        BaseCanvas.forwardCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 181), this.softKeyRight, 1);
        BaseCanvas.cmdHome = new Command(AppUtil.getString(ColorPickerListener.textBase + 182), this.softKeyRight, 1);
        BaseCanvas.backCommand2 = new Command(AppUtil.getString(ColorPickerListener.textBase + 183), this.commandKind, 4);
        BaseCanvas.clearCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 184), this.commandKind, 5);
        BaseCanvas.cmdSelect = new Command(AppUtil.getString(ColorPickerListener.textBase + 154), this.commandKind, 6);
        BaseCanvas.aboutCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 190), this.commandKind, 7);
        BaseCanvas.bookmarkCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 172), this.commandKind, 8);
        BaseCanvas.exportCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 173), this.commandKind, 9);
        BaseCanvas.exitCommand = new Command(AppUtil.getString(47), this.commandKind, 10);
        BaseCanvas.exitCommand2 = new Command(AppUtil.getString(ColorPickerListener.textBase + 187), this.commandKind, 11);
        BaseCanvas.optionsCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 248), this.commandKind, 11);
        BaseCanvas.confirmCommand = new SoftKey(this, AppUtil.getString(ColorPickerListener.textBase + 55), 1, 0);
        BaseCanvas.helpButton = new SoftKey(this, AppUtil.getString(ColorPickerListener.textBase + 28), 1, 1);
        BaseCanvas.battleScreen = new SoftKey(this, AppUtil.getString(ColorPickerListener.textBase + 82), 1, 0);
        BaseCanvas.addressButton = new SoftKey(this, AppUtil.getString(ColorPickerListener.textBase + 83), 2, 2);
        BaseCanvas.closeButton2 = new SoftKey(this, AppUtil.getString(40), 1, 1);
        // The leave and OK commands of the tab list, the bookmark list and its new-bookmark box:
        // the history list and the bookmark list create their own delete commands each time.
        this.cmdDelete = new Command(AppUtil.getString(ColorPickerListener.textBase + 28), this.softKeyLeft, 2);
        this.cancelTabCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 26), this.rowCount, 1);
        this.addressField = createAddressField();
        this.bottomPanel = null;
    }

    
    private static PagedTextBox createAddressField() {
        return new PagedTextBox(AppUtil.getString(47), "www.", 512, 512, 4);
    }

    
    // Start-up runs one step per call and reschedules itself until all steps are done
    public void run() {
        try {
            // Each call runs one step and then advances the static counter, so a step never
            // repeats unless dotCount is reset.
            switch (BaseCanvas.dotCount) {
                case 0: {
                    // Step 0 sets the header state and the bar layout before the main view is
                    // built.
                    this.updateTransition();
                    this.resetBarLayout();
                    this.createFirstPage();
                    ++BaseCanvas.dotCount;
                    break;
                }
                case 1: {
                    if (AppUtil.splashData == null) {
                        AppUtil.loadSplash();
                    }
                    ++BaseCanvas.dotCount;
                    break;
                }
                case 2: {
                    this.resetPages();
                    ++BaseCanvas.dotCount;
                    break;
                }
                case 3: {
                    // Step 3 creates alertTimer before setClockTicking, which schedules the minute
                    // task on that timer; the other order would fail.
                    detectJpegSupport();
                    FormItem.font = Font.getFont(64, 0, AppUtil.fontSize);
                    this.setCommandListener(this);
                    this.alertTimer = new Timer();
                    this.setClockTicking(AppUtil.startTimer);
                    ++BaseCanvas.dotCount;
                    break;
                }
                case 4: {
                    // With the blank StringTable this start action routes to a menu panel that is
                    // not open (a NullPointerException); the start goes on without it.
                    try {
                        showMessage(StringTable.getString(48));
                    } catch (RuntimeException blankTable) {
                    }
                    ++BaseCanvas.dotCount;
                    break;
                }
                case 5: {
                    if (!AppUtil.hasStartScreen) {
                        try {
                            showMessage(StringTable.getString(31));
                        } catch (RuntimeException blankTable) {
                        }
                    }
                    ++BaseCanvas.dotCount;
                    break;
                }
                case 6: {
                    // Step 6 sets up the engine. A data size under 128 becomes 10240, and a
                    // download size under 128 takes the data size, so both end up at 10240 when
                    // neither is set. An empty title is replaced by a fixed default.
                    this.engine = new Browser2();
                    Browser2.platformType = AppUtil.platformType;
                    // The file store is the file API initPlatform found, or the record store without one.
                    Browser2.fsType = (Browser2.failed || AppUtil.fileApi < 0 ? 4 : AppUtil.fileApi);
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
                    ++BaseCanvas.dotCount;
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
                    ++BaseCanvas.dotCount;
                    AppUtil.initTimers();
                    AppUtil.startTasks();
                    break;
                }
                case 8: {
                    ++BaseCanvas.dotCount;
                    break;
                }
            }
            this.repaint();
            // Steps 0 to 7 continue. When AppUtil.ready is true the next step runs at once by
            // recursion; otherwise it is queued with callSerially, so paints and input can run
            // between steps. After step 7 the counter reaches 8 and nothing more is scheduled.
            if (BaseCanvas.dotCount >= 0 && BaseCanvas.dotCount <= 7) {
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
                final int value = Calendar.getInstance().get(Calendar.SECOND);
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
        if (this.currentPage2 != null && this.currentPage2.page != null) {
            final CacheManager loader;
            // Only a loader whose URL matches StringTable entry 47 is refreshed on each clock
            // tick.
            if ((loader = this.currentPage2.page).getUrl().equals(StringTable.getString(47))) {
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
        int value2 = calendar.get(Calendar.MINUTE);
        if (AppUtil.showSeconds) {
            calendar = AppUtil.calendarNow();
            final int value3;
            s = ":" + (((value3 = calendar.get(Calendar.SECOND)) < 10) ? "0" : "") + value3;
        }
        if (value < 0 || value > 23) {
            value = calendar.get(Calendar.HOUR_OF_DAY);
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
        switch (BaseCanvas.menuStep) {
            case 0: {
                BaseCanvas.initialized2 = true;
                if (this.currentPage2 != null && this.currentPage2.page != null && this.currentPage2.page.isLoaded()) {
                    ++BaseCanvas.menuStep;
                    BaseCanvas.locked = false;
                    BaseCanvas.showHeader = false;
                }
                break;
            }
            case 1: {
                BaseCanvas.locked = false;
                BaseCanvas.showHeader = false;
                break;
            }
            case 2: {
                BaseCanvas.initialized2 = false;
                BaseCanvas.locked = true;
                BaseCanvas.showHeader = true;
                BaseCanvas.menuStep = -1;
                break;
            }
        }
        ++BaseCanvas.menuStep;
        if (this.currentPage2 != null) {
            this.currentPage2.dirty = false;
        }
        // Forced full-screen mode keeps the canvas locked whatever step was just taken.
        if (AppUtil.forceFullScreen) {
            BaseCanvas.locked = true;
        }
        BaseCanvas.transitioned = true;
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
        final CacheManager currentSession = (this.currentPage2 == null) ? null : this.currentPage2.page;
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
            graphics.setColor(BaseCanvas.barColors[0]);
            graphics.fillRect(0, 0, rotatedWidth, barSize);
        }
        for (int i = 0; i < this.barSize; ++i) {
            graphics.setColor(BaseCanvas.barColors[i]);
            graphics.drawLine(0, i, rotatedWidth, i);
        }
        if (this.skinBar != null) {
            // Anchor 24 is TOP | RIGHT, so the icon's right edge sits 4 pixels from the screen
            // edge.
            graphics.drawImage(this.skinBar, rotatedWidth - 4, barSize + (this.barSize - 12) / 2, 24);
        }
        // While initialized2 is set and the page is still loading, its cleaned subtitle replaces
        // the label.
        if (BaseCanvas.initialized2 && s2 != null) {
            s = CacheManager.cleanText(s2);
        }
        if (s != null && this.skinBar != null) {
            // The space left is the width minus the inset, the icon width and a 4-pixel gap. For
            // example, 176 - 18 - 12 - 4 = 142 pixels.
            s = truncateText(BaseCanvas.titleFont, s, rotatedWidth - n6 - this.skinBar.getWidth() - 4, true);
            graphics.setColor(BaseCanvas.colorTable2[0]);
            drawText(graphics, BaseCanvas.titleFont, s, n6, 1, 0, 0, true);
        }
        if (currentSession != null && currentSession.icon != null) {
            // Anchor 20 is TOP | LEFT; the page icon is drawn at n4 + 2, inside the 16 pixels that
            // the text inset reserves for it.
            graphics.drawImage(currentSession.icon, n4 + 2, barSize + (this.barSize - 12) / 2, Graphics.TOP | Graphics.LEFT);
        }
        // The black separator under the bar is drawn only when there is no overlay and busy4 is
        // false.
        if (!this.hasOverlay && !this.busy4) {
            graphics.setColor(0);
            graphics.drawLine(0, this.topMargin - 1, rotatedWidth - 1, this.topMargin - 1);
        }
    }


    /**
     * Probes for an optional class by name; any exception from Class.forName counts as "not
     * available".
     */
    public static boolean isClassAvailable(String str) {
        try {
            Class.forName(str);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }


    /**
     * Pads values below 10 with a leading "0", so 7 gives "07" and 12 gives "12"; values of 100 or
     * more keep all their digits, and negative values also get the "0" prefix.
     */
    private static String twoDigits(int i) {
        return new StringBuffer().append(i < 10 ? new StringBuffer().append("0").append("").toString() : new StringBuffer().append("").append("").toString()).append(i).toString();
    }


    /**
     * Uses the device's default Calendar zone, unlike currentCalendar, which adds
     * AppUtil.timeZoneOffset; with the date flag, 5 March 2024 at 9:07:03 gives "05/03/2024
     * 09:07:03", and without it gives " 09:07:03" with a leading space.
     */
    public static String formatDateTime(long j, boolean z) {
        String stringBuffer;
        String stringBuffer2;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(j));
        if (z) {
            stringBuffer2 = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(twoDigits(calendar.get(Calendar.DAY_OF_MONTH))).append("/").toString()).append(twoDigits(calendar.get(Calendar.MONTH) + 1)).toString()).append("/").toString();
            // Calendar.YEAR is normally four digits, so twoDigits leaves it unchanged rather than
            // shortening it.
            stringBuffer = twoDigits(calendar.get(Calendar.YEAR));
        } else {
            stringBuffer = "";
            stringBuffer2 = stringBuffer;
        }
        return new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(stringBuffer2).append(stringBuffer).toString()).append(" ").toString()).append(twoDigits(calendar.get(Calendar.HOUR_OF_DAY))).toString()).append(":").toString()).append(twoDigits(calendar.get(Calendar.MINUTE))).toString()).append(":").toString()).append(twoDigits(calendar.get(Calendar.SECOND))).toString();
    }


    /**
     * Splits milliseconds into hours, minutes and seconds: 3,725,000 ms is 3725 s, giving hours 1,
     * minutes (3725-3600)/60 = 2 and seconds 5, so the result is " 01:02:05"; hours are not
     * wrapped at 24.
     */
    public static String formatDuration(long j) {
        long j2 = j / 1000;
        int hours = (int) (j2 / 3600);
        return new StringBuffer().append(" ").append(twoDigits(hours)).append(":").append(twoDigits((int) ((j2 - ((hours * 60) * 60)) / 60))).append(":").append(twoDigits((int) (j2 % 60))).toString();
    }


    public static int identity(int i) {
        return i;
    }


    public static void detectJpegSupport() {
        AppUtil.nativeImageDecoding = false;
        if (AppUtil.skipJpegProbe) {
            return;
        }
        try {
            Image image = AppUtil.loadImage("/mini.jpg");
            AppUtil.nativeImageDecoding = image != null && image.getWidth() == 1;
        } catch (Exception | Error unused) {
            AppUtil.nativeImageDecoding = false;
        }
    }


    /**
     * Creates the regular and bold bitmap fonts on first use; if memory runs out it collects
     * garbage and turns bitmap fonts off, so every later width and draw helper takes the platform
     * Font path.
     */
    public static void initFontCache() {
        if (AppUtil.useBitmapFonts) {
            try {
                if (AppUtil.regularFont == null) {
                    AppUtil.regularFont = new AppUtil(false);
                }
                if (AppUtil.boldFont == null) {
                    AppUtil.boldFont = new AppUtil(true);
                }
            } catch (OutOfMemoryError unused) {
                System.gc();
                AppUtil.useBitmapFonts = false;
            }
        }
    }


    /**
     * Picks the cached bitmap font that matches the Font's bold style; it depends on initFontCache
     * having filled both slots.
     */
    public static AppUtil fontFor(Font font) {
        return font.isBold() ? AppUtil.boldFont : AppUtil.regularFont;
    }


    // Renders a probe string and scans its pixels to find the font's vertical offsets.
    public static void measureFontMetrics() {
        // Face 64 is Font.FACE_PROPORTIONAL, and a size of 0 (SIZE_MEDIUM) replaces the configured
        // size while Browser2.busy is set.
        Font font = Font.getFont(64, 0, Browser2.busy ? 0 : AppUtil.fontSize);
        String str = "\u00c3\u2026Ij";
        int stringWidth = font.stringWidth(str);
        int charWidth = font.charWidth(str.charAt(0));
        int height = font.getHeight();
        Image createImage = Image.createImage(stringWidth, height);
        Graphics graphics = createImage.getGraphics();
        int[] iArr = new int[stringWidth];
        // Fills the image with white, then samples pixel (0,0) so the background value is compared
        // exactly as the platform stores it.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, stringWidth, height);
        createImage.getRGB(iArr, 0, 1, 0, 0, 1, 1);
        int i = iArr[0];
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString(str, 0, 0, 0);
        AppUtil.baselineOffset = 0;
        int lastRowOffset = 0;
        boolean z = false;
        AppUtil.fontTopOffset = 0;
        // Scans rows from bottom to top; topOffset comes from the lowest row with ink, and the
        // last value of each tracked offset is the topmost ink row, overall and to the right of
        // the first character.
        for (int i2 = height - 1; i2 >= 0; i2--) {
            createImage.getRGB(iArr, 0, stringWidth, 0, i2, stringWidth, 1);
            for (int i3 = 0; i3 < stringWidth; i3++) {
                if (iArr[i3] != i) {
                    if (!z) {
                        z = true;
                        AppUtil.fontTopOffset = (i2 + 1) - height;
                    }
                    lastRowOffset = -i2;
                    if (i3 >= charWidth) {
                        AppUtil.baselineOffset = -i2;
                    }
                }
            }
        }
        // Example: height 16 with the lowest ink on row 13 gives topOffset -2; topmost ink on row
        // 1 overall but row 3 after the first character gives -1 and -3, which differ, so
        // baselineOffset becomes -1; if they were equal it would be incremented instead.
        AppUtil.baselineOffset = lastRowOffset == AppUtil.baselineOffset ? AppUtil.baselineOffset + 1 : lastRowOffset;
    }


    /**
     * Platform line height is corrected by both measured offsets; with the example above, 16 +
     * (-1) + (-2) gives 13; the flag forces the platform font.
     */
    public static short lineHeight(Font font, boolean z) {
        return (AppUtil.useBitmapFonts && !z) ? fontFor(font).getHeight() : (short) (font.getHeight() + AppUtil.baselineOffset + AppUtil.fontTopOffset);
    }


    /**
     * Like the other width and draw helpers, the boolean forces the platform Font even when bitmap
     * fonts are on.
     */
    public static int charsWidth(Font font, char[] cArr, int i, int i2, boolean z) {
        return (AppUtil.useBitmapFonts && !z) ? fontFor(font).charsWidth(cArr, i, i2) : font.charsWidth(cArr, i, i2);
    }


    public static int stringWidth(Font font, String str, boolean z) {
        return (AppUtil.useBitmapFonts && !z) ? fontFor(font).stringWidth(str) : font.stringWidth(str);
    }


    public static void drawText(Graphics graphics, Font font, String str, int i, int i2, int i3, int i4, boolean z) {
        if (!AppUtil.useBitmapFonts || z) {
            graphics.setFont(font);
            // Shifts y by baselineOffset so platform text lines up with the bitmap-font layout;
            // the fourth int argument is used only by the bitmap path.
            graphics.drawString(str, i, i2 + AppUtil.baselineOffset, i3);
        } else {
            fontFor(font).drawString(graphics, str, i, i2, i3, i4);
        }
    }


    /**
     * Only the bitmap-font path uses the last two ints as a clip; the platform path falls back to
     * drawText and ignores them.
     */
    public static void drawTextWrapped(Graphics graphics, Font font, String str, int i, int i2, int i3, int i4, int i5, int i6, boolean z) {
        if (AppUtil.useBitmapFonts && !z) {
            fontFor(font).drawStringClipped(graphics, str, i, i2, i3, i4, i5, i6);
        } else {
            drawText(graphics, font, str, i, i2, i3, i4, z);
        }
    }


    /**
     * Arguments are the buffer, offset and length; when AppUtil.copyImageData is set and the
     * offset is nonzero, the slice is copied to a new array and the offset becomes 0.
     */
    public static Image decodeImage(byte[] bArr, int i, int i2) {
        byte[] bArr2;
        if (!AppUtil.copyImageData || i == 0) {
            bArr2 = bArr;
        } else {
            bArr2 = new byte[i2];
            System.arraycopy(bArr, i, bArr2, 0, i2);
            i = 0;
        }
        Image image = null;
        // Bytes 1 to 3 equal to 'P','N','G' (the PNG signature), or AppUtil.nativeImageDecoding,
        // send the data to the platform decoder; anything else goes to PngDecoder.
        if ((bArr2[i + 1] == 80 && bArr2[i + 2] == 78 && bArr2[i + 3] == 71) || AppUtil.nativeImageDecoding) {
            image = Image.createImage(bArr2, i, i2);
        } else {
            PngDecoder pngDecoder = new PngDecoder();
            // Returns null when PngDecoder reports -1 or a zero width or height.
            if (pngDecoder.decode(bArr2, i, i2) != -1 && pngDecoder.width > 0 && pngDecoder.height > 0) {
                image = Image.createRGBImage(pngDecoder.rgb, pngDecoder.width, pngDecoder.height, false);
            }
        }
        return image;
    }


    /**
     * Returns the string unchanged if it fits; otherwise it binary-searches for the longest prefix
     * that fits in the width minus the width of "...", then appends "...".
     */
    public static String truncateText(Font font, String str, int i, boolean z) {
        if (stringWidth(font, str, z) <= i) {
            return str;
        }
        int stringWidth = i - stringWidth(font, "...", z);
        char[] charArray = str.toCharArray();
        int length = charArray.length;
        int i2 = -1;
        int i3 = 0;
        // Invariant: a prefix of length i2 fits and a prefix of length length does not (the full
        // string is known to be too wide); the loop ends when they are adjacent, and i3 is the
        // longest fitting prefix, possibly 0.
        while (length - i2 > 1) {
            int i4 = (length + i2) / 2;
            if (charsWidth(font, charArray, 0, i4, z) > stringWidth) {
                length = i4;
            } else {
                i2 = i4;
                i3 = i2;
            }
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(str.substring(0, i3));
        stringBuffer.append("...");
        return stringBuffer.toString();
    }


    /**
     * Steps each channel in 8.8 fixed point from the first colour toward the second over the
     * height, drawing one horizontal line per row and h-1 lines in all; the red shift is not
     * masked, so colours must be plain 0xRRGGBB.
     */
    public static void fillGradientRect(Graphics graphics, int i, int i2, int i3, int i4, int i5, int i6) {
        int i7 = i5 >> 16;
        int i8 = (i5 >> 8) & 255;
        int i9 = i5 & 255;
        int i10 = i6 >> 16;
        int i11 = (i6 >> 8) & 255;
        int i12 = i6 & 255;
        int i13 = i7 << 8;
        int i14 = i8 << 8;
        int i15 = i9 << 8;
        // Example: black to 0xFF0000 over height 5 gives a red step of 0xFF00/5 = 13056, which is
        // 51 per row, so the rows are red 0, 51, 102 and 153.
        int i16 = ((i10 << 8) - i13) / i4;
        int i17 = ((i11 << 8) - i14) / i4;
        int i18 = ((i12 << 8) - i15) / i4;
        int i19 = (i + i3) - 1;
        int i20 = i2 + i4;
        while (i2 < i20 - 1) {
            graphics.setColor(i13 >> 8, i14 >> 8, i15 >> 8);
            graphics.drawLine(i, i2, i19, i2);
            i13 += i16;
            i14 += i17;
            i15 += i18;
            i2++;
        }
    }


    /**
     * Copies the old contents into a new array of the given size, so the size must be at least the
     * old length; null input or a negative size returns the input unchanged.
     */
    public static int[] resizeIntArray(int[] iArr, int i) {
        if (iArr == null || i < 0) {
            return iArr;
        }
        int[] iArr2 = new int[i];
        System.arraycopy(iArr, 0, iArr2, 0, iArr.length);
        return iArr2;
    }


    // Table-driven CRC with the given initial value and polynomial.
    public static int computeCrc(int i, int i2, int i3, byte[] bArr, boolean z) {
        // Builds the reflected 256-entry table, shifting right and XORing the polynomial whenever
        // the low bit is set.
        int[] iArr = new int[256];
        for (int i4 = 0; i4 < 256; i4++) {
            int i5 = i4;
            for (int i6 = 0; i6 < 8; i6++) {
                i5 = (i5 & 1) == 1 ? (i5 >> 1) ^ i2 : i5 >> 1;
                iArr[i4] = i5;
            }
        }
        int i7 = i;
        // The 0xFFFFFF mask clears the bits that the arithmetic shift copies from the sign; the
        // loop processes the first i3-1 bytes, and the flag applies a final bitwise complement.
        for (int i8 = 0; i8 < i3 - 1; i8++) {
            i7 = (16777215 & (i7 >> 8)) ^ iArr[(i7 ^ bArr[i8]) & 255];
        }
        return z ? ~i7 : i7;
    }


    /**
     * Same contract as resizeIntArray, for short arrays.
     */
    public static short[] resizeShortArray(short[] sArr, int i) {
        if (sArr == null || i < 0) {
            return sArr;
        }
        short[] sArr2 = new short[i];
        System.arraycopy(sArr, 0, sArr2, 0, sArr.length);
        return sArr2;
    }


    // Bilinear scaling to the given target height, ignoring the bottom rows given by the second argument.
    public static Image scaleImage(Image image, int i, int i2) {
        if (image == null) {
            return null;
        }
        // The first int is the number of rows dropped from the bottom and the second is the target
        // height; width scales in proportion, and i4 is the source step per target pixel in 1/256
        // units.
        int height = image.getHeight() - i;
        int width = image.getWidth();
        int i3 = width * i2 / height;
        // Example: a 100x50 source scaled to height 25 gives width 100*25/50 = 50 and step
        // 50*256/25 = 512, so every second source pixel is sampled with zero fraction.
        int i4 = height * 256 / i2;
        int i5 = i3 * i2;
        int[] iArr = new int[0];
        try {
            int[] iArr2 = new int[width * height];
            iArr = new int[i5];
            image.getRGB(iArr2, 0, width, 0, 0, width, height);
            for (int i6 = 0; i6 < i2; i6++) {
                int min = Math.min(i6 * i4 / 256, height);
                int i7 = (i6 * i4) - (min * 256);
                for (int i8 = 0; i8 < i3; i8++) {
                    int min2 = Math.min(i8 * i4 / 256, width);
                    int i9 = (i8 * i4) - (min2 * 256);
                    int min3 = Math.min(min2 + 1, width - 1);
                    int min4 = Math.min(min + 1, height - 1);
                    int i10 = iArr2[(width * min) + min2];
                    int i11 = iArr2[(width * min) + min3];
                    int i12 = iArr2[(width * min4) + min2];
                    int i13 = iArr2[(width * min4) + min3];
                    int i14 = (i3 * i6) + i8;
                    iArr[i14] = 0;
                    // Blends the four neighbours for blue, green and red (shifts 0, 8, 16), using
                    // fractional weights 0..255; dividing by 65025 (255*255) normalises the
                    // weights, and alpha is not carried over.
                    for (int i15 = 0; i15 <= 16; i15 += 8) {
                        iArr[i14] += ((colorChannel(i10, i15) * (255 - i9) * (255 - i7)) + (colorChannel(i11, i15) * i9 * (255 - i7)) + (colorChannel(i12, i15) * (255 - i9) * i7) + (colorChannel(i13, i15) * i9 * i7)) / 65025 << i15;
                    }
                }
            }
            if (initialized) {
                for (int i16 = 0; i16 < iArr.length; i16++) {
                    // Subtracting 0x1000000 from a value above 0x800000 sets the top byte to 0xFF
                    // and keeps the low 24 bits, so only pixels with a high red channel become
                    // opaque in the alpha-processed image.
                    if (iArr[i16] > 8388608) {
                        iArr[i16] = iArr[i16] - 16777216;
                    }
                }
            }
        } catch (Exception | OutOfMemoryError unused) {
        }
        return Image.createRGBImage(iArr, i3, i2, initialized);
    }


    private static int colorChannel(int i, int i2) {
        return (i >> i2) & 255;
    }


    /**
     * Scales a two-pixel column made of colorTable2[34] and colorTable2[35] to i rows and copies
     * one column into barColors; the last entry is then replaced by colorTable2[26].
     */
    public static void buildScratchImage(int i) {
        int i2 = 1;
        int[] iArr = new int[3];
        iArr[0] = colorTable2[34];
        iArr[1] = colorTable2[35];
        Image scaleImage = scaleImage(Image.createRGBImage(iArr, 1, 2, false), 0, i);
        scaleImage.getRGB(barColors, 0, i2, 0, 0, i2, i);
        barColors[i - 1] = colorTable2[26];
    }


    /**
     * Shifts the current time by AppUtil.timeZoneOffset hours; for example, an offset of 2 adds
     * 7,200,000 ms before the Calendar is filled.
     */
    public static final Calendar currentCalendar() {
        Date date = new Date();
        date.setTime(date.getTime() + (AppUtil.timeZoneOffset * 60 * 60 * 1000));
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTime(date);
        return calendar;
    }


    public static final String formatDisplayDate(boolean z) {
        Calendar currentCalendar = currentCalendar();
        // DAY_OF_WEEK runs 1 to 7, so the day names are string ids textBase+310 to
        // textBase+316; the month names that follow use textBase+317 to textBase+328.
        String dayName = AppUtil.getString(ColorPickerListener.textBase + 309 + currentCalendar.get(Calendar.DAY_OF_WEEK));
        String monthName = AppUtil.getString(ColorPickerListener.textBase + 316 + currentCalendar.get(Calendar.MONTH) + 1);
        byte b = (byte) (currentCalendar.get(Calendar.MONTH) + 1);
        StringBuffer stringBuffer;
        // The flag selects the numeric "day, d/m" form; Swedish and Russian put the day before the
        // month name, and all other languages put the month name first.
        if (z) {
            stringBuffer = new StringBuffer().append(dayName).append(", ").append(currentCalendar.get(Calendar.DAY_OF_MONTH)).append("/").append((int) b);
        } else if (AppUtil.language.startsWith("sv")) {
            stringBuffer = new StringBuffer().append(dayName).append(", ").append(currentCalendar.get(Calendar.DAY_OF_MONTH)).append(" ").append(monthName);
        } else if (AppUtil.language.startsWith("ru")) {
            stringBuffer = new StringBuffer().append(dayName).append(", ").append(currentCalendar.get(Calendar.DAY_OF_MONTH)).append(" ").append(monthName);
        } else {
            stringBuffer = new StringBuffer().append(dayName).append(", ").append(monthName).append(" ").append(currentCalendar.get(Calendar.DAY_OF_MONTH));
        }
        return stringBuffer.toString();
    }


    /**
     * Sets keyboardMode, then loads the wait image once; if loading fails, the flag is cleared
     * again; when asked, it requests a repaint of just the image area and serviceRepaints forces
     * it onto the screen before the caller goes on.
     */
    public final void showWait(boolean z) {
        this.keyboardMode = true;
        try {
            if (this.bannerImage == null) {
                this.bannerImage = MultiME.createImage("/wait.png", "cg");
            }
        } catch (Throwable unused) {
            this.bannerImage = null;
            this.keyboardMode = false;
        }
        if (z && this.bannerImage != null) {
            repaintRotated(0, 0, this.bannerImage.getWidth(), this.bannerImage.getHeight());
            serviceRepaints();
        }
    }


    /**
     * Clears the wait flag and, when asked, repaints the whole canvas so the banner disappears.
     */
    public final void hideWait(boolean z) {
        this.keyboardMode = false;
        if (z) {
            repaint();
        }
    }


    /**
     * Registers the class with MultiME and resets the statics that have initial values, including
     * the key and label tables and the title (bold) and small platform fonts at AppUtil.fontSize.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cg");
        rotation = 0;
        debugMode3 = false;
        digitCodes = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        colorBuffer = new int[]{10, 11, -1, 12, -1, -1, -1, 13, -1, 15};
        labelIds = new int[]{5, 47, 7, 67, 54, 17, 53, 8, 9, 38, ColorPickerListener.textBase + 153, ColorPickerListener.textBase + 16, ColorPickerListener.textBase + 17, ColorPickerListener.textBase + 18, ColorPickerListener.textBase + 19, ColorPickerListener.textBase + 156, ColorPickerListener.textBase + 159, ColorPickerListener.textBase + 185, ColorPickerListener.textBase + 242, ColorPickerListener.textBase + 245, ColorPickerListener.textBase + 10, ColorPickerListener.textBase + 11, ColorPickerListener.textBase + 13, ColorPickerListener.textBase + 250, ColorPickerListener.textBase + 261, ColorPickerListener.textBase + 271, ColorPickerListener.textBase + 276};
        colorTable = new int[]{52, 52, 52, 54, 54, 54, 56, 50};
        initialized2 = true;
        titleFont = Font.getFont(64, 1, AppUtil.fontSize);
        smallFont = Font.getFont(64, 0, AppUtil.fontSize);
        compact = false;
        directMode = false;
        dotCount = 0;
        drawStep = 0;
        frameCount = 0;
    }


    /**
     * Key 35 ('#') refreshes lastActivityTime, and while fullRepaint is set it only clears
     * digitSeen; every other key is ignored during fullRepaint.
     */
    public void __keyPressed(int i) {
        if (this.fullyLoaded && (!this.fullRepaint || i == 35)) {
            if (i == 35) {
                this.lastActivityTime = System.currentTimeMillis();
                if (this.fullRepaint) {
                    this.digitSeen = false;
                    return;
                }
            }
            if (busy) {
                Notifier.onKeyPress();
            }
            // directMode is recomputed on every press from the raw key code, before translation.
            directMode = i == -8 && (AppUtil.deviceType == 3 || AppUtil.clearKeyEnabled);
            int translateKey = translateKey(i);
            // Stops any running scroll before handling, so a new key does not stack on an earlier
            // auto-scroll.
            stopScroll();
            // With AppUtil.actOnRelease, non-navigation keys are left for __keyReleased, so they
            // are handled only once.
            if (AppUtil.actOnRelease && !isNavKey(translateKey)) {
                this.hasShadow = false;
                return;
            }
            checkCheatCode(translateKey);
            handleKey(translateKey, 0);
            this.lastClick = System.currentTimeMillis();
            // Only navigation keys start scrolling, and __keyReleased stops it when the same key
            // is let go.
            if (isNavKey(translateKey)) {
                startScroll(translateKey);
            }
        }
    }


    /**
     * Repeats are used only when AppUtil.keyRepeatEnabled is set and only for navigation keys;
     * they are mapped with mapGameAction instead of translateKey, and the time since deadline is
     * passed to handleKey.
     */
    public void __keyRepeated(int i) {
        if (this.fullyLoaded && (!this.fullRepaint || i == 35)) {
            if (handleHashLongPress(i)) {
                return;
            }
            if (AppUtil.keyRepeatEnabled) {
                int mapGameAction = mapGameAction(i);
                this.hasShadow = false;
                if (isNavKey(mapGameAction)) {
                    handleKey(mapGameAction, (int) (System.currentTimeMillis() - this.deadline));
                }
            }
        }
    }


    /**
     * Counterpart of __keyPressed: under actOnRelease, non-navigation keys are handled here; for a
     * navigation key, scrolling stops only if it is the key recorded in lastKey.
     */
    public void __keyReleased(int i) {
        if (this.fullyLoaded && (!this.fullRepaint || i == 35)) {
            if (this.fullRepaint && busy) {
                Notifier.onKeyRelease();
            }
            if (handleHashLongPress(i)) {
                return;
            }
            int translateKey = translateKey(i);
            if (!AppUtil.actOnRelease || isNavKey(translateKey)) {
                this.hasShadow = false;
                if (translateKey == this.lastKey) {
                    stopScroll();
                }
            } else {
                checkCheatCode(translateKey);
                handleKey(translateKey, 0);
            }
            this.lastClick = System.currentTimeMillis();
        }
    }


    /**
     * Resets the static fields to their defaults and drops the static commands, soft keys, fonts
     * and tables so they can be collected, ready for staticClinitSuperClone to set them up again.
     */
    public static void staticSuperCleaningRoutine() {
        rotation = 0;
        debugMode = false;
        dirty = false;
        debugMode2 = false;
        debugMode3 = false;
        busy = false;
        initialized = false;
        homeButton = null;
        activeMenu = null;
        backCommand = null;
        backCommand2 = null;
        forwardCommand = null;
        cmdHome = null;
        clearCommand = null;
        bookmarkCommand = null;
        exportCommand = null;
        exitCommand = null;
        exitCommand2 = null;
        cmdSelect = null;
        settingsCommand = null;
        aboutCommand = null;
        optionsCommand = null;
        digitCodes = null;
        colorBuffer = null;
        confirmCommand = null;
        helpButton = null;
        battleScreen = null;
        addressButton = null;
        closeButton2 = null;
        statusScreen = null;
        compactHistory = false;
        useFileCache = false;
        closing = false;
        locked = false;
        showHeader = false;
        initialized2 = false;
        defaultSoftAction = null;
        addressWidget = null;
        helpScreen = null;
        aboutScreen = null;
        backAction = null;
        gameOverScreen = null;
        closeMenu = null;
        aboutMenu = null;
        creditsScreen = null;
        linkWidget = null;
        imageWidget = null;
        loadScreen = null;
        confirmScreen = null;
        errorWidget = null;
        helpWidget = null;
        footerWidget = null;
        aboutWidget = null;
        boldFont = null;
        titleFont = null;
        smallFont = null;
        barColors = null;
        colorTable2 = null;
        compact = false;
        directMode = false;
        dotCount = 0;
        menuStep = 0;
        drawStep = 0;
        debugLogging = false;
        frameCount = 0;
    }


  /**
   * The list comes from pageStack[activeViewIndex], while selection and opening work on
   * currentPage2.
   */
  private void paintPages(Graphics graphics)
  {
    Vector pages = getList(pageStack[activeViewIndex]);
    if ((pages == null) || (pages.size() == 0))
    {
      busy4 = false;
      inputActive = true;
      currentPage2.pagesVisible = false;
      resetTopOffset();
      repaint();
      return;
    }
    int top = currentPage2.topOffset;
    int width = getRotatedWidth();
    // Vertical gradient, one barColors entry per pixel row of the strip.
    for (int y = top; y < top + topMargin; y++)
    {
      graphics.setColor(barColors[(y - top)]);
      graphics.drawLine(0, y, width, y);
    }
    int centerY = top + topMargin / 2;
    int count = pages.size();

    if (currentPage3 > count)
      currentPage3 = count;
    top++;
    // Cells are sized for two titleFont digits plus 2 pixels, although numbers are drawn in
    // smallFont.
    int cellWidth = stringWidth(titleFont, "00", true) + 2;
    int cellHeight = topMargin - 2;
    // Images load lazily once. arrowImage is required because its width sizes the layout; the
    // other three may be null and are then simply not drawn.
    if (arrowImage == null)
      arrowImage = Image.createImage(AppUtil.arrowData, 0, AppUtil.arrowData.length);
    if (arrowDown == null)
      arrowDown = AppUtil.loadImage("/eb.png");
    if (arrowLeft == null)
      arrowLeft = AppUtil.loadImage("/fixed.png");
    if (arrowRight == null)
      arrowRight = AppUtil.loadImage("/fixed_g.png");
    // Example: width 176, arrow width 5, cellWidth 14 gives (176 - 2 - 10 - 2) / 14 = 11 cells.
    visibleCount = ((width - 2 - arrowImage.getWidth() * 2 - 2) / cellWidth);

    // Anchor 6 is LEFT|VCENTER; this arrow appears only when the window is scrolled past page 1.
    if ((firstVisible > 1) && (arrowDown != null)) {
      graphics.drawImage(arrowDown, 2, centerY, 6);
    }

    // Centers the cells between the two arrows; with the numbers above, (176 - 154 - 10 - 4) / 2 +
    // 2 + 5 = 11.
    int startX = (width - visibleCount * cellWidth - arrowImage.getWidth() * 2 - 4) / 2 + 2 + arrowImage.getWidth();
    // Stops early when the list ends before the window is full.
    for (int i = 0; (i < visibleCount) && (firstVisible + i <= count); i++)
    {
      int x = startX + i * cellWidth;
      boolean selected = firstVisible + i == currentPage3;
      if (selected)
      {
        graphics.setColor(colorTable2[43]);
        graphics.fillRect(x, top, cellWidth, cellHeight);
        graphics.setColor(colorTable2[39]);
        graphics.drawLine(x, top, x, top + cellHeight);
        graphics.drawLine(x, top, x + cellWidth, top);
        graphics.setColor(colorTable2[41]);
        graphics.drawLine(x + cellWidth, top, x + cellWidth, top + cellHeight);
      } else {
        // the cell right of the selected one shares its lighter border
        graphics.setColor((i > 0) && (firstVisible + i - currentPage3 != 1) ? colorTable2[40] : colorTable2[41]);
        graphics.drawLine(x, top, x, top + cellHeight);
        graphics.setColor(colorTable2[41]);
        graphics.drawLine(x, top, x + cellWidth, top);
        graphics.setColor(colorTable2[40]);
        graphics.drawLine(x + cellWidth, top, x + cellWidth, top + cellHeight);
      }
      graphics.setColor(selected ? colorTable2[39] : colorTable2[40]);
      // Anchor 17 is TOP|HCENTER, centering the page number in its cell.
      drawText(graphics, smallFont, Integer.toString(firstVisible + i), x + cellWidth / 2, top + 2, Graphics.TOP | Graphics.HCENTER, 0, true);
      // Equivalent to !compactHistory || !useFileCache.
      if ((!compactHistory) || ((compactHistory) && (!useFileCache)))
      {
        // Pages already in history get a marker at the cell's right edge (anchor 10,
        // RIGHT|VCENTER), with a different image for the selected cell.
        if ((isInHistory(currentPage2, getEntry(currentPage2, firstVisible + i - 1))) && (arrowLeft != null) && (arrowRight != null))
          graphics.drawImage(selected ? arrowLeft : arrowRight, x + cellWidth, top + 3, 10);

      }

      // Opening happens from inside paint, and only once, because the flag is cleared first.
      if ((selected) && (inputActive))
      {
        inputActive = false;
        savePage(currentPage2, currentPage2.page);
        openEntry(currentPage2, currentPage3 - 1);
      }
    }
    // The right arrow shows while pages remain past the last visible cell.
    if ((firstVisible + visibleCount <= count) && (arrowImage != null)) {
      graphics.drawImage(arrowImage, width - 2 - arrowImage.getWidth(), centerY, 6);
    }

    graphics.setColor(0);
    graphics.drawLine(0, top + cellHeight, width - 1, top + cellHeight);
  }


  /**
   * Ignored while CacheManager.locked or when the list is empty. Past the last page it wraps to
   * page 1 and resets the window. Otherwise the window scrolls so the selection is the last
   * visible cell: with visibleCount 5 and firstVisible 1, moving from 5 to 6 sets firstVisible to
   * 6 - 5 + 1 = 2.
   */
  public final void selectNext()
  {
    if (CacheManager.locked)
      return;
    if ((getList(currentPage2) == null) || (getList(currentPage2).size() <= 0))
      return;

    if (currentPage3 < getList(currentPage2).size())
      currentPage3 += 1;
    else {
      currentPage3 = 1;
      firstVisible = 1;
    }
    if (currentPage3 >= firstVisible + visibleCount)
      firstVisible = (currentPage3 - visibleCount + 1);
    updateSelection();
  }


  /**
   * Before page 1 it wraps to the last page, placed at the window's right end: 12 pages with
   * visibleCount 5 give currentPage3 12 and firstVisible 8. Moving left of the window makes the
   * selection the first visible cell.
   */
  public final void selectPrevious()
  {
    if (CacheManager.locked)
      return;
    if ((getList(currentPage2) == null) || (getList(currentPage2).size() <= 0))
      return;

    if (currentPage3 > 1)
      currentPage3 -= 1;
    else
    {
      currentPage3 = getList(currentPage2).size();
      firstVisible = Math.max(1, currentPage3 - visibleCount + 1);
    }
    if (currentPage3 < firstVisible)
      firstVisible = currentPage3;
    updateSelection();
  }


  /**
   * An entry that findEntry no longer locates by key and value is removed rather than saved. The
   * new entry is then opened by its 0-based index.
   */
  private void updateSelection()
  {
    if (findEntry(currentPage2, currentPage2.page.getUrl(false), currentPage2.page.getTitle(), false) == null)
    {
      removeEntry(currentPage2, currentPage2.page);
    }
    else {
      savePage(currentPage2, currentPage2.page);
    }

    openEntry(currentPage2, currentPage3 - 1);

    repaint();
  }


  /**
   * One numbered tab per pageStack element. Example: width 176 and 3 tabs give tabWidth 56 and
   * startX (176 - 168) / 2 = 4.
   */
  private void paintTabs(Graphics graphics)
  {
    int top = currentPage2.topOffset;
    int width = getRotatedWidth();

    for (int y = top; y < top + topMargin; y++)
    {
      graphics.setColor(barColors[(y - top)]);
      graphics.drawLine(0, y, width, y);
    }

    int count = pageStack.length;
    if (activeViewIndex > count)
      activeViewIndex = (count - 1);
    int tabWidth = width / count - 2;
    int startX = (width - count * tabWidth) / 2;
    int tabHeight = topMargin - 3;
    top++;

    for (int i = 0; i < count; i++)
    {
      int x = startX + i * tabWidth;
      boolean selected = activeViewIndex == i;
      if (selected)
      {
        graphics.setColor(colorTable2[42]);
        // The selected tab is filled one row taller than its borders.
        graphics.fillRect(x, top, tabWidth, tabHeight + 1);
        graphics.setColor(colorTable2[39]);
        graphics.drawLine(x, top, x, top + tabHeight);
        graphics.drawLine(x, top, x + tabWidth, top);
        graphics.setColor(colorTable2[41]);
        graphics.drawLine(x + tabWidth, top, x + tabWidth, top + tabHeight);
      } else {
        // Same border rule as the page cells: the tab just right of the selected one gets
        // colorTable2[41] on its left edge.
        graphics.setColor((i > 0) && (i - activeViewIndex != 1) ? colorTable2[40] : colorTable2[41]);
        graphics.drawLine(x, top, x, top + tabHeight);
        graphics.setColor(colorTable2[41]);
        graphics.drawLine(x, top, x + tabWidth, top);
        graphics.setColor(colorTable2[40]);
        graphics.drawLine(x + tabWidth, top, x + tabWidth, top + tabHeight);
      }
      graphics.setColor(selected ? colorTable2[39] : colorTable2[40]);
      drawText(graphics, smallFont, Integer.toString(i + 1), x + tabWidth / 2, top + 1, Graphics.TOP | Graphics.HCENTER, 0, true);
    }
  }


  /**
   * The footer occupies the last footerHeight rows. A separator line is drawn first, any spare
   * height above the gradient is filled with barColors[0], and the gradient sits at the bottom.
   */
  public final void paintFooter(Graphics graphics)
  {
    int top = getRotatedHeight() - footerHeight;
    int width = getRotatedWidth();
    int height = footerHeight;

    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();

    int fill = height - barSize;
    graphics.setColor(colorTable2[26]);
    graphics.drawLine(0, top, width - 1, top);

    // Example: footerHeight 20 and barSize 16 give fill 4, so rows top+1..top+4 are filled and,
    // after the increment, the gradient starts at top+5. A negative fill is treated as 0, so the
    // gradient starts just under the separator.
    if (fill > 0)
    {
      graphics.setColor(barColors[0]);

      graphics.fillRect(0, top + 1, getRotatedWidth(), fill);
    }
    else if (fill < 0)
    {
      fill = 0;
    }
    fill++;

    for (int i = 0; i < barSize; i++)
    {
      graphics.setColor(barColors[i]);

      graphics.drawLine(0, top + i + fill, width - 1, top + i + fill);
    }

    int statusWidth = currentPage2.statusWidth;
    // While loading, the soft keys become boldFont and backAction. The progress area is narrowed
    // by the right key's width plus AppUtil.softKeyMargin.
    if (currentPage2.isLoading())
    {
      currentScreen = boldFont;
      lastMenu = backAction;
      statusWidth -= (lastMenu.width + AppUtil.softKeyMargin);

      paintProgress(graphics, 0, getRotatedHeight() - footerHeight, statusWidth, footerHeight);
    }
    else if (AppUtil.showCaption)
    {
      int leftWidth = currentScreen.width;
      int rightWidth = lastMenu.width;
      int captionWidth = stringWidth(smallFont, caption, true);
      // The caption is drawn only if half its width fits beside each key on its own half. With
      // width 176, left key 30 and caption 40: 30 + 20 + 1 = 51 < 88.
      if ((leftWidth + captionWidth / 2 + 1 < width / 2) && (rightWidth + captionWidth / 2 + 1 < width / 2))
      {
        graphics.setColor(colorTable2[1]);
        drawText(graphics, smallFont, caption, width / 2, top + 2, Graphics.TOP | Graphics.HCENTER, 0, true);
      }
    }

    // Only one highlight is drawn; the left key wins if both are pressed.
    if (currentScreen.pressed)
    {
      AppUtil.drawHighlight(graphics, 0, top, currentScreen.width, footerHeight, false);
    } else if (lastMenu.pressed) {
      AppUtil.drawHighlight(graphics, width - lastMenu.width - AppUtil.softKeyMargin, top, lastMenu.width + AppUtil.softKeyMargin, footerHeight, false);
    }

    // Keeps the labels from drawing below the footer's last row, without widening the caller's
    // clip.
    graphics.setClip(clipX, clipY, clipWidth, Math.min(top + height - 1 - clipY, clipHeight));
    graphics.setColor(currentScreen.pressed ? colorTable2[2] : colorTable2[1]);
    // Anchor 20 is TOP|LEFT for both labels; the right one starts lastMenu.width from the edge.
    drawText(graphics, titleFont, currentScreen.getLabel(), 2, top + 2, Graphics.TOP | Graphics.LEFT, 0, true);
    graphics.setColor(lastMenu.pressed ? colorTable2[2] : colorTable2[1]);
    drawText(graphics, titleFont, lastMenu.getLabel(), width - lastMenu.width, top + 2, Graphics.TOP | Graphics.LEFT, 0, true);

    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }


  /**
   * A negative origin is clamped to 0 and the size is reduced by the same amount: x = -3 with
   * width 10 repaints x 0 with width 7. A region ending exactly at AppUtil.screenHeight grows by
   * one row.
   */
  public final void repaintRegion(int x, int y, int width, int height)
  {
    int left = Math.max(x, 0); int top = Math.max(y, 0);
    if (y + height == AppUtil.screenHeight)
    {
      height++;
    }
    repaintRotated(left, top, x + width - left, y + height - top);
  }


  /**
   * Each visible strip shifts the body down by topMargin: the header, the tab row (only with more
   * than one page) and the page strip. hasOverlay suppresses all three. The footer is excluded
   * only while locked.
   */
  public final void repaintBody()
  {
    int top = 0;
    int width = getRotatedWidth();
    int height = getRotatedHeight();
    if ((showHeader) && (!hasOverlay))
    {
      top += topMargin;
      height -= topMargin;
    }
    if (locked)
    {
      height -= footerHeight;
    }
    if ((hasTabs) && (pageStack.length > 1) && (!hasOverlay))
    {
      top += topMargin;
      height -= topMargin;
    }
    if ((busy4) && (!hasOverlay))
    {
      top += topMargin;
      height -= topMargin;
    }
    repaintRotated(0, top, width, height);
  }


  /**
   * A full repaint is requested when fullRepaint is set or dotCount is below 8; otherwise only the
   * footer rectangle is repainted.
   */
  public final void repaintFooter()
  {
    if ((fullRepaint) || (dotCount < 8))
      repaint();
    else
      repaintRotated(0, getRotatedHeight() - footerHeight, getRotatedWidth(), footerHeight);
  }


  private void paintProgress(Graphics graphics, int x, int y, int width, int height)
  {
    CacheManager loader = currentPage2.page;

    if ((!currentPage2.isLoading()) || (loader == null)) return;
    int total = loader.getTotalSize();
    int loaded = loader.getLoadedSize();

    // Filled width in pixels, computed as in paintProgressBar: width 100, loaded 3000, total 12000
    // gives 25. A zero total gives 0.
    int progress = total == 0 ? 0 : width * loaded / total;

    paintProgressBar(graphics, x, y, width, height, total, loaded);

    graphics.setColor(colorTable2[28]);

    // The buffer is reused across paints and emptied each time.
    if (statusBuffer == null)
    {
      statusBuffer = new StringBuffer();
    }
    statusBuffer.delete(0, statusBuffer.length());
    // mode 1 animates trailing dots, mode 2 shows the downloaded size
    int mode = 1;
    String status = new String();
    // Precedence: compact mode, then a loader error (string 130 + NetStatus.errorCode), then
    // loader.state. States 5 and 6 select size mode. State 4 and unlisted states leave the status
    // empty.
    if (compact)
    {
      status = AppUtil.getString(107);
    }
    else if (loader.hasError)
    {
      status = AppUtil.getString(NetStatus.errorCode + 130);
    }
    else
    {
      switch (loader.state)
      {
      case 1:
        status = AppUtil.getString(21);
        if (AppUtil.simpleStatus)
          status = AppUtil.getString(23);
        break;
      case 2:
        status = AppUtil.getString(22);
        if (AppUtil.simpleStatus)
          status = AppUtil.getString(23);
        break;
      case 3:
        status = AppUtil.getString(23);
        break;
      case 5:
      case 6:
        status = AppUtil.getString(24);
        mode = 2;
      case 4:
      }
    }

    statusBuffer.append(status);
    // Measured before the dots are appended, so the centered text does not shift as the dots
    // animate; in size mode it is replaced by the full width.
    int textWidth = stringWidth(smallFont, statusBuffer.toString(), true);

    if (mode == 1)
    {
      // Cycles 0 to 3 dots every 500 ms: 1700 ms elapsed gives 3 dots.
      int dots = (int)((System.currentTimeMillis() - loader.startTime) / 500L) % 4;
      for (int i = 0; i < dots; i++)
        statusBuffer.append(".");
    }
    else if ((mode == 2) && (total > 0))
    {
      statusBuffer.append(" ");
      // Integer division by 1000: loaded 12345 and total 50000 give " 12/50 kB".
      statusBuffer.append(loaded / 1000);
      statusBuffer.append("/");
      statusBuffer.append(total / 1000);
      statusBuffer.append(" kB");
    }

    String text = new String(statusBuffer.toString());
    int fullWidth = stringWidth(smallFont, text, true);

    if (mode == 2)
      textWidth = fullWidth;
    // When too wide, the status text is clipped so it ends where the tail begins. The tail is only
    // the dots in mode 1, or "..." plus the sizes in mode 2, and is drawn right-aligned at width
    // (anchor 24, TOP|RIGHT).
    if (fullWidth > width)
    {
      statusBuffer.delete(0, status.length());
      if (mode != 1)
        statusBuffer.insert(0, "...");
      String tail = statusBuffer.toString();
      int tailWidth = stringWidth(smallFont, tail, true);

      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(clipX, clipY, Math.min(clipWidth, width - tailWidth - clipX), clipHeight);
      drawTextWrapped(graphics, smallFont, status, x, y + 1, 20, 0, progress, 16777215, true);

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      drawTextWrapped(graphics, smallFont, tail, width, y + 1, 24, 0, progress, 16777215, true);
    }
    else
    {
      // Fits: centered using textWidth, so in mode 1 the growing dots extend to the right.
      drawTextWrapped(graphics, smallFont, text, x + width / 2 - textWidth / 2, y + 1, 20, 0, progress, 16777215, true);
    }
  }


  /**
   * Everything draws inside a clip one pixel larger than the bar. Any exception is swallowed, and
   * the caller's clip is always restored in finally.
   */
  public static void paintProgressBar(Graphics graphics, int x, int y, int width, int height, int total, int loaded)
  {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    try
    {
      graphics.setClip(x - 1, y - 1, width + 2, height + 2);

      graphics.setColor(colorTable2[26]);
      graphics.drawRect(x, y, width - 2, height);

      // The fill area sits inside the outline, one pixel in and three pixels narrower.
      x++;
      y++;
      width -= 3;
      height--;

      int filled = total == 0 ? 0 : width * loaded / total;

      int barColor = colorTable2[27];

      int red = barColor >> 16 & 0xFF;
      int green = barColor >> 8 & 0xFF;
      int blue = barColor & 0xFF;

      // Each row darkens every channel by the row index, so the total drop after row r is
      // r(r+1)/2. Starting from blue 50, row 10 reaches 55, and all channels become black from
      // then on.
      for (int row = 0; row < height; row++)
      {
        graphics.setColor(red, green, blue);

        graphics.drawLine(x, y + row, x + filled, y + row);

        red -= row;
        green -= row;
        blue -= row;
        if ((red < 0) || (green < 0) || (blue < 0))
        {
          red = 0;
          green = 0;
          blue = 0;
        }
      }

      int remaining = width - filled;
      // The unfilled part gets a gradient from colorTable2[29] to colorTable2[30]. Up to three
      // shading columns are then drawn at the fill edge, as many as the remaining width allows.
      fillGradientRect(graphics, x + filled, y, width - filled, height + 1, colorTable2[29], colorTable2[30]);

      if (remaining >= 1)
      {
        graphics.setColor(colorTable2[21]);
        graphics.drawLine(x + filled, y, x + filled, y + height - 1);
      }
      if (remaining >= 2)
      {
        graphics.setColor(colorTable2[22]);
        graphics.drawLine(x + filled + 1, y, x + filled + 1, y + height - 1);

        graphics.drawLine(x + filled + 1, y, width, y);
      }
      if (remaining >= 3)
      {
        graphics.setColor(colorTable2[23]);
        graphics.drawLine(x + filled + 2, y + 1, x + filled + 2, y + height - 1);

        graphics.drawLine(x + filled + 2, y + 1, width, y + 1);
      }
    }
    catch (Exception ignored) {
    }
    finally {
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }


  /**
   * Forwards the text to dispatchCommand with both other arguments null.
   */
  public final void showMessage(String str)
  {
    dispatchCommand(str, null, null);
  }


  // Routes an action string to its handler; anything unmatched is loaded into the current page.
  public final void dispatchCommand(String action, String referer, String postData) {
    // When CacheManager.restricted is set, actions that are not valid URLs, rms: paths or file
    // paths count toward requestCount. The test reads the counter before the increment, so at 16
    // the action passes and at 17 it becomes the default string 48.
    if (!CacheManager.isValidUrl(action) && !action.startsWith("rms:") && !action.startsWith(Browser2.fileUrlPrefix)) {
      action = (CacheManager.restricted && CacheManager.requestCount++ > 16) ? StringTable.getString(48) : action;
    }

    // A null or one- or two-character action falls back to the same default as a blocked one.
    if (action == null || action.length() < 3) {
      action = StringTable.getString(48);
    }

    // Panel actions return before resetPanels runs. Strings 103 and 17 match as prefixes, the rest
    // only as whole strings.
    if (action.startsWith(StringTable.getString(103))) {
      showEditorPanel(action); return;
    }
    if (action.equals(StringTable.getString(107))) {
      showDialogPanel(action); return;
    }
    if (action.equals(StringTable.getString(57))) {
      showInfoPanel(action); return;
    }
    if (action.equals(StringTable.getString(56))) {
      showListPanel(action); return;
    }
    if (action.equals(StringTable.getString(104))) {
      showConfirmPanel(action); return;
    }
    if (action.equals(StringTable.getString(51))) {
      showHintPanel(action); return;
    }
    if (action.equals(StringTable.getString(59))) {
      showMenuPanel(action); return;
    }
    if (action.startsWith(StringTable.getString(17))) {
      showSearchPanel(action); return;
    }
    if (action.equals(StringTable.getString(85))) {
      showUrlPanel(action); return;
    }
    if (action.equals(StringTable.getString(86))) {
      showNoticePanel(action); return;
    }
    if (action.equals(StringTable.getString(28))) {
      commandAction(aboutMenu, this); return;
    }
    if (action.equals(StringTable.getString(52))) {
      new Thread(new SoundPlayer(this, 9)).start(); return;
    }

    // Every action below this point first clears any open overlay panel or busy state, so none of
    // them runs with an earlier panel still up.
    if (exitButton != null || cachedPage != null || helpButton2 != null
        || confirmPanel != null || menuPanel != null || backButton != null
        || closeButton != null || pageLayerTop != null || certPage != null
        || activePage != null || hasOverlay) {
      resetPanels();
    }

    // Puts the canvas back on screen before the remaining actions run.
    if (display != null) {
      Browser2.show(this);
    }

    if (action.equals(StringTable.getString(44))) {
      showMainScreen(); return;
    }

    if (action.equals(StringTable.getString(121))) {
      measureMemory(true);
      showMessage(StringTable.getString(70));
      return;
    }

    // The selected row maps to an item index and then to an entry. Only entries of type 4 are
    // appended to the input text; any other type does nothing.
    if (action.equals(CacheManager.selectCommand)) {
      Object[] page;
      byte entryType;
      int idx = currentPage2.page.getItemIndex(currentPage2.selectedIndex);
      if ((entryType = AppUtil.getEntryType(page = AppUtil.getEntryAt(idx))) == 4) {
        appendClipboardEntry(page);
      }
      return;
    }

    if (action.equals(StringTable.getString(38))) {
      engine.initLoader(); engine.redraw(); return;
    }

    if (action.equals(StringTable.getString(16))) {
      // The renderer gets the entry list only when it holds more than two entries.
      if (AppUtil.entryList != null && AppUtil.entryList.size() > 2) {
        engine.prepareRenderer();
        engine.bookmarkTransfer.importEntries(AppUtil.entryList);
      }
      return;
    }

    if (action.equals(StringTable.getString(37))) {
      engine.initLoader(); engine.showDetails(); return;
    }

    if (action.equals(StringTable.getString(29))) {
      engine.initLoader(); engine.showStatus(); return;
    }

    if (action.equals(StringTable.getString(6))) {
      popInputText(); return;
    }

    if (action.equals(StringTable.getString(7))) {
      // An item index of -1 means the selected row has no item, so no move is started.
      currentItemIndex = currentPage2.page.getItemIndex(currentPage2.selectedIndex);
      if (currentItemIndex != -1) {
        beginEdit();
      }
      return;
    }

    if (action.equals(StringTable.getString(8))) {
      // Drops the entry chosen by beginEdit at the selected row's entry position; applyEdit does
      // nothing if no move is pending.
      applyEdit(AppUtil.toEntryIndex(currentPage2.page.getItemIndex(currentPage2.selectedIndex)));
      return;
    }

    if (action.equals(StringTable.getString(109))) {
      // A new view opens only while the stack is shorter than Browser2.maxPages and
      // single-page mode is off.
      if (pageStack.length < Browser2.maxPages) {
        if (!AppUtil.singlePageMode) {
          pushNewPage(true);
        }
      }
      return;
    }

    if (action.equals(StringTable.getString(110))) {
      closeCurrentPage(); return;
    }

    if (action.equals(StringTable.getString(108))) {
      // -2 tells setPage to step to the next view, wrapping from the last back to the first.
      setPage(-2); return;
    }

    if (action.equals(StringTable.getString(111))) {
      showTabList(); return;
    }

    if (action.equals(StringTable.getString(112))) {
      // Both flags take the inverse of dirtyFlag, so hasTabs always ends up equal to the new
      // dirtyFlag.
      hasTabs = dirtyFlag = !dirtyFlag;
      repaint(); return;
    }

    if (action.equals(StringTable.getString(113))) {
      if (pageStack.length < Browser2.maxPages) {
        openHistoryEntry(currentPage2.page);
      }
      return;
    }

    if (action.equals(StringTable.getString(117))) {
      if (currentPage2 != null) {
        currentPage2.load(StringTable.getString(24), false, false, null, null);
      }
      return;
    }

    if (action.equals(StringTable.getString(116))) {
      currentItemIndex = currentPage2.page.getItemIndex(currentPage2.selectedIndex);
      if (currentItemIndex != -1) {
        currentPage2.load(StringTable.getString(116), false, false, referer, postData);
      }
      return;
    }

    if (action.equals(StringTable.getString(115))) {
      // busy4 flips only if the view's list has entries, or if it is already on so it can be
      // turned off. Turning it on removes an entry. The menu closes in every case.
      if ((getList(currentPage2) != null && getList(currentPage2).size() > 0) || busy4) {
        busy4 = !busy4;
        if (busy4) {
          removeEntry(currentPage2, currentPage2.page);
        }
        inputActive = true;
      }
      if (currentPage2 != null) {
        currentPage2.menuOpen = false;
      }
      resetTopOffset();
      repaint();
      return;
    }

    if (action.equals(StringTable.getString(5))) {
      commandAction(creditsScreen, this); return;
    }
    if (action.equals(StringTable.getString(32))) {
      currentPage2.scrollToTop(); return;
    }
    if (action.equals(StringTable.getString(11))) {
      currentItemIndex = currentPage2.page.getItemIndex(currentPage2.selectedIndex);
      if (currentItemIndex == -1) { return; }
      currentPage2.load(StringTable.getString(27), false, false, referer, postData);
      return;
    }
    if (action.equals(StringTable.getString(43))) {
      commandAction(gameOverScreen, this); return;
    }
    if (action.equals(StringTable.getString(54))) {
      currentPage2.pageUp(); return;
    }
    if (action.equals(StringTable.getString(21))) {
      currentPage2.pageDown(); return;
    }

    if (action.equals(StringTable.getString(72))) {
      returnToBrowser(); return;
    }

    if (action.equals(StringTable.getString(105))) {
      toggleRotation(); repaint(); return;
    }

    int ni = 0;
    // The first group of actions needs an open engine.connection; the later ones only need engine.
    if (engine != null) {
      if (engine.fileBrowser != null) {
        if (action.equals(StringTable.getString(87))) {
          engine.fileBrowser.editSelected(); return;
        }
        if (action.equals(StringTable.getString(88))) {
          engine.fileBrowser.editSelectedAlternate(); return;
        }
        if (action.equals(StringTable.getString(89))) {
          FileBrowser.setEncoding(2); return;
        }
        if (action.equals(StringTable.getString(90))) {
          FileBrowser.setEncoding(1); return;
        }
        if (action.equals(StringTable.getString(91))) {
          FileBrowser.setEncoding(0); return;
        }
        if (action.equals(StringTable.getString(92))) {
          engine.fileBrowser.startNewFolder(); return;
        }
        if (action.equals(StringTable.getString(119))) {
          engine.fileBrowser.startNewFile(); return;
        }
        if (action.equals(StringTable.getString(93))) {
          engine.fileBrowser.startRename(); return;
        }
        if (action.equals(StringTable.getString(94))) {
          engine.fileBrowser.confirmDelete(); return;
        }
        if (action.equals(StringTable.getString(95))) {
          engine.fileBrowser.startCopy(); return;
        }
        if (action.equals(StringTable.getString(96))) {
          engine.fileBrowser.startMove(); return;
        }
        if (action.equals(StringTable.getString(97))) {
          engine.fileBrowser.executePending(); return;
        }
        if (action.equals(StringTable.getString(98))) {
          engine.fileBrowser.openAsPage(); return;
        }
        if (action.equals(StringTable.getString(99))) {
          engine.fileBrowser.viewImage(); return;
        }
        if (action.equals(StringTable.getString(118))) {
          engine.fileBrowser.refreshListing(); return;
        }
        if (action.equals(StringTable.getString(101))) {
          engine.fileBrowser.openMediaUrl(); return;
        }
      }
      if (action.equals(StringTable.getString(61))) {
        // For a local file document the URL is rebuilt as prefix + "/" + currentPath + currentUrl.
        // With path d/ and URL f this gives prefix/d/f; any other document keeps currentUrl
        // unchanged.
        Browser2.currentUrl = currentPage2.page.localFile
            ? (Browser2.fileUrlPrefix + "/" + Browser2.currentPath + Browser2.currentUrl)
            : Browser2.currentUrl;
        Browser2.openInBrowser();
        refreshLabels();
        return;
      }
      if (action.equals(StringTable.getString(15))) {
        openStartPage(); return;
      }
      if (action.equals(StringTable.getString(62))) {
        // Records the active document as currentPage before switching to mode 5; mode 12 below
        // does the same.
        currentPage = currentPage2.page;
        engine.setConnectionMode(5); return;
      }
      if (action.equals(StringTable.getString(63))) {
        engine.setConnectionMode(6); return;
      }
      // String 63 with a "2" suffix sets mode 6 on the connection and connects directly, without
      // setConnectionMode.
      if (action.equals(StringTable.getString(63) + "2")) {
        engine.fileBrowser.browseMode = 6; engine.fileBrowser.editSelected(); return;
      }
      if (action.equals(StringTable.getString(67))) {
        currentPage = currentPage2.page;
        engine.setConnectionMode(12); return;
      }
      if (action.equals(StringTable.getString(69))) {
        engine.setConnectionMode(2); return;
      }
      if (action.equals(StringTable.getString(71))) {
        busy2 = false;
        currentPage2.load(StringTable.getString(23), false, false, null, null);
        return;
      }
      if (action.equals(StringTable.getString(80))) {
        engine.downloader.initialPhase = false;
        commandAction(confirmCommand, this); return;
      }
      if (action.equals(StringTable.getString(82))) {
        // The resume flag that db.download reads (a ranged request after the part already saved).
        Browser2.loading = true;
        commandAction(confirmCommand, this); return;
      }
      if (action.equals(StringTable.getString(120))) {
        engine.setConnectionMode(15); return;
      }
      if (action.equals(StringTable.getString(81))) {
        engine.downloader.showHistory(); return;
      }
      if (action.equals(StringTable.getString(64))) {
        engine.initLoader();
        engine.loader.listener = this;
        engine.loader.start(); return;
      }
      if (action.equals(StringTable.getString(65))) {
        engine.initLoader();
        Browser2.wrapText = true;
        engine.loader.load(false, false); return;
      }
      if (action.equals(StringTable.getString(66))) {
        engine.initLoader();
        Browser2.wrapText = true;
        engine.loader.load(true, false); return;
      }
      if (action.equals(StringTable.getString(68))) {
        engine.initLoader();
        engine.loader.clear(); return;
      }
      if (action.equals(StringTable.getString(73))) {
        engine.initLoader();
        engine.loader.listener = this;
        engine.loader.save(); return;
      }
      if (action.equals(StringTable.getString(74))) {
        engine.initLoader();
        engine.loader.delete(); return;
      }
      if (action.equals(StringTable.getString(75))) {
        engine.initLoader();
        engine.loader.listener = this;
        engine.loader.rename(); return;
      }
      if (action.equals(StringTable.getString(77))) {
        engine.initLoader();
        // The listener is replaced with this canvas unless it is already the loader's
        // defaultListener.
        if (engine.loader.listener == null || engine.loader.listener != engine.loader.defaultListener) {
          engine.loader.listener = this;
        }
        engine.loader.copy(); return;
      }
      if (action.equals(StringTable.getString(78))) {
        engine.initLoader();
        engine.loader.close(); return;
      }
    }
    // Anything unmatched is loaded into the current view. The third flag is true here, while the
    // fixed loads above pass false.
    currentPage2.load(action, false, true, referer, postData);
  }


  /**
   * Does nothing while CacheManager.locked is set. The target index wraps, so with 3 views, index
   * 2 and idx -2 the index becomes 3 and wraps to 0. The outgoing view is saved into its old slot
   * before the new slot is read.
   */
  public final void setPage(int idx) {
    if (CacheManager.locked) { return; }
    int prev = activeViewIndex;
    activeViewIndex = (idx == -2) ? (activeViewIndex + 1) : idx;
    wrapStackIndex();
    if (currentPage2 != null && currentPage2.page != null) {
      currentPage2.rotation = rotation;
      currentPage2.page.savedScrollY = currentPage2.scrollY;
      currentPage2.page.savedScrollX = currentPage2.scrollX;
    }
    pageStack[prev] = currentPage2;
    activateCurrentPage();
    // If the activated view's rotation differs from the global rotation, debugMode2 is cleared.
    if (currentPage2 != null && currentPage2.rotation != rotation) {
      debugMode2 = false;
    }
  }


  /**
   * An empty slot gets a new blank view that shows the intro message.
   */
  private void loadCurrentPage() {
    if (pageStack[activeViewIndex] != null) {
      currentPage2 = pageStack[activeViewIndex];
    } else {
      createBlankPage(true);
    }
  }


  /**
   * Restores both the current and the target scroll from the document, so the view starts at its
   * saved position. URLs starting with string 9, or equal to string 83 or 69, are reloaded; all
   * others are only refreshed. A view without a document keeps an empty URL string and is tested
   * the same way.
   */
  private void activateCurrentPage() {
    loadCurrentPage();
    if (currentPage2 != null) {
      String urlStr = "";
      currentPage2.needsLayout = true;
      if (currentPage2.page != null) {
        CacheManager cm = currentPage2.page;
        currentPage2.scrollY = cm.savedScrollY;
        currentPage2.targetScrollY = cm.savedScrollY;
        currentPage2.targetScrollX = cm.savedScrollX;
        currentPage2.scrollX = cm.savedScrollX;
        urlStr = cm.getUrl();
      }
      if (urlStr.startsWith(StringTable.getString(9))
          || urlStr.equals(StringTable.getString(83))
          || urlStr.equals(StringTable.getString(69))) {
        currentPage2.reload();
      } else {
        currentPage2.refresh();
      }
      currentPage = currentPage2.page;
    }
  }


  /**
   * Stores the outgoing view and appends a new slot at the old length. For example, a length of 2
   * makes the new index 2 and the array length 3. With intro true the blank view shows the message
   * and is not refreshed; with false it is refreshed and becomes currentPage.
   */
  private void pushNewPage(boolean intro) {
    if (CacheManager.locked) { return; }
    int prev = activeViewIndex;
    if (currentPage2 != null && currentPage2.page != null) {
      currentPage2.rotation = rotation;
      CacheManager cm = currentPage2.page;
      cm.savedScrollY = currentPage2.scrollY;
      cm.savedScrollX = currentPage2.scrollX;
    }
    pageStack[prev] = currentPage2;
    activeViewIndex = pageStack.length;
    AppUtil[] temp = new AppUtil[activeViewIndex + 1];
    System.arraycopy(pageStack, 0, temp, 0, pageStack.length);
    pageStack = temp;
    createBlankPage(intro);
    if (currentPage2 != null && !intro) {
      currentPage2.refresh();
      currentPage = currentPage2.page;
    }
  }


  /**
   * Builds a view sized to the rotated screen, placed below topMargin and tagged with its slot
   * index, then stores it in that slot.
   */
  private void createBlankPage(boolean intro) {
    currentPage2 = null;
    currentPage2 = new AppUtil(this, getRotatedWidth(), getRotatedHeight(), 0, topMargin, 4, 4, false, activeViewIndex);
    pageStack[activeViewIndex] = currentPage2;
    if (intro) {
      showMessage(StringTable.getString(48));
    }
  }


  /**
   * Reads the link at the view's selected index; a null link opens nothing. The new view loads it
   * with requestInfo[4] and requestInfo[3] as arguments. Any exception ends the call silently, and
   * if it comes after pushNewPage the blank view stays open.
   */
  private void openHistoryEntry(CacheManager cm) {
    if (CacheManager.locked) { return; }
    if (cm != null && cm.requestInfo != null) {
      try {
        String url;
        if ((url = cm.getLinkUrl(cm.view.selectedIndex)) == null) { return; }
        pushNewPage(true);
        currentPage2.load(url, false, true, (String) cm.requestInfo[4], (String) cm.requestInfo[3]);
      } catch (Exception e) {
      }
    }
  }


  /**
   * Moves to the previous view, wrapping from 0 to the last, then removes the old slot and
   * renumbers tabIndex. For example, with [A,B,C] and index 1, A becomes active, B is removed, and
   * the stack becomes [A,C] with tabIndex 0 and 1.
   */
  private void closeCurrentPage() {
    if (CacheManager.locked || pageStack.length <= 1) { return; }
    int prev = activeViewIndex;
    activeViewIndex--;
    wrapStackIndex();
    loadCurrentPage();
    pageStack[prev] = null;
    pageStack = removePageAt(pageStack, prev);
    for (int i = 0; i < pageStack.length; i++) {
      pageStack[i].tabIndex = i;
    }
    wrapStackIndex();
    activateCurrentPage();
  }


  // Returns a copy without the element at idx; the input array is shifted in place first.
  private static AppUtil[] removePageAt(AppUtil[] arr, int idx) {
    // Returns arr unchanged if it is null, has one element or idx is out of range. For example,
    // [A,B,C] with idx 0 turns arr into [B,C,C], and the result is [B,C].
    if (arr != null && arr.length > 1 && idx >= 0 && idx < arr.length) {
      int count = arr.length - idx - 1;
      AppUtil[] result = new AppUtil[arr.length - 1];
      if (count > 0) {
        System.arraycopy(arr, idx + 1, arr, idx, count);
      }
      System.arraycopy(arr, 0, result, 0, result.length);
      return result;
    }
    return arr;
  }


  /**
   * An index past the end wraps to 0 and a negative index wraps to the last slot; any other index
   * is left as is.
   */
  private void wrapStackIndex() {
    if (activeViewIndex >= pageStack.length) { activeViewIndex = 0; return; }
    if (activeViewIndex >= 0) { return; }
    activeViewIndex = pageStack.length - 1;
  }


  /**
   * Shown only when more than one view is open. The list type is Choice.IMPLICIT. A view without a
   * document gets the default name, and the fallback icon depends on whether the URL starts with
   * "op:". Its commands go to this canvas's commandAction.
   */
  private void showTabList() {
    if (pageStack == null || pageStack.length <= 1) { return; }
    String title = AppUtil.getString(ColorPickerListener.textBase + 273);
    choiceList = new List(title, List.IMPLICIT);
    for (int i = 0; i < pageStack.length; i++) {
      String name = AppUtil.getString(ColorPickerListener.textBase + 250);
      Image icon = null;
      if (pageStack[i] != null && pageStack[i].page != null) {
        name = pageStack[i].page.getTitle();
        icon = pageStack[i].page.icon;
      }
      if (icon == null) {
        icon = AppUtil.loadImage(pageStack[i] != null && pageStack[i].page != null
            && pageStack[i].page.getUrl().startsWith("op:") ? "/om" : "/df.png");
      }
      choiceList.append(name, icon);
    }
    choiceList.addCommand(cancelTabCommand);
    choiceList.addCommand(cmdDelete);
    choiceList.setCommandListener(this);
    Browser2.show(choiceList);
  }


  public final void returnToBrowser() {
    // Clears the fake display's current screen and silences audio through the browser.
    display.setCurrent(null);
    browser.silenceAudio(true);
  }


  /**
   * Writes the current input text into slot 4 of the pending entry before moving it. When the
   * source comes before the target, the target drops by one because removing the source shifts
   * later entries down; for example, src 2 and target 5 becomes 4.
   */
  private void applyEdit(int targetPos) {
    Object[] entry;
    if ((entry = AppUtil.getStoredEntry(lastKey2)) != null) {
      entry[4] = CacheManager.inputText;
      int src = lastKey2;
      if (src < targetPos) {
        targetPos--;
      }
      AppUtil.moveEntry(entry, src, targetPos);
      CacheManager.editMode = false;
      lastKey2 = -1;
      AppUtil.entriesChanged = true;
      showMessage(StringTable.getString(18));
    }
  }


  /**
   * Remembers the entry to move and turns on the shared edit mode until applyEdit runs.
   */
  private void beginEdit() {
    lastKey2 = AppUtil.toEntryIndex(currentItemIndex);
    CacheManager.editMode = true;
  }


  private void appendClipboardEntry(Object[] entry) {
    if (entry == null) { return; }
    String text = (String) entry[1];
    if (CacheManager.inputHistory == null) {
      CacheManager.inputHistory = new Vector<>();
    }
    // The previous text is pushed before entry[1] is appended, so popInputText can undo each
    // append in turn.
    CacheManager.inputHistory.addElement(CacheManager.inputText);
    CacheManager.inputText = CacheManager.inputText + text;
    showMessage(StringTable.getString(18));
  }


  /**
   * Restores the text saved before the last append; with no history the input becomes
   * Browser2.pathSeparator.
   */
  public final void popInputText() {
    if (CacheManager.inputHistory == null || CacheManager.inputHistory.isEmpty()) {
      CacheManager.inputText = Browser2.pathSeparator;
    } else {
      CacheManager.inputText = CacheManager.inputHistory.lastElement().toString();
      CacheManager.inputHistory.removeElementAt(CacheManager.inputHistory.size() - 1);
    }
    showMessage(StringTable.getString(18));
  }


  /**
   * Opens a numeric box (TextField.NUMERIC) of up to 5 characters, titled with the page range, for
   * example "1...7". currentDisplay keeps the paged box so the box's commands can act on it when
   * they come back to this canvas.
   */
  private void showTextPrompt(PagedTextBox box) {
    int pages = box.pageCount;
    currentDisplay = box;
    addressBox = new TextBox(
        new StringBuffer().append("1...").append(pages).toString(),
        "", 5, 2);
    addressBox.addCommand(confirmScreen);
    addressBox.addCommand(aboutScreen);
    addressBox.setCommandListener(this);
    Browser2.show(addressBox);
  }


    /**
     * Routing happens in stages. MultiME sees the command first, then hasShadow may swallow it,
     * then screen-specific blocks run, and each either returns or falls into the shared dispatch
     * on the command. SoftKey values are compared with and passed as Command here, so each fires
     * exactly like a Command. Recursive calls re-enter this method with aboutScreen to reuse the
     * normal close path.
     */
    public void commandAction(Command command, Displayable screen) {
        // A true result from previewCommandAction means the command was consumed, and nothing here
        // runs.
        if (!MultiME.previewCommandAction(this, command, screen)) {
            if (this.hasShadow) {
                this.hasShadow = false;
            } else {
                int selectedIndex;
                PagedTextBox textBox;
                // Any command except cmdDelete applies the selected row with setPage, if a row is
                // selected. The list is then discarded.
                if (screen == this.choiceList) {
                    Browser2.show(this);
                    if (command != cmdDelete && (selectedIndex = this.choiceList.getSelectedIndex()) != -1) {
                        this.setPage(selectedIndex);
                    }

                    Browser2.show(this);
                    this.choiceList = null;
                    return;
                }

                // Only cancelTabCommand and cmdDelete are handled here. Other commands on this
                // editor reach the PagedTextBox block below, because the field is a PagedTextBox.
                if (screen == this.defaultRule) {
                    if (command == cancelTabCommand) {
                        addBookmark(this.defaultRule.getString());
                        this.showBookmarks(this.currentDisplay);
                        return;
                    }

                    if (command == cmdDelete) {
                        Browser2.show(this.bookmarkList);
                        return;
                    }
                } else if (screen instanceof List && screen == this.bookmarkList) {
                    // When the list is empty the index is -1. The SELECT branch checks for this,
                    // but cmdRemove passes it on unchanged.
                    selectedIndex = ((List) screen).getSelectedIndex();
                    // Selecting a row saves that entry as a bookmark. The change is written out at
                    // once if Browser2.dirty is set.
                    if (command == List.SELECT_COMMAND) {
                        if (selectedIndex != -1) {
                            this.insertBookmark(this.bookmarkList.getString(selectedIndex));
                            if (Browser2.dirty) {
                                AppUtil.saveChanges();
                            }
                        }
                    } else {
                        if (command == this.closeCommand) {
                            this.showNewBookmarkForm();
                            return;
                        }

                        if (command == this.cmdRemove) {
                            this.deleteBookmark(selectedIndex);
                            return;
                        }

                        // Closing the list flushes pending changes first, then drops the list and
                        // its commands, so the next showing builds them again.
                        if (command == cmdDelete) {
                            if (Browser2.dirty) {
                                AppUtil.saveChanges();
                            }

                            this.closeCommand = null;
                            this.cmdRemove = null;
                            this.bookmarkList = null;
                            Browser2.show(this.currentDisplay);
                            return;
                        }

                        Browser2 owner;
                        byte connectionMode;
                        // Only cmdSelect and settingsCommand reach the engine. cmdSelect first
                        // snapshots the current page. Any other command is ignored.
                        if (command == cmdSelect) {
                            if (this.currentPage2 != null) {
                                this.currentPage = this.currentPage2.page;
                            }

                            owner = this.engine;
                            connectionMode = 13;
                        } else {
                            if (command != settingsCommand) {
                                return;
                            }

                            owner = this.engine;
                            connectionMode = 14;
                        }

                        owner.setConnectionMode(connectionMode);
                    }

                    return;
                }

                int listIndex;
                // Selection and clipboard commands call removeFormCommands and then
                // addScreenCommands after changing state, so the command set matches the new
                // selection or clipboard.
                if (screen instanceof PagedTextBox) {
                    textBox = (PagedTextBox) screen;
                    if (command == backCommand) {
                        textBox.beginSelection();
                        removeFormCommands(textBox);
                        this.addScreenCommands(textBox);
                    } else if (command == backCommand2) {
                        textBox.clearSelection();
                        removeFormCommands(textBox);
                        this.addScreenCommands(textBox);
                    } else if (command == forwardCommand) {
                        textBox.copySelection();
                        removeFormCommands(textBox);
                        this.addScreenCommands(textBox);
                    } else if (command == cmdHome) {
                        textBox.pasteClipboard();
                    } else if (command == clearCommand) {
                        PagedTextBox.clearClipboard();
                        removeFormCommands(textBox);
                        this.addScreenCommands(textBox);
                    } else if (command == aboutScreen) {
                        textBox.clearSelection();
                        if (AppUtil.fullScreen) {
                            this.setFullScreenMode(true);
                        }

                        if (Browser2.pendingReturn) {
                            Browser2.pendingReturn = false;
                            Browser2.show(this);
                            return;
                        }

                        this.currentDisplay = null;
                    } else {
                        // Paging, statistics, bookmark and prompt commands return at once, so the
                        // shared dispatch never sees them.
                        if (command == bookmarkCommand) {
                            textBox.nextPage();
                            return;
                        }

                        if (command == exportCommand) {
                            textBox.previousPage();
                            return;
                        }

                        if (command == exitCommand2) {
                            textBox.commitPage();
                            // The alert returns to this same text box, reporting the character
                            // count and the position as page/pageCount.
                            Browser2.showAlert(AppUtil.getString(ColorPickerListener.textBase + 60), AppUtil.getString(ColorPickerListener.textBase + 188) + textBox.getText().length() + "\n" + AppUtil.getString(ColorPickerListener.textBase + 189) + textBox.page + "/" + textBox.pageCount, textBox);
                            return;
                        }

                        if (command == optionsCommand) {
                            this.showBookmarks(textBox);
                            return;
                        }

                        if (command == exitCommand) {
                            textBox.commitPage();
                            this.showTextPrompt(textBox);
                            return;
                        }
                    }

                    // The page is committed before the form opens, so the form reads the text as
                    // edited.
                    if (command == cmdSelect) {
                        textBox.commitPage();
                        this.showForm(textBox);
                        return;
                    } else if (command == aboutCommand) {
                        textBox.commitPage();
                        // The whole text is copied as a char array, so later edits to the box do
                        // not change what gets processed.
                        CacheManager.pendingText = textBox.getText().toCharArray();
                        Browser2.processPendingText(false);
                    }
                } else if (screen == this.addressBox && this.currentDisplay != null) {
                    if (command == confirmScreen) {
                        try {
                            this.currentDisplay.setPage(Integer.parseInt(this.addressBox.getString()));
                        } catch (NumberFormatException ignored) {
                        }
                    }

                    this.addressBox = null;
                    Browser2.show(this.currentDisplay);
                    return;
                }

                // The loader is restarted only when CacheManager.pendingText holds text.
                // initLoader must create engine.loader before start is called on it.
                if (command == homeButton) {
                    if (CacheManager.pendingText != null) {
                        this.engine.initLoader();
                        this.engine.loader.start(true, true);
                    }
                } else if (command == activeMenu) {
                    if (this.engine.loader != null) {
                        this.engine.loader.editScreen = null;
                    }

                    if (this.engine.fileBrowser != null) {
                        this.engine.fileBrowser.browseMode = 9;
                        this.engine.fileBrowser.reload();
                    } else {
                        Browser2.textMode = false;
                        Browser2.pendingReturn = false;
                        CacheManager.pendingText = null;
                        this.commandAction(aboutScreen, this);
                    }
                }

                // Snapshot of the active page shared by the branches below. It is null whenever
                // currentPage2 is null.
                CacheManager page = this.currentPage2 == null ? null : this.currentPage2.page;
                if (command == battleScreen) {
                    this.engine.downloader.startDownload(this.engine.downloader.savePath);
                    return;
                } else if (command == addressButton) {
                    this.engine.downloader.finishDownload();
                    return;
                } else if (command == helpButton) {
                    db.notifyDone();
                    return;
                } else if (command != closeButton2 && command != defaultSoftAction && command != helpScreen) {
                    // Layers are checked from the top down. Only the first non-null layer receives
                    // event 8, so a lower layer never sees it while a higher one exists.
                    if (command == addressWidget) {
                        if (this.pageLayerTop != null) {
                            this.pageLayerTop.handleInput(8, 0);
                        } else if (this.certPage != null) {
                            this.certPage.handleInput(8, 0);
                        } else if (this.backButton != null) {
                            this.backButton.handleInput(8, 0);
                        } else if (this.menuPanel != null) {
                            this.menuPanel.handleInput(8, 0);
                        } else if (this.closeButton != null) {
                            this.closeButton.handleInput(8, 0);
                        } else if (this.exitButton != null) {
                            this.exitButton.handleInput(8, 0);
                        } else if (this.confirmPanel != null) {
                            this.confirmPanel.handleInput(8, 0);
                        } else if (this.activePage != null) {
                            this.activePage.handleInput(8, 0);
                        } else if (this.cachedPage != null) {
                            this.cachedPage.handleInput(8, 0);
                        } else if (this.helpButton2 != null) {
                            this.helpButton2.handleInput(8, 0);
                        } else if (this.backgroundTab != null) {
                            this.backgroundTab.handleInput(8, 0);
                        }
                    } else if ((command == errorWidget || command == confirmCommand) && this.currentPage2 != null && page != null) {
                        this.currentPage2.resubmit = true;
                        this.currentPage2.load(page.getUrl(), false, false, null, CacheManager.encodeForm(page.formItems, null));
                    } else if (command == linkWidget) {
                        if (page != null && this.currentPage2 != null) {
                            if (page.resetAction) {
                                this.resetState();
                                this.showMessage(StringTable.getString(48));
                            } else if (page.deleteAction) {
                                AppUtil.clearItem(this.currentItemIndex);
                                this.showMessage(StringTable.getString(36));
                            } else if (page.saveAction) {
                                AppUtil.storeItem(this.currentItemIndex);
                                this.showMessage(StringTable.getString(18));
                            } else if (page.loadAction) {
                                // The load is skipped while the cache is busy reading or writing.
                                // The command then does nothing.
                                if (!CacheManager.busyReading && !CacheManager.busyWriting) {
                                    this.finishLoad(this.currentPage2);
                                }
                            } else if (page.playAction) {
                                if (this.currentPage2 != null) {
                                    this.currentPage2.restore();
                                }

                                // SoundPlayer runs with mode 7 on its own thread, so this handler
                                // returns without waiting.
                                Thread worker = new Thread(new SoundPlayer(this, 7));
                                worker.start();
                            } else if (page.smsAction) {
                                if (this.currentPage2 != null) {
                                    this.currentPage2.restore();
                                }

                                (new SmsSender(this, this.smsNumber, this.smsText, true)).start2();
                            }
                        }
                    } else {
                        // busy2 is cleared first. Pages flagged reset or delete both show message
                        // 36, save shows message 18, and any other page is restored.
                        if (command == imageWidget && this.currentPage2 != null) {
                            this.busy2 = false;
                            if (this.currentPage2 != null && this.currentPage2.page != null && this.currentPage2.page.resetAction) {
                                this.showMessage(StringTable.getString(36));
                            } else if (this.currentPage2 != null && this.currentPage2.page != null && this.currentPage2.page.deleteAction) {
                                this.showMessage(StringTable.getString(36));
                            } else if (this.currentPage2 != null && this.currentPage2.page != null && this.currentPage2.page.saveAction) {
                                this.showMessage(StringTable.getString(18));
                            } else {
                                this.currentPage2.restore();
                            }
                        } else if (command == loadScreen && this.currentPage2 != null && page != null) {
                            // Nothing happens when there is no item at the selected index.
                            FormItem item = this.currentPage2.itemAt(this.currentPage2.selectedItem);
                            if (item == null) {
                                return;
                            }

                            String url = item.url;
                            String query = CacheManager.encodeForm(page.formItems, item);
                            // The item's own url wins. When it is null, the page's baseUrl is
                            // used. baseUrl is also passed as the fourth argument, and the query
                            // includes the selected item.
                            this.currentPage2.load(url == null ? page.baseUrl : url, false, true, page.baseUrl, query);
                        } else if (command == backAction && this.currentPage2 != null) {
                            if (SoundPlayer.active) {
                                SoundPlayer.setActive(false);
                            }

                            this.currentPage2.cancelLoad();
                            this.repaintBody();
                            this.repaintFooter();
                        } else if (command != creditsScreen && (command != aboutScreen || !(screen instanceof TextBox))) {
                            if (command == aboutMenu && this.browser != null) {
                                this.browser.shutdown(false);
                                return;
                            }

                            if (command == gameOverScreen) {
                                if (this.currentPage2 != null) {
                                    this.currentPage2.refresh();
                                }
                            } else {
                                List list;
                                // These four commands accept the screen that raised them. target
                                // defaults to the canvas, and each input type below may change it
                                // or return early.
                                if (command == confirmScreen || command == List.SELECT_COMMAND || command == helpWidget || command == footerWidget) {
                                    Displayable target = this;
                                    if (screen instanceof NumericTextBox && this.currentPage2 != null) {
                                        NumericTextBox numericBox;
                                        if ((numericBox = (NumericTextBox) screen) == null || numericBox.validator == null) {
                                            return;
                                        }

                                        // The typed string becomes the validator's value, and its
                                        // wrapped text is cleared.
                                        numericBox.validator.value = numericBox.getString();
                                        numericBox.validator.wrappedText = null;
                                        if (numericBox.validator.url != null && numericBox.validator.url.equals("search:///")) {
                                            this.rightMenu = numericBox.validator;
                                            FormItem[] items = new FormItem[]{this.rightMenu};
                                            Object unusedForm = null;
                                            String query = CacheManager.encodeForm(items, null);
                                            String searchQuery = query + "&source=" + AppUtil.sourceId;
                                            this.currentPage2.load("search:///", false, true, null, searchQuery);
                                        }

                                        // With alerts on, an info alert is shown for 100 ms. A
                                        // SoundPlayer task with mode 4 is handed the box and
                                        // scheduled 50 ms later. submit is not called on this
                                        // path.
                                        if (AppUtil.showAlerts) {
                                            Alert alert;
                                            (alert = new Alert("Pocket Web", AppUtil.getString(23), null, AlertType.INFO)).setTimeout(100);
                                            this.display.setCurrent(alert, (Displayable) target);
                                            SoundPlayer task;
                                            (task = new SoundPlayer(this, 4)).textBox = numericBox;
                                            this.alertTimer.schedule(task, 50L);
                                            return;
                                        }

                                        this.currentPage2.submit(numericBox.validator);
                                    } else if (screen instanceof OptionList) {
                                        OptionList optionList;
                                        // For a multiple-choice list of kind 's', all checked
                                        // flags are copied into the item.
                                        if ((optionList = (OptionList) screen).item.kind == 's' && optionList.item.multiple) {
                                            boolean[] flags = new boolean[optionList.size()];
                                            optionList.getSelectedFlags(flags);
                                            optionList.item.setSelection(flags);
                                        } else if (!optionList.item.multiple && optionList.item.optionCount > 50 && optionList.getSelectedIndex() == optionList.size() - 1) {
                                            command = helpWidget;
                                        } else if (command != helpWidget) {
                                            optionList.item.selectOption(optionList.getSelectedIndex());
                                        }

                                        optionList.item.wrappedText = null;
                                        if (command == helpWidget) {
                                            FormItem item = optionList.item;
                                            FormItem option = item;
                                            // Pages wrap around. With 3 option label pages and
                                            // currentPage 2, the next page is (2+1)%3 = 0, and the
                                            // list reopens at its first row.
                                            item.currentPage = (item.currentPage + 1) % option.optionLabels.length;
                                            option.openOptionList(this, 0);
                                            return;
                                        }

                                        if (this.currentPage2 != null && optionList != null) {
                                            this.currentPage2.submit(optionList.item);
                                        }
                                    } else if (screen instanceof List) {
                                        if ((list = (List) screen) == null) {
                                            return;
                                        }

                                        if ((listIndex = list.getSelectedIndex()) != -1 && this.addressField != null) {
                                            this.addressField.setString(list.getString(listIndex));
                                        }

                                        this.newCommand = null;
                                        target = this.addressField;
                                    } else if (screen instanceof TextBox) {
                                        TextBox box;
                                        if ((box = (TextBox) screen) == null) {
                                            return;
                                        }

                                        String text;
                                        if (!(text = box.getString()).equals("www.") && text.length() >= 4) {
                                            this.addToHistory(text);
                                            if (this.currentLink != null) {
                                                this.currentLink.value = text;
                                                this.currentLink.wrappedText = null;
                                            }

                                            this.showMessage("0/" + text);
                                        }

                                        // With alerts on, a 50 ms info alert is shown before the
                                        // target. This returns before full-screen mode is
                                        // restored.
                                        if (AppUtil.showAlerts) {
                                            Alert alert;
                                            (alert = new Alert("Pocket Web", AppUtil.getString(23), null, AlertType.INFO)).setTimeout(50);
                                            this.display.setCurrent(alert, (Displayable) target);
                                            return;
                                        }
                                    } else if (this.currentPage2 != null && page != null && page.closable) {
                                        this.currentPage2.restore();
                                    }

                                    // Full-screen mode is restored before showing the target,
                                    // because the input screens run in normal mode.
                                    if (AppUtil.fullScreen) {
                                        this.setFullScreenMode(true);
                                    }

                                    if (this.display != null) {
                                        Browser2.show((Displayable) target);
                                    }
                                } else if (command == this.newCommand) {
                                    if (screen instanceof List && (list = (List) screen).size() != 0 && (listIndex = list.getSelectedIndex()) != -1) {
                                        try {
                                            // The history list shows history2 newest first, so row
                                            // i maps to element size - i - 1. For example, with 5
                                            // entries, row 0 removes element 4. The list row and
                                            // the stored history are then updated to match.
                                            this.history2.removeElementAt(this.history2.size() - listIndex - 1);
                                            list.delete(listIndex);
                                            AppUtil.saveHistory(this.history2);
                                        } catch (ArrayIndexOutOfBoundsException ignored) {
                                        }

                                        this.showHistoryList();
                                    }
                                } else if (command == aboutScreen) {
                                    // While the page waits on a pending action, going back is
                                    // refused with message 83.
                                    if (page != null && this.currentPage2 != null && page.waiting) {
                                        this.showMessage(StringTable.getString(83));
                                        return;
                                    }

                                    // Link focus is cleared before any back handling, so no link
                                    // stays selected.
                                    CacheManager.linkActive = false;
                                    CacheManager.linkIndex = -1;
                                    if (page != null && this.currentPage2 != null && page.closable && !this.hasOverlay && !this.busy3) {
                                        // Unless Browser2.persistent is set, leaving the page
                                        // whose address is string 60 followed by "2" resets
                                        // frameCount and drops the engine dialog.
                                        if (this.currentPage2.page != null && this.currentPage2.page.getUrl().equals(StringTable.getString(60) + "2") && !Browser2.persistent) {
                                            frameCount = 0;
                                            this.engine.downloader = null;
                                        }

                                        this.currentPage2.restore();
                                    } else if (!this.hasOverlay && !this.busy3) {
                                        if (AppUtil.fullScreen) {
                                            this.setFullScreenMode(true);
                                        }

                                        if (this.display != null) {
                                            Browser2.show(this);
                                        }
                                    } else {
                                        this.resetPanels();
                                    }
                                } else if (command == closeMenu) {
                                    this.showHistoryList();
                                } else if (command == aboutWidget) {
                                    if (this.addressField != null && this.display != null && this.display.getCurrent() == this.addressField) {
                                        this.addressField.setString("www.");
                                    } else if (this.currentPage2 != null) {
                                        Browser2.state = 0;
                                        Browser2.mode = 0;
                                        AppUtil.pageScrollY = 0;
                                        AppUtil.pageScrollX = 0;
                                        this.cleanupCaches();
                                        System.gc();
                                        this.currentPage2.load(StringTable.getString(70), false, false, null, null);
                                    }
                                } else if (command == statusScreen && this.currentPage2 != null && this.currentPage2.page != null) {
                                    // Copies Browser2.baseUrl into the shared clipboard used by
                                    // the paged editors.
                                    PagedTextBox.clipboard = Browser2.baseUrl;
                                }
                            }
                        } else if (!(screen instanceof TextBox) && !(screen instanceof OptionList)) {
                            if (screen instanceof List && this.display != null) {
                                this.newCommand = null;
                                Browser2.show(this.addressField);
                            } else if (this.currentPage2 != null) {
                                // A page left waiting on a pending action is cancelled here. Edit
                                // state is cleared, then the action's code decides which screen to
                                // return to.
                                if (this.currentPage2.page != null && this.currentPage2.page.waiting) {
                                    this.currentPage = null;
                                    AppUtil.focusIndex = -1;
                                    if (this.engine.loader != null) {
                                        this.engine.loader.editScreen = null;
                                    }

                                    Browser2.textMode = false;
                                    Browser2.pendingReturn = false;
                                    this.currentPage2.page.waiting = false;
                                    // Code 1 reopens the dialog and keeps the connection. Codes 7,
                                    // 12, 13 and 9 show their screen, clear the connection and
                                    // restore the page. Code 15 clears it and shows message 114.
                                    if (this.engine.fileBrowser.browseMode == 1) {
                                        this.engine.downloader.appendNameToPath(null);
                                        return;
                                    }

                                    if (this.engine.fileBrowser.browseMode == 7) {
                                        if (this.engine.loader != null && this.engine.loader.backScreen != null) {
                                            Browser2.show(this.engine.loader.backScreen);
                                        }

                                        this.engine.fileBrowser = null;
                                        this.currentPage2.restore();
                                        return;
                                    }

                                    if (this.engine.fileBrowser.browseMode == 12) {
                                        if (this.engine.loader != null && this.engine.loader.optionsScreen != null) {
                                            Browser2.show(this.engine.loader.optionsScreen);
                                        }

                                        this.engine.fileBrowser = null;
                                        this.currentPage2.restore();
                                        return;
                                    }

                                    if (this.engine.fileBrowser.browseMode == 13) {
                                        Browser2.show(this.bookmarkList);
                                        this.engine.fileBrowser = null;
                                        this.currentPage2.restore();
                                        return;
                                    }

                                    if (this.engine.fileBrowser.browseMode == 9) {
                                        if (this.engine.loader != null && this.engine.loader.editScreen != null) {
                                            Browser2.show(this.engine.loader.editScreen);
                                        }

                                        this.currentDisplay = null;
                                        this.engine.fileBrowser = null;
                                        this.currentPage2.restore();
                                        return;
                                    }

                                    if (this.engine.fileBrowser.browseMode == 15) {
                                        this.engine.fileBrowser = null;
                                        Browser2.mainCanvas.showMessage(StringTable.getString(114));
                                        return;
                                    }
                                }

                                // Reached when no waiting code matched, or when the page was not
                                // waiting. Either way the page is restored.
                                this.currentPage2.restore();
                            }
                        } else {
                            if (AppUtil.fullScreen) {
                                this.setFullScreenMode(true);
                            }

                            if (this.display != null) {
                                Browser2.show(this);
                            }
                        }
                    }
                } else if (this.hasOverlay) {
                    this.commandAction(aboutScreen, screen);
                } else {
                    if (command == defaultSoftAction) {
                        this.showBottomPanel(true);
                    } else if (command == helpScreen) {
                        // helpScreen shows the error panel when the page address equals string 36.
                        // Otherwise it shows the top panel.
                        if (this.currentPage2 != null && this.currentPage2.page != null && this.currentPage2.page.getUrl().equals(StringTable.getString(36))) {
                            this.showErrorPanel(true);
                        } else {
                            this.showTopPanel(true);
                        }
                    } else if (command == closeButton2) {
                        this.showStartPanel(true);
                    }

                    // After any panel command, lastMenu is set to aboutScreen.
                    this.lastMenu = aboutScreen;
                }

                // Runs for every command that did not return early, so the soft-key labels follow
                // the new state.
                this.updateSoftKeys();
            }
        }
    }


    /**
     * Records the current page and the editor before switching the engine to connection mode 9.
     */
    private void showForm(PagedTextBox box) {
        if (this.currentPage2 != null) {
            this.currentPage = this.currentPage2.page;
        }

        this.currentDisplay = box;
        this.engine.setConnectionMode(9);
    }


    /**
     * Strips the selection, clipboard and close commands, so addScreenCommands can add back the
     * set that matches the box's state. Removing a command the box lacks has no effect under MIDP.
     */
    private static void removeFormCommands(PagedTextBox box) {
        box.removeCommand(confirmScreen);
        box.removeCommand(aboutScreen);
        box.removeCommand(backCommand);
        box.removeCommand(forwardCommand);
        box.removeCommand(backCommand2);
        box.removeCommand(clearCommand);
        box.removeCommand(cmdHome);
        box.removeCommand(closeMenu);
        box.removeCommand(aboutWidget);
    }


	/**
	 * When Browser2.ready is set, the three NumericTextBox tests together cover every case, so
	 * exactly one group of navigation commands is added: an empty unsigned value adds back, any
	 * non-empty value adds home and clear, and an empty signed value adds forward and the second
	 * back.
	 */
	public final void addScreenCommands(PagedTextBox textbox) {
		if (Browser2.ready) {
			if (!PagedTextBox.isSelecting() && PagedTextBox.getClipboard().equals("")) {
				textbox.addCommand(backCommand);
			} else if (!PagedTextBox.getClipboard().equals("")) {
				textbox.addCommand(cmdHome);
				textbox.addCommand(clearCommand);
			} else if (PagedTextBox.isSelecting() && PagedTextBox.getClipboard().equals("")) {
				textbox.addCommand(forwardCommand);
				textbox.addCommand(backCommand2);
			}
		}
		// The defaultRule box gets only its own two commands and skips the shared confirm, about
		// and options commands.
		if (textbox == defaultRule) {
			textbox.addCommand(cancelTabCommand);
			textbox.addCommand(cmdDelete);
			return;
		}
		textbox.addCommand(confirmScreen);
		textbox.addCommand(aboutScreen);
		if (Browser2.optionsEnabled) {
			textbox.addCommand(optionsCommand);
		}
		// Only the address field gets the widget command and, when the history has entries, the
		// history command.
		if (textbox != addressField) {
			return;
		}
		textbox.addCommand(aboutWidget);
		if (history2 != null && history2.size() > 0) {
			textbox.addCommand(closeMenu);
		}
	}


	private void addToHistory(String url) {
		if (history2 == null) {
			history2 = new Vector();
		}
		// The size check runs before the duplicate is removed and before the add. At 31 entries
		// the oldest entry is dropped and the new URL is appended, giving 31 again. If the URL was
		// already present, the list ends at 30.
		if (history2.size() > 30) {
			history2.removeElement(history2.firstElement());
		}

		// An existing URL is moved to the end, not stored twice, so the last element is always the
		// most recent visit.
		if (history2.contains(url)) {
			history2.removeElement(url);
		}

		history2.addElement(url);
		
		// The whole vector is saved after every addition.
		AppUtil.saveHistory(history2);
	}


	/**
	 * Prepares the URL entry screen and shows it. In www mode a new box comes from createAddressField.
	 * Otherwise the existing addressField is reused, so it must already exist.
	 */
	public final void showMainScreen() {
		if (AppUtil.fullScreen) {
			setFullScreenMode(false);
		}

		if (AppUtil.wwwMode) {
			addressField = createAddressField();
		} else {
			// The commands that addScreenCommands may have added earlier are removed first, so
			// adding them again does not leave duplicates on the reused box.
			addressField.removeCommand(confirmScreen);
			addressField.removeCommand(aboutScreen);
			addressField.removeCommand(closeMenu);
			addressField.removeCommand(aboutMenu);
			addressField.removeCommand(aboutWidget);
		}

		removeFormCommands(addressField);
		addScreenCommands(addressField);
		addMenuCommand(addressField);
		addressField.setCommandListener(this);

		addressField.setString("www.");

		Browser2.show(addressField);
	}


	/**
	 * Does nothing visible when there is no history vector. Otherwise it lists URLs from the
	 * newest to the oldest by walking the vector backwards.
	 */
	private void showHistoryList() {
		if (AppUtil.fullScreen) {
			setFullScreenMode(false);
		}

		List list = new List(AppUtil.getString(6), List.IMPLICIT);
		if (history2 != null) {
			for (int i = history2.size() - 1; i >= 0; i--) {
				list.append((String) history2.elementAt(i), null);
			}
			list.setSelectCommand(confirmScreen);
			list.addCommand(creditsScreen);
			// A new Command is created for each list, and the field keeps this latest instance.
			list.addCommand(newCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 59), Command.SCREEN, 1));
			addMenuCommand(list);
			list.setCommandListener(this);
			Browser2.show(list);
		}
	}


	/**
	 * Ignores a null screen, and adds the menu command only when AppUtil.hasMenu is set.
	 */
	public static void addMenuCommand(Screen screen) {
		if (screen != null && AppUtil.hasMenu) {
			screen.addCommand(aboutMenu);
		}
	}


	/**
	 * Picks the left (currentScreen) and right (lastMenu) soft-key commands. With no overlay and
	 * busy3 clear, the current page decides. A loaded, unlocked page supplies its cache's mainKey
	 * and altKey. An unlocked page that has links but is not loaded gets creditsScreen on the
	 * right. A locked page gets boldFont on the left and backAction on the right. With no page,
	 * the defaults set above remain.
	 */
	public final void updateSoftKeys() {
		AppUtil page = currentPage2;

		CacheManager cache = null;
		boolean locked = false;
		boolean loaded = false; 

		if (page != null) {
			cache = page.page;
			locked = page.isLoading();

			if (cache != null) {
				loaded = cache.loaded;
			}
		}

		if (loaded && !locked && cache != null && cache.mainKey == BaseCanvas.helpScreen) {
			currentScreen = BaseCanvas.helpScreen;
		} else {
			currentScreen = defaultSoftAction;
		}

		lastMenu = BaseCanvas.boldFont;
		if (!hasOverlay && !busy3) {
			if (page == null)
				return;
			if (loaded && !locked && cache != null) {
				currentScreen = cache.mainKey;
				lastMenu = cache.altKey;
			} else if (!locked && page != null && page.hasLinks() && !loaded) {
				lastMenu = BaseCanvas.creditsScreen;
			} else if (locked) {
				lastMenu = BaseCanvas.backAction;
				currentScreen = BaseCanvas.boldFont;
			}

			return;
		}
		// Reached only while an overlay is open or busy3 is set. Touch devices get the default
		// pair, and keypad devices get addressWidget and aboutScreen.
		if (hasPointerEvents()) {
			currentScreen = defaultSoftAction;
			lastMenu = BaseCanvas.boldFont;
		} else {
			currentScreen = addressWidget;
			lastMenu = aboutScreen;
		}
	}


	/**
	 * Reuses the existing bottom panel when its cache has page ids, jumping back to the first id
	 * and repainting. Otherwise it builds a 200x80 panel at x=2, y=height-82-footerHeight (for
	 * example height 320 and footer 20 give y=218), and no repaint is requested here.
	 */
	private void showBottomPanel(boolean hasTabs2) {
		hasOverlay = hasTabs2;
		if (bottomPanel != null && bottomPanel.page != null && bottomPanel.page.pageIds != null) {
			bottomPanel.setCacheManager(bottomPanel.page);
			// Assumes pageIds has at least one entry.
			bottomPanel.setPageId(bottomPanel.page.pageIds[0]);
			repaint();
		} else {
			bottomPanel = new AppUtil(this, 200, 80, 2, getRotatedHeight() - 80 - 2 - footerHeight, 8, 8, true, -1);
			bottomPanel.load(StringTable.getString(39), false, false, null, null);
		}
		// Only with the flag set does the bottom panel become backgroundTab, the panel that
		// secondary panels are placed against.
		if (hasTabs2) {
			backgroundTab = bottomPanel;
		}
	}


	/**
	 * Secondary 200x55 panels sit 20 pixels left of backgroundTab's horizontal midpoint and 14
	 * pixels above the base panel's top. For example, leftX 2 and rightX 202 with height 320 and
	 * footer 20 give x=82, y=204. backgroundTab must be non-null.
	 */
	private void showEditorPanel(String panelContent) {
		cachedPage = new AppUtil(this, 200, 55, (backgroundTab.rightX + backgroundTab.leftX) / 2 - 20,
				(getRotatedHeight() - 80 - 2 - footerHeight) - 14, 8, 8, true, -1);
		cachedPage.load(panelContent, false, false, null, null);
	}


	private void showDialogPanel(String panelContent) {
		helpButton2 = new AppUtil(this, 200, 55, (backgroundTab.rightX + backgroundTab.leftX) / 2 - 20,
				(getRotatedHeight() - 80 - 2 - footerHeight) - 14, 8, 8, true, -1);
		helpButton2.load(panelContent, false, false, null, null);
	}


	private void showInfoPanel(String panelContent) {
		activePage = new AppUtil(this, 200, 55, (backgroundTab.rightX + backgroundTab.leftX) / 2 - 20,
				(getRotatedHeight() - 80 - 2 - footerHeight) - 14, 8, 8, true, -1);
		activePage.load(panelContent, false, false, null, null);
	}


	/**
	 * Deeper panels are placed 30 pixels left of backgroundTab.leftX, and three footer heights up.
	 * For example, leftX 2 with height 320 and footer 20 give x=-28, y=178.
	 */
	private void showListPanel(String panelContent) {
		exitButton = new AppUtil(this, 200, 55, backgroundTab.leftX - 30,
				(getRotatedHeight() - 80 - 2 - footerHeight * 3), 8, 8, true, -1);
		exitButton.load(panelContent, false, false, null, null);
	}


	private void showConfirmPanel(String panelContent) {
		confirmPanel = new AppUtil(this, 200, 55, backgroundTab.leftX - 30,
				(getRotatedHeight() - 80 - 2 - footerHeight * 3), 8, 8, true, -1);
		confirmPanel.load(panelContent, false, false, null, null);
	}


	private void showHintPanel(String panelContent) {
		closeButton = new AppUtil(this, 200, 55, (backgroundTab.rightX + backgroundTab.leftX) / 2 - 20,
				(getRotatedHeight() - 80 - 2 - footerHeight) - 14, 8, 8, true, -1);
		closeButton.load(panelContent, false, false, null, null);
	}


	/**
	 * While busy3 is set, the panel starts at the full rotated width instead of next to
	 * backgroundTab.
	 */
	private void showMenuPanel(String panelContent) {
		menuPanel = new AppUtil(this, 200, 55, busy3 ? getRotatedWidth() : backgroundTab.leftX - 30,
				(getRotatedHeight() - 80 - 2 - footerHeight * 3), 8, 8, true, -1);
		menuPanel.load(panelContent, false, false, null, null);
	}


	/**
	 * Unlike showBottomPanel, this always builds a new base panel and always makes it
	 * backgroundTab, whatever the flag is.
	 */
	private void showTopPanel(boolean hasTabs3) {
		hasOverlay = hasTabs3;
		backgroundTab = new AppUtil(this, 200, 80, 2, getRotatedHeight() - 80 - 2 - footerHeight, 8, 8, true, -1);
		backgroundTab.load(StringTable.getString(19), false, false, null, null);
	}


	private void showSearchPanel(String panelContent) {
		backButton = new AppUtil(this, 200, 55, (backgroundTab.rightX + backgroundTab.leftX) / 2 - 20,
				(getRotatedHeight() - 80 - 2 - footerHeight) - 14, 8, 8, true, -1);
		backButton.load(panelContent, false, false, null, null);
	}


	/**
	 * Same base-panel layout as showTopPanel, with different content.
	 */
	private void showStartPanel(boolean hasTabs4) {
		hasOverlay = hasTabs4;
		backgroundTab = new AppUtil(this, 200, 80, 2, getRotatedHeight() - 80 - 2 - footerHeight, 8, 8, true, -1);
		backgroundTab.load(StringTable.getString(84), false, false, null, null);
	}


	private void showUrlPanel(String panelContent) {
		pageLayerTop = new AppUtil(this, 200, 55, (backgroundTab.rightX + backgroundTab.leftX) / 2 - 20,
				(getRotatedHeight() - 80 - 2 - footerHeight) - 14, 8, 8, true, -1);
		pageLayerTop.load(panelContent, false, false, null, null);
	}


	private void showNoticePanel(String panelContent) {
		certPage = new AppUtil(this, 200, 55, (backgroundTab.rightX + backgroundTab.leftX) / 2 - 20,
				(getRotatedHeight() - 80 - 2 - footerHeight) - 14, 8, 8, true, -1);
		certPage.load(panelContent, false, false, null, null);
	}


	/**
	 * Same base-panel layout as showTopPanel, with different content.
	 */
	private void showErrorPanel(boolean hasTabs5) {
		hasOverlay = hasTabs5;
		backgroundTab = new AppUtil(this, 200, 80, 2, getRotatedHeight() - 80 - 2 - footerHeight, 8, 8, true, -1);
		backgroundTab.load(StringTable.getString(106), false, false, null, null);
	}


	/**
	 * Full teardown. When an overlay is open, resetPanels also refreshes the soft keys and
	 * repaints, and clearSecondaryPanels expects currentPage2 to be non-null. Both base panels are
	 * dropped even when no overlay was open.
	 */
	public final void clearPanels() {
		if (hasOverlay) {
			resetPanels();
			clearSecondaryPanels();
		}
		backgroundTab = null;
		bottomPanel = null;
		cachedPage = null;
		helpButton2 = null;
		activePage = null;
		// A frozen canvas keeps its hasTabs value through every clear method.
		if (!dirtyFlag) {
			hasTabs = false;
		}
		confirmPanel = null;
		exitButton = null;
		closeButton = null;
		menuPanel = null;
		backButton = null;
		pageLayerTop = null;
		certPage = null;
		busy3 = false;
	}


	/**
	 * Closes the overlay and every secondary panel but keeps the backgroundTab and bottomPanel
	 * references. Soft keys are recomputed because hasOverlay and busy3 are now false, so
	 * page-based keys come back.
	 */
	private void resetPanels() {
		hasOverlay = false;
		helpButton2 = null;
		cachedPage = null;
		activePage = null;
		if (!dirtyFlag) {
			hasTabs = false;
		}
		confirmPanel = null;
		exitButton = null;
		closeButton = null;
		menuPanel = null;
		backButton = null;
		pageLayerTop = null;
		certPage = null;
		busy3 = false;
		if (currentPage2 != null) {
			currentPage2.needsRedraw = true;
		}
		updateSoftKeys();
		repaint();
	}


	/**
	 * Closes every panel above the base tab but leaves hasOverlay set, so the base tab stays
	 * active. It does not recompute soft keys, and it requires currentPage2 to be non-null.
	 */
	private void clearSecondaryPanels() {
		helpButton2 = null;
		cachedPage = null;
		activePage = null;
		if (!dirtyFlag) {
			hasTabs = false;
		}
		exitButton = null;
		confirmPanel = null;
		closeButton = null;
		menuPanel = null;
		backButton = null;
		pageLayerTop = null;
		certPage = null;
		busy3 = false;
		currentPage2.needsRedraw = true;
		repaint();
	}


	/**
	 * Closes only the deepest level of panels (menu, list, confirm, dialog). When busy3 is set it
	 * escalates to a full clearPanels.
	 */
	private void clearMenuPanels() {
		if (!dirtyFlag) {
			hasTabs = false;
		}
		helpButton2 = null;
		exitButton = null;
		confirmPanel = null;
		menuPanel = null;
		currentPage2.needsRedraw = true;
		if (busy3) {
			clearPanels();
			hasOverlay = false;
			busy3 = false;
		}
		repaint();
	}


	/**
	 * handleKey calls this for any key while the dialog is shown, so that key does nothing else.
	 */
	public final void clearOverlay() {
		confirmDialog = null;
		currentPage2.needsRedraw = true;
		repaint();
	}


	/**
	 * Stores s1 and s2 as the page URL and base, and opens a dialog nearly as large as the rotated
	 * screen at the origin. It schedules the sound 2500 ms later unless s is "ecma", so s and
	 * alertTimer must be non-null.
	 */
	public final void showLoading(String s, String s1, String s2) {
		pageUrl = s1;
		pageBase = s2;
		confirmDialog = new AppUtil(this, getRotatedWidth() - 40, (getRotatedHeight() - 80), 0, 0, 8, 8, true, -1);
		confirmDialog.load(StringTable.getString(4), false, false, null, null);
		SoundPlayer playSound = new SoundPlayer(this, 1);
		if (!s.equals("ecma")) {
			alertTimer.schedule(playSound, 2500L);
		}
	}


	/**
	 * Device side keys are checked first. In key modes 2 and 3 those early returns skip the
	 * closing swap and the rotation remap. Every other key goes through mapGameAction, then the
	 * soft-key swap, then rotation.
	 */
	public final int translateKey(int keyCode) {
		if (AppUtil.keyMode == 2) {
			if (keyCode == -13) {
				return Canvas.LEFT;
			}
			if (keyCode == -14) {
				return Canvas.RIGHT;
			}
		} else if (AppUtil.keyMode == 3) {
			if (keyCode == -13) {
				// Each side-key press flips sideKeyToggled, so two presses restore it.
				sideKeyToggled = !sideKeyToggled;

				return Canvas.GAME_C;
			}

			if (keyCode == -14) {
				sideKeyToggled = !sideKeyToggled;

				return Canvas.GAME_D;
			}

			if (keyCode == -23) {
				return Canvas.FIRE;
			}

			if (keyCode == -36) {
				return Canvas.LEFT;
			}

			if (keyCode == -37) {
				return Canvas.RIGHT;
			}
		}

		int i = mapGameAction(keyCode);
		// With closing set and rotation 180, the two swaps cancel out: -6 becomes -7 and then -6
		// again.
		if (closing) {
			if (i == -6) {
				i = -7;
			} else if (i == -7) {
				i = -6;
			}
		}

		// remap directions for the current screen rotation
		if (rotation == 90) {
			// At 90 degrees, UP becomes LEFT and DOWN becomes RIGHT. Non-direction keys such as
			// FIRE fall through unchanged.
			if (i == UP) {
				return Canvas.LEFT;
			}
			if (i == Canvas.DOWN) {
				return Canvas.RIGHT;
			}
			if (i == Canvas.LEFT) {
				return Canvas.DOWN;
			}
			if (i == Canvas.RIGHT) {
				return Canvas.UP;
			}
		} else if (rotation == 180) {
			if (i == UP) {
				return Canvas.DOWN;
			}
			if (i == Canvas.DOWN) {
				return UP;
			}
			if (i == Canvas.LEFT) {
				return Canvas.RIGHT;
			}
			if (i == Canvas.RIGHT) {
				return Canvas.LEFT;
			}
			// Only the 180-degree case also swaps the soft keys, since it is the only rotation
			// that turns the screen upside down.
			if (i == -6) {
				return -7;
			}
			if (i == -7) {
				return -6;
			}
		} else if (rotation == 270) {
			if (i == UP) {
				return Canvas.RIGHT;
			}
			if (i == Canvas.DOWN) {
				return Canvas.LEFT;
			}
			if (i == Canvas.LEFT) {
				return Canvas.UP;
			}
			if (i == Canvas.RIGHT) {
				return Canvas.DOWN;
			}
		}

		return i;
	}


	/**
	 * The lower-cased key name is checked before any raw code, so a name match wins. -6 and -7 are
	 * used throughout this class as the left and right soft-key codes. getGameAction and
	 * getKeyName may throw for unknown codes, and those errors leave 0 and null.
	 */
	public final int mapGameAction(int keyCode) {
		int ret = 0;
		try {
			ret = getGameAction(keyCode);
		} catch (IllegalArgumentException ignored) {
		}

		String keyName = null;
		try {
			keyName = getKeyName(keyCode);
		} catch (IllegalArgumentException ignored) {
		}

		if (keyName != null) {
			keyName = keyName.toLowerCase();

			if (keyName.equals("soft1") || keyName.equals("soft 1") || keyName.equals("soft_1")
					|| keyName.equals("softkey 1") || keyName.startsWith("left soft")) {
				return -6;
			} if (keyName.equals("soft2") || keyName.equals("soft 2") || keyName.equals("soft_2")
					|| keyName.equals("softkey 4") || keyName.startsWith("right soft")) {
				return -7;
			} else if (keyName.equals("clear") || keyName.equals("back")) {
				return -7;
			} else if (keyName.equals("select") || keyName.equals("ok") || keyName.equals("send")
					|| keyName.equals("fire") || keyName.equals("navi-center") || keyName.equals("start")) {
				return Canvas.FIRE;
			} else if (keyName.equals("up") || keyName.equals("navi-up") || keyName.equals("up arrow")) {
				return Canvas.UP;
			} else if (keyName.equals("down") || keyName.equals("navi-down") || keyName.equals("down arrow")) {
				return Canvas.DOWN;
			} else if (keyName.equals("left") || keyName.equals("navi-left") || keyName.equals("left arrow")
					|| keyName.equals("sideup")) {
				return Canvas.LEFT;
			} else if (keyName.equals("right") || keyName.equals("navi-right") || keyName.equals("right arrow")
					|| keyName.equals("sidedown")) {
				return Canvas.RIGHT;
			} else if (keyName.equals("q") || keyName.equals("w")) {
				return -6;
			} else if (keyName.equals("o") || keyName.equals("p")) {
				return -7;
			} else if (keyName.equals("escape")) {
				return Canvas.FIRE;
			}
		}

		// device-specific raw key codes
		switch (keyCode) {
		case -6:
		case -21:
		case 21:
		case 105:
		case -202:
		case 112:
		case 57345:
			return -6;

		case -7:
		case -22:
		case 22:
		case 106:
		case -203:
		case 113:
		case 57346:
			return -7;

		case -5:
		case -10:
		case -20:
		case 20:
		case 23:
		case -14:
		case -26:
		case -200:
		case 10:
		case 13:
			return Canvas.FIRE;

		case -8:
		case -16:
		case -19:
		case -204:
			return -7;
		}

		// Code -11 counts as the right soft key only when AppUtil.keyMode is non-zero.
		if (keyCode == -11 && AppUtil.keyMode != 0) {
			return -7;
		}

		// Outside '#' mode the keypad doubles as a direction pad. In '#' mode these digits fall
		// through and come back as raw codes.
		if (!digitSeen) {
			switch (keyCode) {
			case KEY_NUM8:
				return Canvas.DOWN;

			case KEY_NUM6:
				return Canvas.RIGHT;

			case KEY_NUM4:
				return Canvas.LEFT;

			case KEY_NUM2:
				return Canvas.UP;

			case KEY_NUM5:
				return Canvas.FIRE;
			}
		}

		// Digits, '*' and '#' always return their own codes. Any other key returns its game
		// action, or its raw code when getGameAction gave 0 or threw.
		switch (keyCode) {
		case KEY_STAR:
		case KEY_POUND:
		case KEY_NUM0:
		case KEY_NUM1:
		case KEY_NUM2:
		case KEY_NUM3:
		case KEY_NUM4:
		case KEY_NUM5:
		case KEY_NUM6:
		case KEY_NUM7:
		case KEY_NUM8:
		case KEY_NUM9:
			return keyCode;

		default:
			return ret != 0 ? ret : keyCode;
		}
	}


	/**
	 * Page-specific data (pending list, entries, selection and scroll set to -1, history, views)
	 * is cleared only when a page exists. The in-memory history and the stored "eurls" and "h"
	 * keys are always cleared, and resetRequested is raised.
	 */
	private void resetState() {
		if (currentPage2 != null) {
			if (AppUtil.getPendingList() != null) {
				AppUtil.getPendingList().removeAllElements();
			}

			if (currentPage2.entries != null)
				currentPage2.entries.removeAllElements();

			currentPage2.selectedItem = -1;
			currentPage2.scrollPos = -1;

			clearHistory();
			resetViews();
		}

		if (history2 != null)
			history2.removeAllElements();

		AppUtil.removeKey("eurls");
		AppUtil.removeKey("h");

		AppUtil.resetRequested = true;
	}


	/**
	 * i is a translated key and j is passed on unchanged. In '#' mode, LEFT and RIGHT become 125
	 * and 126, leave direct mode and set afterMultiTap. A non-digit key other than '*' or '#' just
	 * leaves direct mode. Otherwise mapDigit rewrites the key. For example, '#' followed by LEFT
	 * gives i=125 with digitSeen false.
	 */
	public final void handleKey(int i, int j) {
		int k;

		if (digitSeen && i == Canvas.LEFT) {
			digitSeen = false;
			afterMultiTap = true;
			k = 125;
			i = k;
		} else if (digitSeen && i == Canvas.RIGHT) {
			digitSeen = false;
			afterMultiTap = true;
			k = 126;
			i = k;
		} else if ((i < Canvas.KEY_NUM0 || i > Canvas.KEY_NUM9) && i != KEY_POUND && digitSeen && i != KEY_STAR) {
			digitSeen = false;
		} else {
			k = mapDigit(i, digitSeen);
			i = k;
		}

		// '#' switches the next key to direct character input
		if (!AppUtil.tabsDisabled && i == '#' && !digitSeen) {
			digitSeen = true;
			return;
		}

		if (confirmDialog != null) {
			clearOverlay();
			return;
		}
		// The left soft key fires currentScreen as if it had been chosen on this canvas.
		if (i == -6 && currentScreen != null) {
			commandAction(currentScreen, this);
		} else {
			if (i == -7 && lastMenu != null) {
				// In direct mode the right soft key depends on currentScreen. For closeButton2 it
				// stores the current URL, or an empty path if that URL is only the http prefix,
				// then shows a message. For helpScreen it shows one of two messages depending on
				// the page URL. Any other currentScreen does nothing, and the key is consumed in
				// every case.
				if (directMode) {
					if (currentScreen == closeButton2) {
						Browser2.currentPath = Browser2.getCurrentUrl(false);
						if (Browser2.currentPath.equals(Browser2.httpUrlPrefix)) {
							Browser2.currentPath = "";
						}
						showMessage(StringTable.getString(97));
					} else if (currentScreen == helpScreen) {
						showMessage((currentPage2 != null
								&& currentPage2.page != null
								&& currentPage2.page.getUrl().equals(StringTable.getString(36))) ? StringTable.getString(116)
										: StringTable.getString(11));
					}
				} else {
					commandAction(lastMenu, this);
				}
				return;
			}
			// Overlay navigation. RIGHT or 6 on a highlighted entry whose sub-panel is not open
			// yet is turned into FIRE, so that entry opens it. LEFT or 4 closes the deepest open
			// level: menu-level panels first, then secondary panels, then the whole overlay. Any
			// exception from these lookups is ignored and the key goes on to dispatch.
			if (hasOverlay || busy3) {
				try {
					if ((i == Canvas.RIGHT || i == KEY_NUM6)
							&& ((cachedPage == null
									&& backgroundTab.page.getLabelAt(backgroundTab.itemIndex).equals(
											StringTable.getString(103)))
							|| (helpButton2 == null && backgroundTab.page.getLabelAt(backgroundTab.itemIndex)
									.equals(StringTable.getString(107)))
							|| (activePage == null && backgroundTab.page.getLabelAt(backgroundTab.itemIndex)
									.equals(StringTable.getString(57)))
							|| (activePage != null && exitButton == null && activePage.page.getLabelAt(
									activePage.itemIndex).equals(StringTable.getString(56)))
							|| (activePage != null && confirmPanel == null && activePage.page.getLabelAt(
									activePage.itemIndex).equals(StringTable.getString(104)))
							|| (closeButton == null && backgroundTab.page.getLabelAt(
									backgroundTab.itemIndex).equals(StringTable.getString(51)))
							|| (closeButton != null && menuPanel == null && closeButton.page.getLabelAt(
									closeButton.itemIndex).equals(StringTable.getString(59)))
							|| (backButton == null && backgroundTab.page.getLabelAt(
									backgroundTab.itemIndex).equals(StringTable.getString(17)))
							|| (pageLayerTop == null && backgroundTab.page.getLabelAt(
									backgroundTab.itemIndex).equals(StringTable.getString(85)))
							|| (certPage == null && backgroundTab.page.getLabelAt(
									backgroundTab.itemIndex).equals(StringTable.getString(86))))) {
						i = Canvas.FIRE;
					} else if (i == Canvas.LEFT || i == KEY_NUM4) {
						if (menuPanel != null || exitButton != null || confirmPanel != null) {
							clearMenuPanels();
							return;
						}
						if (cachedPage != null || helpButton2 != null || activePage != null || closeButton != null
								|| pageLayerTop != null || certPage != null || backButton != null) {
							clearSecondaryPanels();
							return;
						}
						resetPanels();
						return;
					}
				} catch (Exception ignored) {
				}
			}
		}

		// Only the first non-null panel in this order receives the key, from the deepest popups
		// down to the base tab. The current page gets it last, and only then are labels refreshed.
		if (pageLayerTop != null) {
			pageLayerTop.handleInput(i, j);
		} else if (certPage != null) {
			certPage.handleInput(i, j);
		} else if (backButton != null) {
			backButton.handleInput(i, j);
		} else if (menuPanel != null) {
			menuPanel.handleInput(i, j);
		} else if (closeButton != null) {
			closeButton.handleInput(i, j);
		} else if (exitButton != null) {
			exitButton.handleInput(i, j);
		} else if (confirmPanel != null) {
			confirmPanel.handleInput(i, j);
		} else if (activePage != null) {
			activePage.handleInput(i, j);
		} else if (helpButton2 != null) {
			helpButton2.handleInput(i, j);
		} else if (cachedPage != null) {
			cachedPage.handleInput(i, j);
		} else if (hasOverlay && backgroundTab != null) {
			backgroundTab.handleInput(i, j);
		} else if (currentPage2 != null) {
			currentPage2.handleInput(i, j);
			refreshLabels();
		}
	}


	/**
	 * Calls the page form's createUrl and copies its two results into Browser2's static labels; a
	 * form with flag set updates only format. Any exception clears the same fields instead, and
	 * null results are turned into "" at the end, so callers never see null here.
	 */
	public final void refreshLabels() {
		if(this.currentPage2.form != null) {
			try {
				String[] ex;
				// A blank first result is stored as an empty string rather than kept as is.
				if(CacheManager.isBlank((ex = this.currentPage2.form.createUrl(this.currentPage2.formData))[0])) {
					ex[0] = "";
				}

				Browser2.currentUrl = ex[0];
				if(!this.currentPage2.form.flag) {
					Browser2.statusText = ex[0];
					Browser2.referer = ex[1];
				}
			} catch (Exception e) {
				Browser2.currentUrl = "";
				if(!this.currentPage2.form.flag) {
					Browser2.statusText = "";
					Browser2.referer = "";
				}
			}

			if(Browser2.currentUrl == null) {
				Browser2.currentUrl = "";
			}

			if(Browser2.statusText == null) {
				Browser2.statusText = "";
			}

			if(Browser2.referer == null) {
				Browser2.referer = "";
			}

		}
	}


	/**
	 * Maps the digit keys '0' to '9' (key codes 48 to 57) through a lookup table and sets
	 * hasShadow; any other key code is returned unchanged. For example, 53 ('5') returns
	 * digitCodes[5], or colorBuffer[5] when alternate is true. Both tables need at least ten
	 * entries.
	 */
	public final int mapDigit(int keyCode, boolean alternate) {
		int mapped;
		if(keyCode > 47 && keyCode < 58) {
			mapped = (alternate?digitCodes:colorBuffer)[keyCode - 48];
			this.hasShadow = true;
		} else {
			mapped = keyCode;
		}

		return mapped;
	}


	/**
	 * Returns null for an index outside labelIds instead of throwing, so callers must check the
	 * result.
	 */
	public static String labelText(int index) {
		return index >= 0 && index < labelIds.length?AppUtil.getString(labelIds[index]):null;
	}


	private boolean isNavKey(int action) {
		for(int index = this.navActions.length - 1; index >= 0; --index) {
			if(action == this.navActions[index]) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Records which key started the scroll and when, and marks a scroll as running. The repeating
	 * task is created only while refreshTask is null, so later calls only refresh this state and
	 * the existing task keeps running. It first fires after AppUtil.scrollDelay and then every 50
	 * ms. With animations disabled, no task is created.
	 */
	private void startScroll(int key) {
		this.keyHeld = true;
		this.deadline = System.currentTimeMillis();
		this.lastKey = key;
		this.repeating = true;
		if(this.refreshTask == null) {
			if(!AppUtil.disableAnim) {
				this.refreshTask = new SoundPlayer(this, 2);
				if(this.timer != null) {
					this.timer.schedule(this.refreshTask, AppUtil.scrollDelay, 50L);
				}
			}

		}
	}


	/**
	 * Only clears the flag; refreshTask itself is not cancelled here.
	 */
	public final void stopScroll() {
		this.repeating = false;
	}


	public void keyPressed(int keyCode) {
		MultiME.globalKeyPressed(this, keyCode);
	}


	public void keyReleased(int keyCode) {
		MultiME.globalKeyReleased(this, keyCode);
	}


	public void keyRepeated(int keyCode) {
		MultiME.globalKeyRepeated(this, keyCode);
	}


	// Holding '#' for more than a second toggles the traffic statistics.
	private boolean handleHashLongPress(int keyCode) {
		// lastActivityTime set to -1 marks the press as already used, so a long hold toggles the
		// statistics once rather than on every later event.
		if(this.lastActivityTime != -1L && keyCode == 35 && System.currentTimeMillis() - this.lastActivityTime > 1000L) {
			this.lastActivityTime = -1L;
			// The assignment flips fullRepaint first, and Notifier is refreshed only when stats
			// were just turned on while busy.
			if((this.fullRepaint = !this.fullRepaint) && busy) {
				Notifier.refresh();
			}

			this.hasShadow = false;
			this.showNotify();
			return true;
		} else {
			return false;
		}
	}


	private void checkCheatCode(int keyCode) {
		int index;
		// Shifts the history one step left, dropping the oldest key, so the newest key always ends
		// up in the last slot.
		for(index = 1; index < this.keyHistory.length; ++index) {
			this.keyHistory[index - 1] = this.keyHistory[index];
		}

		this.keyHistory[this.keyHistory.length - 1] = keyCode;

		// Stops at the first mismatch; the toggle fires only when every position matches. Inverted
		// and secret mode flip together with a 500 ms vibration, and entering the full sequence
		// again flips them back.
		for(index = 0; index < this.keyHistory.length; ++index) {
			if(this.keyHistory[index] != colorTable[index]) {
				return;
			}

			if(index == this.keyHistory.length - 1) {
				AppUtil.inverted = !AppUtil.inverted;
				AppUtil.secretMode = !AppUtil.secretMode;
				this.display.vibrate(500);
			}
		}

	}


	public final void pointerPressed(int pointerX, int pointerY) {
		// Converts raw pointer coordinates into the rotated screen space, the same space that
		// getRotatedWidth and the hit tests use.
		int x = this.rotateX(pointerX, pointerY);
		int y = this.rotateY(pointerX, pointerY);
		int barBottom = this.currentPage2.y;
		int width = this.getRotatedWidth();
		// Decodes the pager arrow image only to get its width, which sets the arrow hit zones
		// below; this happens on every press.
		int arrowWidth = Image.createImage(AppUtil.pagerArrowData, 0, AppUtil.pagerArrowData.length).getWidth();
		int itemCount = -1;
		if(this.getList(this.currentPage2) != null) {
			itemCount = this.getList(this.currentPage2).size();
		}

		// pager bar: tapping an item steps the selection there, the arrows page back and forth
		if(this.busy4 && itemCount > 0 && y < barBottom && y > barBottom - this.topMargin) {
			// Pager items are centred between the two arrows. Example: width 240, itemWidth 16,
			// five visible items and 10 px arrows give itemsLeft (240-80-20-4)/2+2+10 = 80 and
			// itemsRight up to 160. A tap at x=100 targets firstVisible + 20/16 =
			// firstVisible + 1.
			int itemWidth = stringWidth(titleFont, "00", true) + 2;
			int itemsLeft = (width - this.visibleCount * itemWidth - arrowWidth * 2 - 4) / 2 + 2 + arrowWidth;
			int itemsRight = itemsLeft + Math.min(itemCount, this.visibleCount) * itemWidth;
			if(x > itemsLeft && x < itemsRight) {
				int target = this.firstVisible + (x - itemsLeft) / itemWidth;
				int delta;
				// Moves one item at a time, recomputing the distance on each pass, and stops as
				// soon as selectNext or selectPrevious does not bring currentPage3 closer to the
				// target.
				do {
					if((delta = this.currentPage3 - target) > 0) {
						this.selectPrevious();
					} else if(delta < 0) {
						this.selectNext();
					}
					if(delta != 0 && Math.abs(this.currentPage3 - target) >= Math.abs(delta)) {
						break;
					}
				} while(delta != 0);
			} else if(x > 2 && x < 2 + arrowWidth && this.firstVisible > 1) {
				this.selectPrevious();
			} else if(x > width - 2 - arrowWidth && x < width - 2 && this.firstVisible + this.visibleCount <= itemCount) {
				this.selectNext();
			}
		}

		// When the pager is shown, the tab bar sits one bar height above it, so the tab hit band
		// moves up by that height.
		if(this.busy4) {
			barBottom -= this.topMargin;
		}

		// tab bar above the pager
		if(this.hasTabs && this.pageStack.length > 1 && y < barBottom && y > barBottom - this.topMargin) {
			// Tabs share the width equally, each 2 px narrower, and are centred. Example: width
			// 240 with 3 pages gives tabWidth 78 and tabsLeft 3, so a tap at x=100 selects tab
			// 97/78 = 1.
			int tabWidth = width / this.pageStack.length - 2;
			int tabsLeft = (width - this.pageStack.length * tabWidth) / 2;
			if(x > tabsLeft && x < tabsLeft + this.pageStack.length * tabWidth) {
				int tab = (x - tabsLeft) / tabWidth;
				if(this.activeViewIndex != tab) {
					this.setPage(tab);
				}
			}
		}

		this.currentScreen.pressed = false;
		this.lastMenu.pressed = false;
		// The order of the tests sets priority: an open overlay takes every press and is
		// dismissed, then the first panel or button whose hitTest passes wins. A press outside all
		// of them goes to the page, then to the soft keys.
		if(this.confirmDialog != null) {
			touchTarget = 6;
			this.clearOverlay();
		} else if(this.pageLayerTop != null && this.pageLayerTop.hitTest(x, y)) {
			touchTarget = 20;
			this.pageLayerTop.press(x, y);
		} else if(this.certPage != null && this.certPage.hitTest(x, y)) {
			touchTarget = 19;
			this.certPage.press(x, y);
		} else if(this.exitButton != null && this.exitButton.hitTest(x, y)) {
			touchTarget = 18;
			this.exitButton.press(x, y);
		} else if(this.helpButton2 != null && this.helpButton2.hitTest(x, y)) {
			touchTarget = 16;
			this.helpButton2.press(x, y);
		} else if(this.menuPanel != null && this.menuPanel.hitTest(x, y)) {
			touchTarget = 15;
			this.menuPanel.press(x, y);
		} else if(this.confirmPanel != null && this.confirmPanel.hitTest(x, y)) {
			touchTarget = 14;
			this.confirmPanel.press(x, y);
		} else if(this.backButton != null && this.backButton.hitTest(x, y)) {
			touchTarget = 13;
			this.backButton.press(x, y);
		} else if(this.closeButton != null && this.closeButton.hitTest(x, y)) {
			touchTarget = 3;
			this.closeButton.press(x, y);
		} else if(this.activePage != null && this.activePage.hitTest(x, y)) {
			// Pressing the options panel or the menu first clears other menu panels; the menu also
			// clears the secondary panels.
			this.clearMenuPanels();
			touchTarget = 17;
			this.activePage.press(x, y);
		} else if(this.cachedPage != null && this.cachedPage.hitTest(x, y)) {
			touchTarget = 7;
			this.cachedPage.press(x, y);
		} else if(this.hasOverlay && this.backgroundTab.hitTest(x, y)) {
			this.clearMenuPanels();
			this.clearSecondaryPanels();
			touchTarget = 2;
			this.backgroundTab.press(x, y);
		} else if(this.currentPage2 != null && this.currentPage2.isInsideX(x)) {
			if(this.currentPage2 != null) {
				touchTarget = 1;
				this.currentPage2.press(x, y);
			}
		} else {
			boolean leftHit = this.currentScreen.contains(x, y);
			boolean rightHit = this.lastMenu.contains(x, y);
			if(leftHit) {
				touchTarget = 4;
				this.currentScreen.pressed = true;
			} else if(rightHit) {
				touchTarget = 5;
				this.lastMenu.pressed = true;
			} else if(this.currentPage2 != null) {
				touchTarget = 1;
				this.currentPage2.press(x, y);
			} else {
				touchTarget = 0;
			}
		}

		// The labels are refreshed after every press, since a press may have changed the page
		// form's data.
		this.refreshLabels();
		if(!AppUtil.suppressRepaint) {
			this.repaint();
		}
	}


	public final void pointerReleased(int pointerX, int pointerY) {
		int x = this.rotateX(pointerX, pointerY);
		int y = this.rotateY(pointerX, pointerY);
		// Recomputes the hit tests at the release point. A panel or button receives release only
		// if the pointer is over some panel; the pressed element is then chosen by touchTarget,
		// not by which panel is under the pointer.
		boolean panelHit = this.pageLayerTop != null && this.pageLayerTop.hitTest(x, y) || this.certPage != null && this.certPage.hitTest(x, y)
				|| this.exitButton != null && this.exitButton.hitTest(x, y) || this.helpButton2 != null && this.helpButton2.hitTest(x, y)
				|| this.menuPanel != null && this.menuPanel.hitTest(x, y) || this.backButton != null && this.backButton.hitTest(x, y)
				|| this.confirmPanel != null && this.confirmPanel.hitTest(x, y) || this.closeButton != null && this.closeButton.hitTest(x, y)
				|| this.activePage != null && this.activePage.hitTest(x, y) || this.cachedPage != null && this.cachedPage.hitTest(x, y);
		boolean menuHit = !panelHit && this.hasOverlay && this.backgroundTab.hitTest(x, y);
		boolean anyHit = panelHit || menuHit;
		boolean leftHit = this.currentScreen.contains(x, y);
		boolean rightHit = this.lastMenu.contains(x, y);
		handled: {
			// A press that dismissed the overlay (touchTarget 6) has already done its work, so its
			// release is ignored.
			if(touchTarget != 6) {
				// Releasing outside everything while the menu is open closes the menu and its
				// panels instead of delivering a release.
				if(this.hasOverlay && !anyHit && !leftHit && !rightHit) {
					this.resetPanels();
					this.clearSecondaryPanels();
					this.clearMenuPanels();
				} else {
					AppUtil target;
					if(panelHit && touchTarget == 20) {
						target = this.pageLayerTop;
					} else if(panelHit && touchTarget == 19) {
						target = this.certPage;
					} else if(panelHit && touchTarget == 18) {
						target = this.exitButton;
					} else if(panelHit && touchTarget == 16) {
						target = this.helpButton2;
					} else if(panelHit && touchTarget == 15) {
						target = this.menuPanel;
					} else if(panelHit && touchTarget == 14) {
						target = this.confirmPanel;
					} else if(panelHit && touchTarget == 13) {
						target = this.backButton;
					} else if(panelHit && touchTarget == 3) {
						target = this.closeButton;
					} else if(panelHit && touchTarget == 17) {
						target = this.activePage;
					} else if(panelHit && touchTarget == 7) {
						target = this.cachedPage;
					} else if(menuHit) {
						if(touchTarget != 2) {
							break handled;
						}

						target = this.backgroundTab;
					} else {
						// A soft key fires its key code through handleKey only when both the press
						// and the release landed on that same key; dragging off and back on still
						// counts.
						if(leftHit) {
							if(touchTarget == 4) {
								this.handleKey(-6, 0);
							}

							break handled;
						}

						if(rightHit) {
							if(touchTarget == 5) {
								this.handleKey(-7, 0);
							}

							break handled;
						}

						if(touchTarget != 1 || this.currentPage2 == null) {
							break handled;
						}

						target = this.currentPage2;
					}

					target.release(x, y);
				}
			}
		}

		// Pressed visuals and touchTarget are reset on every release, so a new gesture starts with
		// nothing selected.
		this.currentScreen.pressed = false;
		this.lastMenu.pressed = false;
		touchTarget = 0;
		if(!AppUtil.suppressRepaint) {
			this.repaint();
		}
	}


	public final void pointerDragged(int pointerX, int pointerY) {
		int x = this.rotateX(pointerX, pointerY);
		int y = this.rotateY(pointerX, pointerY);
		// Drags go to the element chosen at press time, wherever the pointer now is; the menu and
		// page get them only if their press code matches.
		handled: {
			AppUtil target;
			if(this.pageLayerTop != null && touchTarget == 20) {
				target = this.pageLayerTop;
			} else if(this.certPage != null && touchTarget == 19) {
				target = this.certPage;
			} else if(this.exitButton != null && touchTarget == 18) {
				target = this.exitButton;
			} else if(this.helpButton2 != null && touchTarget == 16) {
				target = this.helpButton2;
			} else if(this.menuPanel != null && touchTarget == 15) {
				target = this.menuPanel;
			} else if(this.confirmPanel != null && touchTarget == 14) {
				target = this.confirmPanel;
			} else if(this.backButton != null && touchTarget == 13) {
				target = this.backButton;
			} else if(this.closeButton != null && touchTarget == 3) {
				target = this.closeButton;
			} else if(this.activePage != null && touchTarget == 17) {
				target = this.activePage;
			} else if(this.cachedPage != null && touchTarget == 7) {
				target = this.cachedPage;
			} else if(this.hasOverlay) {
				if(touchTarget != 2) {
					break handled;
				}

				target = this.backgroundTab;
			} else {
				if(this.currentPage2 == null || touchTarget != 1) {
					break handled;
				}

				target = this.currentPage2;
			}

			target.drag(x, y);
		}

		// While a soft key is held, its pressed state follows whether the pointer is still inside
		// it, so the highlight drops when the finger slides off.
		if(touchTarget == 4) {
			this.currentScreen.pressed = this.currentScreen.contains(x, y);
		}

		if(touchTarget == 5) {
			this.lastMenu.pressed = this.lastMenu.contains(x, y);
		}

		if(!AppUtil.suppressRepaint) {
			this.repaint();
		}
	}


	/**
	 * Starts the repeating animation task at once with a 200 ms period, and only if none is
	 * running; timer must already exist. stopAnimTimer clears the field so a later call can start
	 * a new task.
	 */
	public final void startAnimTimer() {
		if(this.animTask == null) {
			this.animTask = new SoundPlayer(this, 0);
			this.timer.schedule(this.animTask, 0L, 200L);
		}

	}


	public final void stopAnimTimer() {
		if(this.animTask != null) {
			this.animTask.cancel();
			this.animTask = null;
		}

	}


	/**
	 * Cuts the shadow pieces out of one strip image, which must be at least 13 px wide and 4 px
	 * tall: three 4x4 corners at x 0, 4 and 8, and a 1x4 slice at x 12. The right-edge slice
	 * reuses that slice with transform 6 (Sprite.TRANS_ROT270), which turns it into 4x1. Nothing
	 * is loaded when alpha is unsupported.
	 */
	private void loadShadowImages() {
		if(AppUtil.alphaSupported) {
			Image image = AppUtil.loadImage("/sh.png");
			if(image != null) {
				this.shadowTopRight = Image.createImage(image, 0, 0, 4, 4, 0);
				this.shadowBottomLeft = Image.createImage(image, 4, 0, 4, 4, 0);
				this.shadowBottomRight = Image.createImage(image, 8, 0, 4, 4, 0);
				this.shadowBottom = Image.createImage(image, 12, 0, 1, 4, 0);
				this.shadowRight = Image.createImage(image, 12, 0, 1, 4, 6);
			}
		}

	}


	/**
	 * Draws the outer rectangle, a gradient fill, light and dark edge lines, and then the alpha
	 * shadows. The button paints itself last, on top. The frame reaches 3 px above the button and
	 * 1 px past its other edges.
	 */
	private void drawButtonFrame(Graphics g, AppUtil button, boolean bottomShadow) {
		if(g != null && button != null) {
			g.setColor(colorTable2[3]);
			g.drawRect(button.x - 1, button.y - 3, button.width + 1, button.height + 4);
			fillGradientRect(g, button.x + 2, button.y - 1, button.width - 4, button.height + 2, colorTable2[4], colorTable2[5]);
			g.setColor(colorTable2[6]);
			g.drawLine(button.x, button.y - 1, button.x, button.y + button.height);
			g.drawLine(button.x + button.width - 1, button.y - 1, button.x + button.width - 1, button.y + button.height);
			g.drawLine(button.x, button.y + button.height, button.x + button.width - 1, button.y + button.height);
			g.drawLine(button.x, button.y - 2, button.x + button.width - 1, button.y - 2);
			g.setColor(colorTable2[5]);
			g.drawLine(button.x + 1, button.y - 1, button.x + 1, button.y + button.height);
			g.drawLine(button.x + button.width - 2, button.y - 1, button.x + button.width - 2, button.y + button.height);
			if(AppUtil.alphaSupported) {
				int shadowX = button.x + button.width + 1;
				if(this.shadowTopRight != null) {
					g.drawImage(this.shadowTopRight, shadowX, button.y - 3, 0);
				}

				int top = button.y + 1;
				int bottom = top + button.height + 1;
				if(this.shadowRight != null) {
					// The right shadow is built by drawing the 4x1 slice once per row, from
					// button.y+1 down to the row before the bottom shadow.
					for(int row = top; row < bottom; ++row) {
						g.drawImage(this.shadowRight, shadowX, row, 0);
					}
				}

				if(bottomShadow && this.shadowBottomRight != null && this.shadowBottom != null && this.shadowBottomLeft != null) {
					g.drawImage(this.shadowBottomRight, shadowX, bottom, 0);

					// The bottom shadow is drawn one pixel column at a time between the two corner
					// pieces.
					for(int column = button.x + 4; column < shadowX; ++column) {
						g.drawImage(this.shadowBottom, column, bottom, 0);
					}

					g.drawImage(this.shadowBottomLeft, button.x, bottom, 0);
				}
			}

			button.draw(g);
		}
	}


	private void paintSplash(Graphics g, Graphics spriteGraphics) {
		g.setColor(colorTable2[31]);
		// The gradient covers only the current clip, with one extra row, so partial repaints stay
		// cheap.
		fillGradientRect(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() + 1, colorTable2[31], colorTable2[32]);
		String logoPath = "/om100.png";
		int centerX = this.getRotatedWidth() / 2;
		if(this.background2 == null) {
			this.background2 = AppUtil.loadImage(logoPath);
		}

		if(this.background2 != null) {
			g.drawImage(this.background2, centerX, this.getRotatedHeight() / 2, 3);
		}

		g.setColor(colorTable2[33]);
		// Proportional plain font (face 64, style 0); small (size 8) unless Browser2 is busy, then
		// medium (size 0).
		Font font = Font.getFont(64, 0, Browser2.busy?0:8);
		g.setFont(font);
		String text = AppUtil.getString(56);
		// The x position is taken before the dots are appended, so the text stays anchored on the
		// left and the dots grow to the right.
		int textX = centerX - stringWidth(font, text, true) / 2;
		if(!this.fullRepaint) {
			for(int dot = 0; dot < dotCount; ++dot) {
				text = new StringBuffer().append(text).append(".").toString();
			}

			short textHeight = lineHeight(font, true);
			g.drawString(text, textX, this.getRotatedHeight() - 20 + textHeight, 36);
		} else {
			// With stats shown, the loading line is replaced by a total-traffic line, received
			// plus sent with each part in brackets, and two centred lines above the footer.
			long received = Browser2.receivedBytes + AppUtil.extraBytes;
			long sent = Browser2.sentBytes + AppUtil.baseBytes;
			int statsX = 2;
			// In layout mode 0, screens exactly 208 or 320 px tall indent the stats line further;
			// every other height uses 2 px.
			if(AppUtil.layoutMode == 0) {
				if(this.getRotatedHeight() == 208) {
					statsX = 17;
				} else if(this.getRotatedHeight() == 320) {
					statsX = 22;
				}
			}

			g.setColor(~colorTable2[31]);
			String stats = new StringBuffer()
					.append(AppUtil.formatBytes((int)(received + sent)))
					.append("(")
					.append(AppUtil.formatBytes((int)received))
					.append("/")
					.append(AppUtil.formatBytes((int)sent))
					.append(")")
					.toString();
			drawText(g, smallFont, stats, statsX, 0, 20, colorTable2[31], false);
			short textHeight = lineHeight(smallFont, false);
			String line1 = AppUtil.getString(ColorPickerListener.textBase + 191);
			int line1X = centerX - stringWidth(smallFont, line1, false) / 2;
			drawText(g, smallFont, line1, line1X, this.getRotatedHeight() - this.footerHeight - 2 * textHeight, 20, colorTable2[32], false);
			String line2 = AppUtil.getString(ColorPickerListener.textBase + 192);
			int line2X = centerX - stringWidth(smallFont, line2, false) / 2;
			drawText(g, smallFont, line2, line2X, this.getRotatedHeight() - (this.footerHeight + textHeight), 20, colorTable2[32], false);
		}

		// The sprite paints onto the second Graphics, and only while rotation is non-zero.
		if(rotation != 0) {
			this.cursorSprite.paint(spriteGraphics);
		}

	}


	// Covers the screen with a translucent color, drawn in 8-pixel high strips.
	private void fillTranslucentBar(Graphics g, int rgb, int alpha) {
		if(AppUtil.alphaSupported) {
			int[] pixels = new int[this.getRotatedWidth() * 8];
			// rgb must carry no alpha bits of its own, since they would be OR-ed into the alpha
			// byte; alpha is 0 to 255, e.g. 128 gives a half-transparent colour.
			int argb = rgb | alpha << 24;
			int length = pixels.length;

			for(int index = 0; index < length; ++index) {
				pixels[index] = argb;
			}

			// One strip is built and drawn repeatedly, which avoids allocating a full-screen pixel
			// array. When the height is not a multiple of 8, the last strip runs past the bottom
			// edge and is clipped.
			Image strip = Image.createRGBImage(pixels, this.getRotatedWidth(), 8, true);
			int height = this.getRotatedHeight();

			for(int row = 0; row < height; row += 8) {
				g.drawImage(strip, 0, row, 0);
			}
		}

	}


	/**
	 * True while anything still holds the UI: the freeze flag, an open menu, busy3, a busy page,
	 * or a form being edited. Requires page to be non-null.
	 */
	private boolean hasActiveUi() {
		if(!locked && !this.hasOverlay && !this.busy3 && !this.currentPage2.isBusy() && (this.currentPage2.form == null || !this.currentPage2.form.editing)) {
			return false;
		} else {
			return true;
		}
	}


    /**
     * Paints either the full page layout, when fullyLoaded is set and fullRepaint is not, or the
     * splash screen. Any Throwable thrown while painting is swallowed, so a failed paint just
     * leaves the screen partly drawn.
     */
    public void paint(Graphics screen) {
        // A pending full-screen switch is applied before drawing; the resize that goes with it
        // happens at the end of this call.
        if (fullScreen) {
            setFullScreenMode(true);
        }
        if (!debugMode2) {
            debugMode2 = true;
            // The first paint (or the first after showNotify with resetOnShow) sizes the canvas
            // before anything is drawn.
            resizeCanvas();
        }

        // Draw into the off-screen buffer while the screen is rotated
        Graphics g = rotation != 0 && background != null ? background.getGraphics() : screen;
        editing = true;

        try {
            int imgX;
            // In keyboard mode a cached banner image replaces the whole layout.
            if (fullyLoaded && !fullRepaint) {
                int i;
                if (keyboardMode && bannerImage != null) {
                    g.drawImage(bannerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Decides whether the page is drawn by the engine's parser or by the view
                    // itself, by comparing the page kind with string 79 of the StringTable.
                    boolean useParser = currentPage2 != null && currentPage2.page != null && currentPage2.page.getKind().equals(StringTable.getString(79));
                    background2 = null;
                    // The bottom panel and shadow images are created on the first layout paint.
                    if (bottomPanel == null) {
                        showBottomPanel(false);
                        loadShadowImages();
                    }
                    if (currentPage2 != null) {
                        // topOffset is rebuilt from zero on each paint, so bars toggled off since
                        // the last frame no longer take up space.
                        currentPage2.topOffset = 0;
                        contentOffset = 0;
                        if (showHeader) {
                            contentOffset = currentPage2.topOffset = topMargin;
                            // Each bar is redrawn only when the clip region reaches up into it,
                            // which skips bar painting for clipped repaints lower down.
                            if (g.getClipY() < topMargin) {
                                currentPage2.headerPainted = false;
                                drawTitleBar(g);
                            }
                        }

                        // Example: topMargin 20 with the header, two tabs and busy4 all on gives
                        // topOffset 20, then 40, then 60; on a 320 pixel high screen with
                        // footerHeight 30 the page gets 320 - 60 - 30 = 230 pixels.
                        if (hasTabs && pageStack.length > 1) {
                            if (g.getClipY() < currentPage2.topOffset + topMargin) {
                                paintTabs(g);
                            }
                            // The tab strip is counted only when there is more than one page in
                            // pageStack.
                            contentOffset = currentPage2.topOffset += topMargin;
                        }
                        if (busy4) {
                            if (g.getClipY() < currentPage2.topOffset + topMargin) {
                                paintPages(g);
                            }
                            contentOffset = currentPage2.topOffset += topMargin;
                        }

                        i = getRotatedHeight() - currentPage2.topOffset;
                        if (hasActiveUi()) {
                            i -= footerHeight;
                            // The footer is painted only when the clip rectangle reaches into the
                            // bottom footerHeight pixels.
                            if (g.getClipY() + g.getClipHeight() > getRotatedHeight() - footerHeight) {
                                paintFooter(g);
                            }
                        }

                        if (!useParser) {
                            currentPage2.setHeight(i);
                            currentPage2.draw(g);
                        } else {
                            engine.downloader.paintProgress(g, i);
                        }
                    }

                    // Shadow below the header bars
                    if ((showHeader || busy4 || hasTabs && pageStack.length > 1) && g.getClipY() < topMargin + 4 && AppUtil.shadowsEnabled) {
                        if (backIcon == null) {
                            // Builds a 4 pixel high strip as wide as the rotated screen, each row
                            // filled with its own constant color value, then keeps it in backIcon
                            // for later frames.
                            int w = getRotatedWidth();
                            int[] px = new int[w * 4];
                            for (i = 0; i < w; ++i) {
                                px[i] = -1291845632;
                                px[i + w] = 1929379840;
                                px[i + 2 * w] = 855638016;
                                px[i + 3 * w] = 436207616;
                            }
                            backIcon = Image.createRGBImage(px, getRotatedWidth(), 4, true);
                        }
                        // Drawn at the final topOffset, directly under the lowest visible bar.
                        g.drawImage(backIcon, 0, currentPage2.topOffset, Graphics.TOP | Graphics.LEFT);
                    }

                    // Shadow line above the footer
                    if (hasActiveUi() && g.getClipY() + g.getClipHeight() > getRotatedHeight() - footerHeight - 1 && AppUtil.shadowsEnabled) {
                        if (bottomShadow == null) {
                            int w = getRotatedWidth();
                            int[] px = new int[w];
                            for (i = 0; i < w; ++i) {
                                px[i] = 1929379840;
                            }
                            bottomShadow = Image.createRGBImage(px, getRotatedWidth(), 1, true);
                        }
                        g.drawImage(bottomShadow, 0, getRotatedHeight() - footerHeight - 1, Graphics.TOP | Graphics.LEFT);
                    }
                    // A confirm dialog first covers the screen with a translucent bar and then
                    // draws its frame on top.
                    if (confirmDialog != null) {
                        fillTranslucentBar(g, 16777215, 150);
                        drawButtonFrame(g, confirmDialog, true);
                    }
                    if (hasOverlay) {
                        drawButtonFrame(g, backgroundTab, true);
                    }

                    // Only the first non-null overlay in this chain is drawn per frame, so the
                    // order sets which one wins when several are open at once.
                    if (helpButton2 != null) {
                        drawButtonFrame(g, helpButton2, true);
                    } else if (cachedPage != null) {
                        drawButtonFrame(g, cachedPage, true);
                    } else if (activePage != null) {
                        drawButtonFrame(g, activePage, true);
                    } else if (closeButton != null) {
                        drawButtonFrame(g, closeButton, true);
                    } else if (backButton != null) {
                        drawButtonFrame(g, backButton, true);
                    } else if (pageLayerTop != null) {
                        drawButtonFrame(g, pageLayerTop, true);
                    } else if (certPage != null) {
                        drawButtonFrame(g, certPage, true);
                    }
                    // A second, independent chain: at most one of these three is drawn, on top of
                    // the one chosen above.
                    if (confirmPanel != null) {
                        drawButtonFrame(g, confirmPanel, true);
                    } else if (exitButton != null) {
                        drawButtonFrame(g, exitButton, true);
                    } else if (menuPanel != null) {
                        drawButtonFrame(g, menuPanel, true);
                    }

                    // One-shot display of the free heap size
                    if (dirtyFlag) {
                        dirtyFlag = false;
                        String s = "" + Runtime.getRuntime().freeMemory();
                        Font f = Font.getFont(64, 0, 8);
                        g.setColor(16777215);
                        memoryTextWidth = Math.max(f.stringWidth(s) + 1, memoryTextWidth);
                        g.fillRect(0, 0, memoryTextWidth, f.getHeight());
                        g.setColor(0);
                        g.setFont(f);
                        g.drawString(s, 0, 0, 0);
                    }

                    // A page that has content, was not loaded from cache and is not cacheable gets
                    // the nc.png marker at the top-right corner.
                    if (currentPage2 != null && currentPage2.page != null && currentPage2.page.content != null) {
                        if (!currentPage2.page.fromCache) {
                            if (!currentPage2.page.cacheable) {
                                // The marker is loaded once; if loading returns null it is tried
                                // again on the next paint.
                                if (bgImage == null) {
                                    bgImage = MultiME.createImage("/nc.png", "cg");
                                }
                                if (bgImage != null) {
                                    int yPos = 0;
                                    int xPos = getRotatedWidth() - bgImage.getWidth();
                                    g.drawImage(bgImage, xPos, yPos, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                }
            } else {
                paintSplash(g, screen);

                // During a full repaint the caption (with the date first when showClock is on) is
                // centered in the footer area, and only when it fits with 2 pixels to spare.
                if (fullRepaint && currentPage2 != null) {
                    if (g.getClipY() + g.getClipHeight() > getRotatedHeight() - footerHeight && AppUtil.showStatusLine) {
                        imgX = getRotatedHeight() - footerHeight;
                        int w = getRotatedWidth();
                        String dateCaption = AppUtil.showClock ? formatDisplayDate(false) + " " : "";
                        String full = dateCaption + caption;
                        int capWidth = stringWidth(titleFont, full, true);
                        if (capWidth + 2 < w) {
                            g.setColor(colorTable2[33]);
                            drawText(g, titleFont, full, w / 2, imgX + 2, Graphics.TOP | Graphics.HCENTER, 0, true);
                        }
                    }
                }
            }
            // The cursor sprite goes straight onto the screen, over whatever the rotated buffer
            // produced.
            if (rotation != 0 && cursorSprite != null) {
                cursorSprite.paint(screen);
            }
            // Finishes the full-screen switch begun at the top: clears the flag, resizes for the
            // new size and asks for another paint.
            if (fullScreen) {
                fullScreen = false;
                resizeCanvas();
                repaint();
            }
        } catch (Throwable ignored) {
            return;
        } finally {
            // Runs even when painting failed, so lastClick always holds the time of the last paint
            // attempt.
            lastClick = System.currentTimeMillis();
            editing = false;
        }
    }


    /**
     * True only when mode is 2 and Browser2 is either unrestricted or restricted but unlocked in
     * AccessState.
     */
    public static boolean isModeAvailable() {
        if (frameCount == 2 && (Browser2.restricted && AccessState.unlocked || !Browser2.restricted)) {
            return true;
        }
        return false;
    }


    public final void showAlert(String message) {
        Alert alert;
        (alert = new Alert("Pocket Browser", message, null, AlertType.INFO)).setTimeout(-2);
        display.setCurrent(alert, this);
        // When alertFeedback is on, each alert also calls Notifier.signal().
        if (alertFeedback) {
            Notifier.signal();
        }
    }


    /**
     * Called when the canvas becomes visible again; the page is flagged for a full redraw because
     * what was on screen before may no longer be valid.
     */
    public final void showNotify() {
        if (currentPage2 != null) {
            currentPage2.invalidated = true;
            currentPage2.fullRedraw = true;
        }
        // With resetOnShow, the next paint() runs resizeCanvas() again.
        if (AppUtil.resetOnShow) {
            debugMode2 = false;
        }
        repaint();
    }


    public final void sizeChanged(int width, int height) {
        // Assumes currentPage2 is set whenever fullyLoaded is true.
        if (fullyLoaded) {
            currentPage2.viewWidth = width;
        }
        // Any open UI is closed on every size change, even when the width stays the same.
        clearPanels();
        // Only a width change triggers layout work; a height-only change just repaints.
        if (lastWidth != width && currentPage2 != null) {
            lastWidth = width;
            // In debug mode, unless the page is internal and of a kind other than string 40, debug
            // mode is turned off and the page is only invalidated instead of reflowed.
            if (debugMode && (currentPage2.page == null || !CacheManager.isInternal(currentPage2.page.getUrl()) || currentPage2.page.getKind().equals(StringTable.getString(40)))) {
                debugMode = false;
                currentPage2.invalidated = true;
            } else {
                currentPage2.reflow();
            }
        }
        repaint();
    }


    /**
     * Runs one history/page action by code: 0 removes from the view with false, 1 drops pending
     * data and removes with true, 2 detaches the page and removes with true, 3 removes only if
     * AppUtil.clearPending is set and clears that flag. Other codes do nothing, but garbage
     * collection is requested in every case.
     */
    public final void applyPageAction(int action, AppUtil view) {
        switch (action) {
            case 0:
                if (view != null) {
                    removeFromView(view, false);
                    AppUtil.selectedObject = null;
                }
                break;
            case 1:
                if (view != null && view.page != null && view.page.pendingData != null) {
                    view.page.pendingData = null;
                }
                if (view != null) {
                    removeFromView(view, true);
                    AppUtil.selectedObject = null;
                }
                break;
            case 2:
                if (view != null) {
                    view.page = null;
                    removeFromView(view, true);
                    AppUtil.selectedObject = null;
                }
                break;
            case 3:
                if (AppUtil.clearPending) {
                    AppUtil.clearPending = false;
                    removeFromView(view, true);
                }
                break;
            default:
                break;
        }
        System.gc();
    }


    public final void clearRecordCache() {
        // Dropping the loader lets the next file-cache operation create a fresh FileCache.
        pageLoader = null;
        System.gc();
    }


    /**
     * Saves a page into the view's history only when the view has a history list and the page has
     * content, is cacheable and has attributes; otherwise returns false without touching anything.
     */
    public final synchronized boolean savePage(AppUtil view, CacheManager page) {
        if (getList(view) != null && page != null && page.content != null && page.cacheable) {
            if (page.attributes == null) {
                return false;
            } else {
                // The scroll position recorded with the page is taken from currentPage2, not from
                // the view argument.
                page.savedScrollX = currentPage2.scrollX;
                page.savedScrollY = currentPage2.scrollY;
                return compactHistory ? storeInRecords(view, page) : storeInList(view, page);
            }
        } else {
            return false;
        }
    }


    /**
     * Stores the live CacheManager: an entry with the same url (or title, for an empty url) is
     * replaced in place and keeps its position; a new page is appended.
     */
    private synchronized boolean storeInList(AppUtil view, CacheManager page) {
        try {
            boolean stored = false;
            CacheManager existing = findEntry(view, page.getUrl(false), page.getTitle(), false);
            int index;
            if (existing != null && (index = getList(view).indexOf(existing)) != -1) {
                getList(view).setElementAt(page, index);
            } else {
                // Evicts through removeFromView() until the list is under Browser2.maxHistory or
                // no more can be removed. Example: maxHistory 10 and 10 entries leaves 9, then the
                // append makes 10 again.
                for (; getList(view).size() >= Browser2.maxHistory && removeFromView(view, false); ) { }
                getList(view).addElement(page);
            }

            stored = true;
            return stored;
        } catch (Exception e) {
            // On any failure the view's history is handled with removeFromView(view, true) and
            // false is returned.
            removeFromView(view, true);
        }
        return false;
    }


    /**
     * Compact form: the page is first turned into a CacheEntry, and false is returned when it has
     * no raw data.
     */
    private synchronized boolean storeInRecords(AppUtil view, CacheManager page) {
        try {
            CacheEntry record = toRecord(page);
            if (record == null) {
                return false;
            } else if (useFileCache) {
                // With the file cache, the whole page is handed to FileCache and the in-memory
                // list is not touched.
                if (pageLoader == null) {
                    pageLoader = new FileCache();
                }
                pageLoader.store(page);
                return true;
            } else {
                // Drops the file loader before using the in-memory list.
                clearRecordCache();
                CacheManager existing = findEntry(view, page.getUrl(false), page.getTitle(), false);
                if (existing != null) {
                    // historyIndex was set by findEntry() when it located the match, so the new
                    // record replaces the old one in its slot.
                    if (existing.historyIndex != -1) {
                        getList(view).setElementAt(record, existing.historyIndex);
                    }
                } else {
                    for (; getList(view).size() >= Browser2.maxHistory && removeFromView(view, false); ) { }
                    // The list holds records here (findInRecords and getFromRecords cast to
                    // CacheEntry), so the record is appended, not the page.
                    getList(view).addElement(record);
                }

                return true;
            }
        } catch (Exception e) {
            removeFromView(view, true);
        }
        return false;
    }


    /**
     * Has the same guards as savePage, except that the view's viewId is checked directly instead
     * of via getList().
     */
    public final boolean removeEntry(AppUtil view, CacheManager page) {
        if (view != null && view.viewId != -1 && page != null && page.content != null && page.cacheable) {
            if (page.attributes == null) {
                return false;
            } else {
                return compactHistory ? removeFromRecords(view, page) : removeFromList(view, page);
            }
        } else {
            return false;
        }
    }


    /**
     * Moves the page to the end of the history: a matching older entry is taken out, and the page
     * is appended either way, so the list ends with the page as its newest element.
     */
    private boolean removeFromList(AppUtil view, CacheManager page) {
        if (getList(view) == null) {
            return false;
        } else {
            boolean moved = false;

            try {
                CacheManager existing = findEntry(view, page.getUrl(false), page.getTitle(), false);
                if (existing != null) {
                    getList(view).removeElement(existing);
                } else {
                    // When nothing matched, room is made first so the append does not go past
                    // maxHistory.
                    for (; getList(view).size() >= Browser2.maxHistory && removeFromView(view, false); ) { }
                }
                getList(view).addElement(page);
                moved = true;
            } catch (Exception e) {
                removeFromView(view, true);
            }
            return moved;
        }
    }


    /**
     * Record counterpart of removeFromList: the matching record is taken from its historyIndex
     * slot and a fresh record of the page is appended at the end.
     */
    private boolean removeFromRecords(AppUtil view, CacheManager page) {
        boolean moved = false;

        try {
            CacheEntry record = toRecord(page);
            if (useFileCache) {
                if (pageLoader == null) {
                    pageLoader = new FileCache();
                }

                // With the file cache the work is passed to FileCache.retrieve and true is
                // returned without using the list.
                pageLoader.retrieve(page);
                moved = true;
                return moved;
            }

            Vector list = getList(view);
            CacheManager existing = findEntry(view, page.getUrl(false), page.getTitle(), false);
            if (existing != null) {
                if (existing.historyIndex != -1) {
                    list.removeElementAt(existing.historyIndex);
                }
            } else {
                for (; list.size() >= Browser2.maxHistory && removeFromView(view, false); ) { }
            }

            list.addElement(record);
            moved = true;
        } catch (Exception e) {
            removeFromView(view, true);
        }

        return moved;
    }


    /**
     * Looks up a history entry by url, or by title when the url is empty. Excluded urls never
     * match, and null url or title become empty strings so the equals checks below cannot throw.
     */
    public final CacheManager findEntry(AppUtil view, String url, String title, boolean full) {
        if (CacheManager.isExcluded(url)) {
            return null;
        } else {
            if (url == null) {
                url = "";
            }

            if (title == null) {
                title = "";
            }

            return compactHistory ? findInRecords(view, url, title, full) : findInList(view, url, title);
        }
    }


    /**
     * A url match returns at once; a title match is kept only as a fallback. Example: searching
     * url "" and title "T" over [0: url "u1", title "T"; 1: url "", title "Z"] sets the fallback
     * to 0, then returns entry 1 because its empty url equals the search url.
     */
    private CacheManager findInList(AppUtil view, String url, String title) {
        CacheManager titleMatch = null;
        int size = getList(view).size();
        for (int index = 0; index < size; ++index) {
            CacheManager candidate = (CacheManager) getList(view).elementAt(index);
            String candidateUrl = candidate.getUrl(false);
            String candidateTitle = candidate.getTitle();
            if (url.equals(candidateUrl)) {
                // The match's list position is saved in historyIndex, which the store and remove
                // methods use to reach it.
                candidate.historyIndex = index;
                return candidate;
            }

            // Without a url, fall back to the first entry with the same title
            if (title.equals(candidateTitle) && titleMatch == null && url.length() == 0) {
                titleMatch = candidate;
                candidate.historyIndex = index;
            }
        }

        return titleMatch;
    }


    /**
     * Rebuilds each record in turn with createPage(record, false) to compare urls and titles, then
     * rebuilds the match again using the caller's full flag.
     */
    private CacheManager findInRecords(AppUtil view, String url, String title, boolean full) {
        CacheManager titleMatch = null;
        if (useFileCache) {
            if (pageLoader == null) {
                pageLoader = new FileCache();
            }

            // With the file cache the lookup is delegated to FileCache.openEntry and the list is
            // not scanned.
            return createPage(pageLoader.openEntry(url, title, full), full);
        }
        clearRecordCache();
        Vector list = getList(view);
        int size = list.size();
        for (int index = 0; index < size; ++index) {
            CacheEntry record = (CacheEntry) list.elementAt(index);
            CacheManager candidate;
            if ((candidate = createPage(record, false)) == null) {
                // If any record cannot be rebuilt, the whole search returns null, even when a
                // later record would have matched.
                return null;
            }
            String candidateUrl = candidate.getUrl(false);
            String candidateTitle = candidate.getTitle();
            if (url.equals(candidateUrl)) {
                CacheManager match;
                (match = createPage(record, full)).historyIndex = index;
                return match;
            }

            if (title.equals(candidateTitle) && titleMatch == null && url.length() == 0) {
                (titleMatch = createPage(record, full)).historyIndex = index;
            }
        }

        return titleMatch;
    }


    /**
     * Opens the history entry at index in the current view, using whichever storage form
     * compactHistory selects.
     */
    public final void openEntry(AppUtil view, int index) {
        if (compactHistory) {
            openFromRecords(view, index);
        } else {
            openFromList(view, index);
        }
    }


    private void openFromList(AppUtil view, int index) {
        // Negative or out-of-range indexes and views without history are ignored silently.
        if (index >= 0 && getList(view) != null) {
            if (index >= getList(view).size()) {
                return;
            }
            currentPage2.page = (CacheManager) getList(view).elementAt(index);
            currentPage2.invalidated = true;
            // Both the current and the target scroll are set to the saved values, so the view
            // starts at the old position instead of scrolling towards it.
            currentPage2.targetScrollX = currentPage2.scrollX = currentPage2.page.savedScrollX;
            currentPage2.targetScrollY = currentPage2.scrollY = currentPage2.page.savedScrollY;
            currentPage2.refresh();
        }
    }


    private void openFromRecords(AppUtil view, int index) {
        try {
            // The wait indicator is shown before a record is read and rebuilt.
            showWait(true);
            Object entry = null;
            if (!useFileCache) {
                if (index < 0 || getList(view) == null) {
                    return;
                }

                if (index >= getList(view).size()) {
                    return;
                }

                entry = getList(view).elementAt(index);
            } else {
                if (pageLoader == null) {
                    pageLoader = new FileCache();
                }

                // In file-cache mode the index is passed to FileCache.loadEntry instead of being
                // checked against the in-memory list.
                entry = pageLoader.loadEntry(index);
            }

            // Anything that is not a CacheEntry, including null, is ignored.
            if (entry == null || !(entry instanceof CacheEntry)) {
                return;
            }

            CacheManager page = createPage((CacheEntry) entry, true);
            if (page != null) {
                currentPage2.page = page;
                currentPage2.targetScrollX = currentPage2.scrollX = currentPage2.page.savedScrollX;
                currentPage2.targetScrollY = currentPage2.scrollY = currentPage2.page.savedScrollY;
                currentPage2.invalidated = true;
                currentPage2.refresh();
            }
        } catch (Exception e) {
            return;
        }
    }


    /**
     * Returns a CacheManager or a CacheEntry depending on compactHistory, so callers must cast to
     * the matching type.
     */
    public final Object getEntry(AppUtil view, int index) {
        return compactHistory ? getFromRecords(view, index) : getFromList(view, index);
    }


    private CacheManager getFromList(AppUtil view, int index) {
        if (index >= 0 && getList(view) != null) {
            return index >= getList(view).size() ? null : (CacheManager) getList(view).elementAt(index);
        } else {
            return null;
        }
    }


    private CacheEntry getFromRecords(AppUtil view, int index) {
        if (index >= 0 && getList(view) != null) {
            return index >= getList(view).size() ? null : (CacheEntry) getList(view).elementAt(index);
        } else {
            return null;
        }
    }


    /**
     * Finds the history vector for a view by scanning pageStack for the entry with the same
     * viewId; a null view or a viewId of -1 gives null.
     */
    public final synchronized Vector getList(AppUtil view) {
        if (view != null && view.viewId != -1) {
            AppUtil owner = null;

            int index;
            for (index = 0; index < pageStack.length && (owner = pageStack[index]).viewId != view.viewId; ++index) { }

            return owner != null ? owner.history : null;
        } else {
            return null;
        }
    }


    /**
     * Packs a page into a CacheEntry: the raw bytes and their length, codec, image refs,
     * attributes, MIME type and charset. The page's historyIndex goes into depth, and scroll is
     * taken from currentPage2, with scrollX stored in viewWidth and scrollY in viewY. Returns null
     * when the page or its raw data is missing.
     */
    public final CacheEntry toRecord(CacheManager page) throws IOException {
        if (page != null && page.rawData != null) {
            CacheEntry record = new CacheEntry();
            record.codec = page.codec;
            // The entry's size is that of the bytes written into its buffer.
            record.content.writeBytes(page.rawData.getBytes());
            // viewX holds the codec's offset, not a scroll value.
            record.viewX = page.codec.offset;
            record.viewWidth = currentPage2.scrollX;
            record.viewY = currentPage2.scrollY;
            record.imageRefs = page.imageRefs;
            record.attributes = page.attributes;
            record.mimeType = page.mimeType;
            record.charset = page.charset;
            record.depth = page.historyIndex;
            return record;
        } else {
            return null;
        }
    }


	/**
	 * Builds a page from a cache entry; when isRefreshTrue1 is set, the cached
	 * content is parsed again and the scroll state of the focused view is restored.
	 */
	public final CacheManager createPage(final CacheEntry entry, boolean reparse) {
		// A null entry, missing content or zero-length content gives null instead of a page.
		if (entry != null && entry.content != null && entry.content.getSize() > 0) {
			// The focused view is used as codec only when useFileCache is set; otherwise a missing
			// codec stays null.
			if (entry.codec == null && useFileCache) {
				entry.codec = this.currentPage2;
			}
			CacheManager p = new CacheManager(this, entry.codec, (String) entry.attributes[0], entry.charset, (String) entry.attributes[3]);
			boolean aborted = false;
			if (reparse) {
				try {
					p.source.setData(entry.content.getBytes());
					// The static flag tells removeFromView that a restore is running, so it can
					// spare the entry at historyIndex.
					CacheManager.restoringAny = true;
					showWait(true);
					serviceRepaints();
					p.restoring = true;
					// The bytes are read through a fresh stream, so parsing does not depend on the
					// copy handed to source above.
					RecordingInputStream isRecording = new RecordingInputStream(null, new ByteArrayInputStream(entry.content.getBytes()), false);
					p.load(new ResourceReader(isRecording, true));
					isRecording.close();
				} catch (Exception e) {
					// Errors are caught too, so a failure such as running out of memory while
					// parsing marks the restore as aborted instead of ending the program.
					aborted = true;
				} catch (Error e) {
					aborted = true;
				} finally {
					// The flags are cleared on every path, including aborts, so a failed restore
					// never leaves restoringAny set.
					CacheManager.restoringAny = false;
					p.restoring = false;
					hideWait(aborted);
					lastActivityTime = System.currentTimeMillis();
				}
				
				// Cached image references are reused only when their count matches what the new
				// parse produced, so that each index still refers to the same image.
				if (entry.imageRefs != null && p.imageRefs.length == entry.imageRefs.length) {
					p.imageRefs = entry.imageRefs;
				}
				// The entry's fields map back as toRecord wrote them: viewX goes to savedView,
				// viewWidth to the horizontal scroll and viewY to the vertical scroll. This path
				// needs currentPage2 to be non-null.
				currentPage2.savedView = entry.viewX;
				currentPage2.scrollX = currentPage2.lastScrollX = entry.viewWidth;
				p.scrollX = entry.viewWidth;
				currentPage2.scrollY = currentPage2.lastScrollY = entry.viewY;
				p.scrollY = entry.viewY;
				currentPage2.restoredFromCache = true;
			}

			// These fields are set on both paths. Without refresh the page is an unparsed shell
			// that carries only metadata, which is enough for isInHistory to compare URLs.
			p.attributes = entry.attributes;
			p.mimeType = entry.mimeType;
			p.charset = entry.charset;
			p.depth = entry.depth;
			p.fromCache = true;
			p.ready = true;
			return p;
		}

		return null;
	}


	/**
	 * Scans the history in order and returns the first entry whose URL and form data both match,
	 * or -1; the argument must be a CacheManager.
	 */
	private int findHistoryIndex(Object cacheManager) {
		if (history != null && cacheManager != null) {
			String firstAttr = ((CacheManager) cacheManager).getUrl(false);
			String secondAttr = ((CacheManager) cacheManager).getFormData();

			for (int i = 0; i < history.size(); ++i) {
				String[] lp;
				if ((lp = (String[]) history.elementAt(i)) != null && lp[0].equals(firstAttr) && lp[1].equals(secondAttr)) {
					return i;
				}
			}
		}

		return -1;
	}


	private boolean isInHistory(AppUtil view, Object entry) {
		// A cache entry is turned into an unparsed page (refresh false) only to read its URL and
		// form data; a null result counts as not in history.
		if (entry instanceof CacheEntry) {
			entry = this.createPage((CacheEntry) entry, false);
		}

		return entry != null && this.findHistoryIndex(entry) != -1;
	}


	/**
	 * Removes the pages of the given view that are not in the history.
	 * @param last when set, all such pages are removed and the current page is dropped;
	 *             otherwise only the first one
	 */
	public final boolean removeFromView(AppUtil view, boolean last) {
		CacheManager pg;
		boolean r = false;
		int i = 0;

		if (getList(view) != null && getList(view).size() > 0) {
			// When an entry is removed, i is decremented so the element that shifts into the same
			// slot is checked next. Example: with list [A, B, C] and only A absent from history, A
			// is removed, i goes to -1 and then 0, and B is examined.
			do {
				r = false;
				if (!this.isInHistory(view, getList(view).elementAt(i))) {
					// While a dialog is shown, entries are only taken off the list without
					// release, and historyIndex is shifted down to follow them.
					if (compactHistory) {
						// During a restore the entry at historyIndex is kept; outside a restore
						// any entry absent from history is removed.
						if (CacheManager.restoringAny && historyIndex != i || !CacheManager.restoringAny) {
							Object present = getList(view).elementAt(i);
							if ((r = getList(view).removeElement(present))
									&& this.historyIndex != -1) {
								--this.historyIndex;
							}
						}
					} else {
						// This branch casts the entry to CacheManager, so the list must hold pages
						// here rather than cache entries.
						pg = (CacheManager) getList(view).elementAt(i);
						pg.release();
						r = getList(view).removeElement(pg);
					}

					// With last false, pruning stops after the first successful removal.
					if (!last && r) {
						break;
					}

					if (r) {
						--i;
					}
				}

				++i;
			} while (i < getList(view).size());
		}

		if (last) {
			currentPage = null;
		}

		this.cleanupCaches();
		// r is reset on every pass, so with last set it reports only whether the last examined
		// entry was removed.
		return r;
	}


	/** Toggles the focused page in the history: an entry already present is removed, else it is added. */
	private void saveHistory() {
		if (this.history == null) {
			this.history = new Vector();
		}

		// Pages flagged noHistory are never added or removed here.
		if (this.currentPage2 != null && this.currentPage2.page != null && !this.currentPage2.page.noHistory) {
			int find;
			// The call toggles the entry, so callers check isInHistory first when they only want
			// to add.
			if ((find = this.findHistoryIndex(this.currentPage2.page)) != -1) {
				this.history.removeElementAt(find);
			} else {
				// The history is capped at Browser2.maxPages entries, and the oldest is
				// dropped first. Example: with a cap of 10 and 10 entries, the first is removed,
				// leaving 9, and the new pair makes 10 again.
				if (this.history.size() >= Browser2.maxPages) {
					this.history.removeElement(this.history.firstElement());
				}

				if (this.history.size() < Browser2.maxPages) {
					this.history.addElement(new String[]{this.currentPage2.page.getUrl(false), this.currentPage2.page.getFormData()});
				}

			}
		}
	}


	public final boolean removeFromHistory(Object page) {
		boolean r = false;
		int find;
		// Returns true only when a matching entry was removed; the collector runs in every case.
		if (this.history != null && !this.history.isEmpty() && page != null && (find = this.findHistoryIndex(page)) != -1) {
			this.history.removeElementAt(find);
			r = true;
		}

		System.gc();
		return r;
	}


	public final boolean clearHistory() {
		boolean r = false;
		// Setting history to null makes the next saveHistory start a new Vector; the result is
		// false when there was no history.
		if (this.history != null) {
			this.history.removeAllElements();
			this.history = null;
			r = true;
		}

		System.gc();
		return r;
	}


	public final void resetViews() {
		// Clearing the slots before the collector runs lets old views be freed before
		// createFirstPage allocates a new one-slot stack; pageStack must be non-null.
		for (int i = 0; i < this.pageStack.length; ++i) {
			this.pageStack[i] = null;
		}

		System.gc();
		this.createFirstPage();
	}


	private void createFirstPage() {
		this.pageStack = new AppUtil[1];
		this.activeViewIndex = 0;
		// The single new view spans the rotated screen, starts topMargin down, uses margins of 4,
		// and becomes both slot 0 and the focused view.
		this.currentPage2 = new AppUtil(this, this.getRotatedWidth(), this.getRotatedHeight(), 0, topMargin, 4, 4, false, activeViewIndex);
		this.pageStack[this.activeViewIndex] = this.currentPage2;
	}


	/** Rebuilds the rotation buffers and resizes the focused view. */
	public final void resizeCanvas() {
		// Old images are released before new ones are created, so both buffers never have to fit
		// in memory at once.
		background = null;
		cursorSprite = null;
		backIcon = null;
		bottomShadow = null;
		if (rotation != 0) {
			this.background = Image.createImage(dirty ? getRotatedWidth() * 2 : getRotatedWidth(), getRotatedHeight());
			this.cursorSprite = new Sprite(this.background);
			// The transform is applied after the Sprite exists; applyTransform needs cursorSprite
			// to be non-null.
			this.applyTransform(rotation);
		}

		if (currentPage2 != null) {
			currentPage2.width = getRotatedWidth();
			currentPage2.setHeight(getRotatedHeight());
			currentPage2.left = 0;
			currentPage2.top = topMargin;
			currentPage2.marginX = 4;
			currentPage2.marginY = 4;
			// Content width leaves 6 pixels of the view width; for example, a width of 240 gives
			// 234.
			currentPage2.contentWidth = currentPage2.width - 6;
			currentPage2.rotation = rotation;
		}

		// The size is passed in rotated form, so at 90 degrees a 240x320 screen reports 320x240.
		this.sizeChanged(this.getRotatedWidth(), this.getRotatedHeight());
	}


	public final int getRotatedWidth() {
		// Width and height swap only for 90 and 270; any other value, including 0, returns the
		// physical width.
		switch (rotation) {
			case 90:
			case 270:
				return getHeight();
		}

		return getWidth();
	}


	public final int getRotatedHeight() {
		switch (rotation) {
			case 90:
			case 270:
				return getWidth();
		}

		return getHeight();
	}


	/** Maps a screen point to the x coordinate of the rotated canvas. */
	private int rotateX(int x, int y) {
		// Example for a 240x320 screen and the point (30, 50): at 90 the result is 50, at 180 it
		// is 240 - 30 = 210, at 270 it is 320 - 50 = 270, and otherwise it is 30.
		int r = x;

		switch (rotation) {
			case 90:
				r = y;
				return r;
			case 180:
				r = this.getWidth() - x;
				return r;
			case 270:
				r = this.getHeight() - y;
		}

		return r;
	}


	/** Maps a screen point to the y coordinate of the rotated canvas. */
	private int rotateY(int x, int y) {
		// For the same point (30, 50) on a 240x320 screen: at 90 the result is 240 - 30 = 210, at
		// 180 it is 320 - 50 = 270, at 270 it is 30, and otherwise it is 50.
		int r = y;

		switch (rotation) {
			case 90:
				r = this.getWidth() - x;
				return r;
			case 180:
				r = this.getHeight() - y;
				return r;
			case 270:
				r = x;
		}

		return r;
	}


	private void applyTransform(int degrees) {
		// Each reference pixel is placed at the screen corner that the rotated image must cover.
		switch (degrees) {
			case 90:
				this.cursorSprite.setRefPixelPosition(getWidth() - 1, 0);
				this.cursorSprite.setTransform(Sprite.TRANS_ROT90);
				break;
			case 180:
				this.cursorSprite.setRefPixelPosition(getWidth() - 1, this.getHeight() - 1);
				this.cursorSprite.setTransform(Sprite.TRANS_ROT180);
				break;
			case 270:
				this.cursorSprite.setRefPixelPosition(0, this.getHeight() - 1);
				this.cursorSprite.setTransform(Sprite.TRANS_ROT270);
		}

	}


	/** Repaints a region given in rotated coordinates. */
	public final void repaintRotated(int x, int y, int width, int height) {
		int screenX = x;
		int screenY = y;
		int screenWidth = width;
		int screenHeight = height;

		// Example at 90 degrees on a screen 240 wide: the region x 10, y 20, w 100, h 30 becomes
		// screen x 240 - (20 + 30) = 190, y 10, w 30, h 100. At 0 degrees the region is passed
		// through unchanged.
		switch (rotation) {
			case 90:
				screenX = this.getWidth() - (y + height);
				screenY = x;
				screenWidth = height;
				screenHeight = width;
				break;
			case 180:
				screenX = this.getWidth() - (x + width);
				screenY = this.getHeight() - (y + height);
				screenWidth = width;
				screenHeight = height;
				break;
			case 270:
				screenX = y;
				screenY = this.getHeight() - (x + width);
				screenWidth = height;
				screenHeight = width;
		}

		repaint(screenX, screenY, screenWidth, screenHeight);
	}


	public final void openStartPage() {
		// Only shows a message, and only when both strings are non-empty; nothing is loaded here.
		if (!Browser2.statusText.equals("") 
				&& !Browser2.referer.equals("")) {
			this.showMessage(StringTable.getString(14));
		}
	}


	private void finishLoad(AppUtil view) {
		// A loader with unsaved changes is flushed before it is replaced, so its pending data is
		// written rather than dropped.
		if (compactHistory && useFileCache) {
			if (pageLoader != null && pageLoader.dirty) {
				pageLoader.flush();
			}

			pageLoader = new FileCache();
		}
		// With busy2 set, the current page is kept and reopened; otherwise the views are reset to
		// one empty view.
		if (busy2) {
			if (this.currentPage != null) {
				this.currentPage2.page = this.currentPage;
			}

			// saveHistory toggles, so it is called only when the page is absent; otherwise it
			// would remove the page from history.
			if (!this.isInHistory(this.currentPage2, this.currentPage2.page)) {
				this.saveHistory();
			}

			this.removeFromView(view, true);
			// keep only the current page, behind an empty slot
			Object b = this.currentPage2.pages.elementAt(this.currentPage2.pageIndex);
			this.currentPage2.pages.removeAllElements();
			this.currentPage2.pages.addElement(null);
			this.currentPage2.pages.addElement(b);
			// Index 1 points at the kept page, and slot 0 holds the empty placeholder.
			this.currentPage2.pageIndex = 1;
			this.currentPage2.lastPageIndex = 1;
			this.currentPage2.pagesTrimmed = true;
			String location;
			// A page with a location is reopened with the restore action and the current scroll
			// positions; without a location the screen is only repainted.
			if ((location = this.currentPage2.page.getUrl()) != null) {
				this.currentPage2.jumpPending = true;
				this.currentPage2.afterDownloadAction = AppUtil.restoreAction;
				this.currentPage2.scrollY = this.currentPage2.scrollPosition(1, 1);
				this.currentPage2.scrollX = this.currentPage2.scrollPosition(0, 1);
				this.currentPage2.load(location, false, false, null, null);
			} else {
				this.repaint();
			}

			this.busy2 = false;
		} else {
			this.removeFromView(view, true);
			this.busy4 = false;
			this.hasTabs = false;
			// Tabs are turned off and the focused view becomes the only slot; page index -1 marks
			// the view as holding no page.
			this.pageStack = new AppUtil[1];
			this.activeViewIndex = 0;
			this.pageStack[this.activeViewIndex] = this.currentPage2;
			this.currentPage2.pages.removeAllElements();
			this.currentPage2.pageIndex = -1;
			this.currentPage2.lastPageIndex = -1;
			this.showMessage(StringTable.getString(48));
		}

		// Both paths clear the pending request and free engine objects before the optional
		// file-cache clear.
		this.currentPage2.pendingRequest = null;
		this.cleanupCaches();
		if (Browser2.fsType == 4 && isClassAvailable("h")) {
			RmsFile.clearCache();
		}
	}


	private boolean hasOpenPage() {
		// The local variable shadows the currentPage field and refers to the focused view's page.
		CacheManager currentPage = this.currentPage2 == null 
				? null : this.currentPage2.page;

		// True when offline, or when frameCount is 2, or when the focused page's location starts
		// with string 60 of the table.
		return !(
		(!Browser2.offline && frameCount != 2) 
		&& (currentPage == null 
				|| !currentPage.getUrl().startsWith(StringTable.getString(60))));
	}


	/** Drops engine objects that are no longer needed and runs the garbage collector. */
	public final void cleanupCaches() {
		// The downloader is kept while hasOpenPage holds; the bookmark transfer is always dropped.
		if (!this.hasOpenPage()) {
			this.engine.downloader = null;
		}

		this.engine.bookmarkTransfer = null;
		// The file system object is kept whenever the focused page is pinned, a load is in
		// progress, or there is no focused page.
		if (!this.hasOpenPage() && Browser2.showImages && !Browser2.exitRequested && this.currentPage2 != null && this.currentPage2.page != null && !this.currentPage2.page.pinned && !AppUtil.loading) {
			this.engine.fileSystem = null;
		}

		// Loader and shared data are dropped only when showImages is set and no exit was
		// requested; the connection also survives a pinned page or a running load.
		if (Browser2.showImages && !Browser2.exitRequested) {
			this.engine.loader = null;
			CacheManager.sharedData = null;
			if (this.engine.fileBrowser != null && this.currentPage2 != null && this.currentPage2.page != null && !this.currentPage2.page.pinned && !AppUtil.loading) {
				this.engine.fileBrowser.fileData = null;
				this.engine.fileBrowser = null;
			}
		}

		System.gc();
	}


	public final void cancelTasks() {
		// Each task is cancelled and then nulled, so repeated calls do nothing. A cancelled
		// java.util.Timer cannot schedule again, so a new Timer is needed afterwards.
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}

		if (this.animator != null) {
			this.animator.cancel();
			this.animator = null;
		}

	}


	/** Shows the bookmark list; a chosen entry is later inserted into the given text box. */
	public final void showBookmarks(PagedTextBox from) {
		// Bookmarks are loaded on first use; if the list is still null afterwards, or no text box
		// is given, no screen is shown.
		if (Browser2.pending == null) {
			AppUtil.loadBookmarks();
		}
		if (Browser2.pending != null && from != null) {
			// The commands are rebuilt on every call, with labels taken from the text table at
			// ColorPickerListener.textBase plus a fixed index.
			this.closeCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 249), this.commandKind, 1);
			this.cmdRemove = new Command(AppUtil.getString(ColorPickerListener.textBase + 59), this.commandKind, 2);
			settingsCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 155), this.commandKind, 7);
			this.currentDisplay = from;
			// Type 3 is List.IMPLICIT, so selecting an item fires the list's select command.
			this.bookmarkList = new List(AppUtil.getString(ColorPickerListener.textBase + 248), List.IMPLICIT);
			for (int i = 0; i < Browser2.pending.size(); ++i) {
				this.bookmarkList.append((String) Browser2.pending.elementAt(i), (Image) null);
			}

			this.bookmarkList.addCommand(this.cmdDelete);
			this.bookmarkList.addCommand(this.closeCommand);
			this.bookmarkList.addCommand(this.cmdRemove);
			this.bookmarkList.addCommand(cmdSelect);
			this.bookmarkList.addCommand(settingsCommand);
			// Commands from the list reach this canvas through CommandListener.commandAction.
			this.bookmarkList.setCommandListener(this);
			Browser2.show(this.bookmarkList);
		}
	}


	private void insertBookmark(String text) {
		// Nothing happens unless a text box was recorded by showBookmarks; the chosen text goes
		// into that box, which is shown again.
		if (this.currentDisplay != null) {
			this.currentDisplay.insertText(text);
			this.bookmarkList = null;
			Browser2.show(this.currentDisplay);
		}
	}


	private void deleteBookmark(int id) {
		// -1, which List.getSelectedIndex returns when nothing is selected, and out-of-range ids
		// are ignored; either way the list is rebuilt and shown again.
		if (id != -1 && id < Browser2.pending.size()) {
			Browser2.pending.removeElementAt(id);
			Browser2.dirty = true;
		}

		this.showBookmarks(this.currentDisplay);
	}


	private void showNewBookmarkForm() {
		// An empty box, titled with text 249 and sized from Browser2.maxBytes and
		// Browser2.chunkSize, whose input is handled by this canvas's command listener.
		this.defaultRule = new PagedTextBox(AppUtil.getString(ColorPickerListener.textBase + 249), "", Browser2.maxBytes, Browser2.chunkSize, 0);
		this.addScreenCommands(this.defaultRule);
		this.defaultRule.setCommandListener(this);
		Browser2.show(this.defaultRule);
	}


	private static void addBookmark(String addThis) {
		// Duplicates are appended as well; a null list or null text is ignored. Browser2.dirty
		// marks the bookmark list as changed.
		if (Browser2.pending != null && addThis != null) {
			Browser2.pending.addElement(addThis);
			Browser2.dirty = true;
		}
	}


	/**
	 * Detects the platform and vendor and sets the device specific flags.
	 * @param fm the running MIDlet
	 */
	public static void initPlatform(FakeMIDlet fm) {
		// The string table's key is not in this build: the table stays blank and is not
		// transformed here.
		
		AppUtil.platform = AppUtil.getProperty("microedition.platform");
		// Lower-casing and the empty-string fallback let the checks below use indexOf and equals
		// without a null test.
		AppUtil.platform = AppUtil.platform != null ? AppUtil.platform.toLowerCase() : "";
		AppUtil.userAgent = fm.getAppProperty("Operette-UA");
		// vendor: 0 Nokia, 1 Motorola, 2 Siemens, 3 Sony Ericsson, 4 Samsung, 7 Palm, -1 unknown
		AppUtil.vendor = -1;
				
		// This value can be replaced by the chain that follows; a platform containing "palm" ends
		// as 7 even if it also matched here.
		if (AppUtil.platform.indexOf("nokia") != -1 
				|| AppUtil.platform.equals("siemens_sx1") 
				|| AppUtil.platform.equals("sendo x")) {
			AppUtil.vendor = 0;
		}
		if (AppUtil.platform.indexOf("palm") != -1) {
			AppUtil.vendor = 7;
		} else if (isClassAvailable("com.siemens.mp.lcdui.Image")) {
			AppUtil.vendor = 2;
		} else if (AppUtil.platform.indexOf("sonyericsson") != -1 
				|| AppUtil.platform.equals("symbian os")
				|| AppUtil.getProperty("com.sonyericsson.IMEI") != null 
				|| AppUtil.getProperty("com.sonyericsson.imei") != null) {
			AppUtil.vendor = 3;
		} else if (isClassAvailable("com.motorola.phonebook.PhoneBookRecord")
				|| isClassAvailable("com.motorola.Dialer") 
				|| isClassAvailable("com.motorola.phone.Dialer") 
				|| isClassAvailable("com.motorola.graphics.j3d.Light") 
				|| isClassAvailable("com.motorola.lwt.ComponentScreen") 
				|| isClassAvailable("com.motorola.game.GameScreen") 
				|| isClassAvailable("com.motorola.funlight.FunLight") 
				|| isClassAvailable("com.motorola.multimedia.Lighting") 
				|| isClassAvailable("com.motorola.io.ConnectorEvent")
				|| isClassAvailable("com.motorola.extensions.ScalableJPGImage") 
				|| AppUtil.getProperty("batterylevel") != null 
				|| AppUtil.getProperty("BatteryLevel") != null) {
			AppUtil.vendor = 1;
		} else if (isClassAvailable("com.samsung.util.AudioClip") 
				|| isClassAvailable("com.samsung.util.LCDLight") 
				|| isClassAvailable("com.samsung.util.SM") 
				|| isClassAvailable("com.samsung.util.SMS") 
				|| isClassAvailable("com.samsung.util.Vibration")) {
			AppUtil.vendor = 4;
		}

		AppUtil.alphaLevels = FakeDisplay.getDisplay(fm).numAlphaLevels();
		// Alpha blending counts as supported only with more than 2 alpha levels.
		AppUtil.alphaSupported = AppUtil.alphaLevels > 2;
		AppUtil.colorCount = FakeDisplay.getDisplay(fm).numColors();
		// && binds tighter than ||, so the flag is set for vendor 0 with "3220" in the platform,
		// or for any vendor 7 device.
		if (AppUtil.vendor == 0 && AppUtil.platform.indexOf("3220") != -1 
				|| AppUtil.vendor == 7) {
			AppUtil.isNokia3220OrPalm = true;
		}

		if (AppUtil.vendor == 1) {
			AppUtil.isMotorola = true;
		}

		String mp = AppUtil.getProperty("microedition.profiles");
		if (isClassAvailable("com.sprintpcs.util.System") 
				|| mp != null 
				&& mp.indexOf("SPRINTPCS-1.0") != -1) {
			AppUtil.isSprintDevice = true;
			AppUtil.skipWmaCheck = true;
		}

		// The messaging check is skipped when isSprintDevice was set above; then hasWma keeps its
		// previous value.
		if (!AppUtil.skipWmaCheck) {
			AppUtil.hasWma = isClassAvailable("javax.wireless.messaging.MessageConnection") 
					&& isClassAvailable("javax.wireless.messaging.TextMessage");
		}

		if (AppUtil.vendor == 7) {
			AppUtil.isPalm = true;
		}

		if (AppUtil.platform.startsWith("sonyericssonp910")) {
			AppUtil.isP910 = true;
			Browser2.p910Detected = true;
		}

		// Vendor 7 devices get intervals of 1000 and 2000.
		if (AppUtil.vendor == 7) {
			AppUtil.intervalShort = 1000;
			AppUtil.intervalLong = 2000;
		}

		if (AppUtil.platform.startsWith("nokia6600/")) {
			AppUtil.isNokia6600 = true;
		}

		if (AppUtil.platform.startsWith("nokia6600/") 
				|| AppUtil.platform.startsWith("nokia7610/") 
				|| AppUtil.platform.startsWith("nokia3230/")) {
			AppUtil.isNokia6600Like = true;
		}

		if (AppUtil.platform.startsWith("nokia6630/")) {
			AppUtil.isNokia6630 = true;
		}

		if (AppUtil.platform.startsWith("nokia6630/") 
				|| AppUtil.platform.startsWith("nokia6280/")) {
			AppUtil.isNokia6630Or6280 = true;
		}
		
		if (AppUtil.platform.equals("symbian os")) {
			AppUtil.isSymbianOs = true;
		}

		if (AppUtil.platform.trim().equals("nokia6600/3.42.1")) {
			AppUtil.firmwareSupported = false;
		}

		if (AppUtil.platform.trim().equals("Nokia6600/3.42.1")) {
			AppUtil.firmwareSupportedCaseSensitive = false;
		}

		AppUtil.platformInitialized = true;
		AppUtil.platformDetected = true;
		// file API: 4 "h", 1 and 5 Motorola, 2 Siemens, 3 JSR-75, -1 none
		AppUtil.fileApi = -1;
		// Later probes win: a device that has class "h" and one of the file connection classes
		// below ends with the later code.
		if (isClassAvailable("h")) {
			AppUtil.fileApi = 4;
		}

		if (isClassAvailable("com.motorola.io.FileConnection")) {
			AppUtil.fileApi = 1;
		} else if (isClassAvailable("com.motorola.io.file.FileConnection")) {
			AppUtil.fileApi = 5;
		} else if (isClassAvailable("com.siemens.mp.io.file.FileConnection")) {
			AppUtil.fileApi = 2;
		} else if (isClassAvailable("javax.microedition.io.file.FileConnection")) {
			// The S75 and SL75 test runs on an upper-cased copy of the platform, so letter case
			// does not matter.
			AppUtil.isS75 = AppUtil.platform.toUpperCase().indexOf("S75") != -1 || AppUtil.platform.toUpperCase().indexOf("SL75") != -1;
			AppUtil.fileApi = 3;
		}

		// The presence of class "d" sets the static busy flag; the device-control check runs only
		// in that case.
		if (isClassAvailable("d")) {
			busy = true;
			if (isClassAvailable("com.nokia.mid.ui.DeviceControl")) {
				AppUtil.hasDeviceControl = true;
			}
		}

	}


	/**
	 * Sets the flags that depend on the screen size and display capabilities.
	 */
	public static void initDisplayCapabilities(FakeMIDlet fm, Canvas canvas) {
		// Reads AppUtil.vendor and AppUtil.platform, so initPlatform must have run first.
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		int numColors = FakeDisplay.getDisplay(fm).numColors();
		int alphaLevels = FakeDisplay.getDisplay(fm).numAlphaLevels();
		boolean hasRepeat = canvas.hasRepeatEvents();

		AppUtil.hasPointerMotion = canvas.hasPointerMotionEvents();
		String configuration = AppUtil.getProperty("microedition.configuration");
		boolean hasCLDC11 = configuration != null && configuration.indexOf("CLDC-1.1") != -1;
		// The width limits differ by vendor. For example, width 176 makes a vendor 3 screen small
		// but not a vendor 0 or vendor 2 screen.
		if (AppUtil.vendor == 2 && width < 176 
				|| AppUtil.vendor == 0 && width < 176 
				|| AppUtil.vendor == 3 && width <= 176) {
			AppUtil.smallScreen = true;
		}

		// Set only on this one exact combination of vendor, platform, alpha levels, configuration,
		// size and color count.
		if (AppUtil.vendor == 4 
				&& AppUtil.platform.equals("j2me") 
				&& alphaLevels == 2 
				&& hasCLDC11 
				&& width == 240 
				&& height == 286 
				&& 
				numColors == 65536) {
			AppUtil.isSamsung240x286 = true;
		}

		// Needs an unknown vendor, isSprintDevice set, and repeat events reported by the canvas.
		if (AppUtil.vendor == -1 
				&& AppUtil.isSprintDevice 
				&& (hasRepeat 
						&& alphaLevels == 256 || hasRepeat)) {
			AppUtil.sprintRepeatEvents = true;
		}

		if (AppUtil.vendor == 4) {
			AppUtil.samsungAdjust = 197;
			// Only two exact sizes count as small: 128x144 and 176x204.
			if (width == 128 && height == 144 || width == 176 && height == 204) {
				AppUtil.samsungSmallScreen = true;
			}
		}

		if (AppUtil.vendor == 5 || AppUtil.vendor == -1 && AppUtil.platform.equals("jbed")) {
			AppUtil.isJbedLike = true;
			AppUtil.jbedWorkaround = true;
			// The small-screen flag applies only to platform "jbed" at width 128 with height 110
			// or 142.
			if (AppUtil.platform.equals("jbed") && width == 128 && (height == 110 || height == 142)) {
				AppUtil.jbedSmallScreen = true;
			}

			AppUtil.jbedWorkaround2 = true;
		}

		if (AppUtil.platform.equals("sxg75") || AppUtil.vendor == -1 && AppUtil.platform.equals("j2me")) {
			AppUtil.isSxg75OrPlainJ2me = true;
		}

		// Repeats the lower-casing from initPlatform and again turns a null platform into an empty
		// string.
		AppUtil.platform = AppUtil.platform != null ? AppUtil.platform.toLowerCase() : "";
	}
}
