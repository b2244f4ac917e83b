/*
 * Implements the browser's main canvas: it paints the current page with its header, tab and status
 * bars, overlays and footer, and keeps each view's back-history. paint() lays the bars out from
 * the top, growing the page's topOffset, and then gives the remaining height to the page view or
 * the parser. The history code has two storage forms, switched by compactHistory. In one, live
 * CacheManager objects sit in each view's history vector. In the other, pages are turned into
 * CacheEntry records via toRecord() and rebuilt with createPage(), either in the vector or in a
 * FileCache when useFileCache is set. Every history lookup goes through getList(), which finds the
 * view's owner in pageStack by viewId.
 */
package unnamed;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Acts as the canvas, its own command listener and a Runnable; most of its state is public and
 * shared with the page views.
 */
public class BaseCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    public Browser2 state;
    public boolean frozen = false;
    /**
     * A non-zero value makes paint() draw into the off-screen background image instead of straight
     * onto the screen.
     */
    public static int rotation;
    public Image background;
    public static boolean debugMode;
    public static boolean compatMode;
    private Sprite cursorSprite;
    public static boolean sizeInitialized;
    private boolean fullScreenPending;
    public static boolean initDone;
    public static boolean alertFeedback;
    public CacheManager savedPage;
    public static Resources resources;
    public static Command primaryCommand;
    public static Command secondaryCommand;
    public static Command optionsCommand;
    public static Command exitCommand;
    public boolean fullRepaint;
    /**
     * Most layout fields below are set elsewhere; paint() only reads topMargin and footerHeight.
     */
    public long lastActivityTime;
    public boolean started = false;
    public static int[] valueTable;
    private AppUtil cachedPage;
    private AppUtil helpButton2;
    public AppUtil activePage;
    private AppUtil confirmPanel;
    private AppUtil exitButton;
    private AppUtil menuPanel;
    private AppUtil backButton;
    private AppUtil pageLayerTop;
    private AppUtil certPage;
    private int pendingIndex = -1;
    public static boolean compactHistory;
    public static boolean useFileCache;
    public FakeDisplay display;
    public AppUtil currentPage2;
    /**
     * Owners of the history vectors; getList() matches views against these by viewId.
     */
    public AppUtil[] pageStack;
    public int activeViewIndex;
    public boolean hasTabs;
    public boolean busy4 = false;
    public Timer timer;
    public boolean hasOverlay;
    public AppUtil backgroundTab;
    public AppUtil bottomPanel;
    public AppUtil closeButton;
    private AppUtil confirmDialog;
    private Image background2;
    public boolean suspended;
    /**
     * True for the length of a paint() call and cleared in its finally block, so other code can
     * tell that a paint is in progress.
     */
    public boolean editing;
    public long lastClick;
    /**
     * Height of the bottom bar; it is taken off the page view's height whenever hasActiveUi() is
     * true.
     */
    public int footerHeight;
    /**
     * Height of each bar stacked at the top (header, tabs, busy bar); each visible bar moves the
     * content down by this amount.
     */
    public int topMargin;
    public static boolean showHeader;
    public String caption;
    public static Font titleFont;
    private int lastWidth;
    public boolean fullyLoaded;
    public Image backIcon;
    /**
     * Lazily built one-row image, cached after the first paint that needs it.
     */
    public Image bottomShadow;
    public static int[] colorTable2;
    public static boolean debugEnabled;
    private Image bannerImage;
    public boolean keyboardMode;
    public int contentOffset;
    /**
     * Only ever grows, so the cleared box always covers the widest memory figure drawn so far.
     */
    private int memoryTextWidth = 0;
    public static int mode;
    private Image bgImage;
    public FileCache pageLoader;

    /**
     * Paints either the full page layout, when fullyLoaded is set and fullRepaint is not, or the
     * splash screen. Any Throwable thrown while painting is swallowed, so a failed paint just
     * leaves the screen partly drawn.
     */
    public void paint(Graphics screen) {
        // A pending full-screen switch is applied before drawing; the resize that goes with it
        // happens at the end of this call.
        if (fullScreenPending) {
            setFullScreenMode(true);
        }
        if (!sizeInitialized) {
            sizeInitialized = true;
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
                    // Decides whether the page is drawn by the state's parser or by the view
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
                            currentPage2.setViewHeight(i);
                            currentPage2.draw(g);
                        } else {
                            state.parser.draw(g, i);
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
                    if (frozen) {
                        frozen = false;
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
            if (fullScreenPending) {
                fullScreenPending = false;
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
        if (mode == 2 && (Browser2.restricted && AccessState.unlocked || !Browser2.restricted)) {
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
            sizeInitialized = false;
        }
        repaint();
    }

    public final void sizeChanged(int width, int height) {
        // Assumes currentPage2 is set whenever fullyLoaded is true.
        if (fullyLoaded) {
            currentPage2.viewWidth = width;
        }
        // Any open UI is closed on every size change, even when the width stays the same.
        closeUi();
        // Only a width change triggers layout work; a height-only change just repaints.
        if (lastWidth != width && currentPage2 != null) {
            lastWidth = width;
            // In debug mode, unless the page is internal and of a kind other than string 40, debug
            // mode is turned off and the page is only invalidated instead of reflowed.
            if (debugMode && (currentPage2.page == null || !CacheManager.isInternal(currentPage2.page.getLocation()) || currentPage2.page.getKind().equals(StringTable.getString(40)))) {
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
                    AppUtil.selectedItem = null;
                }
                break;
            case 1:
                if (view != null && view.page != null && view.page.pendingData != null) {
                    view.page.pendingData = null;
                }
                if (view != null) {
                    removeFromView(view, true);
                    AppUtil.selectedItem = null;
                }
                break;
            case 2:
                if (view != null) {
                    view.page = null;
                    removeFromView(view, true);
                    AppUtil.selectedItem = null;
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
                    getList(view).addElement(page);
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
            record.content.setBytes(page.rawData.toByteArray());
            record.content.length = page.rawData.length;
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
}
