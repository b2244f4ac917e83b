/*
 * Translates raw device key codes into game actions and soft-key codes, then sends each key to the
 * topmost open popup panel or to the current page. It also manages the address text box, its
 * command set and a URL history that is saved after every change. Keys pass through translateKey,
 * which calls mapGameAction, and then through handleKey, which handles '#' direct-input mode, the
 * two soft keys (whose targets updateSoftKeys chooses) and left/right panel navigation. The
 * show*Panel methods build nested popup panels, most of them placed relative to backgroundTab. The
 * clear* methods tear these panels down at different depths.
 */
package unnamed;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import multime.misc.PublicKeys;

public class BaseCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
	public Browser2 engine;
	public boolean busy4 = false;
	/**
	 * translateKey remaps directions for rotation values 90, 180 and 270; any other value leaves
	 * key actions unchanged.
	 */
	public static int rotation;
	public Image background;
	public static boolean dirty;
	public static boolean busy;
	public static boolean debugMode;
	public static boolean initialized;
	public boolean busy2;
	public static SoftKey cmdOpenLink;
	public static Command backCommand;
	public static Command backCommand2;
	public static Command forwardCommand;
	public static Command cmdHome;
	public static Command clearCommand;
	public static Command settingsCommand;
	public static Command aboutCommand;
	public static Command exitCommand;
	public static Command exitCommand2;
	public static Command cmdReset;
	public static Command optionsCommand;
	public boolean sideKeyToggled = false;
	public boolean afterMultiTap = false;
	public static int[] colorBuffer;
	public boolean busy3;
	private int lastKey2 = -1;
	public static SoftKey closeButton2;
	private AppUtil cachedPage;
	private AppUtil helpButton2;
	public AppUtil activePage;
	private AppUtil confirmPanel;
	private AppUtil exitButton;
	private AppUtil menuPanel;
	private AppUtil backButton;
	private AppUtil pageLayerTop;
	private AppUtil certPage;
	/**
	 * While set, translateKey swaps the left (-6) and right (-7) soft-key codes.
	 */
	public static boolean closing;
	public AppUtil currentPage2;
	public AppUtil[] pageStack;
	public boolean hasTabs;
	public boolean frozen;
	public boolean busy5 = false;
	public Timer timer;
	public boolean hasOverlay;
	public AppUtil backgroundTab;
	public AppUtil bottomPanel;
	public AppUtil closeButton;
	private AppUtil confirmDialog;
	public boolean hasOverlay2;
	public int footerHeight;
	public static boolean initialized2;
	public static SoftKey defaultSoftAction;
	public static SoftKey keyboardLeftKey;
	public static SoftKey helpScreen;
	public static SoftKey aboutScreen;
	public static SoftKey backAction;
	public static SoftKey closeMenu;
	public static SoftKey aboutMenu;
	public static SoftKey creditsScreen;
	public static SoftKey cmdPageInfo;
	public static SoftKey confirmScreen;
	public static SoftKey aboutWidget;
	public static SoftKey boldFont;
	/**
	 * handleKey fires this command when the left soft key (-6) is pressed; updateSoftKeys sets it.
	 */
	private SoftKey activeMenu;
	/**
	 * handleKey fires this command when the right soft key (-7) is pressed, unless directMode is
	 * on.
	 */
	private SoftKey lastMenu;
	/**
	 * URL history with the newest entry last; addToHistory keeps it at 31 entries or fewer.
	 */
	private Vector history2;
	public String pageUrl;
	public String pageBase;
	public Timer alertTimer;
	/**
	 * Set after '#' so that the next key is treated as direct input; while set, mapGameAction no
	 * longer turns keypad 2/4/6/8/5 into navigation.
	 */
	public boolean digitSeen;
	public static boolean directMode;
	private PagedTextBox addressField;
	private Command newCommand;
	private Command cmdDelete;
	private Command cancelTabCommand;
	private PagedTextBox defaultRule;

	/**
	 * When Browser2.ready is set, the three NumericTextBox tests together cover every case, so
	 * exactly one group of navigation commands is added: an empty unsigned value adds back, any
	 * non-empty value adds home and clear, and an empty signed value adds forward and the second
	 * back.
	 */
	public final void addScreenCommands(PagedTextBox textbox) {
		if (Browser2.ready) {
			if (!NumericTextBox.isSigned() && NumericTextBox.getValue().equals("")) {
				textbox.addCommand(backCommand);
			} else if (!NumericTextBox.getValue().equals("")) {
				textbox.addCommand(cmdHome);
				textbox.addCommand(clearCommand);
			} else if (NumericTextBox.isSigned() && NumericTextBox.getValue().equals("")) {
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
	 * Prepares the URL entry screen and shows it. In www mode a new box comes from createWwwRule.
	 * Otherwise the existing addressField is reused, so it must already exist.
	 */
	public final void showMainScreen() {
		if (AppUtil.fullScreen) {
			setFullScreenMode(false);
		}

		if (AppUtil.wwwMode) {
			addressField = createWwwRule();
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

		List list = new List(AppUtil.getLabel(6), List.IMPLICIT);
		if (history2 != null) {
			for (int i = history2.size() - 1; i >= 0; i--) {
				list.append((String) history2.elementAt(i), null);
			}
			list.setSelectCommand(confirmScreen);
			list.addCommand(creditsScreen);
			// A new Command is created for each list, and the field keeps this latest instance.
			list.addCommand(newCommand = new Command(AppUtil.getLabel(LabelSet.base + 59), Command.SCREEN, 1));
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
	 * Picks the left (activeMenu) and right (lastMenu) soft-key commands. With no overlay and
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
			cache = page.cacheManager;
			locked = page.isLocked();

			if (cache != null) {
				loaded = cache.loaded;
			}
		}

		if (loaded && !locked && cache != null && cache.mainKey == BaseCanvas.helpScreen) {
			activeMenu = BaseCanvas.helpScreen;
		} else {
			activeMenu = defaultSoftAction;
		}

		lastMenu = BaseCanvas.boldFont;
		if (!hasOverlay && !busy3) {
			if (page == null)
				return;
			if (loaded && !locked && cache != null) {
				activeMenu = cache.mainKey;
				lastMenu = cache.altKey;
			} else if (!locked && page != null && page.hasLinks() && !loaded) {
				lastMenu = BaseCanvas.creditsScreen;
			} else if (locked) {
				lastMenu = BaseCanvas.backAction;
				activeMenu = BaseCanvas.boldFont;
			}

			return;
		}
		// Reached only while an overlay is open or busy3 is set. Touch devices get the default
		// pair, and keypad devices get keyboardLeftKey and aboutScreen.
		if (hasPointerEvents()) {
			activeMenu = defaultSoftAction;
			lastMenu = BaseCanvas.boldFont;
		} else {
			activeMenu = keyboardLeftKey;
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
		if (bottomPanel != null && bottomPanel.cacheManager != null && bottomPanel.cacheManager.pageIds != null) {
			bottomPanel.setCacheManager(bottomPanel.cacheManager);
			// Assumes pageIds has at least one entry.
			bottomPanel.setPageId(bottomPanel.cacheManager.pageIds[0]);
			repaint();
		} else {
			bottomPanel = new AppUtil(this, 200, 80, 2, getRotatedHeight() - 80 - 2 - footerHeight, 8, 8, true, -1);
			bottomPanel.setContent(StringTable.getString(39), false, false, null, null);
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
		cachedPage.setContent(panelContent, false, false, null, null);
	}

	private void showDialogPanel(String panelContent) {
		helpButton2 = new AppUtil(this, 200, 55, (backgroundTab.rightX + backgroundTab.leftX) / 2 - 20,
				(getRotatedHeight() - 80 - 2 - footerHeight) - 14, 8, 8, true, -1);
		helpButton2.setContent(panelContent, false, false, null, null);
	}

	private void showInfoPanel(String panelContent) {
		activePage = new AppUtil(this, 200, 55, (backgroundTab.rightX + backgroundTab.leftX) / 2 - 20,
				(getRotatedHeight() - 80 - 2 - footerHeight) - 14, 8, 8, true, -1);
		activePage.setContent(panelContent, false, false, null, null);
	}

	/**
	 * Deeper panels are placed 30 pixels left of backgroundTab.leftX, and three footer heights up.
	 * For example, leftX 2 with height 320 and footer 20 give x=-28, y=178.
	 */
	private void showListPanel(String panelContent) {
		exitButton = new AppUtil(this, 200, 55, backgroundTab.leftX - 30,
				(getRotatedHeight() - 80 - 2 - footerHeight * 3), 8, 8, true, -1);
		exitButton.setContent(panelContent, false, false, null, null);
	}

	private void showConfirmPanel(String panelContent) {
		confirmPanel = new AppUtil(this, 200, 55, backgroundTab.leftX - 30,
				(getRotatedHeight() - 80 - 2 - footerHeight * 3), 8, 8, true, -1);
		confirmPanel.setContent(panelContent, false, false, null, null);
	}

	private void showHintPanel(String panelContent) {
		closeButton = new AppUtil(this, 200, 55, (backgroundTab.rightX + backgroundTab.leftX) / 2 - 20,
				(getRotatedHeight() - 80 - 2 - footerHeight) - 14, 8, 8, true, -1);
		closeButton.setContent(panelContent, false, false, null, null);
	}

	/**
	 * While busy3 is set, the panel starts at the full rotated width instead of next to
	 * backgroundTab.
	 */
	private void showMenuPanel(String panelContent) {
		menuPanel = new AppUtil(this, 200, 55, busy3 ? getRotatedWidth() : backgroundTab.leftX - 30,
				(getRotatedHeight() - 80 - 2 - footerHeight * 3), 8, 8, true, -1);
		menuPanel.setContent(panelContent, false, false, null, null);
	}

	/**
	 * Unlike showBottomPanel, this always builds a new base panel and always makes it
	 * backgroundTab, whatever the flag is.
	 */
	private void showTopPanel(boolean hasTabs3) {
		hasOverlay = hasTabs3;
		backgroundTab = new AppUtil(this, 200, 80, 2, getRotatedHeight() - 80 - 2 - footerHeight, 8, 8, true, -1);
		backgroundTab.setContent(StringTable.getString(19), false, false, null, null);
	}

	private void showSearchPanel(String panelContent) {
		backButton = new AppUtil(this, 200, 55, (backgroundTab.rightX + backgroundTab.leftX) / 2 - 20,
				(getRotatedHeight() - 80 - 2 - footerHeight) - 14, 8, 8, true, -1);
		backButton.setContent(panelContent, false, false, null, null);
	}

	/**
	 * Same base-panel layout as showTopPanel, with different content.
	 */
	private void showStartPanel(boolean hasTabs4) {
		hasOverlay = hasTabs4;
		backgroundTab = new AppUtil(this, 200, 80, 2, getRotatedHeight() - 80 - 2 - footerHeight, 8, 8, true, -1);
		backgroundTab.setContent(StringTable.getString(84), false, false, null, null);
	}

	private void showUrlPanel(String panelContent) {
		pageLayerTop = new AppUtil(this, 200, 55, (backgroundTab.rightX + backgroundTab.leftX) / 2 - 20,
				(getRotatedHeight() - 80 - 2 - footerHeight) - 14, 8, 8, true, -1);
		pageLayerTop.setContent(panelContent, false, false, null, null);
	}

	private void showNoticePanel(String panelContent) {
		certPage = new AppUtil(this, 200, 55, (backgroundTab.rightX + backgroundTab.leftX) / 2 - 20,
				(getRotatedHeight() - 80 - 2 - footerHeight) - 14, 8, 8, true, -1);
		certPage.setContent(panelContent, false, false, null, null);
	}

	/**
	 * Same base-panel layout as showTopPanel, with different content.
	 */
	private void showErrorPanel(boolean hasTabs5) {
		hasOverlay = hasTabs5;
		backgroundTab = new AppUtil(this, 200, 80, 2, getRotatedHeight() - 80 - 2 - footerHeight, 8, 8, true, -1);
		backgroundTab.setContent(StringTable.getString(106), false, false, null, null);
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
		if (!frozen) {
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
		if (!frozen) {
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
		if (!frozen) {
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
		if (!frozen) {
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
		confirmDialog.setContent(StringTable.getString(4), false, false, null, null);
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
		// The left soft key fires activeMenu as if it had been chosen on this canvas.
		if (i == -6 && activeMenu != null) {
			commandAction(activeMenu, this);
		} else {
			if (i == -7 && lastMenu != null) {
				// In direct mode the right soft key depends on activeMenu. For closeButton2 it
				// stores the current URL, or an empty path if that URL is only the http prefix,
				// then shows a message. For helpScreen it shows one of two messages depending on
				// the page URL. Any other activeMenu does nothing, and the key is consumed in
				// every case.
				if (directMode) {
					if (activeMenu == closeButton2) {
						engine.connection.currentPath = Browser2.getCurrentUrl(false);
						if (engine.connection.currentPath.equals(Browser2.httpUrlPrefix)) {
							engine.connection.currentPath = "";
						}
						showMessage(StringTable.getString(97));
					} else if (activeMenu == helpScreen) {
						showMessage((currentPage2 != null
								&& currentPage2.cacheManager != null
								&& currentPage2.cacheManager.getUrl().equals(StringTable.getString(36))) ? StringTable.getString(116)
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
									&& backgroundTab.cacheManager.getLabelAt(backgroundTab.itemIndex).equals(
											StringTable.getString(103)))
							|| (helpButton2 == null && backgroundTab.cacheManager.getLabelAt(backgroundTab.itemIndex)
									.equals(StringTable.getString(107)))
							|| (activePage == null && backgroundTab.cacheManager.getLabelAt(backgroundTab.itemIndex)
									.equals(StringTable.getString(57)))
							|| (activePage != null && exitButton == null && activePage.cacheManager.getLabelAt(
									activePage.itemIndex).equals(StringTable.getString(56)))
							|| (activePage != null && confirmPanel == null && activePage.cacheManager.getLabelAt(
									activePage.itemIndex).equals(StringTable.getString(104)))
							|| (closeButton == null && backgroundTab.cacheManager.getLabelAt(
									backgroundTab.itemIndex).equals(StringTable.getString(51)))
							|| (closeButton != null && menuPanel == null && closeButton.cacheManager.getLabelAt(
									closeButton.itemIndex).equals(StringTable.getString(59)))
							|| (backButton == null && backgroundTab.cacheManager.getLabelAt(
									backgroundTab.itemIndex).equals(StringTable.getString(17)))
							|| (pageLayerTop == null && backgroundTab.cacheManager.getLabelAt(
									backgroundTab.itemIndex).equals(StringTable.getString(85)))
							|| (certPage == null && backgroundTab.cacheManager.getLabelAt(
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

}
