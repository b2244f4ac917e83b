/*
 * Holds the application's shared browsing state in static fields and lazily builds the helper
 * objects one instance works with: a Loader, a downloader, a FileBrowser, a FileStore chosen by
 * fsType, and a BookmarkTransfer built from the FileBrowser. Static helpers choose what the main
 * canvas's display shows, show alerts and the exit page, and resolve the current URL. Other static
 * helpers parse tagged byte records and sort name lists for the file views. The static initializer
 * and staticClinitSuperClone set the same defaults, while staticSuperCleaningRoutine nulls or
 * zeroes most fields, so the defaults must be restored before the class is used again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

import multime.MultiME;

public final class Browser2 {
  public static int state;
  public static int mode;
  public static int historyIndex;
  public static int fsType;
  public static boolean busy;
  public static boolean enabled;
  public static Vector items;
  public static String currentPath;
  public static String statusText;
  public static String referer;
  public static String currentUrl;
  public static String baseUrl;
  public static boolean loading;
  public static boolean autoProxy;
  public static boolean offline;
  public static boolean localOnly;
  public static boolean backgroundDownload;
  public static int maxPages;
  public static boolean showImages;
  public static boolean exitRequested;
  public static BaseCanvas mainCanvas;
  public Loader loader;
  public db downloader;
  public FileBrowser fileBrowser;
  public FileStore fileSystem;
  public BookmarkTransfer bookmarkTransfer;
  public static String title;
  public static boolean paused;
  public static String[] defaultServers;
  public static String serverAddress;
  public static int retryCount;
  public static int threadCount;
  public static String pathSeparator;
  public static String fileUrlPrefix;
  public static int maxDepth;
  public static long bytesTotal;
  /**
   * Also serves as the no-URL marker: getCurrentUrl returns it when there is no usable URL, and
   * openInBrowser does nothing when it gets exactly this value back.
   */
  public static String httpUrlPrefix;
  public static boolean wrapText;
  public static boolean showHidden;
  public static boolean showBookmarks;
  public static boolean useCompression;
  public static boolean confirmExit;
  public static boolean animate;
  /**
   * Largest buffer size in bytes; clampBufferSizes caps it at BufferConfig.maxBufferSize and keeps
   * chunkSize at or below it.
   */
  public static int maxBytes;
  public static int chunkSize;
  public static Vector pending;
  public static boolean dirty;
  public static boolean ready;
  public static boolean failed;
  public static int tempCount;
  public static int downloadMode;
  public static int platformType;
  public static int dataSize;
  public static int dlSize;
  public static int maxHistory;
  public static boolean optionsEnabled;
  public static boolean p910Detected;
  public static boolean pendingReturn;
  public static boolean persistent;
  public static boolean textMode;
  /** Restricted mode: modes beyond the free ones need AccessState.unlocked. Nothing here lifts it. */
  public static boolean restricted = true;
  public static long receivedBytes;
  public static long sentBytes;
  public static boolean verbose;
  public static boolean cacheEnabled;
  public static boolean rawFileNames;

  static {
    // These defaults are repeated in staticClinitSuperClone, so a default changed here must be
    // changed there too.
    MultiME.classLoaded("cf");
    state = 0;
    mode = 0;
    enabled = true;
    items = new Vector();
    currentPath = "";
    statusText = "";
    referer = "";
    currentUrl = "";
    baseUrl = "";
    loading = false;
    autoProxy = true;
    offline = false;
    localOnly = false;
    backgroundDownload = false;
    maxPages = 30;
    showImages = true;
    exitRequested = false;
    title = "";
    defaultServers = new String[]{"203.0.113.10:80"};
    serverAddress = "";
    retryCount = 3;
    threadCount = 4;
    pathSeparator = "/";
    fileUrlPrefix = "file://";
    maxDepth = 7;
    httpUrlPrefix = "http://";
    wrapText = false;
    showHidden = true;
    showBookmarks = true;
    useCompression = true;
    confirmExit = true;
    animate = true;
    maxBytes = 1024;
    chunkSize = 1024;
    ready = true;
    failed = false;
  }


  /**
   * Creates the Loader only on the first call, running System.gc() first to free heap before the
   * allocation; later calls reuse the same object.
   */
  public final void initLoader() {
    if (loader == null) {
      System.gc();
      loader = new Loader(this);
    }
  }


  /**
   * Same lazy pattern for the downloader; in this class only the online path of saveCurrentUrl
   * calls it.
   */
  private void initDownloader() {
    if (downloader == null) {
      System.gc();
      downloader = new db(this);
    }
  }


  /**
   * Creates the FileBrowser on first use, then stores mode both in the static downloadMode and in
   * the browser's browseMode before reload(), so the reload already sees the new mode.
   */
  public final void setConnectionMode(int mode) {
    if (fileBrowser == null) {
      System.gc();
      fileBrowser = new FileBrowser(this);
    }
    Browser2.downloadMode = mode;
    fileBrowser.browseMode = mode;
    fileBrowser.reload();
  }



  /**
   * The implementation is chosen once, from fsType 1 to 5; while fileSystem is set, later fsType
   * changes are ignored. Any other fsType on the first call leaves fileSystem null and raises an
   * Error, e.g. fsType 0, the value staticSuperCleaningRoutine leaves.
   */
  public final void initFileSystem() {
    if (fileSystem == null) {
      switch (fsType) {
        case 1: fileSystem = new PathFileHandle(); break;
        case 2: fileSystem = new FileWrapper(); break;
        case 3: fileSystem = new FileAccess(); break;
        case 4: fileSystem = new RmsFile(); break;
        case 5: fileSystem = new FileHandle(); break;
        default: break;
      }
    }
    if (fileSystem == null) {
      throw new Error(" FileSystem failure");
    }
  }


  /**
   * BookmarkTransfer is built only once, from whatever fileBrowser holds at that moment, so
   * callers create the FileBrowser first, as showStatus, showDetails and prepareRenderer do.
   */
  public final void initRenderer() {
    if (bookmarkTransfer == null) {
      System.gc();
      bookmarkTransfer = new BookmarkTransfer(fileBrowser);
    }
  }




  public final void showStatus() {
    if (AppUtil.currentDocument != null) {
      // Mode 3 is applied only when a current document exists; otherwise the call does nothing.
      setConnectionMode(3);
      initRenderer();
    }
  }


  /**
   * Ensures the BookmarkTransfer exists before loading its entries; unlike prepareRenderer it does
   * not create the FileBrowser.
   */
  public final void redraw() {
    initRenderer();
    bookmarkTransfer.loadEntries();
  }



  public final void showDetails() {
    // Mode 4 counterpart of showStatus, without the document check.
    setConnectionMode(4);
    initRenderer();
  }



  /**
   * A null argument means the main canvas. When the target is already current, only a repaint is
   * requested instead of a second setCurrent. DisplayEvents is then told whether the canvas became
   * visible or another screen replaced it, but only when BaseCanvas.displayEventsEnabled is set.
   */
  public static void show(Displayable displayable) {
    if (displayable == null) {
      displayable = Browser2.mainCanvas;
    }
    if (Browser2.mainCanvas.display.getCurrent() != displayable) {
      Browser2.mainCanvas.display.setCurrent(displayable);
    } else {
      Browser2.mainCanvas.repaint();
    }

    if (displayable == Browser2.mainCanvas) {
      // Called directly on every switch to the canvas, including the repaint-only case where
      // setCurrent was skipped.
      Browser2.mainCanvas.showNotify();
      if (BaseCanvas.displayEventsEnabled) {
        DisplayEvents.onCanvasShown();
        return;
      }
    } else {
      if (BaseCanvas.displayEventsEnabled) {
        DisplayEvents.onCanvasHidden();
      }
    }    
  }
  

  
  /**
   * A null message shows nothing. The alert has no timeout, so it stays until the user dismisses
   * it, after which the display moves to next; the canvas is reported as hidden meanwhile.
   */
  public static void showAlert(String title, String message, Displayable next) {
    if (message == null) {
      return;
    }
    Alert alert;
    alert = new Alert(title, message, null, AlertType.INFO);
    alert.setTimeout(Alert.FOREVER);
    Browser2.mainCanvas.display.setCurrent(alert, next);
    if (BaseCanvas.displayEventsEnabled) {
      DisplayEvents.onCanvasHidden();
    }
  }  



  /**
   * Returns httpUrlPrefix when the URL is null or empty, when Proxy treats it as internal, or when
   * resolving throws. With real set, the URL goes through Proxy.toRealUrl; otherwise it is
   * returned as stored.
   */
  public static String getCurrentUrl(boolean real) {
    try {
          String url = Browser2.currentUrl;
          if (url == null || url.equals("") || Proxy.isInternalUrl(url))
          {
              return httpUrlPrefix;
          }
          if (real) {
              return Proxy.toRealUrl(url);
          }
          return url;
    } catch (Exception e) {
          return httpUrlPrefix;
    }      
  }  



  /**
   * Hands the real current URL to mainCanvas.browser.platformRequest; the bare prefix means there
   * is nothing to open. A SecurityException shows string 43 on the canvas, and any other failure
   * is ignored.
   */
  public static void openInBrowser() {
    try {
      String url = getCurrentUrl(true);
      if (url == null || url.equals(httpUrlPrefix)) {
        return;
      }
      mainCanvas.browser.platformRequest(url);
    } catch (SecurityException se) {
      mainCanvas.showMessage(AppUtil.getString(43));
    } catch (Exception e) {
    }    
  }



  /**
   * Online, this only stores the real URL on the downloader; offline, it starts the downloader
   * directly in direct mode.
   */
  public final void saveCurrentUrl() {
    try {
      if (!offline) {
        initDownloader();
        String url = getCurrentUrl(true);
        // A null from getCurrentUrl leaves any earlier downloader.url unchanged.
        if (url == null) {
          return;
        }
        downloader.url = url;
      } else {
        db.useFileName = true;
        downloader.startDownload(downloader.getStoragePath());
      }
    } catch (Exception e) {
    }
  }



  /**
   * Loads the exit text into the canvas's second page and shows the canvas; nocommands picks
   * string 53, otherwise 55. exitRequested is set first, so it is already true when the page
   * appears.
   */
  public static void showExitDialog(boolean nocommands) {
    System.gc();
    exitRequested = true;
    int textId;
    if (nocommands) {
      textId = 53;
    } else {
      textId = 55;
    }
    mainCanvas.currentPage2.load(StringTable.getString(textId), false, false, null, null);
    show(mainCanvas);
  }



  /**
   * Starts task 9 on the file browser and spins, yielding, until its worker field becomes null.
   * This blocks the calling thread with no timeout, so it must not run on the thread that clears
   * worker.
   */
  public static void shutdownAndWait() {
    Browser2.mainCanvas.engine.fileBrowser.startTask(9); 
    while (Browser2.mainCanvas.engine.fileBrowser.worker != null) {
      Thread.yield();
    }
  }



  /**
   *    Parses the tagged records of buf from position start. In fileMode the
   *    text entries are collected until maxLength characters are read, otherwise
   *    name/text pairs; a non-zero start returns after the first pair.
   */

  public static Vector parseRecords(int start, byte[] buf, boolean fileMode, int maxLength) {
    // Each record is a one-byte tag followed by a tag-specific body; the switch advances pos past
    // that body, so a wrong skip count for any tag misreads every later tag. Any exception,
    // including a read past the end of buf, makes the whole result null, and so does running out
    // of memory.
    Vector list = new Vector();
    int limit = 0;
    try {
      int pos = start;
      int bufSize = buf.length;
      int code; 
      char[] part;
      // Scratch space for decoded text, shared by all records. On OutOfMemoryError one retry
      // follows a gc; a second failure reaches the outer handler and returns null.
      try {
        part = new char[512]; 
      } catch (OutOfMemoryError ome) {
        System.gc();
        part = new char[512]; 
      }
      int len;
      // Slot 0 holds a pending name and slot 1 its text; a fresh array follows each stored pair so
      // that list entries are not overwritten.
      String[] record = new String[2];
      record[0] = "";
      record[1] = "";
      // As a do-while loop, it reads at least one tag even when pos already equals the buffer
      // length, which then throws and yields null. limit grows only in fileMode, so otherwise the
      // loop ends at the buffer end or on the early return.
      do {
        int type = buf[pos];
        code = (char)type;
        pos++;
        switch (code) {
          // Layout: tag, one skipped byte, a two-byte length, then that many encoded bytes.
          // Example: length 4 moves pos 1 + 1 + 2 + 4 = 8 bytes from the tag.
          case 'T': {
                pos++;
                short size1 = AppUtil.readShort(buf, pos);
                pos += 2;
                len = AppUtil.decodeChars(buf, pos, size1, part, 0);
                pos += size1;
                String fileSize = new String(part, 0, len);
                // Outside fileMode, a T record completes a pair only when a name is pending; text
                // with no preceding name is dropped.
                if (! fileMode) {
                  if (! record[0].equals("")) { /*is there a file or directory name?*/
                    record[1] = fileSize.trim();
                    list.addElement(record);
                    if (start != 0) {
                      return list;
                    }
                    record = new String[2];
                    record[0] = "";
                    record[1] = "";
                  }
                } else {
                  list.addElement(fileSize);
                  limit += fileSize.length();
                }
                break;
          }
          // Length-prefixed records: pos moves 2 plus the length past the tag, e.g. length 5 moves
          // it 7. Names are kept only for L, W and m; P is skipped.
          case 'L':
          case 'P':
          case 'W':
          case 'm': {  
                int size = AppUtil.readShort(buf, pos);
                int name = AppUtil.decodeChars(buf, pos+2, size, part, 0);
                if (! fileMode) {
                  if (code != 'P') { /* stores name only for L, W, m records*/
                    record[0] = new String(part, 0, name);
                  }
                }
                pos += AppUtil.readShort(buf, pos) + 2; /* increment stream */
                break;
          }
          case 'u': {
                pos += 2;
                break;           
          }
          case 'p': {
                pos += 2;
                break;
          }
          // A length-prefixed body followed by one extra byte.
          case 'F': {
                pos += AppUtil.readShort(buf, pos) + 2 + 1;
                break;           
          }
          case 'D': {
                pos += 2;
                break;              
          }
          case 'z': {
                pos += 2;
                break;
          }
          case 'O': {
                pos += 2;
                break;
          }
          case 'Y': {
                pos += 1;
                break;
          }
          case 's': {
                pos += 2;
                break;
          }
          case 'c': {
                pos += 2;
                break;
          }
          case 'J': {
                pos += 4;
                break;
          }
          case 'R': {
                pos += 2;
                break;
          }
          case 'K':
          case 'I': {
                pos += 7;
                if (code == 'I') {
                  short infoSize = AppUtil.readShort(buf, pos);
                  pos += 2;
                  pos += infoSize;
                  int descSize = AppUtil.readShort(buf, pos);
                  pos += 2;
                  pos += descSize;
                }
                break;
          }
          case 'y': {
                pos += 2;
                break;
          }
          case 'x': {
                pos += 2;
                break;
          }
          case 'i': {
                pos += 2;
                break;
          }                    
          case 'h': {
                pos += 2;
                break;
          }          
          case 'r': {
                pos += 2;
                break;
          }
          // Only the tag byte is consumed, so any body of an unknown tag is then read as further
          // tags.
          default: 
          {
                // skip unknown tag
                break;
          }
        }        
      } while (pos < bufSize && limit < maxLength);
      
      return list;
    } catch (Exception e) {
      return null;
    } catch (OutOfMemoryError ome) {
      System.gc();
      return null;
    }
  }



  /**
   *    Alphabetical order mode
   */
  public static void sortItems(Vector source, int start, int end) {
    // Bubble sort over the indexes start to end-1: each pass moves the largest remaining item to
    // the end of the range, so the inner bound shrinks by one per pass. Elements must be Object[]
    // with a String at index 1, and names are lowercased before comparison. Example: start 2 and
    // end 5 give inner loops ending at j < 4, then 3, then 2, which is empty.
    for (int i = start; i < end; i++) {
      for (int j = start; j < end - (i - start) - 1; j++) {
        Object record1[] = (Object[])source.elementAt(j);
        Object record2[] = (Object[])source.elementAt(j+1);
        String name1 = (String)record1[1];
        String name2 = (String)record2[1];
        // Swaps only on a strict 1, so equal names keep their relative order.
        if (compareNames(name1.toLowerCase(), name2.toLowerCase()) == 1) {
          Object object = source.elementAt(j);
          source.setElementAt(source.elementAt(j+1), j);
          source.setElementAt(object, j+1);
        }
      }
    }
  }


  /**
   * Returns 1, -1 or 0, and 0 when either name is null. A name ending in '/' sorts before one that
   * does not. Otherwise characters are compared by code, after one character code is mapped onto
   * another, and on an equal prefix the shorter name comes first, e.g. "ab" before "abc".
   */
  private static int compareNames(String thisName, String passedName) {
    if (thisName == null || passedName == null) {
      return 0;
    }
    
      /* Fixed sort order: directories go first */
    if ((! FileUtils.endsWith(thisName, '/')) && (FileUtils.endsWith(passedName, '/'))) {
      return 1;
    }
    if ((FileUtils.endsWith(thisName, '/')) && (! FileUtils.endsWith(passedName, '/'))) {
      return -1;
    }    
    

    char[] strA = thisName.toCharArray();
    char[] strB = passedName.toCharArray();
    
    int al = strA.length;
    int bl = strB.length;
    int max = Math.min(al, bl);

    
    char c1; char c2;

    for (int i = 0; i < max; i++) { 
      c1 = strA[i];
      c2 = strB[i];
      if (c1 == (char)1105) {
        c1 = (char)1077;
      }
      if (c2 == (char)1105) {
        c2 = (char)1077;
      }
      if (c1 > c2) {
        return +1; 
      }
      if (c1 < c2) {
        return -1; 
      }
    }
    if (al > bl) {
      return +1; 
    }
    if (al < bl) {
      return -1;
    }
    return 0;
  }



  /**
   *  Limits maxBytes to the supported buffer size and chunkSize to maxBytes;
   *  returns true if a value was changed.
   */
  public static boolean clampBufferSizes() {
    boolean correction = false;
    // The constructed object is not kept; BufferConfig.maxBufferSize is read only after the
    // construction.
    new BufferConfig("", "", Browser2.maxBytes, Browser2.chunkSize, 0);
    /* Effectively limit program's max buffer */
    if (Browser2.maxBytes > BufferConfig.maxBufferSize ) {
      Browser2.maxBytes = BufferConfig.maxBufferSize;
      correction = true;
    }
    // Checked after maxBytes is capped, so chunkSize follows the reduced value: with maxBytes
    // 4096, chunkSize 3000 and a limit of 2048, both end at 2048 and true is returned.
    if (Browser2.chunkSize > Browser2.maxBytes ) {
      Browser2.chunkSize = Browser2.maxBytes;
      correction = true;
    }
    return correction;
  }


  /**
   * Starts the loader on the text that the paged editor handed over in CacheManager.pendingText;
   * with no text nothing happens.
   */
  public static void processPendingText(boolean quiet) {
    if (CacheManager.pendingText == null) {
      return;
    }
    mainCanvas.engine.initLoader();
    // The first argument is always true here; the second is the inverse of quiet.
    mainCanvas.engine.loader.start(true, !quiet);
  }


  /**
   * Unlike setConnectionMode, it runs no gc, mode change or reload; it only ensures the
   * FileBrowser exists before the BookmarkTransfer is built from it.
   */
  public final void prepareRenderer() {
    if (fileBrowser == null) {
      fileBrowser = new FileBrowser(this);
    }
    initRenderer();
  }


  /**
   * Restores the same defaults as the static initializer, e.g. after staticSuperCleaningRoutine.
   * It leaves historyIndex, fsType, busy, mainCanvas, paused, bytesTotal, pending, dirty,
   * tempCount and downloadMode as they are.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("cf");
    state = 0;
    mode = 0;
    enabled = true;
    items = new Vector();
    currentPath = "";
    statusText = "";
    referer = "";
    currentUrl = "";
    baseUrl = "";
    loading = false;
    autoProxy = true;
    offline = false;
    localOnly = false;
    backgroundDownload = false;
    maxPages = 30;
    showImages = true;
    exitRequested = false;
    title = "";
    defaultServers = new String[]{"203.0.113.10:80"};
    serverAddress = "";
    retryCount = 3;
    threadCount = 4;
    pathSeparator = "/";
    fileUrlPrefix = "file://";
    maxDepth = 7;
    httpUrlPrefix = "http://";
    wrapText = false;
    showHidden = true;
    showBookmarks = true;
    useCompression = true;
    confirmExit = true;
    animate = true;
    maxBytes = 1024;
    chunkSize = 1024;
    ready = true;
    failed = false;
  }


  /**
   * Nulls or zeroes most static fields, including mainCanvas and items, so staticClinitSuperClone
   * and a new mainCanvas are needed before use. Fields declared after downloadMode, restricted
   * included, keep their values.
   */
  public static void staticSuperCleaningRoutine() {
    state = 0;
    mode = 0;
    historyIndex = 0;
    fsType = 0;
    busy = false;
    enabled = false;
    items = null;
    currentPath = null;
    statusText = null;
    referer = null;
    currentUrl = null;
    baseUrl = null;
    loading = false;
    autoProxy = false;
    offline = false;
    localOnly = false;
    backgroundDownload = false;
    maxPages = 0;
    showImages = false;
    exitRequested = false;
    mainCanvas = null;
    title = null;
    paused = false;
    defaultServers = null;
    serverAddress = null;
    retryCount = 0;
    threadCount = 0;
    pathSeparator = null;
    fileUrlPrefix = null;
    maxDepth = 0;
    bytesTotal = 0L;
    httpUrlPrefix = null;
    wrapText = false;
    showHidden = false;
    showBookmarks = false;
    useCompression = false;
    confirmExit = false;
    animate = false;
    maxBytes = 0;
    chunkSize = 0;
    pending = null;
    dirty = false;
    ready = false;
    failed = false;
    tempCount = 0;
    downloadMode = 0;
  }
}
