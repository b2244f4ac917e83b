/*
 * Builds and drives the reader's full-screen list menus: a main options list, a file and archive
 * browser, a settings list with font, display, extra-option, font-index and timing submenus, and a
 * bookmarks list. Each show method fills a string array and passes it to openMenu, which sets
 * Displayable1.task to 3 and subTask to a menu id, then draws the title bar from the page image
 * borrowed by drawFrame and paints the rows with redraw. All menus share the static selectedRow,
 * scrollOffset, visibleRows and menuItems, and the highlighted list index is selectedRow +
 * scrollOffset. handleKeyEvent reads Displayable1.pendingKey and the current subTask to move the
 * highlight, change a Displayable1 setting and rewrite its row, or switch menus. Leaving for the
 * reader goes through ensureFontLoaded, which drops the borrowed image, so only showOptionsMenu
 * and showToggleMenu(true) borrow it again through drawFrame.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Every member is static, so there is one menu state for the whole program and nothing is
 * instantiated.
 */
public class TMenu {

    /**
     * List index of the Back row in the extra options menu: 7 on monochrome displays and 11 on
     * colour displays, where four colour rows come before it.
     */
    private static byte lastItem;
    /**
     * Row of the level entry in the settings menu, or 127 when the light controller is not
     * supported; no settings list is that long, so the byte row computed in handleKeyEvent never
     * matches it.
     */
    public static byte soundRow;
    /**
     * Row of the settings entry that shows and cycles Displayable1.powerOffMinutes.
     */
    public static byte brightnessRow;
    /**
     * Row of the settings entry that shows and cycles Displayable1.reminderMinutes.
     */
    public static byte delayRow;
    /**
     * Row of the settings entry that leaves for the options menu.
     */
    public static byte backRow;
    /**
     * Number of rows in the settings menu, one past backRow; it sizes the items array.
     */
    public static byte rowCount;
    public static byte firstRow;
    /**
     * One-byte glyph strings passed to font.drawBytes; this one is drawn at the right end of the
     * first visible row when rows are hidden above.
     */
    public static byte[] upArrow;
    /**
     * Drawn at the right end of the last visible row when rows are hidden below; it also serves as
     * the suffix that tells extra-options row 3 apart from row 2.
     */
    public static byte[] downArrow;
    /**
     * Its glyph width is reserved when file names are truncated, and it is the suffix on
     * extra-options row 2.
     */
    private static byte[] onLabel;
    private static byte[] spareLabel;
    /**
     * Menu font; its height sets the row pitch of font.height + 1 pixels used by every drawing
     * routine here.
     */
    public static TMyFont font;
    /**
     * Page image borrowed from the page loader by loadBackground; drawFrame paints the menu frame
     * into it and drawTitleBar copies it onto the screen buffer, so it must not be null when
     * drawTitleBar runs.
     */
    private static Image backgroundImage;
    /**
     * Graphics for backgroundImage, borrowed together with it.
     */
    private static Graphics menuGraphics;
    /**
     * Upper-cased path of the archive last left through its "\.." entry; showFileBrowser
     * highlights the entry equal to it.
     */
    public static String parentPath;
    /**
     * Time after which an "ACCESS DENIED" notice shown by redraw is wiped by the next
     * handleKeyEvent; 0 means no notice is pending.
     */
    private static long clearTime;
    /**
     * X of the menu panel's right edge; the panel spans from x = 2 to width, and the button column
     * lies to its right.
     */
    public static int width;
    /**
     * Width of the button column drawn by drawScrollBar; labels are centred at Displayable1.width
     * - 2 - scrollBarWidth / 2.
     */
    public static int scrollBarWidth;
    /**
     * Highlighted screen row, from 0 to visibleRows - 1; the list index it shows is selectedRow +
     * scrollOffset.
     */
    public static int selectedRow;
    /**
     * List index shown on the first visible row.
     */
    public static int scrollOffset;
    /**
     * Texts of the current menu, indexed by list index; handleKeyEvent maps these indexes to
     * actions per subTask.
     */
    public static String[] menuItems;
    /**
     * Number of rows that fit in the panel; paging and wrap-around in handleKeyEvent depend on it.
     */
    public static int visibleRows;
    /**
     * List index of the Back row in the font menu, TFontManager.count + 3.
     */
    private static int backIndex;
    /**
     * Character offset at which drawScrollingText starts the highlighted file name; this class
     * resets it to 0 but does not advance it.
     */
    public static int textOffset;
    public static long timestamp;
    /**
     * When set, the back key in the bookmarks menu goes straight to openMainMenu whatever row is
     * highlighted.
     */
    private static boolean bookmarkMode;

    static {
        // Registers the class with MultiME, then sets the defaults; staticClinitSuperClone repeats
        // these assignments and must be kept in step with them.
        MultiME.classLoaded("TMenu");
        firstRow = 4;
        upArrow = new byte[]{-122};
        downArrow = new byte[]{-121};
        onLabel = new byte[]{-120};
        spareLabel = new byte[]{-119};
        parentPath = "";
        clearTime = 0L;
        textOffset = 0;
        timestamp = 0L;
    }

    /**
     * Takes the page slot index that releasePage returns for Displayable1.position and borrows
     * that slot's image and Graphics, so the menu frame is painted into one of the page loader's
     * own buffers.
     */
    private static final void loadBackground() {
        int page = Displayable1.pageLoader.releasePage(Displayable1.position);
        backgroundImage = Displayable1.pageLoader.pageImages[page];
        menuGraphics = Displayable1.pageLoader.pageGraphics[page];
    }

    /**
     * Paints the static menu backdrop into the borrowed page image rather than the screen buffer:
     * a hatched background, the white panel with a black outline, a cut lower-right corner and a
     * shadow, and two empty buttons in the column to the right. Rotation is reset to 0 first so
     * the frame is laid out unrotated, and the timeout deadline is cleared.
     */
    private static final void drawFrame() {
        Displayable1.setRotation((byte)0, false);
        Displayable1.timeoutDeadline = 0L;
        loadBackground();
        menuGraphics.setClip(0, 0, Displayable1.width, Displayable1.height);
        hxshared.fillImage(backgroundImage, menuGraphics, 0);
        menuGraphics.setGrayScale(255);
        int x;
        int y = 0;

        // Diagonal hatching behind the menu panel
        while(y < Displayable1.height + 10) {
            for(x = -10; x < Displayable1.width; x += 2) {
                menuGraphics.drawLine(x, y, x + 10, y + 10);
            }

            y += 10;
        }

        menuGraphics.setGrayScale(255);
        // White panel body and a two-pixel strip along its top, covering the hatching before the
        // outline is drawn.
        menuGraphics.fillRect(2, 4, width - 2, Displayable1.height - 6);
        menuGraphics.fillRect(2, 2, width - 3, 2);
        menuGraphics.setGrayScale(0);
        // Black outline: top, left, bottom and right edges, with the bottom-right corner cut off
        // diagonally by the two lines that follow.
        menuGraphics.drawLine(2, 2, width - 2, 2);
        menuGraphics.drawLine(2, 2, 2, Displayable1.height - 3);
        menuGraphics.drawLine(2, Displayable1.height - 3, width - 5, Displayable1.height - 3);
        menuGraphics.drawLine(width - 2, 2, width - 2, Displayable1.height - 6);
        menuGraphics.drawLine(3, Displayable1.height - 2, width - 2, Displayable1.height - 2);
        menuGraphics.drawLine(width - 6, Displayable1.height - 2, width - 2, Displayable1.height - 6);
        menuGraphics.drawLine(width - 7, Displayable1.height - 2, width - 3, Displayable1.height - 6);
        // Two-pixel shadow down the right side from y = 4, plus three diagonal lines that carry
        // the shadow round the cut corner.
        menuGraphics.drawLine(width - 1, 4, width + 1, 4);
        menuGraphics.drawLine(width - 1, 5, width + 1, 5);
        menuGraphics.drawLine(width, 4, width, Displayable1.height - 5);
        menuGraphics.drawLine(width + 1, 4, width + 1, Displayable1.height - 5);
        menuGraphics.drawLine(width - 2, Displayable1.height - 2, width + 1, Displayable1.height - 5);
        menuGraphics.drawLine(width - 3, Displayable1.height - 2, width, Displayable1.height - 5);
        menuGraphics.drawLine(width - 4, Displayable1.height - 2, width - 1, Displayable1.height - 5);
        // Two buttons sit at the bottom of the button column. With font.height 10 and height 208
        // the upper one starts at 208 - 15 - 20 = 173 and the lower at 208 - 9 - 10 = 189; each
        // box is font.height + 2 = 12 tall, so the upper one ends at 185.
        int top = Displayable1.height - 15 - font.height * 2;
        drawScrollBar(menuGraphics, top);
        top = Displayable1.height - 9 - font.height;
        drawScrollBar(menuGraphics, top);
    }

    /**
     * Copies the backdrop onto the screen buffer, wiping whatever was there, then writes the two
     * button labels and the title. It reads backgroundImage, so drawFrame must have run since the
     * last ensureFontLoaded. Labels are centred: with Displayable1.width 176, scrollBarWidth 40
     * and a 24-pixel label, x = 176 - 2 - 20 - 12 = 142.
     */
    private static final void drawTitleBar(String title, String upperLabel, String lowerLabel) {
        synchronized(Common.drawLock) {
            Displayable1.bufferGraphics.setClip(0, 0, Displayable1.width, Displayable1.height);
            // Anchor 20 is TOP | LEFT in MIDP Graphics, so the image's top-left corner lands at
            // (0, 0).
            Displayable1.bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
            // These tops match those computed in drawFrame, so the labels land inside the two
            // buttons drawn there, two pixels below each box top.
            int upperTop = Displayable1.height - 15 - font.height * 2;
            int lowerTop = Displayable1.height - 9 - font.height;
            font.drawString(Displayable1.bufferGraphics, Displayable1.width - 2 - scrollBarWidth / 2 - font.stringWidth(upperLabel) / 2, upperTop + 2, upperLabel);
            font.drawString(Displayable1.bufferGraphics, Displayable1.width - 2 - scrollBarWidth / 2 - font.stringWidth(lowerLabel) / 2, lowerTop + 2, lowerLabel);
            font.drawString(Displayable1.bufferGraphics, 4, 4, title);
            // Inverting the title strip after the text is drawn turns it into a highlighted bar
            // with the title in reverse video.
            hxshared.drawInvertedRegion(3, 3, width - 5, font.height + 2, Displayable1.buffer, Displayable1.bufferGraphics);
        }
    }

    /**
     * Repaints the list area from menuItems and scrollOffset, adds the scroll arrows, highlights
     * the selected row and pushes the buffer to the screen. Text of row r is drawn at y = 8 +
     * font.height + r * (font.height + 1); with font.height 10, row 0 is at 18 and row 2 at 40.
     */
    public static final void redraw() {
        synchronized(Common.drawLock) {
            int row = 0;
            Displayable1.bufferGraphics.setClip(0, 0, Displayable1.width, Displayable1.height);
            Displayable1.bufferGraphics.setGrayScale(255);
            // Clears everything below the title bar inside the panel; the two one-pixel strips
            // near the bottom are one pixel shorter each so the frame's diagonal corner is not
            // erased.
            Displayable1.bufferGraphics.fillRect(4, font.height + 6, width - 7, Displayable1.height - 11 - font.height);
            Displayable1.bufferGraphics.fillRect(4, Displayable1.height - 5, width - 8, 1);
            Displayable1.bufferGraphics.fillRect(4, Displayable1.height - 4, width - 9, 1);

            // Stops at visibleRows or at the end of the list, whichever comes first, so a short
            // menu leaves its lower rows blank.
            for(; row < visibleRows && row + scrollOffset < menuItems.length; ++row) {
                font.drawString(Displayable1.bufferGraphics, 6, 7 + font.height + 1 + row * (font.height + 1), menuItems[row + scrollOffset]);
            }

            if (scrollOffset > 0) {
                font.drawBytes(Displayable1.bufferGraphics, width - 10, 7 + font.height + 1, upArrow, 0, 1, false, false);
            }

            // The down arrow appears only while items remain past the last visible row: with 10
            // items, 6 visible rows and scrollOffset 4, 4 + 6 is not below 10, so none is drawn.
            if (scrollOffset + visibleRows < menuItems.length) {
                font.drawBytes(Displayable1.bufferGraphics, width - 10, 7 + font.height + 1 + (font.height + 1) * (visibleRows - 1), downArrow, 0, 1, false, false);
            }
        }

        // The highlight is applied outside the draw lock, after the rows are drawn, because
        // inverting before the text would leave the text uninverted.
        refreshSelection();
        Common.repaintScreen();
        // The flag is consumed here so the notice appears once; clearTime lets handleKeyEvent
        // redraw the list over it 3 seconds later.
        if (Displayable1.accessDenied) {
            Displayable1.accessDenied = false;
            clearTime = System.currentTimeMillis() + 3000L;
            Common.showMessage("ACCESS DENIED");
        }

    }

    /**
     * Moves the highlight within the visible page. The first refreshSelection inverts the old row
     * back, since inverting a band twice restores it, and the second inverts the new row. The
     * repainted region covers three rows starting one above the new selection, which includes the
     * old row whether it was above or below: with selectedRow 3 and font.height 10 it starts at y
     * = 7 + 10 + 11 * 2 = 39 and is 33 pixels tall.
     */
    public static final void selectRow(int row) {
        refreshSelection();
        selectedRow = row;
        refreshSelection();
        Common.repaintRegion(4, 7 + font.height + (font.height + 1) * (selectedRow - 1), width - 7, (font.height + 1) * 3);
    }

    /**
     * Switches the display into menu mode for menu id menuId, which handleKeyEvent later switches
     * on. The selection is given as a list index; the loop turns it into a scroll position that
     * leaves it on the bottom visible row. Nothing is drawn here.
     */
    private static final void openMenu(int menuId, String[] items, int selection) {
        Displayable1.pageLoader.cancelAndWait();
        Displayable1.task = 3;
        Displayable1.subTask = menuId;
        menuItems = items;
        selectedRow = selection;

        // Scroll until the selected row fits on screen
        for(scrollOffset = 0; selectedRow >= visibleRows; ++scrollOffset) {
            --selectedRow;
        }

    }

    /**
     * Replaces one row's text, addressed by list index rather than screen row, and redraws the
     * whole list so the highlight and arrows are painted again.
     */
    public static final void setItemText(int index, String text) {
        refreshSelection();
        menuItems[index] = text;
        redraw();
    }

    // Inverts the flag where resource string 118 holds 'n' at this position
    private static final boolean toggleState(boolean state, int position) {
        // Example: with 'n' at position 3 and justify true, the display menu is given false for
        // that row. Positions 0 and 1 serve the font menu, 2 to 7 the display menu and 8 and 9 the
        // extra options menu.
        return state ^ Common.resourceStrings[118].charAt(position) == 'n';
    }
    
    /**
     * Opens the top-level options list with the frame drawn from scratch, so it also works right
     * after ensureFontLoaded has dropped the borrowed image. The selection is the row to
     * highlight, which lets submenus return to the entry that opened them. In handleKeyEvent rows
     * 0 to 5 open the file browser, settings, bookmarks, the help file, return to the reader, and
     * call MIDlet1.runLater.
     */
    public static final void showOptionsMenu(int selection) {
        // Page loading is stopped before loadBackground takes a page buffer away from the loader.
        Displayable1.pageLoader.cancelAndWait();
        Displayable1.task = 3;
        Displayable1.eventQueue.signal();
        Common.showNotice();
        String[] items = new String[]{
            Common.resourceStrings[0], 
            Common.resourceStrings[1], 
            Common.resourceStrings[2], 
            Common.resourceStrings[3], 
            Common.resourceStrings[4], 
            Common.resourceStrings[5]
        };
        // openMenu must run before drawFrame only in the sense that neither draws rows; drawFrame
        // must come before drawTitleBar, which copies the image drawFrame fills.
        openMenu(0, items, selection);
        drawFrame();
        drawTitleBar(Common.resourceStrings[6], Common.resourceStrings[7], Common.resourceStrings[8]);
        redraw();
    }

    /**
     * Builds the browser list after Common.reloadItems refreshes Common.items: three fixed action
     * rows and a separator, then one row per item, so item i sits at list index i + 4. It
     * highlights the entry matching the place just left or the open file, adds a button and a
     * free-space box in the right column, and draws through drawTitleBar, so it relies on a
     * backdrop borrowed earlier.
     */
    public static final void showFileBrowser() {
        Common.showNotice();
        textOffset = 0;
        Common.reloadItems();
        String[] entries = new String[Common.itemCount + 4];
        boolean zip = TMyZipFile.isZipArchive(Common.pathSeparator);
        // True when the browsed archive holds the open book, whose path handleKeyEvent builds as
        // "zipfile:" + archive + "," + entry.
        boolean insideZip = zip && Displayable1.currentPath.startsWith("zipfile:" + Common.pathSeparator);
        int dirLength = Common.pathSeparator.length();
        // Common.pathSeparator is used here as a path prefix compared with the open file's path.
        boolean inDir = Displayable1.currentPath.startsWith(Common.pathSeparator);
        int selected = 0;

        // Searching from the end picks the last matching item. An item matches when it equals
        // parentPath, when the open file's path ends with it inside the current folder or archive,
        // or, with a one-character pathSeparator, when it equals that path exactly; with no match
        // the first item is used.
        for(int i = Common.itemCount - 1; i >= 0; --i) {
            if (Common.items[i].equals(parentPath) || inDir && Displayable1.currentPath.endsWith(Common.items[i]) || insideZip && Displayable1.currentPath.endsWith(Common.items[i]) || dirLength == 1 && Common.items[i].equals(Displayable1.currentPath)) {
                selected = i;
                break;
            }
        }

        entries[0] = Common.resourceStrings[109];
        entries[1] = Common.resourceStrings[32];
        entries[2] = Common.resourceStrings[104];
        // Rows 0 to 2 open input forms and row 3 is a separator with no action; handleKeyEvent and
        // drawScrollingText subtract 4 to reach Common.items.
        entries[3] = "-----------";
        // Names may take width - 10 pixels, leaving room for the scroll arrows; a name that is too
        // long is cut to fit cutWidth, which keeps room for one onLabel glyph, and the marker
        // character is appended.
        int maxWidth = width - 10;
        int cutWidth = maxWidth - font.charWidth(onLabel[0]);

        for(int i = 0; i < Common.itemCount; ++i) {
            String name = MIDlet1.textCodec.encode(Common.items[i]);
            int length = name.length();
            if (font.stringWidth(name) > maxWidth) {
                // Shortens one character at a time until the prefix fits; with maxWidth 166 and a
                // 180-pixel name, characters are dropped until the prefix is at most cutWidth
                // wide.
                while(font.stringWidth(name.substring(0, length)) > cutWidth) {
                    --length;
                }

                name = name.substring(0, length) + '\u0088';
                ++length;
            }

            entries[4 + i] = name;
        }

        // An empty folder highlights the first action row; otherwise the matched item's index is
        // shifted by the four fixed rows.
        if (Common.itemCount == 0) {
            openMenu(1, entries, 0);
        } else {
            openMenu(1, entries, selected + 4);
        }

        drawTitleBar(Common.resourceStrings[33], Common.resourceStrings[7], Common.resourceStrings[8]);
        // The extra button appears only outside archives, matching handleKeyEvent, where key 8
        // does nothing inside one. Its top sits three font rows above the bottom and is held at 23
        // or lower down: with height 208 and font.height 10, top = 208 - 21 - 30 - 5 = 152.
        if (!zip) {
            int top = Displayable1.height - 21 - font.height * 3 - 5;
            if (top < 23) {
                top = 23;
            }

            drawScrollBar(Displayable1.bufferGraphics, top);
            font.drawString(Displayable1.bufferGraphics, Displayable1.width - 2 - scrollBarWidth / 2 - font.stringWidth(Common.resourceStrings[34]) / 2, top + 2, Common.resourceStrings[34]);
        }

        Displayable1.bufferGraphics.setClip(0, 0, Displayable1.width, Displayable1.height);
        // Draws a framed box at the top of the button column, two font rows tall, holding resource
        // 35 and the free space on the line below it.
        Displayable1.bufferGraphics.fillRect(Displayable1.width - 1 - scrollBarWidth, 5, scrollBarWidth - 1, 4 + font.height * 2);
        Displayable1.bufferGraphics.setGrayScale(255);
        Displayable1.bufferGraphics.fillRect(Displayable1.width - 2 - scrollBarWidth, 4, scrollBarWidth - 2, 3 + font.height * 2);
        Displayable1.bufferGraphics.setGrayScale(0);
        Displayable1.bufferGraphics.drawRect(Displayable1.width - 2 - scrollBarWidth, 4, scrollBarWidth - 2, 3 + font.height * 2);
        font.drawString(Displayable1.bufferGraphics, Displayable1.width - 2 - scrollBarWidth / 2 - font.stringWidth(Common.resourceStrings[35]) / 2, 6, Common.resourceStrings[35]);
        // Free space in whole KB; above 9999 KB it is shown in whole MB. 15,000,000 bytes gives
        // 14648 KB and so "14Mb", while 5,000,000 bytes gives "4882Kb".
        int sizeKb = (int) (TMyMMCFile.getFreeSpace() / 1024);
        String sizeText;
        if (sizeKb > 9999) {
            sizeText = sizeKb / 1024 + "Mb";
        } else {
            sizeText = sizeKb + "Kb";
        }

        font.drawString(Displayable1.bufferGraphics, Displayable1.width - 2 - scrollBarWidth / 2 - font.stringWidth(sizeText) / 2, 6 + font.height + 1, sizeText);
        // The list is drawn last so the rows land on top of the freshly copied backdrop.
        redraw();
    }

    /**
     * Text for the level row in settings. With the light controller enabled it shows the level
     * times ten, so 7 gives resource 16 followed by 70; otherwise it shows resource 9 or 10
     * without its first character, depending on whether the level is above 0.
     */
    private static final String levelText() {
        if (TLightController.getInstance(MIDlet1.instance).isEnabled()) {
            return Common.resourceStrings[16] + Displayable1.pendingSound * 10;
        } else if (Displayable1.pendingSound > 0) {
            return Common.resourceStrings[16] + Common.resourceStrings[9].substring(1);
        } else {
            return Common.resourceStrings[16] + Common.resourceStrings[10].substring(1);
        }
    }

    /**
     * Builds the settings list. Rows 0 to 4 open submenus; the optional level row, the two minute
     * counters and Back follow, and their row numbers are stored so handleKeyEvent can compare
     * against them. With the light controller supported the rows are 5, 6, 7, 8 and rowCount 9;
     * without it soundRow is 127 and the others are 5, 6, 7 with rowCount 8.
     */
    public static final void showSettingsMenu(int selection) {
        Common.showNotice();
        byte row = 5;
        if (TLightController.getInstance(MIDlet1.instance).isSupported()) {
            soundRow = row;
            ++row;
        } else {
            soundRow = 127;
        }

        brightnessRow = row++;
        delayRow = row++;
        backRow = row++;
        rowCount = row++;
        String[] items = new String[rowCount];
        items[0] = Common.resourceStrings[12];
        items[1] = Common.resourceStrings[13];
        // Row 2 uses resource 15 and row 3 resource 14, matching handleKeyEvent, where row 2 opens
        // the extra options and row 3 the font index menu.
        items[2] = Common.resourceStrings[15];
        items[3] = Common.resourceStrings[14];
        items[4] = Common.resourceStrings[83];
        if (TLightController.getInstance(MIDlet1.instance).isSupported()) {
            items[soundRow] = levelText();
        }

        // A value of 0 is shown as resource 89 instead of a number; the same rule is used when
        // handleKeyEvent cycles the value.
        if (Displayable1.powerOffMinutes != 0) {
            items[brightnessRow] = Common.resourceStrings[17] + Displayable1.powerOffMinutes;
        } else {
            items[brightnessRow] = Common.resourceStrings[17] + Common.resourceStrings[89];
        }

        if (Displayable1.reminderMinutes != 0) {
            items[delayRow] = Common.resourceStrings[18] + Displayable1.reminderMinutes;
        } else {
            items[delayRow] = Common.resourceStrings[18] + Common.resourceStrings[89];
        }

        items[backRow] = Common.resourceStrings[4];
        openMenu(2, items, selection);
        drawTitleBar(Common.resourceStrings[26], Common.resourceStrings[7], Common.resourceStrings[8]);
        redraw();
    }

    /**
     * Builds the timing list: rows 0 to 2 show slide durations 1 to 3, row 3 the orientation name
     * and row 4 Back. handleKeyEvent raises a duration by 100 and rewrites only that row.
     */
    public static final void showTimingMenu(int selection) {
        Common.showNotice();
        String[] items = new String[5];

        for(int i = 0; i < 3; ++i) {
            items[i] = Common.resourceStrings[80] + (i + 1) + Common.resourceStrings[81] + Displayable1.slideDurations[i];
        }

        items[3] = Common.orientationName();
        items[4] = Common.resourceStrings[4];
        openMenu(8, items, selection);
        drawTitleBar(Common.resourceStrings[82], Common.resourceStrings[7], Common.resourceStrings[8]);
        redraw();
    }

    /**
     * Builds the 16-row bookmarks list: two action rows, a separator, ten bookmark slots at list
     * indexes 3 to 12, a separator at 13, an action at 14 and Back at 15. handleKeyEvent relies on
     * these fixed indexes.
     */
    public static final void showBookmarks(int selection) {
        String[] items = new String[16];
        items[0] = Common.resourceStrings[19];
        items[1] = Common.resourceStrings[20];
        items[2] = "-----------";

        for(int i = 0; i < 10; ++i) {
            if (Displayable1.bookmarkNames[i] != null) {
                // A filled slot shows its page in brackets, found as position / 128 + 1: a
                // bookmark at 300 gives 300 / 128 = 2, shown as "[3]".
                String text = "[" + (Displayable1.bookmarks[i] / 128 + 1) + "] " + Displayable1.bookmarkNames[i];
                int maxWidth = width - 10;
                int length = text.length();
                // Unlike file names, bookmark texts are cut to the full maxWidth with no marker
                // appended.
                if (font.stringWidth(text) > maxWidth) {
                    while(font.stringWidth(text.substring(0, length)) > maxWidth) {
                        --length;
                    }

                    text = text.substring(0, length);
                    ++length;
                }

                items[i + 3] = text;
            } else {
                // Empty slots show resource 21 followed by the slot number, 1 to 10.
                items[i + 3] = Common.resourceStrings[21] + (i + 1);
            }
        }

        items[13] = "-----------";
        items[14] = Common.resourceStrings[22];
        items[15] = Common.resourceStrings[4];
        openMenu(3, items, selection);
        drawTitleBar(Common.resourceStrings[23], Common.resourceStrings[24], Common.resourceStrings[25]);
        redraw();
    }

    /**
     * Opens the bookmarks list. From the reader the page loader is stopped and the frame drawn
     * fresh; from the options menu the frame already on screen is reused. pausedFlag records where
     * it came from, so openMainMenu and closeMenu return to the options menu instead of the
     * reader.
     */
    public static final void showToggleMenu(boolean fromReader) {
        if (fromReader) {
            Displayable1.pageLoader.cancelAndWait();
            Displayable1.task = 3;
            Displayable1.eventQueue.signal();
            drawFrame();
        }

        Common.showNotice();
        Displayable1.pausedFlag = !fromReader;
        showBookmarks(0);
    }

    /**
     * Builds the display menu of nine rows, always with the first highlighted. Seven rows show a
     * flag through toggleState or directly and one shows the font spacing number; Back is row 8,
     * and handleKeyEvent flips each value and rewrites its row.
     */
    public static final void showDisplayMenu() {
        Common.showNotice();
        String[] items = new String[]{
            Common.suffixPath(Common.resourceStrings[36], toggleState(Displayable1.joinLines, 2)), 
            Common.suffixPath(Common.resourceStrings[37], toggleState(Displayable1.justify, 3)), 
            Common.suffixPath(Common.resourceStrings[38], toggleState(Displayable1.joinHyphenated, 4)), 
            Common.suffixPath(Common.resourceStrings[39], toggleState(Displayable1.hyphenation, 5)), 
            Common.suffixPath(Common.resourceStrings[40], toggleState(Displayable1.collapseSpaces, 6)), 
            Common.resourceStrings[41] + Displayable1.fontSpacing, Common.suffixPath(Common.resourceStrings[42], toggleState(Displayable1.wordWrap, 7)), 
            Common.suffixPath(Common.resourceStrings[133], Displayable1.fileFound), 
            Common.resourceStrings[4]
        };
        openMenu(5, items, 0);
        drawTitleBar(Common.resourceStrings[43], Common.resourceStrings[7], Common.resourceStrings[8]);
        redraw();
    }

    /**
     * Builds the extra options list. Rows 0 to 6 exist on every display; colour displays add four
     * colour rows at 7 to 10, whose swatches drawColorSwatches paints, and Back always sits at
     * lastItem.
     */
    public static final void showExtraOptions(int selection) {
        Common.showNotice();
        int size;
        if (Common.colorDisplay) {
            lastItem = 11;
            size = lastItem + 1;
        } else {
            lastItem = 7;
            size = lastItem + 1;
        }

        String[] items = new String[size];
        items[0] = Common.suffixPath(Common.resourceStrings[44], toggleState(Displayable1.narrowScreen, 8));
        items[1] = TStatusBar.label();
        items[2] = Common.suffixPath(Common.resourceStrings[46] + hxshared.fromBytes(onLabel, 0, 1), Displayable1.leftIndent);
        items[3] = Common.suffixPath(Common.resourceStrings[46] + hxshared.fromBytes(downArrow, 0, 1), Displayable1.topBarVisible);
        items[4] = Common.suffixPath(Common.resourceStrings[47], toggleState(Displayable1.invertColors, 9));
        // rotationBase runs from 0 to 3, so the row shows 0, 90, 180 or 270.
        items[5] = Common.resourceStrings[125] + Displayable1.rotationBase * 90;
        items[6] = Common.suffixPath(Common.resourceStrings[134], Displayable1.rotationEnabled);
        if (Common.colorDisplay) {
            items[7] = Common.resourceStrings[121];
            items[8] = Common.resourceStrings[122];
            items[9] = Common.resourceStrings[126];
            items[10] = Common.resourceStrings[132];
        }

        items[lastItem] = Common.resourceStrings[4];
        openMenu(6, items, selection);
        drawTitleBar(Common.resourceStrings[48], Common.resourceStrings[7], Common.resourceStrings[8]);
        redraw();
    }

    /**
     * Builds the font list: two toggles, a separator, one row per font from TFontManager and Back
     * at count + 3. Each font row shows the name between the last backslash and the first dot, so
     * "a\serif.bin" shows as "serif". The highlight starts on the font whose TFontManager.sizes
     * value equals Displayable1.startPage, or on row 0 if none does.
     */
    public static final void showFontMenu() {
        Common.showNotice();
        String[] items = new String[TFontManager.count + 1 + 3];
        items[0] = Common.suffixPath(Common.resourceStrings[99], toggleState(Displayable1.fontSize != 0, 0));
        items[1] = Common.suffixPath(Common.resourceStrings[108], toggleState(!Displayable1.upperMap, 1));
        items[2] = "-----------";
        int selection = 0;

        for(int i = 0; i < TFontManager.count; ++i) {
            int end = TFontManager.names[i].indexOf(".", 0);
            if (end < 0) {
                end = TFontManager.names[i].length();
            }

            int start = TFontManager.names[i].lastIndexOf('\\');
            if (start < 0) {
                start = 0;
            } else {
                ++start;
            }

            items[i + 3] = TFontManager.names[i].substring(start, end);
            if (TFontManager.sizes[i] == Displayable1.startPage) {
                selection = i + 3;
            }
        }

        items[TFontManager.count + 3] = Common.resourceStrings[4];
        backIndex = TFontManager.count + 3;
        openMenu(4, items, selection);
        drawTitleBar(Common.resourceStrings[49], Common.resourceStrings[7], Common.resourceStrings[8]);
        redraw();
    }

    /**
     * Four choices and Back; the highlight starts at the current Displayable1.fontIndex, and
     * handleKeyEvent stores the chosen list index back into it.
     */
    public static final void showFontIndexMenu() {
        Common.showNotice();
        String[] items = new String[5];
        items[0] = Common.resourceStrings[94];
        items[1] = Common.resourceStrings[95];
        items[2] = Common.resourceStrings[96];
        items[3] = Common.resourceStrings[97];
        items[4] = Common.resourceStrings[4];
        openMenu(7, items, Displayable1.fontIndex);
        drawTitleBar(Common.resourceStrings[27], Common.resourceStrings[7], Common.resourceStrings[8]);
        redraw();
    }

    /**
     * Called whenever a menu hands control back to the reader. It applies the reader's rotation,
     * drops the borrowed backdrop, reloads the font if any setting it depends on changed, lays
     * pages out again when menuPending is set, and saves the options. It returns false after
     * opening the empty path when no file is open, and true otherwise, so callers switch to task
     * 11 only when there is a file to show.
     */
    public static final boolean ensureFontLoaded() {
        Displayable1.setRotation(Displayable1.rotationBase, false);
        Common.showNotice();
        TMyFont newFont = null;
        // Drops the borrowed page image; any menu opened after this must go through drawFrame
        // before drawTitleBar can use it.
        backgroundImage = null;
        menuGraphics = null;
        int textColor;
        int backColor;
        // With invertColors set, the two palette roles swap, giving inverted text and background.
        if (Displayable1.invertColors) {
            textColor = hxshared.intPalette[Displayable1.textColorIndex];
            backColor = hxshared.intPalette[Displayable1.backgroundColorIndex];
        } else {
            backColor = hxshared.intPalette[Displayable1.textColorIndex];
            textColor = hxshared.intPalette[Displayable1.backgroundColorIndex];
        }

        // Reload unless the loaded font already matches the current settings
        if (Displayable1.startPage != Displayable1.pageLoader.font.id || Displayable1.pageLoader.font.codePage != Displayable1.fontIndex || Displayable1.pageLoader.font.caseMode != Displayable1.fontSize || Displayable1.pageLoader.font.inverted != Displayable1.invertColors || Displayable1.pageLoader.font.useUpperMap != Displayable1.upperMap || Displayable1.pageLoader.font.type == 0 && (Displayable1.pageLoader.font.foreground != backColor || Displayable1.pageLoader.font.background != textColor)) {
            // The message is shown before the reload because createFont may take a while.
            Common.showMessage(Common.resourceStrings[50]);
            // The old font is cleared before the new one is created.
            Displayable1.pageLoader.clearFont();
            newFont = TFontManager.createFont(TFontManager.findIndex(Displayable1.startPage), Displayable1.fontSize, Displayable1.fontIndex);
            // menuPending also makes the following block lay the pages out again after display
            // toggles that did not need a new font.
            Displayable1.menuPending = true;
        }

        // saveData runs in this branch only, so settings toggles are written with the book's state
        // only when they changed the layout.
        if (Displayable1.menuPending) {
            try {
                // newFont stays null when only menuPending was set. Any exception from setFont is
                // discarded and the book's state (with its code page) is saved anyway.
                Displayable1.pageLoader.setFont(newFont);
            } catch (Exception e) {
            }

            Displayable1.saveData();
        }

        // Options are saved on every call, even when nothing changed.
        Common.saveOptions(false);
        // With no open file the reader has nothing to show, so the empty path is opened instead.
        if (Displayable1.currentFile == null) {
            Displayable1.openPath("");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns from a submenu: to the options menu on its bookmarks row when pausedFlag is set,
     * otherwise to the reader as task 11, provided ensureFontLoaded finds an open file.
     */
    public static final void openMainMenu() {
        if (Displayable1.pausedFlag) {
            showOptionsMenu(2);
        } else if (ensureFontLoaded()) {
            Displayable1.setRotation(Displayable1.rotationBase, false);
            Displayable1.task = 11;
            Displayable1.subTask = 0;
            Displayable1.eventQueue.signal();
        }

    }

    /**
     * Like openMainMenu, except that with pausedFlag set it keeps task 3 and only asks the canvas
     * to repaint, instead of rebuilding the options menu.
     */
    public static final void closeMenu() {
        if (Displayable1.pausedFlag) {
            Displayable1.task = 3;
            ((Canvas)MIDlet1.displayable).repaint();
        } else if (ensureFontLoaded()) {
            Displayable1.task = 11;
            Displayable1.subTask = 0;
            Displayable1.eventQueue.signal();
        }

    }

    /**
     * Draws one empty button in the column right of the panel, with its top at top: a white box
     * font.height + 2 tall with a black border, a shadow line under it and a line and dot down its
     * right side. Callers draw the label at top + 2. With Displayable1.width 176 and
     * scrollBarWidth 40 the box spans x = 134 to 172.
     */
    public static final void drawScrollBar(Graphics graphics, int top) {
        graphics.setClip(0, 0, Displayable1.width, Displayable1.height);
        graphics.setGrayScale(255);
        graphics.fillRect(Displayable1.width - 1 - scrollBarWidth, top + 1, scrollBarWidth - 3, font.height + 1);
        graphics.setGrayScale(0);
        graphics.drawRect(Displayable1.width - 2 - scrollBarWidth, top, scrollBarWidth - 2, font.height + 2);
        graphics.drawLine(Displayable1.width - 1 - scrollBarWidth, top + 3 + font.height, Displayable1.width - 6, top + 3 + font.height);
        graphics.drawLine(Displayable1.width - 3, top, Displayable1.width - 3, top + font.height);
        graphics.drawLine(Displayable1.width - 5, top + 1 + font.height, Displayable1.width - 5, top + 1 + font.height);
    }

    /**
     * Only in the extra options menu on colour displays: list indexes 7 to 10 get a square filled
     * with the text, background, band or line colour from the palette. Because refreshSelection
     * calls this after inverting the highlight, the swatch on the selected row keeps its true
     * colour.
     */
    private static final void drawColorSwatches() {
        if (Common.colorDisplay && Displayable1.subTask == 6) {
            for(int row = 0; row < visibleRows && row + scrollOffset < menuItems.length; ++row) {
                boolean hasColor = false;
                if (row + scrollOffset == 7) {
                    Displayable1.bufferGraphics.setColor(hxshared.intPalette[Displayable1.textColorIndex]);
                    hasColor = true;
                }

                if (row + scrollOffset == 8) {
                    Displayable1.bufferGraphics.setColor(hxshared.intPalette[Displayable1.backgroundColorIndex]);
                    hasColor = true;
                }

                if (row + scrollOffset == 9) {
                    Displayable1.bufferGraphics.setColor(hxshared.intPalette[Displayable1.bandColorIndex]);
                    hasColor = true;
                }

                if (row + scrollOffset == 10) {
                    Displayable1.bufferGraphics.setColor(hxshared.intPalette[Displayable1.lineColorIndex]);
                    hasColor = true;
                }

                if (hasColor) {
                    Displayable1.bufferGraphics.setClip(0, 0, Displayable1.width, Displayable1.height);
                    // The square is font.height + 1 wide and ends just left of the panel's right
                    // border; its top is one pixel above the row's text.
                    int left = width - font.height - 6;
                    int top = 7 + font.height + 1 + row * (font.height + 1) - 1;
                    Displayable1.bufferGraphics.fillRect(left, top, font.height + 1, font.height + 1);
                    Displayable1.bufferGraphics.setGrayScale(0);
                    Displayable1.bufferGraphics.drawRect(left - 1, top - 1, font.height + 2, font.height + 2);
                }
            }

        }
    }

    /**
     * Toggles the highlight on the selected row by inverting its band, so a second call removes
     * it; selectRow relies on this. The band covers x = 4 to width - 4, so on the last visible row
     * it can reach the frame's diagonal corner line, and the black pixel at (width - 4, height -
     * 5) on that line is set again.
     */
    public static final void refreshSelection() {
        synchronized(Common.drawLock) {
            hxshared.drawInvertedRegion(4, 7 + font.height + (font.height + 1) * selectedRow, width - 7, font.height + 1, Displayable1.buffer, Displayable1.bufferGraphics);
            if (selectedRow == visibleRows - 1) {
                Displayable1.bufferGraphics.setClip(0, 0, Displayable1.width, Displayable1.height);
                Displayable1.bufferGraphics.setGrayScale(0);
                Displayable1.bufferGraphics.drawLine(width - 4, Displayable1.height - 5, width - 4, Displayable1.height - 5);
            }
        }

        drawColorSwatches();
    }

    /**
     * Redraws the highlighted file name in the browser. With restore set, the row gets its stored,
     * possibly truncated, text back, textOffset returns to 0 and the arrows are redrawn; otherwise
     * the name is drawn from textOffset and cut to fit the row. Rows below list index 4 are the
     * fixed action rows and are left alone.
     */
    public static final void drawScrollingText(boolean restore) {
        if (selectedRow + scrollOffset < 4) {
            return;
        }

        int maxWidth = width - 10;
        synchronized(Common.drawLock) {
            // The list index minus the four fixed rows gives the item in Common.items.
            String name = MIDlet1.textCodec.encode(Common.items[selectedRow + scrollOffset - 4]);
            int length = name.length();
            // An offset at or past the end starts over from the first character.
            if (textOffset >= length) {
                textOffset = 0;
            }

            String visible = name.substring(textOffset, length);
            int fitted = Common.fitTextIndex(visible, length, maxWidth);
            // -1 from fitTextIndex means nothing is drawn and the selection is left untouched.
            if (fitted == -1) {
                return;
            }

            Displayable1.bufferGraphics.setClip(0, 0, Displayable1.width, Displayable1.height);
            Displayable1.bufferGraphics.setGrayScale(255);
            // The row band is cleared to white before the text is drawn; refreshSelection below
            // inverts it into the highlight again.
            Displayable1.bufferGraphics.fillRect(4, 7 + font.height + selectedRow * (font.height + 1), width - 7, font.height + 1);
            if (restore) {
                font.drawString(Displayable1.bufferGraphics, 6, 7 + font.height + 1 + selectedRow * (font.height + 1), menuItems[selectedRow + scrollOffset]);
                textOffset = 0;
                if (scrollOffset > 0) {
                    font.drawBytes(Displayable1.bufferGraphics, width - 10, 7 + font.height + 1, upArrow, 0, 1, false, false);
                }

                if (scrollOffset + visibleRows < menuItems.length) {
                    font.drawBytes(Displayable1.bufferGraphics, width - 10, 7 + font.height + 1 + (font.height + 1) * (visibleRows - 1), downArrow, 0, 1, false, false);
                }
            } else {
                font.drawString(Displayable1.bufferGraphics, 6, 7 + font.height + 1 + selectedRow * (font.height + 1), visible.substring(0, fitted));
            }
        }

        refreshSelection();
        // Only the non-restore path repaints; restore is followed by a highlight move, which
        // repaints on its own.
        if (!restore) {
            Common.repaintScreen();
        }

    }

    /**
     * Colour changes are allowed only while Displayable1.startPage is between 5 and 8. Otherwise
     * resource 123 is shown for 2 seconds under task 20 and false is returned.
     */
    private static final boolean checkAllowed() {
        if (Displayable1.startPage >= 5 && Displayable1.startPage <= 8) {
            return true;
        } else {
            Common.showMessage(Common.resourceStrings[123]);
            Displayable1.timeoutDeadline = System.currentTimeMillis() + 2000L;
            Displayable1.task = 20;
            return false;
        }
    }

    /**
     * Handles one pending key while a menu is shown. Key 1 moves the highlight back a row and key
     * 3 forward, each with paging and wrap-around; keys 2 and 5 act on the highlighted row; key 4
     * goes back to the parent menu; key 8 acts on a file in the browser. Which action runs depends
     * on subTask, the menu id set by openMenu.
     */
    public static final void handleKeyEvent() {
        // Wipes an expired access-denied notice with a full redraw before the key is handled.
        if (clearTime != 0L && clearTime < System.currentTimeMillis()) {
            clearTime = 0L;
            redraw();
        }

        int index;
        switch (Displayable1.pendingKey) {
            case 1:
                // In the browser, the current row gets its normal text back before the highlight
                // leaves it.
                if (Displayable1.subTask == 1) {
                    textOffset = 0;
                    drawScrollingText(true);
                }

                if (selectedRow > 0) {
                    selectRow(selectedRow - 1);
                } else if (scrollOffset > 0) {
                    --scrollOffset;

                    for(index = 0; index < visibleRows - 1 && scrollOffset > 0; ++index) {
                        --scrollOffset;
                        ++selectedRow;
                    }

                    redraw();
                } else {
                    // From the first item the highlight wraps to the last. With 3 items and 6
                    // visible rows the offset becomes -3, clamped to 0, and the row 5 is clamped
                    // to 2.
                    scrollOffset = menuItems.length - visibleRows;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }

                    selectedRow = visibleRows - 1;
                    if (selectedRow > menuItems.length - 1) {
                        selectedRow = menuItems.length - 1;
                    }

                    redraw();
                }

                Displayable1.pendingKey = 0;
                break;
            case 2:
            case 5:
                switch (Displayable1.subTask) {
                    case 0:
                        // Options menu: the list index picks the submenu or action.
                        index = selectedRow + scrollOffset;
                        switch (index) {
                            case 0:
                                showFileBrowser();
                                break;
                            case 1:
                                showSettingsMenu(0);
                                break;
                            case 2:
                                showToggleMenu(false);
                                break;
                            case 3:
                                // The help file is opened even when ensureFontLoaded returns
                                // false.
                                ensureFontLoaded();
                                Displayable1.openPath("resource:res/rmhelp.txt");
                                break;
                            case 4:
                                if (ensureFontLoaded()) {
                                    Displayable1.task = 11;
                                    Displayable1.subTask = 0;
                                    Displayable1.eventQueue.signal();
                                }
                                break;
                            case 5:
                                MIDlet1.runLater();
                        }
                        break;
                    case 1:
                        // Browser rows 0 to 2 open input forms with different prompts, field types
                        // and form ids; row 3, the separator, does nothing.
                        if (selectedRow + scrollOffset == 0) {
                            TInputForm.showInputForm(Common.resourceStrings[110], 4, Common.resourceStrings[111], (byte)6);
                        } else if (selectedRow + scrollOffset == 1) {
                            TInputForm.showInputForm(Common.resourceStrings[54], 4, "", (byte)2);
                        } else if (selectedRow + scrollOffset == 2) {
                            TInputForm.showInputForm(Common.resourceStrings[105], 0, "", (byte)5);
                        } else if (selectedRow + scrollOffset >= 4) {
                            index = selectedRow + scrollOffset - 4;
                            if (TMyZipFile.isZipArchive(Common.pathSeparator)) {
                                // Inside an archive, the "\.." entry leaves it: the archive path
                                // is stored upper-cased in parentPath so the browser highlights
                                // it, and pathSeparator is set to "." before the list is rebuilt.
                                // Any other entry is opened through a "zipfile:archive,entry"
                                // path.
                                if (Common.items[index].equals("\\..")) {
                                    parentPath = Common.pathSeparator.toUpperCase();
                                    Common.pathSeparator = ".";
                                    showFileBrowser();
                                } else {
                                    ensureFontLoaded();
                                    Displayable1.openPath("zipfile:" + Common.pathSeparator + "," + Common.items[index]);
                                }
                            } else if (TMyZipFile.isZipArchive(Common.items[index])) {
                                Common.pathSeparator = Common.items[index];
                                showFileBrowser();
                            } else {
                                ensureFontLoaded();
                                Displayable1.openPath(Common.items[index]);
                            }
                        }
                        break;
                    case 2:
                        // Settings: rows 0 to 4 open submenus. The computed rows are all 5 or
                        // more, so only the checks after the switch can match them, and a soundRow
                        // of 127 never matches.
                        byte row = (byte)(scrollOffset + selectedRow);
                        switch (row) {
                            case 0:
                                showFontMenu();
                                break;
                            case 1:
                                showDisplayMenu();
                                break;
                            case 2:
                                showExtraOptions(0);
                                break;
                            case 3:
                                showFontIndexMenu();
                                break;
                            case 4:
                                showTimingMenu(0);
                        }

                        if (row == soundRow) {
                            // The level cycles 0 to 10 and back to 0. When the light controller is
                            // not enabled it only toggles between 0 and 1: from 1 it rises to 2
                            // and is reset to 0.
                            ++Displayable1.pendingSound;
                            if (Displayable1.pendingSound > 10) {
                                Displayable1.pendingSound = 0;
                            }

                            if (!TLightController.getInstance(MIDlet1.instance).isEnabled() && Displayable1.pendingSound > 1) {
                                Displayable1.pendingSound = 0;
                            }

                            setItemText(soundRow, levelText());
                            Common.setBrightness(Displayable1.pendingSound);
                        } else if (row == brightnessRow) {
                            // Cycles 0, 5, 10, 15, 20, then 25 wraps to 0.
                            Displayable1.powerOffMinutes += 5;
                            if (Displayable1.powerOffMinutes > 20) {
                                Displayable1.powerOffMinutes = 0;
                            }

                            if (Displayable1.powerOffMinutes != 0) {
                                setItemText(brightnessRow, Common.resourceStrings[17] + Displayable1.powerOffMinutes);
                            } else {
                                setItemText(brightnessRow, Common.resourceStrings[17] + Common.resourceStrings[89]);
                            }
                        } else if (row == delayRow) {
                            // The reminder clock restarts whenever its interval changes; the
                            // interval cycles 0, 10, 20 ... 60, then 70 wraps to 0.
                            Displayable1.startTime = System.currentTimeMillis();
                            Displayable1.reminderMinutes += 10;
                            if (Displayable1.reminderMinutes > 60) {
                                Displayable1.reminderMinutes = 0;
                            }

                            if (Displayable1.reminderMinutes != 0) {
                                setItemText(delayRow, Common.resourceStrings[18] + Displayable1.reminderMinutes);
                            } else {
                                setItemText(delayRow, Common.resourceStrings[18] + Common.resourceStrings[89]);
                            }
                        } else if (row == backRow) {
                            // Back to the options menu with its settings row highlighted.
                            showOptionsMenu(1);
                        }
                        break;
                    case 3:
                        // Bookmarks: row 0 asks for a page, prefilled with the current page as
                        // endPosition / 128 + 1 (1000 gives 8), row 1 asks for search text, rows 3
                        // to 12 ask for a bookmark name prefilled with page text, and row 14
                        // reloads the page. Separators at rows 2 and 13 do nothing.
                        index = selectedRow + scrollOffset;
                        if (index == 0) {
                            TInputForm.showInputForm(Common.resourceStrings[55], 2, String.valueOf(Displayable1.endPosition / 128 + 1), (byte)0);
                        } else if (index == 1) {
                            TInputForm.showInputForm(Common.resourceStrings[56], 0, Displayable1.searchText, (byte)4);
                        } else if (index >= 3 && index < 13) {
                            TInputForm.showInputForm("BOOKMARK:", 0, Displayable1.readPageText(), (byte)8);
                        } else if (index == 14) {
                            Displayable1.reloadPage();
                        }

                        if (index == 15) {
                            showOptionsMenu(2);
                        }
                        break;
                    case 4:
                        switch (selectedRow + scrollOffset) {
                            case 0:
                                // Each font toggle flips its setting, rewrites its row and sets
                                // menuPending so ensureFontLoaded rebuilds the font on exit.
                                if (Displayable1.fontSize != 0) {
                                    Displayable1.fontSize = 0;
                                } else {
                                    Displayable1.fontSize = 1;
                                }

                                setItemText(0, Common.suffixPath(Common.resourceStrings[99], toggleState(Displayable1.fontSize != 0, 0)));
                                Displayable1.menuPending = true;
                                break;
                            case 1:
                                Displayable1.upperMap = !Displayable1.upperMap;
                                setItemText(1, Common.suffixPath(Common.resourceStrings[108], toggleState(!Displayable1.upperMap, 1)));
                                Displayable1.menuPending = true;
                                break;
                            case 2:
                                break;
                            default:
                                if (selectedRow + scrollOffset == backIndex) {
                                    showSettingsMenu(0);
                                } else {
                                    // A font row stores its TFontManager.sizes value in startPage;
                                    // no menuPending is needed because ensureFontLoaded reloads
                                    // when startPage differs from the loaded font's id.
                                    Displayable1.startPage = TFontManager.sizes[selectedRow + scrollOffset - 3];
                                    // Inverse video survives only when the new font supports it.
                                    Displayable1.invertColors &= TFontManager.loaded[selectedRow + scrollOffset - 3];
                                    showSettingsMenu(0);
                                }
                        }
                        break;
                    case 5:
                        switch (selectedRow + scrollOffset) {
                            case 0:
                                // Each display toggle flips its flag, rewrites only its own row
                                // and sets menuPending so the pages are laid out again on exit.
                                Displayable1.joinLines = !Displayable1.joinLines;
                                setItemText(0, Common.suffixPath(Common.resourceStrings[36], toggleState(Displayable1.joinLines, 2)));
                                Displayable1.menuPending = true;
                                break;
                            case 1:
                                Displayable1.justify = !Displayable1.justify;
                                setItemText(1, Common.suffixPath(Common.resourceStrings[37], toggleState(Displayable1.justify, 3)));
                                Displayable1.menuPending = true;
                                break;
                            case 2:
                                Displayable1.joinHyphenated = !Displayable1.joinHyphenated;
                                setItemText(2, Common.suffixPath(Common.resourceStrings[38], toggleState(Displayable1.joinHyphenated, 4)));
                                Displayable1.menuPending = true;
                                break;
                            case 3:
                                Displayable1.hyphenation = !Displayable1.hyphenation;
                                setItemText(3, Common.suffixPath(Common.resourceStrings[39], toggleState(Displayable1.hyphenation, 5)));
                                Displayable1.menuPending = true;
                                break;
                            case 4:
                                Displayable1.collapseSpaces = !Displayable1.collapseSpaces;
                                setItemText(4, Common.suffixPath(Common.resourceStrings[40], toggleState(Displayable1.collapseSpaces, 6)));
                                Displayable1.menuPending = true;
                                break;
                            case 5:
                                // Spacing cycles from -2 to 3: from 3 it rises to 4 and is reset
                                // to -2.
                                ++Displayable1.fontSpacing;
                                if (Displayable1.fontSpacing > 3) {
                                    Displayable1.fontSpacing = -2;
                                }

                                setItemText(5, Common.resourceStrings[41] + Displayable1.fontSpacing);
                                Displayable1.menuPending = true;
                                break;
                            case 6:
                                Displayable1.wordWrap = !Displayable1.wordWrap;
                                setItemText(6, Common.suffixPath(Common.resourceStrings[42], toggleState(Displayable1.wordWrap, 7)));
                                Displayable1.menuPending = true;
                                break;
                            case 7:
                                Displayable1.fileFound = !Displayable1.fileFound;
                                setItemText(7, Common.suffixPath(Common.resourceStrings[133], Displayable1.fileFound));
                                Displayable1.menuPending = true;
                                break;
                            case 8:
                                showSettingsMenu(1);
                        }
                        break;
                    case 6:
                        // Back is tested first because on monochrome displays lastItem is 7, which
                        // would otherwise fall into the colour case.
                        if (selectedRow + scrollOffset == lastItem) {
                            showSettingsMenu(2);
                        } else {
                            switch (selectedRow + scrollOffset) {
                                case 0:
                                    Displayable1.narrowScreen = !Displayable1.narrowScreen;
                                    setItemText(0, Common.suffixPath(Common.resourceStrings[44], toggleState(Displayable1.narrowScreen, 8)));
                                    Displayable1.menuPending = true;
                                    break;
                                case 1:
                                    // The status bar position cycles 0, 1, 2.
                                    ++Displayable1.statusBarSide;
                                    if (Displayable1.statusBarSide > 2) {
                                        Displayable1.statusBarSide = 0;
                                    }

                                    setItemText(1, TStatusBar.label());
                                    Displayable1.menuPending = true;
                                    break;
                                case 2:
                                    Displayable1.leftIndent = !Displayable1.leftIndent;
                                    setItemText(2, Common.suffixPath(Common.resourceStrings[46] + hxshared.fromBytes(onLabel, 0, 1), Displayable1.leftIndent));
                                    Displayable1.menuPending = true;
                                    break;
                                case 3:
                                    Displayable1.topBarVisible = !Displayable1.topBarVisible;
                                    setItemText(3, Common.suffixPath(Common.resourceStrings[46] + hxshared.fromBytes(downArrow, 0, 1), Displayable1.topBarVisible));
                                    Displayable1.menuPending = true;
                                    break;
                                case 4:
                                    // Inverse video can only be turned on or off when the current
                                    // font's loaded flag is set; otherwise resource 120 is shown
                                    // for 2 seconds under task 18 and nothing changes.
                                    if (!TFontManager.loaded[TFontManager.findIndex(Displayable1.startPage)]) {
                                        Common.showMessage(Common.resourceStrings[120]);
                                        Displayable1.timeoutDeadline = System.currentTimeMillis() + 2000L;
                                        Displayable1.task = 18;
                                        break;
                                    }

                                    Displayable1.invertColors = !Displayable1.invertColors;
                                    setItemText(4, Common.suffixPath(Common.resourceStrings[47], toggleState(Displayable1.invertColors, 9)));
                                    Displayable1.menuPending = true;
                                    break;
                                case 5:
                                    // Rotation rows do not set menuPending; ensureFontLoaded
                                    // applies rotationBase on exit.
                                    Displayable1.rotationBase = (byte)((Displayable1.rotationBase + 1) % 4);
                                    setItemText(5, Common.resourceStrings[125] + Displayable1.rotationBase * 90);
                                    break;
                                case 6:
                                    Displayable1.rotationEnabled = !Displayable1.rotationEnabled;
                                    setItemText(6, Common.suffixPath(Common.resourceStrings[134], Displayable1.rotationEnabled));
                                    break;
                                case 7:
                                    if (7 == lastItem || !checkAllowed()) {
                                        break;
                                    }

                                    // Colour indexes cycle through the 16 palette entries, and
                                    // redraw refreshes the swatch.
                                    ++Displayable1.textColorIndex;
                                    if (Displayable1.textColorIndex >= 16) {
                                        Displayable1.textColorIndex = 0;
                                    }

                                    redraw();
                                    break;
                                case 8:
                                    if (checkAllowed()) {
                                        ++Displayable1.backgroundColorIndex;
                                        if (Displayable1.backgroundColorIndex >= 16) {
                                            Displayable1.backgroundColorIndex = 0;
                                        }

                                        // Changing the background colour also sets the band colour
                                        // to the same index.
                                        Displayable1.bandColorIndex = Displayable1.backgroundColorIndex;
                                        redraw();
                                    }
                                    break;
                                case 9:
                                    if (checkAllowed()) {
                                        // The band colour cannot change while colours are
                                        // inverted; resource 127 is shown for 2 seconds instead.
                                        // After a change, the page loader's cached page lines are
                                        // cleared.
                                        if (!Displayable1.invertColors) {
                                            ++Displayable1.bandColorIndex;
                                            if (Displayable1.bandColorIndex >= 16) {
                                                Displayable1.bandColorIndex = 0;
                                            }

                                            redraw();
                                            Displayable1.pageLoader.clearPageLines();
                                        } else {
                                            Common.showMessage(Common.resourceStrings[127]);
                                            Displayable1.timeoutDeadline = System.currentTimeMillis() + 2000L;
                                            Displayable1.task = 20;
                                        }
                                    }
                                    break;
                                case 10:
                                    // Unlike the other three colours, the line colour is not gated
                                    // by checkAllowed.
                                    ++Displayable1.lineColorIndex;
                                    if (Displayable1.lineColorIndex >= 16) {
                                        Displayable1.lineColorIndex = 0;
                                    }

                                    redraw();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 7:
                        // Rows 0 to 3 set the font index and Back changes nothing; both return to
                        // the settings row that opened this menu.
                        if (selectedRow + scrollOffset < 4) {
                            Displayable1.fontIndex = (byte)(selectedRow + scrollOffset);
                            Displayable1.menuPending = true;
                        }

                        showSettingsMenu(3);
                        break;
                    case 8:
                        index = selectedRow + scrollOffset;
                        if (index < 3) {
                            // Durations rise by 100 up to 3000, and one more press wraps to 100:
                            // 3000 becomes 3100 and then 100.
                            Displayable1.slideDurations[index] += 100;
                            if (Displayable1.slideDurations[index] > 3000) {
                                Displayable1.slideDurations[index] = 100;
                            }

                            setItemText(index, Common.resourceStrings[80] + (index + 1) + Common.resourceStrings[81] + Displayable1.slideDurations[index]);
                        } else if (index == 3) {
                            // Slide mode cycles 0, 1, 2, and the row shows the matching
                            // orientation name.
                            ++Displayable1.slideMode;
                            if (Displayable1.slideMode > 2) {
                                Displayable1.slideMode = 0;
                            }

                            setItemText(3, Common.orientationName());
                        } else {
                            showSettingsMenu(4);
                        }
                }
                break;
            case 3:
                if (Displayable1.subTask == 1) {
                    textOffset = 0;
                    drawScrollingText(true);
                }

                // Within the page the highlight moves down a row; on the last item it wraps to the
                // top of the list.
                if (selectedRow < visibleRows - 1) {
                    if (selectedRow + scrollOffset < menuItems.length - 1) {
                        selectRow(selectedRow + 1);
                    } else {
                        scrollOffset = 0;
                        selectedRow = 0;
                        redraw();
                    }
                } else if (scrollOffset + selectedRow < menuItems.length - 1) {
                    // On the bottom row with items remaining, the view pages forward and keeps the
                    // next item on the top row as far as the list allows. With 20 items and 6
                    // visible rows, offset 0 and row 5 become offset 6 and row 0; with 10 items
                    // the loop stops at offset 4, row 2, list index 6.
                    ++scrollOffset;

                    for(index = 0; index < visibleRows - 1 && scrollOffset < menuItems.length - visibleRows; ++index) {
                        ++scrollOffset;
                        --selectedRow;
                    }

                    redraw();
                } else {
                    scrollOffset = 0;
                    selectedRow = 0;
                    redraw();
                }

                Displayable1.pendingKey = 0;
                break;
            case 4:
                // Back: each submenu returns to its parent with the entry that opened it
                // highlighted, and the options menu returns to the reader.
                switch (Displayable1.subTask) {
                    case 0:
                        if (ensureFontLoaded()) {
                            Displayable1.task = 11;
                            Displayable1.subTask = 0;
                            Displayable1.eventQueue.signal();
                        }
                        break;
                    case 1:
                        showOptionsMenu(0);
                        break;
                    case 2:
                        showOptionsMenu(1);
                        break;
                    case 3:
                        // In the bookmarks menu, back on a slot row jumps to that bookmark and on
                        // row 14 reloads the page, in both cases once the font is ready; any other
                        // row leaves through openMainMenu.
                        if (bookmarkMode) {
                            openMainMenu();
                        } else if (scrollOffset + selectedRow >= 3 && scrollOffset + selectedRow < 13) {
                            if (ensureFontLoaded()) {
                                Displayable1.gotoBookmark(scrollOffset + selectedRow - 3);
                            }
                        } else if (scrollOffset + selectedRow == 14) {
                            if (ensureFontLoaded()) {
                                Displayable1.reloadPage();
                            }
                        } else {
                            openMainMenu();
                        }
                        break;
                    case 4:
                        showSettingsMenu(0);
                        break;
                    case 5:
                        showSettingsMenu(1);
                        break;
                    case 6:
                        showSettingsMenu(2);
                        break;
                    case 7:
                        showSettingsMenu(3);
                        break;
                    case 8:
                        showSettingsMenu(4);
                }
                break;
            case 8:
                // Key 8 acts only on a file row of the browser outside an archive, opening input
                // form 7 with the file name set between resources 113 and 114.
                index = selectedRow + scrollOffset - 4;
                if (Displayable1.subTask == 1 && index >= 0) {
                    if (TMyZipFile.isZipArchive(Common.pathSeparator)) {
                        break;
                    }

                    TInputForm.showInputForm(Common.resourceStrings[112], 4, Common.resourceStrings[113] + MIDlet1.textCodec.encode(Common.items[index]) + Common.resourceStrings[114], (byte)7);
                }

                Displayable1.pendingKey = 0;
                break;
        }

        // Cleared on every path, including the action and back keys, so the same key is not
        // handled twice.
        Displayable1.pendingKey = 0;
        // After any key in the browser, including one that has just opened it, the highlighted
        // name is redrawn from textOffset.
        if (Displayable1.subTask == 1) {
            drawScrollingText(false);
        }

        // Timers are checked after each key is handled.
        Common.checkTimers();
    }

    /**
     * Repeats the static initializer's assignments, restoring the defaults after
     * staticSuperCleaningRoutine has cleared them.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TMenu");
        firstRow = 4;
        upArrow = new byte[]{-122};
        downArrow = new byte[]{-121};
        onLabel = new byte[]{-120};
        spareLabel = new byte[]{-119};
        parentPath = "";
        clearTime = 0L;
        textOffset = 0;
        timestamp = 0L;
    }

    /**
     * Resets every static field to zero, null or false; the one-glyph arrays upArrow, downArrow,
     * onLabel and spareLabel keep their contents.
     */
    public static void staticSuperCleaningRoutine() {
        lastItem = 0;
        soundRow = 0;
        brightnessRow = 0;
        delayRow = 0;
        backRow = 0;
        rowCount = 0;
        firstRow = 0;
        font = null;
        backgroundImage = null;
        menuGraphics = null;
        parentPath = null;
        clearTime = 0L;
        width = 0;
        scrollBarWidth = 0;
        selectedRow = 0;
        scrollOffset = 0;
        menuItems = null;
        visibleRows = 0;
        backIndex = 0;
        textOffset = 0;
        timestamp = 0L;
        bookmarkMode = false;
    }
}
