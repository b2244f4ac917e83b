/*
 * Lets the user move bookmarks between the in-memory list AppUtil.entryList and files in the folder
 * Browser2.currentPath, and pick entries from the current page to add to that list. Work runs on a
 * single worker thread that start launches with an action code. Code 27 writes an HTML bookmark
 * file, plus numbered PNG icons when exportIcons is set. Code 28 reads a chosen .htm file, parses
 * it into five-slot entries and replaces the list with them. A progress form with a cancel command
 * sets the shared cancelled flag, which the parse and export loops poll, and the paged selection
 * list keeps its checks in the selected array.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import multime.MultiME;

public final class BookmarkTransfer implements CommandListener, Runnable
{
    static
    {
      MultiME.classLoaded("dd");
    }

  
  private Command importCommand;
  private Command backCommand;
  private Command nextCommand;
  private Command prevCommand;
  private Command cancelCommand;

  private StringItem statusItem;

  /**
   * Rows from Browser2.parseRecords, shown 25 per page; the first two characters of each row's
   * first slot are dropped when it is listed.
   */
  private Vector<Object[]> entries = null;
  private List pageList;

  private FileBrowser owner;

  /**
   * Index of the first row on the current page; pageEnd is one past the last row shown, capped at
   * totalCount.
   */
  private int pageOffset;
  private int pageEnd;
  private int totalCount;
  /**
   * One check flag per row across all pages, filled from the visible List by saveSelection.
   */
  private boolean[] selected;

  /**
   * Set by the cancel command and cleared each time showProgressForm opens; the long loops check
   * it and return early.
   */
  private boolean cancelled;
  /**
   * When true, export writes each bookmark's stored icon bytes to N.png and points its img tag at
   * that file.
   */
  public boolean exportIcons;
  /**
   * For each bookmark, the number of its exported icon file, or 0 when none is written; filled by
   * buildExport and read by exportBookmarks.
   */
  private int[] iconIndexes = null;

  /**
   * Fixed start and end of the exported HTML; buildExport places these same buffers in the first
   * and last slots of its line array.
   */
  private final StringBuffer headerText = new StringBuffer("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><p>\n");
  private final StringBuffer footerText = new StringBuffer("</DL>");

  /**
   * Job code read by run: 27 exports and 28 imports the file named by owner.selectedName.
   */
  private int action;
  /**
   * Counts OutOfMemoryError retries in run; it is never reset, so the limit applies across this
   * object's whole life.
   */
  private byte retryCount;

  /**
   * Non-null while a job runs, and start ignores new requests while it is set.
   */
  private Thread worker;

  public BookmarkTransfer(FileBrowser owner)
  {
    this.owner = owner;

    this.initCommands();
  }

  /**
   * Built once and reused on every List and Form this object shows, so commandAction can tell the
   * commands apart by identity.
   */
  private void initCommands() {
    this.importCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 31), Command.OK, 1);

    this.backCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 32), Command.CANCEL, 0);
    this.nextCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 172), Command.SCREEN, 0);
    this.prevCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 173), Command.SCREEN, 0);
    this.cancelCommand = new Command(AppUtil.getString(ColorPickerListener.textBase + 83), Command.BACK, 0);
  }

  // Each entry holds: url, title, icon bytes, type, folder.
  private Vector<Object[]> parseHtml(char[] charArray)
    throws Exception
  {
    // Null is returned both for empty input and on cancel, and callers treat it as a reason to
    // stop.
    if ((charArray == null) || (charArray.length == 0)) {
      return null;
    }

    int length = charArray.length;
    Vector vector = new Vector();
    // Entry being filled; it is only stored, and a fresh one started, at a newline once both url
    // and title are non-empty, so a record's tags must share one line.
    Object[] entry = new Object[5];

    String url = "";
    String title = "";
    String iconPath = "";
    String folder = "";

    entry[0] = url;
    entry[1] = title;
    entry[2] = null;
    entry[3] = new Byte((byte) 0);
    entry[4] = folder;

    int pos = 0;
    do { if (this.cancelled) {
        return null;
      }

      char c = charArray[pos];
      // A newline with url and title both set ends the record: an empty folder becomes the root
      // separator, the entry is kept and every field is reset.
      if ((c == '\n') && 
        (!url.equals(""))) {
        if (!title.equals(""))
        {
          if (entry[4].equals("")) {
            entry[4] = Browser2.pathSeparator;
          }
          vector.addElement(entry);

          url = "";
          title = "";
          iconPath = "";
          folder = "";
          entry = new Object[5];
          entry[0] = url;
          entry[1] = title;
          entry[2] = null;
          entry[3] = new Byte((byte) 0);
          entry[4] = folder;
        }

      }

      // Tags are told apart only by the letters after '<', and the reads at pos+1 to pos+3 assume
      // the text does not end right after a '<'.
      if (c == '<') {
        switch (charArray[(pos + 1)]) {
        case 'A':
        case 'a':
          // For <A HREF="x">Name</A> the url is the text inside the first pair of quotes (x) and
          // the title is the text between the next '>' and '<' (Name).
          if (charArray[(pos + 2)] == ' ') if (charArray[(pos + 3)] != '\n') {
              while ((charArray[pos] != '"') && (charArray[pos] != '\n')) pos++;

              pos++;
              while ((charArray[pos] != '"') && (charArray[pos] != '\n')) {
                url = url + charArray[pos];

                pos++;
              }

              entry[0] = url;

              while (charArray[pos] != '>') pos++;

              pos++;
              while (charArray[pos] != '<') {
                title = title + charArray[pos];

                pos++;
              }

              entry[1] = title;
            }
          break;
        case 'I':
        case 'i':
          // For <IMG, the value inside the next pair of quotes is taken as a path relative to the
          // current folder, and its bytes become the entry's icon.
          if ((charArray[(pos + 2)] == 'm') || (charArray[(pos + 2)] == 'M')) {
            if ((charArray[(pos + 3)] != 'g') && (charArray[(pos + 3)] != 'G'))
              break;
            // stops as soon as any letter of "src" or "SRC" stands at its place
            while ((charArray[pos] != 's') && (charArray[(pos + 1)] != 'r') && (charArray[(pos + 2)] != 'c')
              && (charArray[pos] != 'S') && (charArray[(pos + 1)] != 'R') && (charArray[(pos + 2)] != 'C')
              && (charArray[(pos + 3)] != '\n'))
            {
              pos++;
            }

            while ((charArray[pos] != '"') && (charArray[pos] != '\n')) pos++;

            pos++;
            while ((charArray[pos] != '"') && (charArray[pos] != '\n')) {
              iconPath = iconPath + charArray[pos];

              pos++;
            }

            // The result is null unless the path passes the checks in readFileBytes.
            entry[2] = loadIcon(iconPath);
          }

          break;
        case 'P':
        case 'p':
          if ((charArray[(pos + 2)] != 'a') && (charArray[(pos + 2)] != 'A')) break;
          if ((charArray[(pos + 3)] != 'r') && (charArray[(pos + 3)] != 'R')) break;
          // In <PARAM NAME="fav" VALUE="0:F"> this jump lands on the v of fav, so the loop below
          // stops at once; the +4 and the scan to the next quote then bring pos to the 0.
          pos += 15;

          // stops as soon as any letter of "val" or "VAL" stands at its place
          while ((charArray[pos] != 'v') && (charArray[(pos + 1)] != 'a') && (charArray[(pos + 2)] != 'l')
            && (charArray[pos] != 'V') && (charArray[(pos + 1)] != 'A') && (charArray[(pos + 2)] != 'L')
            && (charArray[(pos + 3)] != '\n'))
          {
            pos++;
          }

          pos += 4;

          while ((charArray[pos] != '"') && (charArray[pos] != '\n')) pos++;

          pos++;
          try
          {
            // The single digit after the quote is the type, and a non-digit gives 0; when a ':'
            // follows, the text up to the closing quote is the folder, otherwise the root
            // separator is used.
            entry[3] = new Byte((byte)Integer.parseInt(String.valueOf(charArray[pos])));
          }
          catch (NumberFormatException e)
          {
            entry[3] = new Byte((byte) 0);
          }

          if (charArray[(pos + 1)] == ':')
          {
            pos++;

            while (true)
            {
              pos++;
              if ((charArray[pos] == '"') || (charArray[pos] == '\n')) break;
              folder = folder + charArray[pos];
            }
            entry[4] = folder;
          }
          else
          {
            entry[4] = Browser2.pathSeparator; }

          // A type of 3 is read back as 0.
          if (((Byte)entry[3]).byteValue() == 3) {
            entry[3] = new Byte((byte) 0);
          }

        }

      }

      // Moves one step past whatever the tag handlers consumed.
      pos++; } while (pos < length);

    return vector;
  }

  private byte[] loadIcon(String path)
    throws Exception
  {
    return readFileBytes(path);
  }

  /**
   * Returns each bookmark's icon bytes (null when there are none) in list order, followed by the
   * StringBuffer array of HTML lines as the last element, the layout exportBookmarks depends on;
   * it also fills iconIndexes.
   */
  private Vector buildExport(Vector bookmarks)
  {
    if ((bookmarks == null) || (bookmarks.isEmpty())) {
      return null;
    }

    int count = bookmarks.size();
    Vector result = new Vector();
    // Header, one line per bookmark, then the footer, hence count + 2 slots.
    StringBuffer[] lines = new StringBuffer[count + 2];
    lines[0] = this.headerText;
    lines[(lines.length - 1)] = this.footerText;

    int iconNumber = 0;
    this.iconIndexes = new int[count];
    try
    {
      for (int index = 0; index < count; index++) {
        if (this.cancelled) {
          return null;
        }
        Object[] entry = (Object[])bookmarks.elementAt(index);

        String iconUrl = CacheManager.formatUrl((String)entry[0]);
        String title = (String)entry[1];
        byte[] iconData = (byte[])entry[2];
        if ((iconData == null) || (iconData.length <= 0)) {
          iconData = null;
        }
        Byte type = (Byte)entry[3];
        // An entry whose type equals Browser2.threadCount gets CacheManager.placeholderUrl as its
        // link and no icon number, and it does not advance iconNumber.
        if (type.byteValue() == Browser2.threadCount) {
          iconUrl = CacheManager.placeholderUrl;
        }
        String imgAlt = (String)entry[4];

        result.addElement(iconData);

        lines[(index + 1)] = new StringBuffer("<DT><img src=\"");
        if (type.byteValue() != Browser2.threadCount) {
          // iconNumber counts every other entry, even those without bytes or with exportIcons off,
          // so numbers can skip: of three bookmarks where only the third has bytes, it alone is
          // written, as 3.png.
          iconNumber++;

          if ((this.exportIcons) && (iconData != null)) {
            lines[(index + 1)].append(iconNumber)
            	.append(".png");
            this.iconIndexes[index] = iconNumber;
          }
        } else {
          this.iconIndexes[index] = 0;
        }
        // Each line ends with a PARAM that carries type:folder, the form parseHtml reads back;
        // type 0 with folder F gives VALUE="0:F".
        lines[(index + 1)].append("\"")
          .append(" alt=\"\" width=\"12\" height=\"12\" /><A HREF=\"")
          .append(iconUrl)
          .append("\" a>")
          .append(title)
          .append("</A>")
          .append(
          "<PARAM NAME=\"fav\" VALUE=\"")
          .append(type)
          .append(":")
          .append(imgAlt)
          .append("\">")
          .append("\n");
      }

      result.addElement(lines);
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Runs on the worker for action 27.
   */
  private void exportBookmarks()
    throws Exception
  {
    statusItem = new StringItem(AppUtil.getString(ColorPickerListener.textBase + 131), AppUtil.getString(ColorPickerListener.textBase + 132));
    showProgressForm();

    Vector exported = buildExport(AppUtil.entryList);
    // When there is nothing to write, the file listing is reloaded and the job ends.
    if ((exported == null) || (exported.isEmpty()) || (iconIndexes == null) || (iconIndexes.length == 0))
    {
      owner.reload();
      return;
    }

    int size = exported.size();

    statusItem.setText(AppUtil.getString(ColorPickerListener.textBase + 133));
    // The last element is the line array, written to bookmark.htm in the current folder in mode 1.
    Object page = exported.elementAt(size - 1);
    if (!writeData(page, "/" + Browser2.currentPath + "bookmark" + ".htm", 1))
    {
      Browser2.mainCanvas.showWait(false);
      owner.reload();
      return;
    }

    if (exportIcons) {
      // Walks only the byte arrays, that is every element before the last, and writes those with a
      // nonzero number to N.png; writeData skips arrays that are null or empty.
      for (int index = 0; index < size - 1; index++) {
        if (this.cancelled) {
          owner.reload();
          return;
        }

        int iconNumber = this.iconIndexes[index];
        if (iconNumber != 0) {
          statusItem.setText(AppUtil.getString(ColorPickerListener.textBase + 134) + Integer.toString(index + 1) + "/" + Integer.toString(size - 1));

          Object iconData = exported.elementAt(index);
          writeData(iconData, "/" + Browser2.currentPath + iconNumber + ".png", 2);
        }
      }
    }
    Browser2.mainCanvas.hideWait(false);
    owner.listEntries();
  }

  /**
   * Opens the path on the shared file system. Mode 1 encodes every StringBuffer with
   * AppUtil.encodeUtf8 into one byte array that is written in a single call, and any other mode
   * writes the given bytes as they are. It returns false only when writing to the in-memory stream
   * fails.
   */
  private boolean writeData(Object data, String path, int mode)
    throws Exception
  {
    System.gc();
    owner.app.fileSystem.setPath(path);
    if (mode == 1) {
      StringBuffer[] stringBuffers = (StringBuffer[])data;
      int count = stringBuffers.length;

      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);

      for (int index = 0; index < count; index++) {
        // Progress shows i/(count-2) for bookmark lines and no counter for the header and footer.
        statusItem.setText(AppUtil.getString(ColorPickerListener.textBase + 133) + ((index == 0) || (index == count - 1) ? "" : new StringBuffer().append(Integer.toString(index)).append("/").append(count - 2).toString()));

        int charCount = stringBuffers[index].length();
        char[] chars = new char[charCount];
        stringBuffers[index].getChars(0, charCount, chars, 0);
        // Gives AppUtil.encodeUtf8 three bytes of room for each char.
        byte[] bytes = new byte[chars.length * 3];
        int byteCount = AppUtil.encodeUtf8(chars, 0, chars.length, bytes, 0, false);
        try
        {
          dataStream.write(bytes, 0, byteCount);
        }
        catch (IOException e) {
          return false;
        }
      }
      byte[] content = byteStream.toByteArray();
      owner.app.fileSystem.write2(content);
    } else {
      byte[] bytes = (byte[])data;
      if ((bytes != null) && (bytes.length > 0))
        owner.app.fileSystem.write2(bytes);
    }
    return true;
  }

  /**
   * Collects every entry (the limit is Integer.MAX_VALUE) from the active page's stack, resets
   * paging and the check flags, and shows the first page; when nothing is found, no list appears.
   */
  public final void loadEntries()
  {
    entries = Browser2.parseRecords(0, Browser2.mainCanvas.currentPage2.page.rawData.getBytes(), false, 2147483647);
    pageOffset = 0;

    if ((entries != null) && (entries.size() > 0)) {
      selected = new boolean[entries.size()];
      totalCount = entries.size();

      showPage();
    }
  }

  /**
   * Builds a new multiple-choice List (type 2) for rows pageOffset to pageEnd-1; with 60 rows and
   * an offset of 50 it shows rows 50 to 59, titled 51-60/60, and offers prev but not next.
   */
  private void showPage() {
    totalCount = entries.size();
    pageEnd = Math.min(pageOffset + 25, totalCount);

    pageList = new List("", List.MULTIPLE);

    for (int index = pageOffset; index < pageEnd; index++) {
      Object[] entryData = (Object[])entries.elementAt(index);

      String address = ((String)entryData[0]).substring(2);
      String name = (String)entryData[1];

      pageList.append(name + " " + address, null);
    }

    pageList.setTitle(AppUtil.getString(ColorPickerListener.textBase + 136) + (pageOffset + 1) + "-" + pageEnd + "/" + totalCount);

    pageList.addCommand(importCommand);
    pageList.addCommand(backCommand);
    if (pageEnd != totalCount) {
      pageList.addCommand(nextCommand);
    }
    if (pageOffset != 0) {
      pageList.addCommand(prevCommand);
    }
    pageList.setCommandListener(this);
    Browser2.show(pageList);
  }

  /**
   * Maps list row i to entry pageOffset + i, so it must run before pageOffset changes.
   */
  private void saveSelection() {
    for (int index = pageOffset; index < pageEnd; index++) {
      int i = index - pageOffset;
      selected[index] = pageList.isSelected(i);
    }
  }

  /**
   * Turns each checked row into a bookmark with no icon, type 0 and the root folder, appends these
   * to the list and saves it, then drops the flags.
   */
  private void importSelected() {
    Vector vector = new Vector();
    for (int index = 0; index < totalCount; index++)
      if (selected[index]) {
        Object[] entry = new Object[5];
        entry[0] = ((String[])entries.elementAt(index))[0];
        entry[1] = ((String[])entries.elementAt(index))[1];
        entry[2] = null;
        entry[3] = new Byte((byte) 0);
        entry[4] = Browser2.pathSeparator;
        vector.addElement(entry);
      }
    selected = null;
    mergeEntries(vector, true);
    Browser2.mainCanvas.showMessage(AppUtil.getString(18));
  }

  /**
   * Runs on the worker for action 28; only names ending in .htm, in any letter case, are read.
   */
  private void importFile(String fileName)
    throws Exception
  {
    String actualPath = fileName.toLowerCase();
    if (!actualPath.endsWith(".htm")) {
      return;
    }

    statusItem = new StringItem(AppUtil.getString(ColorPickerListener.textBase + 131), AppUtil.getString(ColorPickerListener.textBase + 137));
    showProgressForm(); char[] chars;
    // Mode 1 returns decoded chars, and a missing file ends the job.
    if ((chars = (char[])readFile("/" + Browser2.currentPath + fileName, 1)) == null) return;

    if (cancelled) {
      owner.reload();
      return;
    }

    statusItem.setText(AppUtil.getString(ColorPickerListener.textBase + 132));
    Vector vector;
    if ((vector = parseHtml(chars)) == null) {
      owner.reload();
      return;
    }

    // The parsed entries replace the whole list instead of being added to it, and the cached
    // folder view goes back to the root.
    mergeEntries(vector, false);
    CacheManager.currentFolder = Browser2.pathSeparator;
    CacheManager.cachedList = null;

    Browser2.mainCanvas.hideWait(false);
    Browser2.mainCanvas.showMessage(AppUtil.getString(18));
  }

  /**
   * Reads only paths of at least five characters with no ".." segment, relative to the current
   * folder.
   */
  private byte[] readFileBytes(String path)
    throws Exception
  {
    if ((path != null) && (path.length() >= 5) && isInsideBase(path))
      return (byte[])readFile("/" + Browser2.currentPath + path, 2);
    return null;
  }

  /**
   * Lowercases the path and turns %2e, %2f and %5c into '.', '/' and '\', then splits on both
   * kinds of slash and returns false if any segment is exactly ".."; "a/%2e%2e/b.png" decodes to
   * "a/../b.png" and is rejected.
   */
  private static boolean isInsideBase(String path)
  {
    String lower = path.toLowerCase();
    StringBuffer decoded = new StringBuffer();
    for (int index = 0; index < lower.length(); index++) {
      char c = lower.charAt(index);
      if ((c == '%') && (index + 2 < lower.length())) {
        String code = lower.substring(index + 1, index + 3);
        if (code.equals("2e")) { decoded.append('.'); index += 2; continue; }
        if (code.equals("2f")) { decoded.append('/'); index += 2; continue; }
        if (code.equals("5c")) { decoded.append('\\'); index += 2; continue; }
      }
      decoded.append(c);
    }
    String plain = decoded.toString();
    int start = 0;
    for (int index = 0; index <= plain.length(); index++) {
      if ((index == plain.length()) || (plain.charAt(index) == '/') || (plain.charAt(index) == '\\')) {
        if (plain.substring(start, index).equals("..")) return false;
        start = index + 1;
      }
    }
    return true;
  }

  /**
   * Paths shorter than four characters, and files that do not exist, give null; mode 1 returns
   * decoded chars and any other mode the raw bytes.
   */
  private Object readFile(String path, int mode)
    throws Exception
  {
    if ((path == null) || (path.length() < 4)) return null;
    System.gc();

    owner.app.fileSystem.setPath(path);
    if (!owner.app.fileSystem.exists2())
      return null;
    int size = (int)owner.app.fileSystem.fileSize();
    byte[] bytes = owner.app.fileSystem.readAll();
    if (mode == 1) {
      char[] chars = new char[size];
      AppUtil.decodeChars(bytes, 0, bytes.length, chars, 0);
      return chars;
    }
    return bytes;
  }

  /**
   * Sorts the items over their full range, then makes them the bookmark list.
   */
  public final void importEntries(Vector items)
  {
    Browser2.sortItems(items, 0, items.size());
    mergeEntries(items, false);
    Browser2.mainCanvas.showMessage(AppUtil.getString(18));
  }

  /**
   * With append, the items go after the existing bookmarks; otherwise the given vector itself
   * becomes AppUtil.entryList. Null or empty input changes and saves nothing, and any other input
   * is always saved.
   */
  private static void mergeEntries(Vector items, boolean append)
  {
    if ((items == null) || (items.isEmpty())) return;

    if (AppUtil.entryList == null) {
      AppUtil.entryList = new Vector();
    }

    if (append) {
      int count = items.size();

      for (int index = 0; index < count; index++) {
        Object[] entry = (Object[])items.elementAt(index);

        AppUtil.entryList.addElement(entry);
      }
    } else {
      AppUtil.entryList = items;
    }
    AppUtil.savePending(AppUtil.entryList);
  }

  /**
   * Callers must set statusItem first; this also clears cancelled for the new job.
   */
  private void showProgressForm() {
    Browser2.mainCanvas.showWait(true);

    Form form = new Form(AppUtil.getString(ColorPickerListener.textBase + 130) + "...");
    form.append(statusItem);

    form.addCommand(cancelCommand);
    form.setCommandListener(this);
    cancelled = false;

    Browser2.show(form);
  }

  /**
   * MultiME gets the first chance to handle the command.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (MultiME.previewCommandAction(this, command, displayable)) {
      return;
    }

    if (command == importCommand) {
      saveSelection();
      importSelected();
    } else if ((command == backCommand) || (command == cancelCommand)) {
      if (command == cancelCommand) {
        // Clearing worker lets a new job start, while the running thread only drops in priority
        // and keeps going until it sees the flag.
        cancelled = true;
        stopWorker();
      }
      Browser2.show(Browser2.mainCanvas);
    } else if (command == nextCommand) {
      saveSelection();
      // Checks are saved before the page moves by 25 rows.
      pageOffset += 25;
      showPage();
    } else if (command == prevCommand) {
      saveSelection();
      pageOffset -= 25;
      showPage();
    }
  }

  /**
   * Dispatches on action. A SecurityException shows an alert and other exceptions are ignored. An
   * OutOfMemoryError collects garbage and reruns the whole job until retryCount reaches 3, then
   * reports error 9 on the active page and returns with worker still set.
   */
  public final void run() {
    try {
      if (action == 27)
        exportBookmarks();
      else if (action == 28) {
        importFile(owner.selectedName);
      }
    }
    catch (SecurityException e)
    {
      Browser2.mainCanvas.hideWait(false);
      Browser2.showAlert(AppUtil.getString(ColorPickerListener.textBase + 64), AppUtil.getString(ColorPickerListener.textBase + 103), Browser2.mainCanvas);
    } catch (Exception e) {
      Browser2.mainCanvas.hideWait(false);
      Browser2.showAlert(AppUtil.getString(ColorPickerListener.textBase + 64), e.toString(), Browser2.mainCanvas);
    } catch (OutOfMemoryError e) {
      System.gc();
      if (++retryCount >= 3) {
        if ((Browser2.mainCanvas.currentPage2 != null) && (Browser2.mainCanvas.currentPage2.page != null))
        {
          NetStatus.errorCode = 9;
          Browser2.mainCanvas.currentPage2.page.hasError = true;
        }return;
      }run();
    }

    worker = null;
    Browser2.show(Browser2.mainCanvas);
  }

  /**
   * Only one job runs at a time.
   */
  public final void start(int action) {
    if (worker == null) {
      this.action = action;

      worker = new Thread(this);
      worker.start();
    }
  }

  /**
   * Does not stop the thread; it only lowers its priority and forgets it.
   */
  private void stopWorker() {
    if (worker != null) {
      worker.setPriority(1);
      worker = null;
    }
  }

  /**
   * Repeats the class-load notice from the static initializer.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("dd");
  }

  public static void staticSuperCleaningRoutine() {}
}
