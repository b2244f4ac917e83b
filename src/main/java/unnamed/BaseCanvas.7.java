/*
 * Hosts the browser views on a canvas. It rebuilds pages from cache entries, keeps a capped
 * history of URL and form-data pairs, and prunes each view's page list against that history. It
 * also maps drawing and repaint areas for 90, 180 and 270 degree rotation, drops engine objects to
 * save memory, runs the bookmark screens, and sets static device flags at startup. finishLoad ties
 * history, view pruning and cleanup together around the focused view elementInFocus, whose page
 * list most methods change. initPlatform must run before initDisplayCapabilities, because the
 * latter reads AppUtil.vendor and AppUtil.platform.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.misc.PublicKeys;

public class BaseCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
	public Browser2 engine;
	/**
	 * Rotation in degrees shared by all instances; only 90, 180 and 270 create the off-screen
	 * buffer in resizeCanvas, and only 90 and 270 swap the rotated width and height.
	 */
	public static int rotation;
	/**
	 * Off-screen image that exists only while rotation is nonzero; its width is doubled when dirty
	 * is set.
	 */
	public Image background;
	public static boolean debugMode;
	public static boolean dirty;
	/**
	 * Wraps background so it can be drawn with a Sprite rotation transform; null whenever rotation
	 * is 0.
	 */
	private Sprite cursorSprite;
	public static boolean debugMode2;
	public static boolean debugMode3;
	public static boolean busy;
	public boolean busy2;

	public CacheManager currentPage;
	public static Command cmdHome;
	public static Command exitCommand;
	public static Command cmdSelect;
	public static Command settingsCommand;
	public long lastActivityTime;
	public static int[] colorBuffer;
	private int lastKey2 = -1;
	private TextBox addressBox;
	public AppUtil activePage;
	/**
	 * Index that removeFromView moves down by one for each entry it removes while dialogShown is
	 * set; -1 means no index and is never decremented.
	 */
	private int historyIndex = -1;
	public static boolean dialogShown;
	public static boolean keyLocked;
	public static boolean closing;
	/**
	 * Entries are String[]{url, form data}; stays null until saveHistory creates it, and
	 * clearHistory sets it back to null.
	 */
	private Vector history;
	public FakeDisplay display;

	public AppUtil elementInFocus;
	public AppUtil[] pageStack;
	public int activeViewIndex;
	public boolean hasTabs;
	public boolean busy4 = false;
	private int barSize;
	public SoundPlayer animator;
	public Timer timer;

	public boolean isZoomed;
	public int topMargin;
	public static SoftKey aboutWidget;
	public static SoftKey boldFont;
	public Image backIcon;
	public Image bottomShadow;
	/**
	 * Command type given to every command built for the bookmark screens.
	 */
	public int commandKind = 1;
	public static int frameCount;
	public FileCache pageLoader;
	private Command cmdDelete;
	private Command closeCommand;
	private Command cmdRemove;
	private List bookmarkList;
	public PagedTextBox currentDisplay;
	private PagedTextBox defaultRule;

	/**
	 * Builds a page from a cache entry; when isRefreshTrue1 is set, the cached
	 * content is parsed again and the scroll state of the focused view is restored.
	 */
	public final CacheManager createPage(final CacheEntry pentry, boolean isRefreshTrue1) {
		// A null entry, missing content or zero-length content gives null instead of a page.
		if (pentry != null && pentry.content != null && pentry.content.getLength() > 0) {
			// The focused view is used as codec only when keyLocked is set; otherwise a missing
			// codec stays null.
			if (pentry.codec == null && keyLocked) {
				pentry.codec = this.elementInFocus;
			}
			CacheManager p = new CacheManager(this, pentry.codec, (String) pentry.attributes[0], pentry.charset, (String) pentry.attributes[3]);
			boolean abortTrue1 = false;
			if (isRefreshTrue1) {
				try {
					p.source.setData(pentry.content.getBytes());
					// The static flag tells removeFromView that a restore is running, so it can
					// spare the entry at historyIndex.
					CacheManager.restoringAny = true;
					showWait(true);
					serviceRepaints();
					p.restoring = true;
					// The bytes are read through a fresh stream, so parsing does not depend on the
					// copy handed to source above.
					RecordingInputStream isRecording = new RecordingInputStream(null, new ByteArrayInputStream(pentry.content.getBytes()), false);
					p.load(new ResourceReader(isRecording, true));
					isRecording.close();
				} catch (Exception e) {
					// Errors are caught too, so a failure such as running out of memory while
					// parsing marks the restore as aborted instead of ending the program.
					abortTrue1 = true;
				} catch (Error e) {
					abortTrue1 = true;
				} finally {
					// The flags are cleared on every path, including aborts, so a failed restore
					// never leaves restoringAny set.
					CacheManager.restoringAny = false;
					p.restoring = false;
					hideWait(abortTrue1);
					lastActivityTime = System.currentTimeMillis();
				}
				
				// Cached image references are reused only when their count matches what the new
				// parse produced, so that each index still refers to the same image.
				if (pentry.imageRefs != null && p.imageRefs.length == pentry.imageRefs.length) {
					p.imageRefs = pentry.imageRefs;
				}
				// The entry's fields map as restored here: viewX goes to savedView, viewY to the
				// horizontal scroll and viewWidth to the vertical scroll. This path needs
				// elementInFocus to be non-null.
				elementInFocus.savedView = pentry.viewX;
				elementInFocus.scrollX = elementInFocus.lastScrollX = pentry.viewY;
				p.scrollX = pentry.viewY;
				elementInFocus.scrollY = elementInFocus.lastScrollY = pentry.viewWidth;
				p.scrollY = pentry.viewWidth;
				elementInFocus.restoredFromCache = true;
			}

			// These fields are set on both paths. Without refresh the page is an unparsed shell
			// that carries only metadata, which is enough for isInHistory to compare URLs.
			p.attributes = pentry.attributes;
			p.mimeType = pentry.mimeType;
			p.charset = pentry.charset;
			p.depth = pentry.depth;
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

	private boolean isInHistory(AppUtil view, Object cacheO) {
		// A cache entry is turned into an unparsed page (refresh false) only to read its URL and
		// form data; a null result counts as not in history.
		if (cacheO instanceof CacheEntry) {
			cacheO = this.createPage((CacheEntry) cacheO, false);
		}

		return cacheO != null && this.findHistoryIndex(cacheO) != -1;
	}

	/**
	 * Removes the pages of the given view that are not in the history.
	 * @param last when set, all such pages are removed and the current page is dropped;
	 *             otherwise only the first one
	 */
	public final boolean removeFromView(AppUtil elementInList, boolean last) {
		CacheManager pg;
		boolean r = false;
		int i = 0;

		if (getList(elementInList) != null && getList(elementInList).size() > 0) {
			// When an entry is removed, i is decremented so the element that shifts into the same
			// slot is checked next. Example: with list [A, B, C] and only A absent from history, A
			// is removed, i goes to -1 and then 0, and B is examined.
			do {
				r = false;
				if (!this.isInHistory(elementInList, getList(elementInList).elementAt(i))) {
					// While a dialog is shown, entries are only taken off the list without
					// release, and historyIndex is shifted down to follow them.
					if (dialogShown) {
						// During a restore the entry at historyIndex is kept; outside a restore
						// any entry absent from history is removed.
						if (CacheManager.restoringAny && historyIndex != i || !CacheManager.restoringAny) {
							Object present = getList(elementInList).elementAt(i);
							if ((r = getList(elementInList).removeElement(present))
									&& this.historyIndex != -1) {
								--this.historyIndex;
							}
						}
					} else {
						// This branch casts the entry to CacheManager, so the list must hold pages
						// here rather than cache entries.
						pg = (CacheManager) getList(elementInList).elementAt(i);
						pg.release();
						r = getList(elementInList).removeElement(pg);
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
			} while (i < getList(elementInList).size());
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
		if (this.elementInFocus != null && this.elementInFocus.page != null && !this.elementInFocus.page.noHistory) {
			int find;
			// The call toggles the entry, so callers check isInHistory first when they only want
			// to add.
			if ((find = this.findHistoryIndex(this.elementInFocus.page)) != -1) {
				this.history.removeElementAt(find);
			} else {
				// The history is capped at Browser2.timeoutSeconds entries, and the oldest is
				// dropped first. Example: with a cap of 10 and 10 entries, the first is removed,
				// leaving 9, and the new pair makes 10 again.
				if (this.history.size() >= Browser2.timeoutSeconds) {
					this.history.removeElement(this.history.firstElement());
				}

				if (this.history.size() < Browser2.timeoutSeconds) {
					this.history.addElement(new String[]{this.elementInFocus.page.getUrl(false), this.elementInFocus.page.getFormData()});
				}

			}
		}
	}

	public final boolean removeFromHistory(Object abstractObject) {
		boolean r = false;
		int find;
		// Returns true only when a matching entry was removed; the collector runs in every case.
		if (this.history != null && !this.history.isEmpty() && abstractObject != null && (find = this.findHistoryIndex(abstractObject)) != -1) {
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
		this.elementInFocus = new AppUtil(this, this.getRotatedWidth(), this.getRotatedHeight(), 0, topMargin, 4, 4, false, activeViewIndex);
		this.pageStack[this.activeViewIndex] = this.elementInFocus;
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

		if (elementInFocus != null) {
			elementInFocus.width = getRotatedWidth();
			elementInFocus.setHeight(getRotatedHeight());
			elementInFocus.left = 0;
			elementInFocus.top = topMargin;
			elementInFocus.marginX = 4;
			elementInFocus.marginY = 4;
			// Content width leaves 6 pixels of the view width; for example, a width of 240 gives
			// 234.
			elementInFocus.contentWidth = elementInFocus.width - 6;
			elementInFocus.rotation = rotation;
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
	private int rotateX(int value, int sizeChanged) {
		// Example for a 240x320 screen and the point (30, 50): at 90 the result is 50, at 180 it
		// is 240 - 30 = 210, at 270 it is 320 - 50 = 270, and otherwise it is 30.
		int r = value;

		switch (rotation) {
			case 90:
				r = sizeChanged;
				return r;
			case 180:
				r = this.getWidth() - value;
				return r;
			case 270:
				r = this.getHeight() - sizeChanged;
		}

		return r;
	}

	/** Maps a screen point to the y coordinate of the rotated canvas. */
	private int rotateY(int x, int zero) {
		// For the same point (30, 50) on a 240x320 screen: at 90 the result is 240 - 30 = 210, at
		// 180 it is 320 - 50 = 270, at 270 it is 30, and otherwise it is 50.
		int r = zero;

		switch (rotation) {
			case 90:
				r = this.getWidth() - x;
				return r;
			case 180:
				r = this.getHeight() - zero;
				return r;
			case 270:
				r = x;
		}

		return r;
	}

	private void applyTransform(int width) {
		// The parameter carries the rotation angle. The Sprite constants are 5 for TRANS_ROT90, 3
		// for TRANS_ROT180 and 6 for TRANS_ROT270, and each reference pixel is placed at the
		// screen corner that the rotated image must cover.
		switch (width) {
			case 90:
				this.cursorSprite.setRefPixelPosition(getWidth() - 1, 0);
				this.cursorSprite.setTransform(5);
				break;
			case 180:
				this.cursorSprite.setRefPixelPosition(getWidth() - 1, this.getHeight() - 1);
				this.cursorSprite.setTransform(3);
				break;
			case 270:
				this.cursorSprite.setRefPixelPosition(0, this.getHeight() - 1);
				this.cursorSprite.setTransform(6);
		}

	}

	/** Repaints a region given in rotated coordinates. */
	public final void repaintRotated(int x, int zero, int width, int top) {
		int sc = x;
		int xx = zero;
		int rw = width;
		int rh = top;

		// Example at 90 degrees on a screen 240 wide: the region x 10, y 20, w 100, h 30 becomes
		// screen x 240 - (20 + 30) = 190, y 10, w 30, h 100. At 0 degrees the region is passed
		// through unchanged.
		switch (rotation) {
			case 90:
				sc = this.getWidth() - (zero + top);
				xx = x;
				rw = top;
				rh = width;
				break;
			case 180:
				sc = this.getWidth() - (x + width);
				xx = this.getHeight() - (zero + top);
				rw = width;
				rh = top;
				break;
			case 270:
				sc = zero;
				xx = this.getHeight() - (x + width);
				rw = top;
				rh = width;
		}

		repaint(sc, xx, rw, rh);
	}

	public final void openStartPage() {
		// Only shows a message, and only when both strings are non-empty; nothing is loaded here.
		if (!Browser2.statusText.equals("") 
				&& !Browser2.referer.equals("")) {
			this.showMessage(StringTable.getString(14));
		}
	}

	private void finishLoad(AppUtil elementInList) {
		// A loader with unsaved changes is flushed before it is replaced, so its pending data is
		// written rather than dropped.
		if (dialogShown && keyLocked) {
			if (pageLoader != null && pageLoader.dirty) {
				pageLoader.flush();
			}

			pageLoader = new FileCache();
		}
		// With busy2 set, the current page is kept and reopened; otherwise the views are reset to
		// one empty view.
		if (busy2) {
			if (this.currentPage != null) {
				this.elementInFocus.page = this.currentPage;
			}

			// saveHistory toggles, so it is called only when the page is absent; otherwise it
			// would remove the page from history.
			if (!this.isInHistory(this.elementInFocus, this.elementInFocus.page)) {
				this.saveHistory();
			}

			this.removeFromView(elementInList, true);
			// keep only the current page, behind an empty slot
			Object b = this.elementInFocus.pages.elementAt(this.elementInFocus.pageIndex);
			this.elementInFocus.pages.removeAllElements();
			this.elementInFocus.pages.addElement(null);
			this.elementInFocus.pages.addElement(b);
			// Index 1 points at the kept page, and slot 0 holds the empty placeholder.
			this.elementInFocus.pageIndex = 1;
			this.elementInFocus.lastPageIndex = 1;
			this.elementInFocus.pagesTrimmed = true;
			String location;
			// A page with a location is reopened with the restore action and the current scroll
			// positions; without a location the screen is only repainted.
			if ((location = this.elementInFocus.page.getLocation()) != null) {
				this.elementInFocus.jumpPending = true;
				this.elementInFocus.afterDownloadAction = AppUtil.restoreAction;
				this.elementInFocus.scrollY = this.elementInFocus.scrollPosition(1, 1);
				this.elementInFocus.scrollX = this.elementInFocus.scrollPosition(0, 1);
				this.elementInFocus.openLink(location, false, false, null, null);
			} else {
				this.repaint();
			}

			this.busy2 = false;
		} else {
			this.removeFromView(elementInList, true);
			this.busy4 = false;
			this.hasTabs = false;
			// Tabs are turned off and the focused view becomes the only slot; page index -1 marks
			// the view as holding no page.
			this.pageStack = new AppUtil[1];
			this.activeViewIndex = 0;
			this.pageStack[this.activeViewIndex] = this.elementInFocus;
			this.elementInFocus.pages.removeAllElements();
			this.elementInFocus.pageIndex = -1;
			this.elementInFocus.lastPageIndex = -1;
			this.showMessage(StringTable.getString(48));
		}

		// Both paths clear the pending request and free engine objects before the optional
		// file-cache clear.
		this.elementInFocus.pendingRequest = null;
		this.cleanupCaches();
		if (Browser2.fsType == 4 && isClassAvailable("h")) {
			RmsFile.clearCache();
		}
	}

	private boolean hasOpenPage() {
		// The local variable shadows the currentPage field and refers to the focused view's page.
		CacheManager currentPage = this.elementInFocus == null 
				? null : this.elementInFocus.page;

		// True when offline, or when frameCount is 2, or when the focused page's location starts
		// with string 60 of the table.
		return !(
		(!Browser2.offline && frameCount != 2) 
		&& (currentPage == null 
				|| !currentPage.getLocation().startsWith(StringTable.getString(60))));
	}

	/** Drops engine objects that are no longer needed and runs the garbage collector. */
	public final void cleanupCaches() {
		// The parser is kept while hasOpenPage holds; the renderer is always dropped.
		if (!this.hasOpenPage()) {
			this.engine.parser = null;
		}

		this.engine.renderer = null;
		// The file system object is kept whenever the focused page is pinned, a load is in
		// progress, or there is no focused page.
		if (!this.hasOpenPage() && Browser2.showImages && !Browser2.exitRequested && this.elementInFocus != null && this.elementInFocus.page != null && !this.elementInFocus.page.pinned && !AppUtil.loading) {
			this.engine.fileSystem = null;
		}

		// Loader and shared data are dropped only when showImages is set and no exit was
		// requested; the connection also survives a pinned page or a running load.
		if (Browser2.showImages && !Browser2.exitRequested) {
			this.engine.loader = null;
			CacheManager.sharedData = null;
			if (this.engine.connection != null && this.elementInFocus != null && this.elementInFocus.page != null && !this.elementInFocus.page.pinned && !AppUtil.loading) {
				this.engine.connection.data = null;
				this.engine.connection = null;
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
			// ColorPickerListener.textOffset plus a fixed index.
			this.closeCommand = new Command(AppUtil.getText(ColorPickerListener.textOffset + 249), this.commandKind, 1);
			this.cmdRemove = new Command(AppUtil.getText(ColorPickerListener.textOffset + 59), this.commandKind, 2);
			settingsCommand = new Command(AppUtil.getText(ColorPickerListener.textOffset + 155), this.commandKind, 7);
			this.currentDisplay = from;
			// Type 3 is List.IMPLICIT, so selecting an item fires the list's select command.
			this.bookmarkList = new List(AppUtil.getText(ColorPickerListener.textOffset + 248), 3);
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

	private void saveBookmark(String PagedTextBox) {
		// Nothing happens unless a text box was recorded by showBookmarks; the chosen text goes
		// into that box, which is shown again.
		if (this.currentDisplay != null) {
			this.currentDisplay.insertText(PagedTextBox);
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
		this.defaultRule = new PagedTextBox(AppUtil.getText(ColorPickerListener.textOffset + 249), "", Browser2.maxBytes, Browser2.chunkSize, 0);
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
		// The string table is transformed with the text at AppUtil.keyTextId before any detection
		// runs.
		StringTable.xorAll(AppUtil.getText(AppUtil.keyTextId));
		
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
