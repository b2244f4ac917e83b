/*
 * Handles every command raised on the browser canvas and on the secondary screens it opens: page
 * choice list, bookmark list, paged text editor, page-number box, numeric and text inputs, option
 * lists and the history list. The commandAction method first routes by the screen the command came
 * from. Commands that screen does not consume fall through to a shared dispatch keyed on the
 * command, which acts on currentPage2 and its page. State is shared across calls through fields
 * such as currentDisplay, addressField, bookmarkList and history2, and through static flags on
 * Browser2, CacheManager and AppUtil. Every path that does not return early ends by refreshing the
 * soft keys.
 */
package unnamed;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

// Command handling of the browser canvas. Members used here and declared elsewhere in the class:
//   void setPage(int index)
//   void showBottomPanel(boolean flag)
//   void showTopPanel(boolean flag)
//   void showStartPanel(boolean flag)
//   void showErrorPanel(boolean flag)
//   void addToHistory(String text)
//   static void saveEntry(String text)
//   void saveBookmark(String text)
//   void deleteBookmark(int index)
//   void showNewBookmarkForm()
//   void showHistoryList()
//   void resetPanels()
//   void resetState()
//   void cleanupCaches()
//   void repaintBody()
//   void repaintFooter()
//   void updateSoftKeys()
//   void showBookmarks(PagedTextBox box)
//   void showTextPrompt(PagedTextBox box)
//   void addScreenCommands(PagedTextBox box)
//   void showMessage(String text)
//   void finishLoad(AppUtil util)
public class BaseCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    /**
     * Used here to switch the connection mode, reach the loader and dialog, and read or clear
     * pendingAction.
     */
    public Browser2 engine;

    public boolean frozen = false;

    public static int rotation;

    public Image background;

    public static boolean debugMode;

    public static boolean dirty;

    private Sprite cursorSprite;

    public static boolean debugMode3;

    public static boolean busy;

    public boolean busy2;

    /**
     * Holds a snapshot of currentPage2.page taken before a connection-mode switch. It is cleared
     * when a waiting page is cancelled.
     */
    public CacheManager currentPage;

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

    public long lastActivityTime;

    public static int[] digitCodes;

    public static int[] colorBuffer;

    public boolean busy3;

    private int lastKey2 = -1;

    public static SoftKey confirmCommand;

    public static SoftKey helpButton;

    public static SoftKey battleScreen;

    public static SoftKey addressButton;

    public static SoftKey closeButton2;

    public static SoftKey statusScreen;

    private TextBox addressBox;

    /**
     * These AppUtil layers receive event 8 when addressWidget fires. Only the first non-null one
     * in a fixed priority order gets the event.
     */
    private AppUtil cachedPage;

    private AppUtil helpButton2;

    public AppUtil activePage;

    private AppUtil confirmPanel;

    private AppUtil exitButton;

    private AppUtil menuPanel;

    private AppUtil backButton;

    private AppUtil pageLayerTop;

    private AppUtil certPage;

    public static boolean closing;

    private Vector history;

    /**
     * Alerts go through setCurrent(alert, target), so the target screen is shown once the alert
     * times out. Several navigation paths check this field for null before showing anything.
     */
    public FakeDisplay display;

    /**
     * Almost every page action goes through this field. Each of those branches does nothing when
     * it is null.
     */
    public AppUtil currentPage2;

    public boolean hasTabs;

    public boolean busy4 = false;

    private int barSize;

    public Timer timer;

    /**
     * While set, the panel commands are re-sent as aboutScreen, and the back path resets the
     * panels instead of restoring the page.
     */
    public boolean hasOverlay;

    public AppUtil backgroundTab;

    public AppUtil closeButton;

    public TimerTask minuteTask;

    public boolean busy5;

    public boolean editing;

    public Browser browser;

    public static boolean initialized2;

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

    private SoftKey currentScreen;

    private SoftKey lastMenu;

    /**
     * While true, the next command is swallowed and the flag is cleared, so exactly one command is
     * ignored.
     */
    public boolean hasImages;

    /**
     * Stored oldest first, while the history list shows it newest first. List row i maps to
     * element size - i - 1.
     */
    private Vector history2;

    public String hintText;

    public String errorText;

    public int currentItemIndex;

    /**
     * Runs the deferred SoundPlayer task 50 ms after the numeric-input alert is shown.
     */
    public Timer alertTimer;

    public boolean fullyLoaded;

    public boolean digitSeen;

    public static boolean compact;

    public static boolean directMode;

    /**
     * Receives the text accepted from a plain TextBox input, with its wrapped text invalidated.
     */
    public FormItem currentLink;

    public FormItem rightMenu;

    private PagedTextBox addressField;

    /**
     * The history list's delete command. It is cleared whenever the list is left through a
     * selection or a back command.
     */
    private Command newCommand;

    /**
     * Page choice list. It is dropped after any command, so each showing starts from a fresh list.
     */
    private List choiceList;

    public static int frameCount;

    /**
     * Acts as the leave/cancel command on the choice list, the defaultRule editor and the bookmark
     * list.
     */
    private Command cmdDelete;

    /**
     * On the bookmark list this command opens the new-bookmark form. It is nulled when the list is
     * closed.
     */
    private Command closeCommand;

    /**
     * On the bookmark list this command deletes the selected entry. It is nulled when the list is
     * closed.
     */
    private Command cmdRemove;

    /**
     * On the defaultRule editor this command saves its text and reopens the bookmark list.
     */
    private Command cancelTabCommand;

    private List bookmarkList;

    /**
     * The paged editor to return to from the bookmark list and the page-number box. It is cleared
     * when the editor is closed with aboutScreen.
     */
    public PagedTextBox currentDisplay;

    private PagedTextBox defaultRule;

    /**
     * Routing happens in stages. MultiME sees the command first, then hasImages may swallow it,
     * then screen-specific blocks run, and each either returns or falls into the shared dispatch
     * on the command. SoftKey values are compared with and passed as Command here, so each fires
     * exactly like a Command. Recursive calls re-enter this method with aboutScreen to reuse the
     * normal close path.
     */
    public void commandAction(Command command, Displayable screen) {
        // A true result from previewCommandAction means the command was consumed, and nothing here
        // runs.
        if (!MultiME.previewCommandAction(this, command, screen)) {
            if (this.hasImages) {
                this.hasImages = false;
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
                        saveEntry(this.defaultRule.getString());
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
                            this.saveBookmark(this.bookmarkList.getString(selectedIndex));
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
                            Browser2.showAlert(AppUtil.message(StringBase.offset + 60), AppUtil.message(StringBase.offset + 188) + textBox.getText().length() + "\n" + AppUtil.message(StringBase.offset + 189) + textBox.page + "/" + textBox.pageCount, textBox);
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
                        this.currentDisplay.setPage(Integer.parseInt(this.addressBox.getString()));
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

                    if (this.engine.pendingAction != null) {
                        this.engine.pendingAction.code = 9;
                        this.engine.pendingAction.execute();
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
                    this.engine.dialog.accept();
                    return;
                } else if (command == addressButton) {
                    this.engine.dialog.dismiss();
                    return;
                } else if (command == helpButton) {
                    FileDownloader.notifyDone();
                    return;
                } else if (command != closeButton2 && command != defaultSoftAction && command != helpScreen) {
                    // Layers are checked from the top down. Only the first non-null layer receives
                    // event 8, so a lower layer never sees it while a higher one exists.
                    if (command == addressWidget) {
                        if (this.pageLayerTop != null) {
                            this.pageLayerTop.sendEvent(8, 0);
                        } else if (this.certPage != null) {
                            this.certPage.sendEvent(8, 0);
                        } else if (this.backButton != null) {
                            this.backButton.sendEvent(8, 0);
                        } else if (this.menuPanel != null) {
                            this.menuPanel.sendEvent(8, 0);
                        } else if (this.closeButton != null) {
                            this.closeButton.sendEvent(8, 0);
                        } else if (this.exitButton != null) {
                            this.exitButton.sendEvent(8, 0);
                        } else if (this.confirmPanel != null) {
                            this.confirmPanel.sendEvent(8, 0);
                        } else if (this.activePage != null) {
                            this.activePage.sendEvent(8, 0);
                        } else if (this.cachedPage != null) {
                            this.cachedPage.sendEvent(8, 0);
                        } else if (this.helpButton2 != null) {
                            this.helpButton2.sendEvent(8, 0);
                        } else if (this.backgroundTab != null) {
                            this.backgroundTab.sendEvent(8, 0);
                        }
                    } else if ((command == errorWidget || command == confirmCommand) && this.currentPage2 != null && page != null) {
                        this.currentPage2.resubmit = true;
                        this.currentPage2.load(page.address(), false, false, null, CacheManager.encodeForm(page.formItems, null));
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
                                Object unusedRunner = null;
                                worker.start();
                            } else if (page.smsAction) {
                                if (this.currentPage2 != null) {
                                    this.currentPage2.restore();
                                }

                                (new SmsSender(this, this.hintText, this.errorText, true)).start2();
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
                                            (alert = new Alert("Pocket Web", AppUtil.message(23), null, AlertType.INFO)).setTimeout(100);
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
                                            (alert = new Alert("Pocket Web", AppUtil.message(23), null, AlertType.INFO)).setTimeout(50);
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
                                        if (this.currentPage2.page != null && this.currentPage2.page.address().equals(StringTable.getString(60) + "2") && !Browser2.persistent) {
                                            frameCount = 0;
                                            this.engine.dialog = null;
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
                                        AppUtil.scrollY = 0;
                                        AppUtil.scrollX = 0;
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
                                    // Code 1 reopens the dialog and keeps pendingAction. Codes 7,
                                    // 12, 13 and 9 show their screen, clear pendingAction and
                                    // restore the page. Code 15 clears it and shows message 114.
                                    if (this.engine.pendingAction.code == 1) {
                                        this.engine.dialog.open(null);
                                        return;
                                    }

                                    if (this.engine.pendingAction.code == 7) {
                                        if (this.engine.loader != null && this.engine.loader.backScreen != null) {
                                            Browser2.show(this.engine.loader.backScreen);
                                        }

                                        this.engine.pendingAction = null;
                                        this.currentPage2.restore();
                                        return;
                                    }

                                    if (this.engine.pendingAction.code == 12) {
                                        if (this.engine.loader != null && this.engine.loader.optionsScreen != null) {
                                            Browser2.show(this.engine.loader.optionsScreen);
                                        }

                                        this.engine.pendingAction = null;
                                        this.currentPage2.restore();
                                        return;
                                    }

                                    if (this.engine.pendingAction.code == 13) {
                                        Browser2.show(this.bookmarkList);
                                        this.engine.pendingAction = null;
                                        this.currentPage2.restore();
                                        return;
                                    }

                                    if (this.engine.pendingAction.code == 9) {
                                        if (this.engine.loader != null && this.engine.loader.editScreen != null) {
                                            Browser2.show(this.engine.loader.editScreen);
                                        }

                                        this.currentDisplay = null;
                                        this.engine.pendingAction = null;
                                        this.currentPage2.restore();
                                        return;
                                    }

                                    if (this.engine.pendingAction.code == 15) {
                                        this.engine.pendingAction = null;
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
                        if (this.currentPage2 != null && this.currentPage2.page != null && this.currentPage2.page.address().equals(StringTable.getString(36))) {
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
}
