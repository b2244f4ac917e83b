/*
 * Turns action strings into screen changes and keeps a stack of open page views that work as tabs.
 * dispatchCommand first swaps a disallowed or too-short action for a default string. Panel actions
 * open at once; any other action first clears leftover panels, then is handled as a tab, edit,
 * connection or loader action, or is loaded into the current page. The page views live in
 * pageStack, with currentPage2 mirroring the slot at activeViewIndex. Switching stores the
 * outgoing view's scroll position in its document and restores it on activation. The edit helpers
 * share CacheManager.inputText and inputHistory, and lastKey2 carries a pending entry move from
 * beginEdit to applyEdit.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

// Part of BaseCanvas: command dispatch, page stack handling and the dialog helpers.
// The other members of this class live in its other parts.
public class BaseCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
  public Browser2 engine;
  /**
   * Global rotation, copied into each page view when it is stored; setPage compares it with the
   * view it activates.
   */
  public static int rotation;
  public static boolean initialized;
  public static boolean fullScreenMode;
  private Sprite cursorSprite;
  public static boolean debugMode2;
  private boolean painting;
  public static boolean lightEnabled;
  public static boolean vibrationEnabled;
  public boolean busy2;
  /**
   * Document of the active view, reassigned whenever a view is activated or refreshed.
   */
  public CacheManager currentPage;
  private static boolean firstRun;
  public static Command aboutCommand;
  public static Command exitCommand2;
  public static Command cmdSelect;
  public static Command optionsCommand;
  public static Command backCommand;
  public static Command okCommand;
  public static Command menuCommand;
  public static Command stopCommand;
  /**
   * Entry index picked by beginEdit for a pending move; -1 means no move is pending, and applyEdit
   * resets it to -1.
   */
  private int lastKey2 = -1;
  public static SoftKey confirmCommand;
  private TextBox addressBox;
  private boolean inputActive;
  private AppUtil certPage;
  private AppUtil activePage;
  public AppUtil pageLayerTop;
  private AppUtil helpButton2;
  private AppUtil cachedPage;
  private AppUtil exitButton;
  private AppUtil confirmPanel;
  private AppUtil menuPanel;
  private AppUtil backButton;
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
  /**
   * Index into pageStack, kept within 0 to length-1 by wrapStackIndex.
   */
  public int activeViewIndex;
  public boolean hasTabs;
  public boolean dirtyFlag;
  public boolean busy4 = false;
  private int scrollOffset;
  public int zoomLevel = 1;
  public boolean busy;
  public AppUtil closeButton;
  public boolean scrolling;
  public Browser browser;
  public int topMargin;
  public static SoftKey aboutScreen;
  public static SoftKey gameOverScreen;
  public static SoftKey aboutMenu;
  public static SoftKey creditsScreen;
  public static SoftKey confirmScreen;
  public boolean showStatusBar;
  public int currentItemIndex;
  private List choiceList;
  private Command cmdDelete;
  private Command cancelTabCommand;
  public PagedTextBox currentDisplay;

  // Routes an action string to its handler; anything unmatched is loaded into the current page.
  public final void dispatchCommand(String action, String arg1, String arg2) {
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
        || activePage != null || busy) {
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
      int idx = currentPage2.document.getItemIndex(currentPage2.selectedIndex);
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
        engine.renderer.setEntries(AppUtil.entryList);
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
      currentItemIndex = currentPage2.document.getItemIndex(currentPage2.selectedIndex);
      if (currentItemIndex != -1) {
        beginEdit();
      }
      return;
    }

    if (action.equals(StringTable.getString(8))) {
      // Drops the entry chosen by beginEdit at the selected row's entry position; applyEdit does
      // nothing if no move is pending.
      applyEdit(AppUtil.toEntryIndex(currentPage2.document.getItemIndex(currentPage2.selectedIndex)));
      return;
    }

    if (action.equals(StringTable.getString(109))) {
      // A new view opens only while the stack is shorter than Browser2.timeoutSeconds and
      // single-page mode is off.
      if (pageStack.length < Browser2.timeoutSeconds) {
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
      if (pageStack.length < Browser2.timeoutSeconds) {
        openHistoryEntry(currentPage2.document);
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
      currentItemIndex = currentPage2.document.getItemIndex(currentPage2.selectedIndex);
      if (currentItemIndex != -1) {
        currentPage2.load(StringTable.getString(116), false, false, arg1, arg2);
      }
      return;
    }

    if (action.equals(StringTable.getString(115))) {
      // busy4 flips only if the view's list has entries, or if it is already on so it can be
      // turned off. Turning it on removes an entry. The menu closes in every case.
      if ((getList(currentPage2) != null && getList(currentPage2).size() > 0) || busy4) {
        busy4 = !busy4;
        if (busy4) {
          removeEntry(currentPage2, currentPage2.document);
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
      currentItemIndex = currentPage2.document.getItemIndex(currentPage2.selectedIndex);
      if (currentItemIndex == -1) { return; }
      currentPage2.load(StringTable.getString(27), false, false, arg1, arg2);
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
      if (engine.connection != null) {
        if (action.equals(StringTable.getString(87))) {
          engine.connection.connect(); return;
        }
        if (action.equals(StringTable.getString(88))) {
          engine.connection.disconnect(); return;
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
          engine.connection.refresh(); return;
        }
        if (action.equals(StringTable.getString(119))) {
          engine.connection.reset(); return;
        }
        if (action.equals(StringTable.getString(93))) {
          engine.connection.pause(); return;
        }
        if (action.equals(StringTable.getString(94))) {
          engine.connection.resume(); return;
        }
        if (action.equals(StringTable.getString(95))) {
          engine.connection.next(); return;
        }
        if (action.equals(StringTable.getString(96))) {
          engine.connection.previous(); return;
        }
        if (action.equals(StringTable.getString(97))) {
          engine.connection.restart(); return;
        }
        if (action.equals(StringTable.getString(98))) {
          engine.connection.send(); return;
        }
        if (action.equals(StringTable.getString(99))) {
          engine.connection.receive(); return;
        }
        if (action.equals(StringTable.getString(118))) {
          engine.connection.flush(); return;
        }
        if (action.equals(StringTable.getString(101))) {
          engine.connection.cancel(); return;
        }
      }
      if (action.equals(StringTable.getString(61))) {
        // For a local file document the URL is rebuilt as prefix + "/" + currentPath + currentUrl.
        // With path d/ and URL f this gives prefix/d/f; any other document keeps currentUrl
        // unchanged.
        Browser2.currentUrl = currentPage2.document.localFile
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
        currentPage = currentPage2.document;
        engine.setConnectionMode(5); return;
      }
      if (action.equals(StringTable.getString(63))) {
        engine.setConnectionMode(6); return;
      }
      // String 63 with a "2" suffix sets mode 6 on the connection and connects directly, without
      // setConnectionMode.
      if (action.equals(StringTable.getString(63) + "2")) {
        engine.connection.mode = 6; engine.connection.connect(); return;
      }
      if (action.equals(StringTable.getString(67))) {
        currentPage = currentPage2.document;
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
        engine.parser.enabled = false;
        commandAction(confirmCommand, this); return;
      }
      if (action.equals(StringTable.getString(82))) {
        FileDownloader.active = true;
        commandAction(confirmCommand, this); return;
      }
      if (action.equals(StringTable.getString(120))) {
        engine.setConnectionMode(15); return;
      }
      if (action.equals(StringTable.getString(81))) {
        engine.parser.reparse(); return;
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
    currentPage2.load(action, false, true, arg1, arg2);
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
    if (currentPage2 != null && currentPage2.document != null) {
      currentPage2.rotation = rotation;
      currentPage2.document.savedScrollY = currentPage2.scrollY;
      currentPage2.document.savedScrollX = currentPage2.scrollX;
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
      if (currentPage2.document != null) {
        CacheManager cm = currentPage2.document;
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
      currentPage = currentPage2.document;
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
    if (currentPage2 != null && currentPage2.document != null) {
      currentPage2.rotation = rotation;
      CacheManager cm = currentPage2.document;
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
      currentPage = currentPage2.document;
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
    if (CacheManager.locked) { return; }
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
    String title = AppUtil.getText(ColorPickerListener.textBase + 273);
    choiceList = new List(title, 3);
    for (int i = 0; i < pageStack.length; i++) {
      String name = AppUtil.getText(ColorPickerListener.textBase + 250);
      Image icon = null;
      if (pageStack[i] != null && pageStack[i].document != null) {
        name = pageStack[i].document.getTitle();
        icon = pageStack[i].document.icon;
      }
      if (icon == null) {
        icon = AppUtil.loadImage(pageStack[i] != null && pageStack[i].document != null
            && pageStack[i].document.getUrl().startsWith("op:") ? "/om" : "/df.png");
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
}
