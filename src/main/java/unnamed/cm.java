/*
 * Drives a paged text reader on a Canvas. Key handlers only record a pending action and wake a
 * worker thread. The worker's run loop then acts on the shared task and step fields, which
 * together select the current screen (reading, menus, opening, downloading, searching, deleting)
 * and the phase within it. Pages are rendered by a PageRenderer into its own buffers and copied
 * into the static back buffer that paint shows, while menus are drawn straight into that buffer.
 * Settings persist in options.dat, and each document's reading position and five bookmarks persist
 * in a per-document state record; both are written and read field by field in a fixed order. The
 * constructor must run first, because it builds the buffers and starts the worker in its startup
 * task.
 */
package unnamed;

import com.siemens.mp.game.ExtendedImage;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public class cm extends Canvas implements CommandListener, Runnable, PublicKeys {

	/**
	 * Index of the Back row in the display menu: 7 when BrowserScreen.hasColors adds the two
	 * palette rows, otherwise 5. The selection handler compares the chosen row with it to decide
	 * when to leave that menu.
	 */
	private byte errorIndex;
	public static byte[] arrowUp;
	public static byte[] arrowDown;
	private static byte[] markerA;
	private static byte[] markerB;

	/**
	 * Time the splash appeared. It is non-zero only until the first document finishes opening, and
	 * the open task uses it to suppress the loading message, retry a path without its STORAGE\\
	 * prefix, and keep the splash up for two seconds.
	 */
	private long startTime;
	public static GlyphRenderer font;
	public static DataFile archive;
	/**
	 * State record opened next to archive. It is null while nothing is open, which makes
	 * saveState, saveProgress and loadState skip their file work; accesses synchronize on the
	 * object itself.
	 */
	private DataFile stateFile = null;
	public static String currentPath;
	/**
	 * Character offset of the first character on the shown page. Page numbers shown to the user
	 * are position / 128 + 1, so offset 300 is page 3.
	 */
	public static int position;
	/**
	 * Offset just past the shown page, taken from the renderer's end positions. Forward paging
	 * renders from here, while backward paging renders from position.
	 */
	public static int viewPosition;
	/**
	 * Furthest position reached in this document, stored right after position in the state record
	 * so the options menu can jump back to it. It is also set to viewPosition when a render is
	 * abandoned by a key press.
	 */
	private int savedPosition;
	/**
	 * Five bookmark offsets, where 0 marks an empty slot. showOptionsMenu adds a star only to
	 * non-zero slots.
	 */
	private int[] bookmarks = new int[5];
	public static int screenWidth;
	public static int screenHeight;
	public static Image backBuffer;
	public static Graphics bufferGraphics;
	public static ExtendedImage bufferExt;
	private Image frameImage;
	private Graphics frameGraphics;
	private ExtendedImage frameExt;
	private Image overlayImage;
	private Graphics overlayGraphics;
	private ExtendedImage overlayExt;
	private PageRenderer pageView;
	/**
	 * Action recorded by __keyPressed and consumed by the worker, which resets it to 0 once
	 * handled. While reading, 1 is back, 2 forward, 3 main menu, 4 options, 5 idle screen and 7
	 * the go-to-page prompt. In menus, 1 is up, 2 down, 3 and 5 select, 4 back and 8 a delete
	 * prompt.
	 */
	private byte pendingAction;
	/**
	 * Grows while paging keys arrive less than 500 ms apart (see markRepeat) and sets how far one
	 * paging step jumps. It falls back to 0 after a pause.
	 */
	private int repeatCount;
	private long repeatDeadline;
	private boolean repeatActive;
	private boolean drawPending;
	private boolean stopped;
	/**
	 * Monitor held where task and step are switched or tested from both the key/form thread and
	 * the worker.
	 */
	private Integer lock;
	/**
	 * Worker state: 0 reading, 1 next page, 10 previous page, 11 redraw at position, 3 menus, 4
	 * startup, 6 open document, 7 download, 12 idle screen, 13 search, 15 delete file. Tasks 16
	 * and 17 apply settings and then redraw or search, and 18 to 20 wait for a timed message. 14
	 * follows a fatal error; it has no handler, so the loop just idles.
	 */
	public static int task;
	/**
	 * Phase within task. In menus (task 3) it names the open list: 0 openMenu, 1 openDirectory, 2
	 * showFileMenu, 3 showOptionsMenu, 4 showFileList, 5 showSettingsMenu, 6 showMessageMenu, 7
	 * showModeMenu, 8 showDelayMenu.
	 */
	public static int step;
	public static int cursorRow;
	public static int scrollOffset;
	private int lastRendered;
	public static String[] menuItems;
	public static int visibleRows;
	private boolean dirty;
	private int selectedIndex;
	private boolean listMode;
	private boolean longPress;
	private String pendingUrl;
	private String pendingFile;
	private boolean selectedOne;
	private boolean selectedTwo;
	private String searchText;
	private int searchIndex;
	public static long lastActivity;
	private long frameStart;
	public static long lastToggleTime;
	private long messageUntil = 0L;
	private long hotkeyDeadline = 0L;
	private long statusDeadline = System.currentTimeMillis();
	public static int hotkeySlot;
	public static byte timeoutShort;
	public static byte timeoutLong;
	static byte zoomLevel;
	static boolean optionFive;
	private static byte flagState;
	private static byte fontMode;
	private static int fontId;
	public static byte gapSize;
	static boolean optionOne;
	static boolean optionTwo;
	static boolean optionThree;
	static boolean optionFour;
	static boolean optionSix;
	static byte overlayPosition;
	static boolean optionSeven;
	static boolean optionEight;
	static boolean optionNine;
	static boolean optionTen;
	static boolean optionEleven;
	/**
	 * Three auto-paging delays, each multiplied by PageRenderer.delayUnit when used. Slot 1 to 3,
	 * chosen with keys '1' to '3', uses delays[slot - 1]. Defaults are 1200, 900 and 600, and the
	 * delay menu steps them by 100 up to 2000.
	 */
	private static int[] delays;
	public static byte paletteA;
	public static byte paletteB;
	public static TextField inputField;
	public static TextField secondInput;
	public static byte actionType;
	public static ChoiceGroup optionGroup;
	public static int listOffset;
	public static long lastSaveTime;
	private String selectedName;
	private Thread worker;
	private static boolean repaintRequested;
	private boolean fatalShown;
	private boolean optionsSaved;
	private boolean wideScreen;
	public static int listWidth;
	public static int scrollbarWidth;
	public static int statusHeight;
	private WaitSignal waiter;

	static {
		MultiME.classLoaded("cm");
		arrowUp = new byte[] { -122 };
		arrowDown = new byte[] { -121 };
		markerA = new byte[] { -120 };
		markerB = new byte[] { -119 };
		archive = null;
		currentPath = "";
		lastActivity = System.currentTimeMillis();
		lastToggleTime = System.currentTimeMillis();
		hotkeySlot = 0;
		delays = new int[3];
		listOffset = 0;
		lastSaveTime = 0L;
		repaintRequested = false;
	}

	/**
	 * waiter must exist before initScreen, which signals it and starts the worker that reads these
	 * fields. Any exception from screen setup becomes the fatal alert, with text and message
	 * joined.
	 */
	public cm() {
		selectedName = "";
		worker = null;
		fatalShown = false;
		optionsSaved = false;
		waiter = new WaitSignal();
		pageView = null;
		pendingAction = 0;
		repeatCount = 0;
		repeatDeadline = System.currentTimeMillis();
		drawPending = true;
		stopped = false;
		lock = new Integer(0);

		try {
			initScreen();
		} catch (Exception e) {
			showFatalError(e.toString() + e.getMessage());
		}
	}

	/**
	 * Copies img into the back buffer at (x, y) while holding the buffer's monitor, which
	 * drawStatusBar and drawMenu also take. It then marks that rectangle so BrowserScreen pushes
	 * it to the screen.
	 */
	private void drawOverlay(int x, int y, Image img) {
		synchronized (backBuffer) {
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			bufferGraphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		}
		BrowserScreen.markDirty(x, y, img.getWidth(), img.getHeight());
	}

	/**
	 * Builds the back buffer with its width passed through alignTo8, draws the splash and shows it
	 * at once. It then sizes the message and status-strip images for narrow or wide screens, where
	 * wide means at least 128 px. It ends by setting task 4 and starting the worker, so font and
	 * option loading run off the caller's thread.
	 */
	private void initScreen() {
		BrowserScreen.reserved = 1;
		BrowserScreen.gcIfLowMemory();
		screenWidth = getWidth();
		screenHeight = getHeight();
		wideScreen = screenWidth >= 128;
		backBuffer = Image.createImage(BrowserScreen.alignTo8(screenWidth), screenHeight);
		bufferExt = new ExtendedImage(backBuffer);
		bufferGraphics = backBuffer.getGraphics();

		// Screens 150 px or taller get one centered title picture. Smaller ones compose three
		// pictures around the center, with one set of offsets for heights of 80 px or more and
		// another below that.
		if (screenHeight >= 150) {
			Image titleImg = BrowserScreen.loadImage("resource:res/title_cx65.png");
			bufferGraphics.drawImage(titleImg, (screenWidth - titleImg.getWidth()) / 2,
					(screenHeight - titleImg.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		} else {
			int ox;
			int oxy;
			int oy;
			int oyx;
			int oyy;
			if (screenHeight >= 80) {
				ox = -34;
				oxy = -22;
				oy = -34;
				oyx = 21;
				oyy = -22;
			} else {
				ox = -33;
				oxy = -24;
				oy = -31;
				oyx = 22;
				oyy = -21;
			}

			Image img1 = BrowserScreen.loadImage("resource:res/middle.png");
			bufferGraphics.drawImage(img1, screenWidth / 2 + ox, screenHeight / 2 + oxy, Graphics.TOP
					| Graphics.LEFT);
			Image img2 = BrowserScreen.loadImage("resource:res/readmaniac.png");
			bufferGraphics.drawImage(img2, screenWidth / 2 - 39, screenHeight / 2 + oy, Graphics.TOP
					| Graphics.LEFT);
			Image img3 = BrowserScreen.loadImage("resource:res/version.png");
			bufferGraphics.drawImage(img3, screenWidth / 2 + oyx, screenHeight / 2 + oyy, Graphics.TOP
					| Graphics.LEFT);
		}

		// repaint followed by serviceRepaints forces the splash onto the screen before the slower
		// setup below. startTime then starts the two-second minimum display.
		repaint();
		serviceRepaints();
		startTime = System.currentTimeMillis();
		BrowserScreen.gcIfLowMemory();
		MIDlet1.codec = new TextCodec();

		if (!wideScreen) {
			BrowserScreen.messageWidth = 80;
			BrowserScreen.messageHeight = 11;
			statusHeight = 7;
		} else {
			BrowserScreen.messageWidth = 96;
			BrowserScreen.messageHeight = 12;
			statusHeight = 8;
		}

		BrowserScreen.messageImage = Image.createImage(BrowserScreen.messageWidth, BrowserScreen.messageHeight);
		BrowserScreen.messageExt = new ExtendedImage(BrowserScreen.messageImage);
		BrowserScreen.messageGraphics = BrowserScreen.messageImage.getGraphics();
		overlayImage = Image.createImage(BrowserScreen.alignTo8(screenWidth), statusHeight);
		overlayExt = new ExtendedImage(overlayImage);
		overlayGraphics = overlayImage.getGraphics();
		overlayGraphics.setGrayScale(0);
		task = 4;
		waiter.signal();
		// The calling thread is raised to maximum priority, and the worker is lowered to normal
		// priority after it starts.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		worker = new Thread(this);
		worker.start();
		worker.setPriority(Thread.NORM_PRIORITY);
	}

	/**
	 * Returns flag inverted when the character at idx of strings[118] has code 110, otherwise
	 * unchanged. That string therefore decides, per menu row, whether the check mark shows the
	 * option or its opposite.
	 */
	private boolean flagMark(boolean flag, int idx) {
		return flag ^ BrowserScreen.strings[118].charAt(idx) == 110;
	}

	/**
	 * Rewrites position at offset 1 of the record saveState lays out, just past the marker byte.
	 * savedPosition follows directly at offset 5, so the second sequential write lands on it, and
	 * it runs only when the new position is further. For example, position 900 with savedPosition
	 * 500 updates both fields. I/O errors are ignored.
	 */
	private void saveProgress() {
		if (stateFile == null) {
			return;
		}

		synchronized (stateFile) {
			try {
				stateFile.seek(1);
				stateFile.writeInt(position);
				if (position > savedPosition) {
					savedPosition = position;
					stateFile.writeInt(savedPosition);
				}
			} catch (Exception exc) {
			}
		}
	}

	/**
	 * MultiME gets the first chance at the command. Otherwise the MIDP command type decides: EXIT
	 * (7) quits, OK (4) and CANCEL (3) complete the open input form, and ITEM (8) passes its label
	 * to BrowserScreen.runCommand.
	 */
	public final void commandAction(Command cmd, Displayable d) {
		if (!MultiME.previewCommandAction(this, cmd, d)) {
			if (cmd.getCommandType() == 7) {
				MIDlet1.exit();
			} else if (cmd.getCommandType() == 4)
				handleFormResult(true);
			else if (cmd.getCommandType() == 3)
				handleFormResult(false);
			else if (cmd.getCommandType() == 8) {
				BrowserScreen.runCommand(cmd.getLabel());
			}
		}
	}

	public void keyRepeated(int key) {
		MultiME.globalKeyRepeated(this, key);
	}

	/**
	 * Called for each paging key. A key arriving more than 500 ms after the previous one resets
	 * the count; faster keys add 1 + count / 5, giving 0, 1, 2, 3, 4, 5, 7, 9, 11, 14. run turns
	 * the count into a jump of (count + 2) / 3 * 128 characters, so count 4 jumps 256.
	 */
	private void markRepeat() {
		repeatActive = true;
		long now = System.currentTimeMillis();
		if (now > repeatDeadline) {
			repeatCount = 0;
		} else {
			repeatCount += 1 + repeatCount / 5;
		}
		repeatDeadline = now + 500L;
	}

	public void keyPressed(int key) {
		MultiME.globalKeyPressed(this, key);
	}

	/**
	 * Takes the renderer buffer that frameIndex assigns to position and uses it as the scratch
	 * canvas for menu frames. applyPage drops these references again before reading resumes.
	 */
	private void loadFrame() {
		int idx = pageView.frameIndex(position);
		frameImage = pageView.images[idx];
		frameExt = pageView.extImages[idx];
		frameGraphics = pageView.graphics[idx];
	}

	/**
	 * Paints the menu backdrop into that buffer. The background is dotted (stroke style 1, with
	 * each column starting on an alternating row), followed by a white list panel listWidth wide
	 * with border and shadow. Two button shapes on the right sit at the y values drawStatusBar
	 * uses for its labels. messageUntil is cleared, so an earlier timed message no longer counts
	 * down.
	 */
	private void drawFrame() {
		messageUntil = 0L;
		loadFrame();
		frameGraphics.setClip(0, 0, screenWidth, screenHeight);
		frameGraphics.setClip(0, 0, screenWidth, screenHeight);
		frameExt.clear((byte) 0);
		frameGraphics.setClip(0, 0, screenWidth, screenHeight);
		frameGraphics.setGrayScale(0);
		frameGraphics.setStrokeStyle(1);

		int i = 0;
		for (; i < screenWidth; i++) {
			frameGraphics.drawLine(i, (i + 1) & 1, i, screenHeight);
		}

		frameGraphics.drawLine(1, 0, screenWidth, 0);
		frameGraphics.setStrokeStyle(0);
		frameGraphics.drawLine(0, 0, 0, 0);
		frameGraphics.setGrayScale(255);
		frameGraphics.fillRect(2, 4, listWidth - 2, screenHeight - 6);
		frameGraphics.fillRect(2, 2, listWidth - 3, 2);
		frameGraphics.setGrayScale(0);
		frameGraphics.drawLine(2, 2, listWidth - 2, 2);
		frameGraphics.drawLine(2, 2, 2, screenHeight - 3);
		frameGraphics.drawLine(2, screenHeight - 3, listWidth - 5, screenHeight - 3);
		frameGraphics.drawLine(listWidth - 2, 2, listWidth - 2, screenHeight - 6);
		frameGraphics.drawLine(3, screenHeight - 2, listWidth - 2, screenHeight - 2);
		frameGraphics.drawLine(listWidth - 6, screenHeight - 2, listWidth - 2, screenHeight - 6);
		frameGraphics.drawLine(listWidth - 7, screenHeight - 2, listWidth - 3, screenHeight - 6);
		frameGraphics.drawLine(listWidth - 1, 4, listWidth + 1, 4);
		frameGraphics.drawLine(listWidth - 1, 5, listWidth + 1, 5);
		frameGraphics.drawLine(listWidth, 4, listWidth, screenHeight - 5);
		frameGraphics.drawLine(listWidth + 1, 4, listWidth + 1, screenHeight - 5);
		frameGraphics.drawLine(listWidth - 2, screenHeight - 2, listWidth + 1, screenHeight - 5);
		frameGraphics.drawLine(listWidth - 3, screenHeight - 2, listWidth, screenHeight - 5);
		frameGraphics.drawLine(listWidth - 4, screenHeight - 2, listWidth - 1, screenHeight - 5);
		BrowserScreen.drawButton(frameGraphics, screenHeight - 15 - font.ascent * 2);
		BrowserScreen.drawButton(frameGraphics, screenHeight - 9 - font.ascent);
	}

	/**
	 * Restores the cached frame into the back buffer, writes title at the top left with a rule
	 * beneath, and centers the two labels on the right-hand buttons. The x position is screenWidth
	 * - 2 - scrollbarWidth / 2 - width / 2; with width 132, scrollbar 39 and a 20 px label that is
	 * 132 - 2 - 19 - 10 = 101.
	 */
	private void drawStatusBar(String title, String upperLabel, String lowerLabel) {
		synchronized (backBuffer) {
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			bufferGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			int y1 = screenHeight - 15 - font.ascent * 2;
			int y2 = screenHeight - 9 - font.ascent;
			font.drawText(bufferGraphics, screenWidth - 2 - scrollbarWidth / 2 - font.measureText(upperLabel) / 2, y1 + 2, upperLabel);
			font.drawText(bufferGraphics, screenWidth - 2 - scrollbarWidth / 2 - font.measureText(lowerLabel) / 2, y2 + 2, lowerLabel);
			font.drawText(bufferGraphics, 4, 4, title);
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			bufferGraphics.setGrayScale(0);
			bufferGraphics.drawLine(3, font.ascent + 4, listWidth - 2, font.ascent + 4);
		}
	}

	/**
	 * Clears the list panel and draws up to visibleRows items starting at menuItems[scrollOffset],
	 * each ascent + 1 px below the last. An up arrow appears when items are hidden above and a
	 * down arrow when items are hidden below. refresh(0) and blitFrame then push the result.
	 */
	private void drawMenu() {
		synchronized (backBuffer) {
			int i = 0;
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			bufferGraphics.setGrayScale(255);
			bufferGraphics.fillRect(4, 12, listWidth - 7, screenHeight - 18 + 1);
			bufferGraphics.fillRect(4, screenHeight - 5, listWidth - 8, 1);
			bufferGraphics.fillRect(4, screenHeight - 4, listWidth - 9, 1);
			for (; i < visibleRows && i + scrollOffset < menuItems.length; i++) {
				font.drawText(bufferGraphics, 6, 8 + font.ascent + i * (font.ascent + 1), menuItems[i + scrollOffset]);
			}

			if (scrollOffset > 0) {
				font.drawBytes(bufferGraphics, listWidth - 10, 8 + font.ascent, arrowUp, 0, 1, false);
			}
			if (scrollOffset + visibleRows < menuItems.length) {
				font.drawBytes(bufferGraphics, listWidth - 10, 8 + font.ascent + (font.ascent + 1) * (visibleRows - 1), arrowDown, 0, 1, false);
			}
		}
		BrowserScreen.refresh(0);
		BrowserScreen.blitFrame();
	}

	private void moveCursor(int row) {
		cursorRow = row;
		drawMenu();
	}

	/**
	 * Stops any rendering and switches to the menu task with the given menu id. It then scrolls so
	 * the requested row lies within visibleRows: row 8 with 6 visible rows ends as scrollOffset 3,
	 * cursorRow 5. It only sets state, so callers draw afterwards.
	 */
	private void showMenu(int menu, String[] items, int row) {
		pageView.cancel();
		task = 3;
		step = menu;
		menuItems = items;
		cursorRow = row;
		scrollOffset = 0;
		while (cursorRow >= visibleRows) {
			cursorRow--;
			scrollOffset++;
		}
	}

	/**
	 * Entered from reading mode, so the whole frame is repainted after the six fixed rows are set
	 * up with the given row selected.
	 */
	private void openMenu(int item) {
		pageView.cancel();
		task = 3;
		waiter.signal();
		BrowserScreen.clearMessage();
		byte count = 6;
		String[] arr = new String[count];
		int i = 0;
		arr[i++] = BrowserScreen.strings[0];
		arr[i++] = BrowserScreen.strings[1];
		arr[i++] = BrowserScreen.strings[2];
		arr[i++] = BrowserScreen.strings[3];
		arr[i++] = BrowserScreen.strings[4];
		arr[i++] = BrowserScreen.strings[5];
		showMenu(0, arr, item);
		drawFrame();
		drawStatusBar(BrowserScreen.strings[6], BrowserScreen.strings[7], BrowserScreen.strings[8]);
		drawMenu();
	}

	/**
	 * Lists BrowserScreen.currentDir as four fixed rows (three commands and a separator) followed
	 * by one row per entry. It preselects the entry matching selectedName or the open document, so
	 * returning to a folder lands on the item just left. It then draws the free-space panel and,
	 * outside archives, an extra button above the two standard ones.
	 */
	private void openDirectory() {
		BrowserScreen.clearMessage();
		listOffset = 0;
		BrowserScreen.listDirectory();
		String[] arr = new String[4 + BrowserScreen.fileCount];
		boolean isRoot = ZipStore.isArchive(BrowserScreen.currentDir);
		boolean isZip = isRoot && currentPath.startsWith("zipfile:" + BrowserScreen.currentDir);
		int rootLen = BrowserScreen.currentDir.length();
		int pathLen = currentPath.length();
		boolean startsWithRoot = currentPath.startsWith(BrowserScreen.currentDir);
		int sel = 0;

		// Searched from the last entry down, and the first match wins. An entry matches if it is
		// the remembered name, if it completes currentPath exactly after the directory prefix, if
		// it is any suffix of the path inside the open archive, or if it equals the whole path
		// when the directory string is one character long.
		for (int idx = BrowserScreen.fileCount - 1; idx >= 0; idx--) {
			if (BrowserScreen.fileNames[idx].equals(selectedName)
					|| startsWithRoot && rootLen + BrowserScreen.fileNames[idx].length() == pathLen
							&& currentPath.endsWith(BrowserScreen.fileNames[idx]) || isZip && currentPath.endsWith(BrowserScreen.fileNames[idx])
					|| rootLen == 1 && BrowserScreen.fileNames[idx].equals(currentPath)) {
				sel = idx;
				break;
			}
		}

		arr[0] = BrowserScreen.strings[31];
		arr[1] = BrowserScreen.strings[32];
		arr[2] = BrowserScreen.strings[104];
		arr[3] = "-----------";
		int maxW = listWidth - 10;
		int name_width_limit = maxW - font.measureChar(markerA[0]);

		// Names wider than listWidth - 10 are shortened one character at a time until the prefix
		// fits that width less the marker glyph's width. The marker character is then appended.
		for (int i = 0; i < BrowserScreen.fileCount; i++) {
			String name = MIDlet1.codec.normalize(BrowserScreen.fileNames[i]);
			int len = name.length();
			if (font.measureText(name) > maxW) {
				while (font.measureText(name.substring(0, len)) > name_width_limit) {
					len--;
				}
				name = name.substring(0, len) + '\u0088';
				len++;
			}
			arr[4 + i] = name;
		}
		// Row 4 is the first entry, so sel + 4 selects it. An empty folder starts on the first
		// command row instead.
		if (BrowserScreen.fileCount == 0) {
			showMenu(1, arr, 0);
		} else {
			showMenu(1, arr, sel + 4);
		}

		drawStatusBar(BrowserScreen.strings[33], BrowserScreen.strings[7], BrowserScreen.strings[8]);
		if (!isRoot) {
			// The extra button sits one button above the two standard ones and is clamped to y =
			// 23, below the free-space panel at the top.
			int savY = screenHeight - 21 - font.ascent * 3 - 5;
			if (savY < 23) {
				savY = 23;
			}

			BrowserScreen.drawButton(bufferGraphics, savY);
			font.drawText(bufferGraphics, screenWidth - 2 - scrollbarWidth / 2 - font.measureText(BrowserScreen.strings[34]) / 2, savY + 2, BrowserScreen.strings[34]);
		}
		bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
		bufferGraphics.fillRect(screenWidth - 1 - scrollbarWidth, 5, scrollbarWidth - 1, 4 + font.ascent * 2);
		bufferGraphics.setGrayScale(255);
		bufferGraphics.fillRect(screenWidth - 2 - scrollbarWidth, 4, scrollbarWidth - 2, 3 + font.ascent * 2);
		bufferGraphics.setGrayScale(0);
		bufferGraphics.drawRect(screenWidth - 2 - scrollbarWidth, 4, scrollbarWidth - 2, 3 + font.ascent * 2);
		font.drawText(bufferGraphics, screenWidth - 2 - scrollbarWidth / 2 - font.measureText(BrowserScreen.strings[35]) / 2, 6, BrowserScreen.strings[35]);
		// Free space in KB. Values above 9999 KB are divided again and shown in MB, so 20480 KB
		// gives "20Mb" while 5000 KB gives "5000Kb".
		int freeKb = Storage.freeSpace() / 1024;
		String freeStr;
		if (freeKb > 9999) {
			freeStr = freeKb / 1024 + "Mb";
		} else {
			freeStr = freeKb + "Kb";
		}
		font.drawText(bufferGraphics, screenWidth - 2 - scrollbarWidth / 2 - font.measureText(freeStr) / 2, 6 + font.ascent + 1, freeStr);

		drawMenu();
	}

	/**
	 * Nine-row menu whose rows 5 to 7 show gapSize, timeoutShort and timeoutLong, each replaced by
	 * strings[89] when zero. The step 2 handler rewrites the same rows in place through
	 * updateItem, so the row order here and there must stay aligned.
	 */
	private void showFileMenu(int item) {
		BrowserScreen.clearMessage();
		byte count = 9;
		String[] arr = new String[count];
		arr[0] = BrowserScreen.strings[12];
		arr[1] = BrowserScreen.strings[13];
		arr[2] = BrowserScreen.strings[15];
		arr[3] = BrowserScreen.strings[14];
		arr[4] = BrowserScreen.strings[83];
		byte gap = gapSize;
		if (gap != 0) {
			arr[5] = BrowserScreen.strings[16] + gapSize;
		} else {
			arr[5] = BrowserScreen.strings[16] + BrowserScreen.strings[89];
		}

		gap = timeoutShort;
		if (gap != 0) {
			arr[6] = BrowserScreen.strings[17] + timeoutShort;
		} else {
			arr[6] = BrowserScreen.strings[17] + BrowserScreen.strings[89];
		}

		gap = timeoutLong;
		if (gap != 0) {
			arr[7] = BrowserScreen.strings[18] + timeoutLong;
		} else {
			arr[7] = BrowserScreen.strings[18] + BrowserScreen.strings[89];
		}

		arr[8] = BrowserScreen.strings[4];
		showMenu(2, arr, item);
		drawStatusBar(BrowserScreen.strings[26], BrowserScreen.strings[7], BrowserScreen.strings[8]);
		drawMenu();
	}

	/**
	 * Rows 0 to 2 show each delay and row 3 is Back. The step 8 handler steps the same index by
	 * 100.
	 */
	private void showDelayMenu(int item) {
		BrowserScreen.clearMessage();
		byte count = 4;
		String[] arr = new String[count];
		for (int i = 0; i < 3; i++) {
			arr[i] = BrowserScreen.strings[80] + (i + 1) + BrowserScreen.strings[81] + delays[i];
		}
		arr[3] = BrowserScreen.strings[4];
		showMenu(8, arr, item);
		drawStatusBar(BrowserScreen.strings[82], BrowserScreen.strings[7], BrowserScreen.strings[8]);
		drawMenu();
	}

	/**
	 * When entered from reading (updateFrame true), it stops rendering and redraws the frame.
	 * listMode records the other case, entry from the main menu, so selectItem returns to the main
	 * menu instead of the page. Rows 2 to 6 are the bookmark slots.
	 */
	private void showOptionsMenu(boolean updateFrame) {
		if (updateFrame) {
			pageView.cancel();
			task = 3;
			waiter.signal();
			drawFrame();
		}
		BrowserScreen.clearMessage();
		listMode = !updateFrame;
		byte count = 9;
		String[] arr = new String[count];
		arr[0] = BrowserScreen.strings[19];
		arr[1] = BrowserScreen.strings[20];

		for (int i = 0; i < 5; i++) {
			int disp = i + 1;
			if (bookmarks[i] != 0) {
				arr[i + 2] = BrowserScreen.strings[21] + disp + "*";
			} else {
				arr[i + 2] = BrowserScreen.strings[21] + disp;
			}
		}

		arr[7] = BrowserScreen.strings[22];
		arr[8] = BrowserScreen.strings[4];
		showMenu(3, arr, 0);
		drawStatusBar(BrowserScreen.strings[23], BrowserScreen.strings[24], BrowserScreen.strings[25]);
		drawMenu();
	}

	/**
	 * Each check row passes its flag through flagMark with its own index, 2 to 7. The row order
	 * here must match the toggles in the step 5 handler.
	 */
	private void showSettingsMenu() {
		BrowserScreen.clearMessage();
		byte count = 8;
		String[] arr = new String[count];
		arr[0] = BrowserScreen.checkLabel(BrowserScreen.strings[36], flagMark(optionOne, 2));
		arr[1] = BrowserScreen.checkLabel(BrowserScreen.strings[37], flagMark(optionTwo, 3));
		arr[2] = BrowserScreen.checkLabel(BrowserScreen.strings[38], flagMark(optionThree, 4));
		arr[3] = BrowserScreen.checkLabel(BrowserScreen.strings[39], flagMark(optionFour, 5));
		arr[4] = BrowserScreen.checkLabel(BrowserScreen.strings[40], flagMark(optionFive, 6));
		arr[5] = BrowserScreen.strings[41] + zoomLevel;
		arr[6] = BrowserScreen.checkLabel(BrowserScreen.strings[42], flagMark(optionTen, 7));
		arr[7] = BrowserScreen.strings[4];
		showMenu(5, arr, 0);
		drawStatusBar(BrowserScreen.strings[43], BrowserScreen.strings[7], BrowserScreen.strings[8]);
		drawMenu();
	}

	/**
	 * The two palette rows exist only when BrowserScreen.hasColors is set. errorIndex records
	 * where Back lands, so the builder and the step 6 handler agree on it.
	 */
	private void showMessageMenu(int item) {
		BrowserScreen.clearMessage();
		int count;
		if (BrowserScreen.hasColors) {
			errorIndex = 7;
			count = errorIndex + 1;
		} else {
			errorIndex = 5;
			count = errorIndex + 1;
		}

		String[] arr = new String[count];
		arr[0] = BrowserScreen.checkLabel(BrowserScreen.strings[44], flagMark(optionSix, 8));
		arr[1] = BrowserScreen.overlayLabel();
		arr[2] = BrowserScreen.checkLabel(BrowserScreen.strings[46] + BrowserScreen.bytesToString(markerA, 0, 1), optionEight);
		arr[3] = BrowserScreen.checkLabel(BrowserScreen.strings[46] + BrowserScreen.bytesToString(arrowDown, 0, 1), optionNine);
		arr[4] = BrowserScreen.checkLabel(BrowserScreen.strings[47], flagMark(optionSeven, 9));
		if (BrowserScreen.hasColors) {
			arr[5] = BrowserScreen.strings[121];
			arr[6] = BrowserScreen.strings[122];
		}
		arr[errorIndex] = BrowserScreen.strings[4];
		showMenu(6, arr, item);
		drawStatusBar(BrowserScreen.strings[48], BrowserScreen.strings[7], BrowserScreen.strings[8]);
		drawMenu();
	}

	/**
	 * Two toggles, a separator, one row per font file, then Back. Each label is the file name
	 * between the last backslash and the first dot, so "fonts\\big.fnt" shows "big". The row whose
	 * id equals fontId is preselected, and selectedIndex keeps the Back row for the handler.
	 */
	private void showFileList() {
		BrowserScreen.clearMessage();
		byte count = 3;
		String[] arr = new String[BrowserScreen.fontCount + 1 + count];
		arr[0] = BrowserScreen.checkLabel(BrowserScreen.strings[99], flagMark(flagState != 0, 0));
		arr[1] = BrowserScreen.checkLabel(BrowserScreen.strings[108], flagMark(!optionEleven, 1));
		arr[2] = "-----------";
		int sel = 0;

		for (int i = 0; i < BrowserScreen.fontCount; i++) {
			int idx = BrowserScreen.fontFiles[i].indexOf(".", 0);
			if (idx < 0) {
				idx = BrowserScreen.fontFiles[i].length();
			}

			int p = BrowserScreen.fontFiles[i].lastIndexOf('\\');
			if (p < 0) {
				p = 0;
			} else {
				p++;
			}

			arr[i + count] = BrowserScreen.fontFiles[i].substring(p, idx);
			if (BrowserScreen.fontIds[i] == fontId) {
				sel = i + count;
			}
		}

		arr[BrowserScreen.fontCount + count] = BrowserScreen.strings[4];
		selectedIndex = BrowserScreen.fontCount + count;
		showMenu(4, arr, sel);
		drawStatusBar(BrowserScreen.strings[49], BrowserScreen.strings[7], BrowserScreen.strings[8]);
		drawMenu();
	}

	/**
	 * Preselects the row equal to fontMode, which loadState and readOptions keep within 0 to 3.
	 */
	private void showModeMenu() {
		BrowserScreen.clearMessage();
		byte count = 5;
		String[] arr = new String[count];
		arr[0] = BrowserScreen.strings[94];
		arr[1] = BrowserScreen.strings[95];
		arr[2] = BrowserScreen.strings[96];
		arr[3] = BrowserScreen.strings[97];
		arr[4] = BrowserScreen.strings[4];
		showMenu(7, arr, fontMode);
		drawStatusBar(BrowserScreen.strings[27], BrowserScreen.strings[7], BrowserScreen.strings[8]);
		drawMenu();
	}

	/**
	 * Replaces one label and redraws it, so a toggle shows its new value without rebuilding the
	 * menu.
	 */
	private void updateItem(int idx, String value) {
		menuItems[idx] = value;
		drawMenu();
		BrowserScreen.refresh(0);
	}

	/**
	 * Runs before returning to a page. It compares the current font and color settings with those
	 * the renderer used, and on any difference drops the old font, loads a new one and marks
	 * dirty. When dirty, the renderer receives the replacement (null unless a font was just
	 * loaded; errors are ignored) and the state record is rewritten. Options are saved on every
	 * call. It returns false and reopens an empty path when no document is open, so callers only
	 * redraw on true.
	 */
	private boolean applyPage() {
		BrowserScreen.clearMessage();

		GlyphRenderer replacement = null;
		frameImage = null;
		frameExt = null;
		frameGraphics = null;
		int palA;
		int palB;
		// optionSeven swaps which palette entry is ink and which is paper. The comparison below
		// accepts any colors when the renderer reports monochrome.
		if (optionSeven) {
			palA = BrowserScreen.grayLevels[paletteA];
			palB = BrowserScreen.grayLevels[paletteB];
		} else {
			palB = BrowserScreen.grayLevels[paletteA];
			palA = BrowserScreen.grayLevels[paletteB];
		}

		if (!(fontId == pageView.settings.fontId && pageView.settings.fontMode == fontMode
				&& pageView.settings.flagState == flagState && pageView.settings.inverted == optionSeven
				&& pageView.settings.optionEleven == optionEleven
				&& (pageView.settings.monochrome != 0 || pageView.settings.inkColor == palB
						&& pageView.settings.paperColor == palA))) {
			BrowserScreen.showMessage(BrowserScreen.strings[50]);
			pageView.releaseFont();
			replacement = BrowserScreen.loadFont(BrowserScreen.fontIndex(fontId), flagState, fontMode);
			dirty = true;
		}

		if (dirty) {
			try {
				pageView.setFont(replacement);
			} catch (Exception exc) {
			}
			saveState();
		}
		writeOptions(false);

		if (archive == null) {
			openPath("");
			return false;
		}

		return true;
	}

	/**
	 * Directory rows below 4 are commands, so the row index minus 4 indexes fileNames. In the
	 * drive list the names are already complete roots and get no directory prefix.
	 */
	private String currentFilePath() {
		if (!BrowserScreen.isDriveList()) {
			return BrowserScreen.currentDir + BrowserScreen.fileNames[scrollOffset + cursorRow - 4];
		}

		return BrowserScreen.fileNames[scrollOffset + cursorRow - 4];
	}

	/**
	 * True for the reading-mode actions that leave the page: main menu, options menu and idle
	 * screen.
	 */
	private boolean isNavigating() {
		return pendingAction == 3 || pendingAction == 4 || pendingAction == 5;
	}

	/**
	 * Polled while the renderer is busy. A new repeat key restarts rendering, retargets it to that
	 * key's direction (task 1 or 10) and adds one to repeatCount, so the jump grows. If
	 * super.__keyPressed() reports a key, the render is abandoned: savedPosition takes
	 * viewPosition and the page is rerendered from offset 0 with task 11.
	 */
	private void tickRepeat() {
		if (repeatActive) {
			pageView.restart();
			step = 0;
			repeatActive = false;
			if (pendingAction == 2) {
				task = 1;
			}
			if (pendingAction == 1) {
				task = 10;
			}
			repeatCount++;
		}
		if (super.__keyPressed()) {
			BrowserScreen.showMessage(BrowserScreen.strings[115]);
			pendingAction = 0;
			pageView.restart();
			step = 0;
			task = 11;
			repeatCount = 0;
			repeatDeadline = System.currentTimeMillis();
			savedPosition = viewPosition;
			position = 0;
			viewPosition = 0;
		}
	}

	/**
	 * Palette changes are allowed only for font ids 5 to 8. Otherwise a message shows for two
	 * seconds, and task 20 then reopens the display menu at row 5.
	 */
	private boolean isValidRange() {
		if (fontId >= 5 && fontId <= 8) {
			return true;
		}
		BrowserScreen.showMessage(BrowserScreen.strings[123]);
		messageUntil = System.currentTimeMillis() + 2000L;
		task = 20;
		return false;
	}

	/**
	 * Worker loop. It wakes on waiter.signal or after 500 ms, so timers such as the auto-paging
	 * deadline and the status clock are checked about that often. Most tasks are handled inside
	 * the switch and continue; tasks 1, 10 and 11 break out of it into the page rendering code
	 * that follows. Any exception becomes a fatal alert, which parks the loop in task 14.
	 */
	public final void run() {
		while (!stopped) {
			waiter.waitFor(500L);
			try {
				int currentTask;
				synchronized (lock) {
					currentTask = task;
				}
				// Entering any task other than reading or paging, such as a menu or download,
				// turns auto paging off.
				if (currentTask != 0 && currentTask != 1 && currentTask != 11 && currentTask != 10) {
					hotkeySlot = 0;
				}
				switch (currentTask) {
				case 0:
					BrowserScreen.checkTimers();
					// A timed message has expired, so the current page is redrawn to remove it.
					if (messageUntil != 0L && messageUntil < System.currentTimeMillis()) {
						task = 11;
						step = 0;
						waiter.signal();
						messageUntil = 0L;
						continue;
					}
					// Auto paging: once the chosen slot's deadline passes, one page is turned
					// forward and the next interval starts at once. The render step later adds its
					// own duration to this deadline.
					if (hotkeySlot != 0 && hotkeyDeadline != 0L && hotkeyDeadline < System.currentTimeMillis()) {
						task = 1;
						step = 0;
						waiter.signal();
						startHotkeyTimer();
						continue;
					}
					// The status strip is refreshed when its 950 ms deadline lapses. It goes at
					// the top for overlayPosition 1 and at the bottom for 2; 0 disables it.
					if (statusDeadline < System.currentTimeMillis() && overlayPosition != 0) {
						drawStatusOverlay();
						if (overlayPosition == 1) {
							drawOverlay(0, 0, overlayImage);
						} else {
							drawOverlay(0, screenHeight - statusHeight, overlayImage);
						}
					}
					// Back (1) and forward (2) both restart the auto-paging interval, and back
					// only turns a page when position is above 0. dirty is cleared on entering a
					// menu, so applyPage saves only what the menus change.
					switch (pendingAction) {
					case 1:
						startHotkeyTimer();
						if (position > 0) {
							task = 10;
							step = 0;
							waiter.signal();
						}
						pendingAction = 0;
						continue;
					case 2:
						startHotkeyTimer();
						task = 1;
						step = 0;
						waiter.signal();
						pendingAction = 0;
						continue;
					case 3:
						dirty = false;
						openMenu(0);
						pendingAction = 0;
						continue;
					case 4:
						dirty = false;
						showOptionsMenu(true);
						pendingAction = 0;
						continue;
					case 5:
						task = 12;
						waiter.signal();
						pendingAction = 0;
						continue;
					case 7:
						showOptionsMenu(true);
						pendingAction = 0;
						BrowserScreen.showInput(BrowserScreen.strings[55], 2, String.valueOf(position / 128 + 1), (byte) 0);
						continue;
					default:
						continue;
					}
				case 1:
				case 10:
					break;
				case 3: {
					BrowserScreen.checkTimers();

					// Menu keys. In the directory (step 1), the first move switches BrowserScreen
					// to fast scrolling; that is switched off again once the key has been handled
					// below.
					switch (pendingAction) {
					case 1:
						if (step == 1) {
							listOffset = 0;
							BrowserScreen.setFastScroll(true);
						}

						// At the top of the view it scrolls up by a page, keeping the item just
						// above selected. With 6 rows, scrollOffset 10 and cursor 0, it ends at
						// scrollOffset 4, cursor 5, which is item 9. At the very first item it
						// wraps to the last page.
						if (cursorRow > 0) {
							moveCursor(cursorRow - 1);
						} else if (scrollOffset > 0) {
							scrollOffset--;
							for (int i = 0; i < visibleRows - 1 && scrollOffset > 0; i++) {
								scrollOffset--;
								cursorRow++;
							}

							drawMenu();
						} else {
							scrollOffset = menuItems.length - visibleRows;
							if (scrollOffset < 0) {
								scrollOffset = 0;
							}

							cursorRow = visibleRows - 1;
							if (cursorRow > menuItems.length - 1) {
								cursorRow = menuItems.length - 1;
							}

							drawMenu();
						}
						pendingAction = 0;
						break;
					case 2:
						if (step == 1) {
							listOffset = 0;
							BrowserScreen.setFastScroll(true);
						}

						// Mirror of moving up. Past the last item it wraps to the top. At the
						// bottom of the view it scrolls by up to a page so the next item becomes
						// the top row, limited by menuItems.length - visibleRows.
						if (cursorRow < visibleRows - 1) {
							if (cursorRow + scrollOffset < menuItems.length - 1) {
								moveCursor(cursorRow + 1);
							} else {
								scrollOffset = 0;
								cursorRow = 0;
								drawMenu();
							}
						} else if (scrollOffset + cursorRow < menuItems.length - 1) {
							scrollOffset++;
							for (int i = 0; i < visibleRows - 1 && scrollOffset < menuItems.length - visibleRows; i++) {
								scrollOffset++;
								cursorRow--;
							}

							drawMenu();
						} else {
							scrollOffset = 0;
							cursorRow = 0;
							drawMenu();
						}
						pendingAction = 0;
						break;
					case 3:
					case 5:
						switch (step) {
						case 0:
							// Main menu rows: 0 directory, 1 showFileMenu, 2 options, 3 bundled
							// help text, 4 back to the page, 5 exit, which goes through
							// requestRepaint and paint.
							switch (scrollOffset + cursorRow) {
							case 0:
								openDirectory();
								break;
							case 1:
								showFileMenu(0);
								break;
							case 2:
								showOptionsMenu(false);
								break;
							case 3:
								applyPage();
								openPath("resource:res/rmhelp.txt");
								break;
							case 4:
								if (applyPage()) {
									task = 11;
									step = 0;
									waiter.signal();
								}
								break;
							case 5:
								requestRepaint();
								break;
							default:
								break;
							}
							break;

						case 1: {
							// Rows 0 to 2 open input forms whose results handleFormResult routes
							// by actionType 1, 2 and 5. Row 3 is the separator and does nothing.
							if (scrollOffset + cursorRow == 0) {
								BrowserScreen.showInput(BrowserScreen.strings[53], 4, "", (byte) 1);
								break;
							}
							if (scrollOffset + cursorRow == 1) {
								BrowserScreen.showInput(BrowserScreen.strings[54], 4, "", (byte) 2);
								break;
							}
							if (scrollOffset + cursorRow == 2) {
								BrowserScreen.showInput(BrowserScreen.strings[105], 4, "", (byte) 5);
								break;
							}
							if (scrollOffset + cursorRow == 3) {
								break;
							}

							int idx = scrollOffset + cursorRow - 4;
							selectedName = "";
							String fullPath = currentFilePath();
							// Inside an archive, "\\.." leaves by trimming the last path
							// component; searching from length - 2 skips the trailing backslash.
							// At the top it goes to ".". Any other entry opens as an archive
							// member with a "zipfile:dir,name" path.
							if (ZipStore.isArchive(BrowserScreen.currentDir)) {
								if (BrowserScreen.fileNames[idx].equals("\\..")) {
									int p1 = BrowserScreen.currentDir.lastIndexOf('\\', BrowserScreen.currentDir.length() - 2);
									if (p1 < 0) {
										selectedName = BrowserScreen.currentDir.toUpperCase();
										BrowserScreen.currentDir = ".";
									} else {
										selectedName = BrowserScreen.currentDir.substring(p1 + 1).toUpperCase();
										BrowserScreen.currentDir = BrowserScreen.currentDir.substring(0, p1 + 1);
									}
									openDirectory();
								} else {
									applyPage();
									openPath("zipfile:" + BrowserScreen.currentDir + "," + BrowserScreen.fileNames[idx]);
								}
							} else if (ZipStore.isArchive(fullPath)) {
								BrowserScreen.currentDir = fullPath;
								openDirectory();
							} else if (BrowserScreen.fileNames[idx].equals(BrowserScreen.homeEntry)) {
								BrowserScreen.currentDir = ".";
								openDirectory();
							} else if (BrowserScreen.fileNames[idx].equals(BrowserScreen.cardEntry)) {
								BrowserScreen.currentDir = "4:\\";
								openDirectory();
							} else if (BrowserScreen.fileNames[idx].startsWith("\\")) {
								if (BrowserScreen.fileNames[idx].equals("\\..")) {
									if (BrowserScreen.isDriveList()) {
										selectedName = BrowserScreen.homeEntry;
										BrowserScreen.currentDir = "a:\\";
									} else if (BrowserScreen.currentDir.equals("4:\\")) {
										selectedName = BrowserScreen.cardEntry;
										BrowserScreen.currentDir = "a:\\";
									} else {
										int p2 = BrowserScreen.currentDir.lastIndexOf('\\', BrowserScreen.currentDir.length() - 2);
										if (p2 == -1) {
											selectedName = "\\" + BrowserScreen.currentDir.substring(0, BrowserScreen.currentDir.length() - 1);
											BrowserScreen.currentDir = ".";
										} else {
											selectedName = BrowserScreen.currentDir.substring(p2, BrowserScreen.currentDir.length() - 1);
											BrowserScreen.currentDir = BrowserScreen.currentDir.substring(0, p2 + 1);
										}
									}
								} else if (BrowserScreen.isDriveList()) {
									BrowserScreen.currentDir = BrowserScreen.fileNames[idx].substring(1) + "\\";
								} else {
									BrowserScreen.currentDir = BrowserScreen.currentDir + BrowserScreen.fileNames[idx].substring(1) + "\\";
								}
								openDirectory();
							} else {
								applyPage();
								openPath(currentFilePath());
							}

							break;
						}
						case 2:
							// Rows 0 to 4 open submenus. Rows 5 to 7 cycle values in place:
							// gapSize 0 to 5, timeoutShort by 5 up to 20, and timeoutLong by 10 up
							// to 60, each wrapping to 0. Row 8 returns to the main menu at row 1.
							switch (scrollOffset + cursorRow) {
							case 0:
								showFileList();
								break;
							case 1:
								showSettingsMenu();
								break;
							case 2:
								showMessageMenu(0);
								break;
							case 3:
								showModeMenu();
								break;
							case 4:
								showDelayMenu(0);
								break;
							case 5:
								gapSize++;
								if (gapSize > 5) {
									gapSize = 0;
								}
								if (gapSize != 0) {
									updateItem(5, BrowserScreen.strings[16] + gapSize);
								} else {
									updateItem(5, BrowserScreen.strings[16] + BrowserScreen.strings[89]);
								}
								break;
							case 6:
								timeoutShort += 5;
								if (timeoutShort > 20) {
									timeoutShort = 0;
								}
								if (timeoutShort != 0) {
									updateItem(6, BrowserScreen.strings[17] + timeoutShort);
								} else {
									updateItem(6, BrowserScreen.strings[17] + BrowserScreen.strings[89]);
								}
								break;
							case 7:
								lastToggleTime = System.currentTimeMillis();
								timeoutLong += 10;
								if (timeoutLong > 60) {
									timeoutLong = 0;
								}
								if (timeoutLong != 0) {
									updateItem(7, BrowserScreen.strings[18] + timeoutLong);
								} else {
									updateItem(7, BrowserScreen.strings[18] + BrowserScreen.strings[89]);
								}
								break;
							case 8:
								openMenu(1);
								break;
							default:
								break;
							}
							break;
						case 3:
							// Row 0 prompts for a page number prefilled with the page of
							// viewPosition, and row 1 prompts for search text. Rows 2 to 6 store
							// position in bookmark slot row - 2 and return to the page. Row 7
							// jumps to savedPosition.
							switch (scrollOffset + cursorRow) {
							case 0:
								BrowserScreen.showInput(BrowserScreen.strings[55], 2, String.valueOf(viewPosition / 128 + 1), (byte) 0);
								break;
							case 1:
								BrowserScreen.showInput(BrowserScreen.strings[56], 4, searchText, (byte) 4);
								break;
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
								storeBookmark(scrollOffset + cursorRow - 2);
								if (applyPage()) {
									task = 11;
									step = 0;
									waiter.signal();
								}
								break;
							case 7:
								restorePosition();
								break;
							case 8:
								openMenu(2);
								break;
							default:
								break;
							}
							break;
						case 4:
							// A font row sets fontId from index row - 3 and clears optionSeven
							// when that font cannot invert. Both a font row and Back return to
							// showFileMenu.
							switch (scrollOffset + cursorRow) {
							case 0:
								if (flagState != 0) {
									flagState = 0;
								} else {
									flagState = 1;
								}
								updateItem(0, BrowserScreen.checkLabel(BrowserScreen.strings[99], flagMark(flagState != 0, 0)));
								dirty = true;
								break;
							case 1:
								optionEleven = !optionEleven;
								updateItem(1, BrowserScreen.checkLabel(BrowserScreen.strings[108], flagMark(!optionEleven, 1)));
								dirty = true;
								break;
							case 2:
								break;
							default:
								if (scrollOffset + cursorRow == selectedIndex) {
									showFileMenu(0);
									break;
								}
								fontId = BrowserScreen.fontIds[scrollOffset + cursorRow - 3];
								optionSeven &= BrowserScreen.fontCanInvert[scrollOffset + cursorRow - 3];
								showFileMenu(0);
								break;
							}
							break;
						case 5:
							// Every toggle marks dirty, so applyPage later reloads and saves.
							// zoomLevel cycles 1, 2, 3, -2, -1, 0.
							switch (scrollOffset + cursorRow) {
							case 0:
								optionOne = !optionOne;
								updateItem(0, BrowserScreen.checkLabel(BrowserScreen.strings[36], flagMark(optionOne, 2)));
								dirty = true;
								break;
							case 1:
								optionTwo = !optionTwo;
								updateItem(1, BrowserScreen.checkLabel(BrowserScreen.strings[37], flagMark(optionTwo, 3)));
								dirty = true;
								break;
							case 2:
								optionThree = !optionThree;
								updateItem(2, BrowserScreen.checkLabel(BrowserScreen.strings[38], flagMark(optionThree, 4)));
								dirty = true;
								break;
							case 3:
								optionFour = !optionFour;
								updateItem(3, BrowserScreen.checkLabel(BrowserScreen.strings[39], flagMark(optionFour, 5)));
								dirty = true;
								break;
							case 4:
								optionFive = !optionFive;
								updateItem(4, BrowserScreen.checkLabel(BrowserScreen.strings[40], flagMark(optionFive, 6)));
								dirty = true;
								break;
							case 5:
								zoomLevel++;
								if (zoomLevel > 3) {
									zoomLevel = -2;
								}
								updateItem(5, BrowserScreen.strings[41] + zoomLevel);
								dirty = true;
								break;
							case 6:
								optionTen = !optionTen;
								updateItem(6, BrowserScreen.checkLabel(BrowserScreen.strings[42], flagMark(optionTen, 7)));
								dirty = true;
								break;
							case 7:
								showFileMenu(1);
								break;
							default:
								break;
							}
							break;
						case 6:
							switch (scrollOffset + cursorRow) {
							case 0:
								optionSix = !optionSix;
								updateItem(0, BrowserScreen.checkLabel(BrowserScreen.strings[44], flagMark(optionSix, 8)));
								dirty = true;
								break;
							case 1:
								overlayPosition++;
								if (overlayPosition > 2) {
									overlayPosition = 0;
								}
								updateItem(1, BrowserScreen.overlayLabel());
								dirty = true;
								break;
							case 2:
								optionEight = !optionEight;
								updateItem(2, BrowserScreen.checkLabel(BrowserScreen.strings[46] + BrowserScreen.bytesToString(markerA, 0, 1), optionEight));
								dirty = true;
								break;
							case 3:
								optionNine = !optionNine;
								updateItem(3, BrowserScreen.checkLabel(BrowserScreen.strings[46] + BrowserScreen.bytesToString(arrowDown, 0, 1), optionNine));
								dirty = true;
								break;
							case 4:
								// Inverting needs a font that supports it. Otherwise a two-second
								// message runs, and task 18 reopens this menu at row 4 afterwards.
								if (!font.canInvert) {
									BrowserScreen.showMessage(BrowserScreen.strings[120]);
									messageUntil = System.currentTimeMillis() + 2000L;
									task = 18;
									break;
								}
								optionSeven = !optionSeven;
								updateItem(4, BrowserScreen.checkLabel(BrowserScreen.strings[47], flagMark(optionSeven, 9)));
								dirty = true;
								break;
							case 5:
								if (5 == errorIndex) {
									break;
								}
								if (isValidRange()) {
									// Palette indexes cycle 0 to 15 and index
									// BrowserScreen.grayLevels in applyPage.
									paletteA++;
									if (paletteA >= 16) {
										paletteA = 0;
									}
									drawMenu();
								}
								break;
							case 6:
								if (isValidRange()) {
									paletteB++;
									if (paletteB >= 16) {
										paletteB = 0;
									}
									drawMenu();
								}
								break;
							default:
								break;
							}
							if (scrollOffset + cursorRow == errorIndex) {
								showFileMenu(2);
							}
							break;
						case 7:
							// Rows 0 to 3 become fontMode directly; any row, including Back,
							// returns to the parent menu.
							if (scrollOffset + cursorRow < 4) {
								fontMode = (byte) (scrollOffset + cursorRow);
								dirty = true;
							}
							showFileMenu(3);
							break;
						case 8: {
							int row = scrollOffset + cursorRow;
							// Delay values step by 100 and wrap from above 2000 back to 100.
							if (row < 3) {
								delays[row] += 100;
								if (delays[row] > 2000) {
									delays[row] = 100;
								}
								updateItem(row, BrowserScreen.strings[80] + (row + 1) + BrowserScreen.strings[81] + delays[row]);
							} else {
								showFileMenu(4);
							}
							break;
						}
						default:
							break;
						}
						break;
					case 4:
						// Back key in menus. From submenus it returns to the parent menu at the
						// row that opened it, and from the main menu it returns to the page. In
						// the options menu it reverses select: rows 2 to 6 jump to the bookmark
						// and row 7 to savedPosition. When longPress is set (key code -12), or on
						// any other row, it acts as select.
						switch (step) {
						case 0:
							if (applyPage()) {
								task = 11;
								step = 0;
								waiter.signal();
							}
							break;
						case 1:
							openMenu(0);
							break;
						case 2:
							openMenu(1);
							break;
						case 3:
							if (longPress) {
								selectItem();
							} else if (scrollOffset + cursorRow >= 2 && scrollOffset + cursorRow <= 6) {
								if (applyPage()) {
									restoreBookmark(scrollOffset + cursorRow - 2);
								}
							} else if (scrollOffset + cursorRow == 7) {
								if (applyPage()) {
									restorePosition();
								}
							} else {
								selectItem();
							}
							break;
						case 4:
							showFileMenu(0);
							break;
						case 5:
							showFileMenu(1);
							break;
						case 6:
							showFileMenu(2);
							break;
						case 7:
							showFileMenu(3);
							break;
						case 8:
							showFileMenu(4);
							break;
						default:
							break;
						}
						break;
					case 8: {
						// Delete prompt, only for entry rows outside archives; confirmation comes
						// back as actionType 7.
						int row = scrollOffset + cursorRow - 4;
						if (step == 1 && row >= 0) {
							if (ZipStore.isArchive(BrowserScreen.currentDir)) {
								break;
							}
							BrowserScreen.showInput(BrowserScreen.strings[112], 4,
									BrowserScreen.strings[113] + BrowserScreen.fileNames[row] + BrowserScreen.strings[114], (byte) 7);
						}
						pendingAction = 0;
						break;
					}
					default:
						break;
					}
					pendingAction = 0;
					if (step == 1) {
						BrowserScreen.setFastScroll(false);
					}
					Thread.currentThread();
					Thread.yield();
					continue;
				}
				// Startup on the worker. It loads the interface font and derives the layout; for
				// example, height 80 with ascent 7 gives visibleRows (80 - 11 - 7) / 8 = 7. If
				// readOptions reports the flag left by an unfinished open, the help text is opened
				// instead of the saved document. It then falls into task 6.
				case 4:
					if (wideScreen) {
						font = new BitmapFont("resource:res/" + BrowserScreen.strings[86] + ".fnt", (byte) 0, false, (byte) 0, false);
						listWidth = screenWidth - 38 - 7;
						scrollbarWidth = 39;
					} else {
						font = new BitmapFont("resource:res/" + BrowserScreen.strings[84] + ".fnt", (byte) 0, false, (byte) 0, false);
						listWidth = screenWidth - 38;
						scrollbarWidth = 32;
					}
					visibleRows = (screenHeight - 11 - font.ascent) / (font.ascent + 1);
					BrowserScreen.gcIfLowMemory();
					BrowserScreen.setFont(font);
					if (readOptions()) {
						currentPath = "resource:res/rmhelp.txt";
					}
					BrowserScreen.gcIfLowMemory();
					pageView = new PageRenderer(screenWidth, screenHeight);
					task = 6;
					step = 0;
					waiter.signal();
					setCommandListener(this);
					// falls through to open the document
				case 6: {
					switch (step) {
					case 0:
						// A non-zero startTime marks the startup open. In that case no loading
						// message covers the splash, and a saved path containing STORAGE\\ is
						// replaced by the part after it when that shorter path exists.
						if (startTime == 0L) {
							BrowserScreen.showMessage(BrowserScreen.strings[51]);
						}
						BrowserScreen.gcIfLowMemory();
						searchText = "";
						if (startTime != 0L) {
							int p = currentPath.indexOf("STORAGE\\");
							if (p >= 0) {
								String altPath = currentPath.substring(p + 8);
								if (Storage.exists(altPath)) {
									currentPath = altPath;
								}
							}
						}

						// A path that is not a resource, not an archive member and not an existing
						// file falls back to the bundled nofile text.
						if (!ResourceFile.isResource(currentPath) && !ZipStore.isArchiveEntry(currentPath) && !Storage.exists(currentPath)) {
							currentPath = "resource:res/nofile.txt";
						}

						if (BrowserScreen.historyPending) {
							BrowserScreen.addHistory(currentPath);
						}
						// The true flag written here stays until the open completes and
						// writeOptions(false) runs. If the program stops in between, readOptions
						// returns true at the next start.
						writeOptions(true);
						archive = null;
						stateFile = null;
						BrowserScreen.gcIfLowMemory();
						try {
							// A failed open also falls back to the nofile text; an error there
							// reaches the fatal alert.
							archive = DataFile.open(currentPath);
						} catch (Exception openError) {
							currentPath = "resource:res/nofile.txt";
							archive = DataFile.open(currentPath);
						}
						stateFile = Storage.openFile(DataFile.indexName(currentPath));
						if (!ResourceFile.isResource(currentPath) && !ZipStore.isArchiveEntry(currentPath)) {
							BrowserScreen.currentDir = Storage.parentDir(currentPath);
						} else if (ZipStore.isArchiveEntry(currentPath)) {
							BrowserScreen.currentDir = ZipStore.archiveDir(currentPath);
						}
						loadState();
						BrowserScreen.gcIfLowMemory();
						pageView.setFont(BrowserScreen.loadFont(BrowserScreen.fontIndex(fontId), flagState, fontMode));
						if (archive.isCompressed()) {
							pageView.useSlowMode();
						}
						step = 1;
						break;
					case 1:
						break;
					default:
						continue;
					}
					// Once the renderer is idle, the open is complete: options are saved with the
					// flag cleared and the page is drawn through task 11. On the startup open, the
					// loop first busy-waits until two seconds have passed since the splash
					// appeared.
					if (pageView.isIdle()) {
						writeOptions(false);
						optionsSaved = true;
						task = 11;
						step = 0;
						waiter.signal();
						if (startTime != 0L) {
							// keep the title picture on screen for at least two seconds
							while (System.currentTimeMillis() - startTime < 2000L) {
							}
							startTime = 0L;
						}
						continue;
					}
					// While the renderer works, progress comes from archive.mark(), and a negative
					// value shows nothing. A key press cancels and reopens an empty path.
					BrowserScreen.showMessage(BrowserScreen.strings[116]);
					int pos = archive.mark();
					if (pos >= 0) {
						BrowserScreen.showProgress(pos, -1, 0);
					}
					if (super.__keyPressed()) {
						BrowserScreen.showMessage(BrowserScreen.strings[115]);
						pageView.cancel();
						openPath("");
						pendingAction = 0;
					}
					continue;
				}
				// Download, step 0: closes the open document, deletes the target (and search.txt
				// when selectedTwo is set), and refuses to start with under 5000 bytes free. It
				// then starts the renderer's download into the target file. Failures open bundled
				// text files instead.
				case 7:
					lastActivity = System.currentTimeMillis();
					switch (step) {
					case 0:
						BrowserScreen.showMessage(BrowserScreen.strings[102]);
						pageView.cancel();
						if (archive != null) {
							archive.close();
							archive = null;
						}
						if (stateFile != null) {
							stateFile.close();
							stateFile = null;
						}
						Storage.delete(pendingFile, true);
						if (selectedTwo) {
							Storage.delete("search.txt", true);
						}
						if (Storage.freeSpace() < 5000) {
							applyPage();
							openPath("resource:res/nospace.txt");
							continue;
						}
						try {
							pageView.download(pendingUrl, Storage.openFile(pendingFile), selectedOne);
							step = 1;
							lastRendered = 255;
							continue;
						} catch (Exception downloadError) {
							applyPage();
							openPath("resource:res/cantsave.txt");
							continue;
						}
					case 1:
						// After completion, Downloader.status 0 opens the result, as a folder when
						// it is an archive and as a document otherwise; statuses 1 and 2 open
						// bundled text files. Until then progress is redrawn only when
						// PageRenderer.progress changes, starting from the sentinel 255, and a key
						// cancels.
						if (pageView.isIdle()) {
							switch (Downloader.status) {
							case 0:
								if (ZipStore.isArchive(pendingFile)) {
									selectedName = "";
									BrowserScreen.currentDir = pendingFile;
									task = 3;
									openDirectory();
									continue;
								}
								applyPage();
								openPath(pendingFile);
								continue;
							case 1:
								applyPage();
								openPath("resource:res/nospace.txt");
								continue;
							case 2:
								applyPage();
								openPath("resource:res/bderror.txt");
								continue;
							default:
								continue;
							}
						}
						if (lastRendered != PageRenderer.progress) {
							int msgId;
							if (PageRenderer.progress == 0) {
								msgId = 102;
							} else {
								msgId = PageRenderer.receiving ? 103 : 58;
							}

							BrowserScreen.showMessage(BrowserScreen.strings[msgId]);
							BrowserScreen.showProgress(PageRenderer.progress, PageRenderer.received, PageRenderer.total);
							lastRendered = PageRenderer.progress;
						}

						if (super.__keyPressed()) {
							BrowserScreen.showMessage(BrowserScreen.strings[115]);
							pageView.cancel();
							pendingAction = 0;
						}
						continue;
					default:
						continue;
					}
				case 11:
					// A pending notice shows for two seconds through task 19, which then returns
					// here to draw the page.
					if (BrowserScreen.noticePending) {
						BrowserScreen.noticePending = false;
						BrowserScreen.showMessage(BrowserScreen.strings[119]);
						messageUntil = System.currentTimeMillis() + 2000L;
						task = 19;
						continue;
					}
					break;
				case 12:
					// Idle screen: it keeps updating until any key action arrives, then redraws
					// the page.
					if (pendingAction != 0) {
						pendingAction = 0;
						task = 11;
						step = 0;
						waiter.signal();
						continue;
					}
					BrowserScreen.updateIdleScreen();
					BrowserScreen.checkTimers();
					continue;
				case 13:
					lastActivity = System.currentTimeMillis();
					// Search. Step 0 shows a message; step 1 polls the renderer. A negative
					// searchResult shows a not-found message for a second and resets searchIndex.
					// Otherwise the page is redrawn at the match, and searchIndex keeps it so the
					// next search starts after it. The cancel check runs under lock and only while
					// task is still 13.
					switch (step) {
					case 0:
						BrowserScreen.showMessage(BrowserScreen.strings[59]);
						step = 1;
						lastRendered = 255;
						continue;
					case 1:
						if (pageView.isIdle()) {
							step = 2;
							if (pageView.searchResult < 0) {
								searchIndex = 0;
								BrowserScreen.showMessage(BrowserScreen.strings[60]);
								BrowserScreen.sleep(1000);
								task = 11;
								step = 0;
								waiter.signal();
								continue;
							}
							searchIndex = pageView.searchResult;
							position = pageView.searchResult;
							task = 11;
							step = 0;
							waiter.signal();
							continue;
						}
						if (lastRendered != PageRenderer.progress) {
							BrowserScreen.showProgress(PageRenderer.progress, -1, 0);
							lastRendered = PageRenderer.progress;
						}
						BrowserScreen.sleep(500);
						synchronized (lock) {
							if (task == 13 && super.__keyPressed()) {
								pageView.cancel();
								task = 11;
								step = 0;
								waiter.signal();
								pendingAction = 0;
							}
						}
						continue;
					default:
						continue;
					}
				case 15: {
					// Deletes the selected entry. If its name ends currentPath, or occurs inside
					// an open archive-member path, the open document and its state file are closed
					// first. The folder is then relisted.
					int idx = scrollOffset + cursorRow - 4;
					BrowserScreen.blitFrame();
					BrowserScreen.sleep(100);
					BrowserScreen.showMessage(BrowserScreen.strings[52]);

					boolean isCurrent = currentPath.toUpperCase().endsWith(BrowserScreen.fileNames[idx]);
					boolean isInZip = ZipStore.isArchiveEntry(currentPath)
							&& currentPath.toUpperCase().indexOf(BrowserScreen.fileNames[idx]) > 0;
					if (isCurrent || isInZip) {
						pageView.cancel();
						if (archive != null) {
							archive.close();
							stateFile.close();
							archive = null;
							stateFile = null;
						}
						BrowserScreen.gcIfLowMemory();
					}

					Storage.delete(currentFilePath(), true);
					BrowserScreen.listDirectory();
					task = 3;
					openDirectory();
					continue;
				}
				case 16:
					// Go-to-page result: settings are applied first, then the page is drawn at the
					// new position.
					if (applyPage()) {
						task = 11;
						step = 0;
						waiter.signal();
					}
					continue;
				case 17:
					// Search result from the form: settings are applied, then the search starts at
					// searchIndex.
					if (applyPage()) {
						task = 13;
						step = 0;
						waiter.signal();
						pageView.search(searchText, searchIndex);
					}
					continue;
				case 18:
					// Tasks 18 to 20 hold a timed message until messageUntil, then reopen a menu
					// or return to the page.
					if (messageUntil <= System.currentTimeMillis()) {
						showMessageMenu(4);
						pendingAction = 0;
					}
					continue;
				case 19:
					if (messageUntil <= System.currentTimeMillis()) {
						task = 11;
					}
					continue;
				case 20:
					if (messageUntil <= System.currentTimeMillis()) {
						showMessageMenu(5);
						pendingAction = 0;
					}
					continue;
				default:
					continue;
				}

				// page rendering for tasks 1, 10 and 11
				messageUntil = 0L;
				// Page rendering for tasks 1 (forward), 10 (backward) and 11 (redraw at position)
				// runs in three steps: 0 adjusts offsets, 1 starts the render, and 2 waits for it
				// and shows the page.
				lastActivity = System.currentTimeMillis();

				switch (step) {
				case 0: {
					repeatActive = false;
					frameStart = System.currentTimeMillis();
					// The extra jump is (repeatCount + 2) / 3 * 128. A single press (count 0) adds
					// nothing, so the page simply follows viewPosition or position; counts 1 to 3
					// add 128 and 4 to 6 add 256. Offsets are clamped to 0 through archive.size,
					// and during repeats the target page number is shown and the later loading
					// message suppressed.
					int n = (repeatCount + 2) / 3 * 128;

					switch (task) {
					case 1:
						position += n;
						viewPosition += n;
						if (viewPosition > archive.size) {
							viewPosition = archive.size;
						}
						if (position > archive.size) {
							position = archive.size;
						}
						if (repeatCount != 0) {
							BrowserScreen.showMessage(BrowserScreen.strings[57] + (position / 128 + 1));
							drawPending = false;
						}
						break;
					case 10:
						position -= n;
						viewPosition -= n;
						if (position < 0) {
							position = 0;
						}
						if (viewPosition < 0) {
							viewPosition = 0;
						}
						if (repeatCount != 0) {
							BrowserScreen.showMessage(BrowserScreen.strings[57] + (viewPosition / 128 + 1));
							drawPending = false;
						}
						break;
					default:
						break;
					}

					step = 1;
					// A background render still running, such as the prefetch started in step 2,
					// is restarted before the new one.
					if (!pageView.isIdle()) {
						pageView.restart();
					}
					break;
				}
				case 1:
					break;
				case 2: {
					// The page is ready. Its offsets come from the renderer's current buffer, the
					// status strip is stamped onto it, and the page is copied to the back buffer
					// and saved as progress. The renderer then prefetches the neighbouring page in
					// the same direction and reading resumes. The render time is added to
					// hotkeyDeadline, so auto paging is not shortened by it.
					if (pageView.isIdle()) {
						position = pageView.startPositions[pageView.current];
						viewPosition = pageView.endPositions[pageView.current];

						if (overlayPosition != 0) {
							pageView.graphics[pageView.current].setClip(0, 0, screenWidth, screenHeight);
							if (overlayPosition == 1) {
								pageView.graphics[pageView.current].drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
							} else {
								pageView.graphics[pageView.current].drawImage(overlayImage, 0, screenHeight - statusHeight, Graphics.TOP
										| Graphics.LEFT);
							}
						}

						drawOverlay(0, 0, pageView.images[pageView.current]);
						saveProgress();
						switch (task) {
						case 1:
						case 11:
							pageView.renderForward(viewPosition);
							break;
						case 10:
							pageView.renderBackward(position);
							break;
						default:
							break;
						}

						task = 0;
						pendingAction = 0;
						waiter.signal();
						drawPending = true;
						hotkeyDeadline += System.currentTimeMillis() - frameStart;
						continue;
					}
					int pos = archive.mark();
					if (pos >= 0) {
						BrowserScreen.showProgress(pos, -1, 0);
					}
					tickRepeat();
					continue;
				}
				default:
					continue;
				}

				// Once the renderer is idle, the page is requested; task 11 renders forward from
				// position and first sets viewPosition to it. The loading message shows only if
				// drawPending is set and the renderer accepted the request.
				boolean showPageMessage = drawPending;
				if (pageView.isIdle()) {
					step = 2;
					waiter.signal();

					boolean rendered = false;
					switch (task) {
					case 1:
						rendered = pageView.renderForward(viewPosition);
						break;
					case 10:
						rendered = pageView.renderBackward(position);
						break;
					case 11:
						viewPosition = position;
						rendered = pageView.renderForward(position);
						break;
					default:
						break;
					}

					if (!rendered) {
						showPageMessage = false;
					}
				} else {
					tickRepeat();
				}

				if (showPageMessage) {
					BrowserScreen.showMessage(BrowserScreen.strings[57]);
				}
				drawPending = false;
			} catch (Exception e) {
				showFatalError(e.toString() + "\n" + e.getMessage());
			}
		}
	}

	/**
	 * Record layout: marker byte 50, position, savedPosition, fontMode byte, then the five
	 * bookmarks as ints. loadState reads the same order, and saveProgress relies on position
	 * sitting at offset 1. Write errors are ignored.
	 */
	private void saveState() {
		if (stateFile == null) {
			return;
		}

		synchronized (stateFile) {
			try {
				stateFile.seek(0);
				// 50 marks a valid state record
				stateFile.writeByte((byte) 50);
				stateFile.writeInt(position);
				stateFile.writeInt(savedPosition);
				stateFile.writeByte(fontMode);

				stateFile.writeInt(bookmarks[0]);
				stateFile.writeInt(bookmarks[1]);
				stateFile.writeInt(bookmarks[2]);
				stateFile.writeInt(bookmarks[3]);
				stateFile.writeInt(bookmarks[4]);
			} catch (Exception exc) {
			}
		}
	}

	/**
	 * Resets position, savedPosition and the bookmarks, then reads the record. A wrong marker, a
	 * short file or a read error keeps the defaults for fields not yet read, and negative
	 * positions or modes outside 0 to 3 are reset. The record is written back at the end, so a
	 * newly opened document gets a valid record at once.
	 */
	private void loadState() {
		bookmarks[0] = 0;
		bookmarks[1] = 0;
		bookmarks[2] = 0;
		bookmarks[3] = 0;
		bookmarks[4] = 0;
		position = 0;
		savedPosition = 0;

		if (ResourceFile.isResource(currentPath)) {
			fontMode = 0;
		}

		if (stateFile == null) {
			return;
		}

		synchronized (stateFile) {
			try {
				stateFile.seek(0);
				byte versionByte = stateFile.readByte();
				if (versionByte != 50) {
					throw new Exception();
				}

				position = stateFile.readInt();
				if (position < 0) {
					position = 0;
				}

				savedPosition = stateFile.readInt();
				fontMode = stateFile.readByte();
				if (fontMode < 0 || fontMode > 3) {
					fontMode = 0;
				}

				bookmarks[0] = stateFile.readInt();
				bookmarks[1] = stateFile.readInt();
				bookmarks[2] = stateFile.readInt();
				bookmarks[3] = stateFile.readInt();
				bookmarks[4] = stateFile.readInt();
			} catch (Exception exc) {
			}
		}

		saveState();
	}

	/**
	 * Sets defaults, then overlays them with options.dat when it begins with marker 57, reading
	 * fields in exactly the order writeOptions writes them. Checks cover the timeouts (0 to 20, 0
	 * to 60), zoom (-2 to 3, else 0), fontMode, flagState and unknown font ids, and delays are
	 * raised to at least 100. Any error keeps the values read so far. It returns the last flag,
	 * which is true while a document is opening.
	 */
	private boolean readOptions() {
		timeoutShort = 10;
		timeoutLong = 30;
		optionFive = true;
		fontId = BrowserScreen.defaultFontId;
		paletteA = 0;
		paletteB = 1;
		zoomLevel = 1;
		fontMode = 0;
		flagState = 0;
		gapSize = 5;
		optionOne = true;
		optionTwo = true;
		optionThree = true;
		optionFour = true;
		optionSix = true;
		overlayPosition = 2;
		optionSeven = false;
		optionEleven = false;
		optionEight = true;
		optionNine = false;
		optionTen = true;
		delays[0] = 1200;
		delays[1] = 900;
		delays[2] = 600;
		currentPath = "resource:res/rmhelp.txt";
		boolean newLib = false;
		DataFile df = null;

		try {
			df = Storage.openFile("options.dat");
			// 57 marks a valid options file
			byte check = df.readByte();
			if (check != 57) {
				df.close();
				df = null;
				throw new Exception();
			}

			timeoutShort = df.readByte();
			if (timeoutShort < 0 || timeoutShort > 20) {
				timeoutShort = 10;
			}
			timeoutLong = df.readByte();
			if (timeoutLong < 0 || timeoutLong > 60) {
				timeoutLong = 30;
			}
			zoomLevel = df.readByte();
			if (zoomLevel < -2 || zoomLevel > 3) {
				zoomLevel = 0;
			}

			fontMode = df.readByte();
			if (fontMode < 0 || fontMode > 3) {
				fontMode = 0;
			}
			flagState = df.readByte();
			if (flagState < 0 || flagState > 1) {
				flagState = 0;
			}

			fontId = df.readInt();
			if (BrowserScreen.fontIndex(fontId) == -1) {
				fontId = BrowserScreen.defaultFontId;
				optionSeven = false;
			}

			paletteA = df.readByte();
			paletteB = df.readByte();
			gapSize = df.readByte();
			optionOne = df.readBoolean();
			optionTwo = df.readBoolean();
			optionThree = df.readBoolean();
			optionFour = df.readBoolean();
			optionSix = df.readBoolean();
			overlayPosition = df.readByte();

			// The path is stored as a length followed by bytes. Lengths outside 1 to 254 keep the
			// help text default.
			int len = df.readInt();
			if (len > 0 && len < 255) {
				byte[] pathBytes = new byte[len];
				df.read(pathBytes, 0, len);
				currentPath = MIDlet1.codec.decode(0, false, (byte) 0, pathBytes, 0, len, false);
			}

			optionSeven = df.readBoolean();
			optionEleven = df.readBoolean();
			optionEight = df.readBoolean();
			optionNine = df.readBoolean();
			optionFive = df.readBoolean();
			optionTen = df.readBoolean();

			for (int i = 0; i < 3; i++) {
				delays[i] = df.readInt();
				if (delays[i] < 100) {
					delays[i] = 100;
				}
			}

			newLib = df.readBoolean();
			df.close();
		} catch (Exception throwable) {
			if (df != null) {
				df.close();
			}
		}

		position = 0;
		savedPosition = 0;
		BrowserScreen.showLoading(gapSize > 0);
		return newLib;
	}

	/**
	 * Closes the open document and its state file, then hands the path to task 6. The task switch
	 * happens under lock, since form results call this from outside the worker.
	 */
	private void openPath(String path) {
		BrowserScreen.clearMessage();
		if (archive != null) {
			pageView.cancel();
			archive.close();
			stateFile.close();
			archive = null;
			stateFile = null;
		}
		currentPath = path;
		synchronized (lock) {
			task = 6;
			step = 0;
			waiter.signal();
		}
	}

	/**
	 * An out-of-range slot fails inside the try and is ignored, and the state is still saved.
	 */
	private void storeBookmark(int slot) {
		try {
			bookmarks[slot] = position;
		} catch (Exception throwable) {
		}
		saveState();
	}

	/**
	 * An empty slot holds 0, so restoring it redraws from the start of the document.
	 */
	private void restoreBookmark(int slot) {
		position = bookmarks[slot];
		task = 11;
		step = 0;
		waiter.signal();
	}

	private void restorePosition() {
		try {
			position = savedPosition;
			task = 11;
			step = 0;
			waiter.signal();
		} catch (Exception throwable) {
		}
	}

	/**
	 * From the options menu opened via the main menu, returns to the main menu at row 2; otherwise
	 * applies settings and redraws the page.
	 */
	private void selectItem() {
		if (listMode) {
			openMenu(2);
		} else if (applyPage()) {
			task = 11;
			step = 0;
			waiter.signal();
		}
	}

	/**
	 * Completes the form opened by BrowserScreen.showInput. It trims the text field, returns the
	 * display to the main screen, and reads up to two check boxes only when confirmed, then acts
	 * on actionType. For most types, cancel or empty text just redraws the page.
	 */
	private void handleFormResult(boolean ok) {
		String value;
		if (inputField != null) {
			value = inputField.getString();
			value = value.trim();
		} else {
			value = null;
		}

		FakeDisplay.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.mainScreen);
		inputField = null;
		boolean first = false;
		boolean second = false;

		if (ok && optionGroup != null) {
			first = optionGroup.isSelected(0);
			if (optionGroup.size() > 1) {
				second = optionGroup.isSelected(1);
			}
		}

		optionGroup = null;
		lastActivity = System.currentTimeMillis();
		setCommandListener(this);

		switch (actionType) {
		case 0:
			if (!ok) {
				task = 11;
				step = 0;
				waiter.signal();
				break;
			}
			try {
				// Page number to offset: page 3 gives (3 - 1) * 128 = 256, and negatives clamp to
				// 0. Text that is not a number is ignored, leaving the task unchanged.
				int pageNum = Integer.valueOf(value).intValue();
				position = (pageNum - 1) * 128;
				if (position < 0) {
					position = 0;
				}
				task = 16;
				waiter.signal();
			} catch (Exception exc) {
			}
			break;

		case 1:
			if (ok && !value.equals("")) {
				saveState();
				// A name without an extension is tried with each BrowserScreen.extensions suffix
				// in order, and the first existing file is used.
				if (!Storage.exists(value) && value.indexOf('.') < 0) {
					for (int i = 0; i < BrowserScreen.extensions.length; i++) {
						String alt = value + BrowserScreen.extensions[i];
						if (Storage.exists(alt)) {
							value = alt;
							break;
						}
					}
				}

				if (ZipStore.isArchive(value)) {
					BrowserScreen.addHistory(value);
					selectedName = "";
					BrowserScreen.currentDir = value;
					openDirectory();
				} else {
					BrowserScreen.historyPending = true;
					applyPage();
					openPath(value);
				}
			} else {
				task = 11;
				step = 0;
				waiter.signal();
			}
			break;

		case 2:
			if (!ok || value.equals("")) {
				task = 11;
				step = 0;
				waiter.signal();
				break;
			}
			saveState();
			// The request joins the address and the second field with '!'. The suggested file name
			// is the part after the last '/', renamed to .txt unless isTextName accepts it, and
			// optionally placed under a:\\Misc\\. A second prompt (type 3) confirms the name.
			pendingUrl = value + "!" + secondInput.getString();
			int sl = value.lastIndexOf('/');
			if (sl < 0) {
				sl = -1;
			}
			String name = value.substring(sl + 1, value.length());
			if (!BrowserScreen.isTextName(name)) {
				int dot = name.indexOf('.');
				if (dot > 0) {
					name = name.substring(0, dot) + ".txt";
				}
			}

			if (BrowserScreen.saveToMisc) {
				name = "a:\\Misc\\" + name;
			}
			BrowserScreen.showInput(BrowserScreen.strings[61], 4, name, (byte) 3);
			break;

		case 3:
			if (!ok || value.equals("")) {
				task = 11;
				step = 0;
				waiter.signal();
				break;
			}
			selectedOne = first;
			selectedTwo = second;
			// A name without extension gets .txt unless the plain name already exists. The two
			// check boxes choose the download mode and whether search.txt is deleted first.
			if (!Storage.exists(value) && value.indexOf('.') < 0) {
				value = value + ".txt";
			}
			pendingFile = value;
			BrowserScreen.historyPending = true;
			synchronized (lock) {
				task = 7;
				step = 0;
				waiter.signal();
			}
			break;

		case 4:
			String trimmed = value.trim();
			if (!ok || trimmed.equals("")) {
				task = 11;
				step = 0;
				waiter.signal();
				break;
			}
			// Searching the same text again continues past the last match at searchIndex + 1,
			// while new text starts from 0.
			if (!searchText.equals(trimmed)) {
				searchIndex = 0;
			} else if (searchIndex > 0) {
				searchIndex++;
			}

			searchText = trimmed;
			task = 17;
			waiter.signal();
			break;
		case 5:
			if (!ok || value.equals("")) {
				task = 11;
				step = 0;
				waiter.signal();
				break;
			}
			saveState();
			// Builds the search request from the URL-encoded query with the same '!' suffix form
			// as downloads, and saves the result to search.txt.
			pendingUrl = "http://search.example/cgi-bin/hax/search.cgi/rawsearch?charset=" + BrowserScreen.strings[107]
					+ "&string=" + TextCodec.urlEncode(value) + "!0";
			pendingFile = "search.txt";
			selectedOne = false;
			BrowserScreen.historyPending = true;
			synchronized (lock) {
				task = 7;
				step = 0;
				waiter.signal();
			}
			BrowserScreen.blitFrame();
			break;

		case 7:
			// Confirmed deletion runs as task 15 on the worker; cancel redraws the page.
			if (ok) {
				task = 15;
				waiter.signal();
				BrowserScreen.blitFrame();
			} else {
				task = 11;
				step = 0;
				waiter.signal();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Field order must match readOptions exactly. saveLib is written last and is true only while a
	 * document is being opened.
	 */
	private void writeOptions(boolean saveLib) {
		DataFile df = null;
		try {
			df = Storage.openFile("options.dat");
			df.writeByte((byte) 57);
			df.writeByte(timeoutShort);
			df.writeByte(timeoutLong);
			df.writeByte(zoomLevel);
			df.writeByte(fontMode);
			df.writeByte(flagState);
			df.writeInt(fontId);
			df.writeByte(paletteA);
			df.writeByte(paletteB);
			df.writeByte(gapSize);
			df.writeBoolean(optionOne);
			df.writeBoolean(optionTwo);
			df.writeBoolean(optionThree);
			df.writeBoolean(optionFour);
			df.writeBoolean(optionSix);
			df.writeByte(overlayPosition);

			int pathLen = currentPath.length();
			df.writeInt(pathLen);
			byte[] pathBytes = BrowserScreen.toBytes(MIDlet1.codec.normalize(currentPath));
			df.write(pathBytes, 0, pathLen);

			df.writeBoolean(optionSeven);
			df.writeBoolean(optionEleven);
			df.writeBoolean(optionEight);
			df.writeBoolean(optionNine);
			df.writeBoolean(optionFive);
			df.writeBoolean(optionTen);

			for (int i = 0; i < 3; i++) {
				df.writeInt(delays[i]);
			}

			df.writeBoolean(saveLib);
			df.close();
		} catch (Exception exc) {
			if (df != null) {
				df.close();
			}
		}
	}

	/**
	 * Adds the phase and task/step to the message and shows an alert that stays until dismissed
	 * (-2 is Alert.FOREVER). showNotify exits once the canvas returns. Task 14 leaves the worker
	 * idle.
	 */
	private void showFatalError(String msg) {
		try {
			msg = msg + ",phase:" + BrowserScreen.reserved;
			msg = msg + ",task:" + task + '/' + step;
			Alert alert = new Alert("Fatal error", msg, null, AlertType.ERROR);
			alert.setTimeout(-2);
			FakeDisplay.getDisplay(MIDlet1.instance).setCurrent(alert, this);
			fatalShown = true;
		} catch (Exception exc) {
		}

		task = 14;
		waiter.signal();
	}

	/**
	 * Only sets the flag and asks for a repaint; paint performs the exit.
	 */
	public static final void requestRepaint() {
		repaintRequested = true;
		((Canvas) MIDlet1.mainScreen).repaint();
	}

	/**
	 * Saves options only when a document has finished opening since start. It then stops the
	 * worker: stopped is set, the signal wakes the loop, and join waits for it to end before the
	 * renderer and files are released.
	 */
	public final void shutdown() {
		setCommandListener(null);
		if (optionsSaved) {
			writeOptions(false);
		}

		if (worker != null) {
			stopped = true;
			try {
				waiter.signal();
				worker.join();
			} catch (Exception exc) {
			}
		}

		if (pageView != null) {
			pageView.cancel();
			pageView.dispose();
			pageView = null;
		}
		if (archive != null) {
			archive.close();
		}
		if (stateFile != null) {
			stateFile.close();
		}
	}

	/**
	 * While reading (task 0) nothing is drawn here; otherwise the back buffer is copied. A pending
	 * requestRepaint exits from inside paint.
	 */
	protected final void paint(Graphics g) {
		if (task != 0) {
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (repaintRequested) {
			repaintRequested = false;
			MIDlet1.exit();
		}
	}

	protected final void showNotify() {
		if (fatalShown) {
			fatalShown = false;
			MIDlet1.exit();
		}
	}

	/**
	 * Draws the status strip: page x/y from position and archive.size, the time at the right, and,
	 * with auto paging on, the slot number and a bar shrinking with the time left. With charWidth
	 * 5, lmin is 52, half the interval gives 52 + 14 = 66 px, and the cap is 81. dir shifts text
	 * one pixel away from the separator line, which sits on the edge facing the page.
	 */
	private void drawStatusOverlay() {
		int dir = 1;
		if (overlayPosition == 1) {
			dir = -1;
		}
		overlayExt.clear((byte) 0);
		int charWidth;
		int barY;
		if (wideScreen) {
			charWidth = 5;
			barY = 4;
		} else {
			charWidth = 4;
			barY = 3;
		}
		overlayGraphics.setClip(0, 0, screenWidth, statusHeight);

		if (hotkeySlot > 0) {
			int lmin = charWidth * 10 + 2;
			int maxDelay = delays[hotkeySlot - 1] * PageRenderer.delayUnit;
			int len = (int) (lmin + 29L * (hotkeyDeadline - System.currentTimeMillis()) / maxDelay);
			if (len > lmin + 29) {
				len = lmin + 29;
			}

			overlayGraphics.drawLine(len, barY + dir, lmin, barY + dir);
			font.drawText(overlayGraphics, charWidth * 9 + 2, 1 + dir, Integer.toString(hotkeySlot));
		}

		font.drawText(overlayGraphics, 1, 1 + dir, (position / 128 + 1) + "/" + (archive.size / 128 + 1));
		font.drawText(overlayGraphics, screenWidth - charWidth * 6 - 4, 1 + dir, BrowserScreen.timeString());

		statusDeadline = System.currentTimeMillis() + 950L;
		overlayGraphics.setClip(0, 0, screenWidth, statusHeight);
		overlayGraphics.setGrayScale(0);
		if (overlayPosition == 1) {
			overlayGraphics.drawLine(0, statusHeight - 1, screenWidth, statusHeight - 1);
		} else {
			overlayGraphics.drawLine(0, 0, screenWidth, 0);
		}
	}

	public final void wakeUp() {
		waiter.signal();
	}

	/**
	 * Starts a full interval for the current slot; slot 0 leaves the deadline unchanged.
	 */
	private void startHotkeyTimer() {
		if (hotkeySlot != 0) {
			hotkeyDeadline = System.currentTimeMillis() + delays[hotkeySlot - 1] * PageRenderer.delayUnit;
		}
	}

	public final void cancelHotkey() {
		hotkeySlot = 0;
		hotkeyDeadline = 0L;
	}

	/**
	 * Repeats the static initializer's assignments. After staticSuperCleaningRoutine has nulled
	 * delays, this must run again before cm is used, since readOptions and the menus index that
	 * array.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cm");
		arrowUp = new byte[] { -122 };
		arrowDown = new byte[] { -121 };
		markerA = new byte[] { -120 };
		markerB = new byte[] { -119 };
		archive = null;
		currentPath = "";
		lastActivity = System.currentTimeMillis();
		lastToggleTime = System.currentTimeMillis();
		hotkeySlot = 0;
		delays = new int[3];
		listOffset = 0;
		lastSaveTime = 0L;
		repaintRequested = false;
	}

	/**
	 * Runs on the key-event thread and mostly records intent: pendingAction, auto-paging or search
	 * state, followed by a wake-up for the worker. Digits use the MIDP codes 48 to 57 and '#' is
	 * 35. In menus, '2' (50) is remapped to the up code -59.
	 */
	public void __keyPressed(int keyCode) {
		lastActivity = System.currentTimeMillis();
		BrowserScreen.showLoading(gapSize > 0);
		if (task == 3 && keyCode == 50) {
			keyCode = -59;
		}

		switch (keyCode) {
		case -62:
		case -11:
		case -4:
			pendingAction = 3;
			break;

		case -61:
		case -12:
		case -1:
			pendingAction = 4;
			longPress = keyCode == -12;
			break;

		case -60:
		case -14:
		case 48:
		case 56:
			pendingAction = 2;
			markRepeat();
			break;

		case -59:
		case -13:
			pendingAction = 1;
			markRepeat();
			break;

		case -26:
		case 53:
			pendingAction = 5;
			break;

		case 35:
			pendingAction = 8;
			break;

		// Keys '1' to '3' pick auto-paging slot 1 to 3 while reading, and pressing the same key
		// again turns it off. The deadline is set to now, so the first page turns on the next
		// worker pass. Without a status strip, a message is shown instead and the first turn waits
		// a second longer.
		case 49:
		case 50:
		case 51:
			if (task == 0) {
				int hotkeyEntry = keyCode - 49 + 1;
				if (hotkeySlot == hotkeyEntry) {
					hotkeySlot = 0;
					hotkeyDeadline = 0L;
					if (overlayPosition == 0) {
						BrowserScreen.showMessage(BrowserScreen.strings[28]);
						messageUntil = System.currentTimeMillis() + 1000L;
					}
					break;
				}
				long remaining = 0L;
				if (hotkeySlot != 0) {
					remaining = hotkeyDeadline - System.currentTimeMillis();
					if (remaining < 0L) {
						remaining = 0L;
					}

					long newDelay = delays[hotkeyEntry - 1] * PageRenderer.delayUnit;
					if (newDelay - remaining * newDelay / (delays[hotkeySlot - 1] * PageRenderer.delayUnit) < 0L) {
						remaining = 0L;
					}
				}
				hotkeySlot = hotkeyEntry;
				hotkeyDeadline = System.currentTimeMillis();
				if (overlayPosition == 0) {
					BrowserScreen.showMessage(BrowserScreen.strings[29] + hotkeyEntry);
					hotkeyDeadline += 1000L;
				}
			}
			break;

		// '4' repeats the last search, or prompts for text when there is none. Pressed during a
		// running search, it cancels that search and clears the text first.
		case 52:
			synchronized (lock) {
				if (task == 13 && step == 1) {
					pageView.cancel();
					task = 0;
					searchText = "";
				}
			}

			if (task == 0) {
				if (searchText.equals("")) {
					dirty = false;
					showOptionsMenu(true);
					pendingAction = 0;
					BrowserScreen.showInput(BrowserScreen.strings[56], 4, searchText, (byte) 4);
				} else {
					task = 13;
					step = 0;
					waiter.signal();
					if (searchIndex > 0) {
						searchIndex++;
					}
					pageView.search(searchText, searchIndex);
				}
			}
			break;
		case 54:
			pendingAction = 7;
			break;
		case 55:
			// '7' adds three seconds to the current auto-paging interval.
			hotkeyDeadline += 3000L;
			break;
		default:
			break;
		}

		waiter.signal();
	}

	public void __keyRepeated(int keyCode) {
		__keyPressed(keyCode);
	}

	public void keyReleased(int key) {
		MultiME.globalKeyReleased(this, key);
	}

	public void __keyReleased(int keyCode) {
	}

	/**
	 * Resets the shared statics to zero or null; the glyph arrays are left as they are, and
	 * staticClinitSuperClone restores delays afterwards.
	 */
	public static void staticSuperCleaningRoutine() {
		font = null;
		archive = null;
		currentPath = null;
		position = 0;
		viewPosition = 0;
		screenWidth = 0;
		screenHeight = 0;
		backBuffer = null;
		bufferGraphics = null;
		bufferExt = null;
		task = 0;
		step = 0;
		cursorRow = 0;
		scrollOffset = 0;
		menuItems = null;
		visibleRows = 0;
		lastActivity = 0L;
		lastToggleTime = 0L;
		hotkeySlot = 0;
		timeoutShort = 0;
		timeoutLong = 0;
		zoomLevel = 0;
		optionFive = false;
		flagState = 0;
		fontMode = 0;
		fontId = 0;
		gapSize = 0;
		optionOne = false;
		optionTwo = false;
		optionThree = false;
		optionFour = false;
		optionSix = false;
		overlayPosition = 0;
		optionSeven = false;
		optionEight = false;
		optionNine = false;
		optionTen = false;
		optionEleven = false;
		delays = null;
		paletteA = 0;
		paletteB = 0;
		inputField = null;
		secondInput = null;
		actionType = 0;
		optionGroup = null;
		listOffset = 0;
		lastSaveTime = 0L;
		repaintRequested = false;
		listWidth = 0;
		scrollbarWidth = 0;
		statusHeight = 0;
	}

}
