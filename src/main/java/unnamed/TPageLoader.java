/*
 * Lays out pages of a text file into a small ring of off-screen images on one low-priority worker
 * thread, which also runs downloads, text searches and file resets. Callers prepare a request
 * (start offset, URL or search text) and call setTask, which stores a task number and signals the
 * event the worker waits on; the worker runs the task and sets the task back to 0. Every request
 * method first calls cancelAndWait, so only one task runs at a time. Each slot records the file
 * offsets it covers, with -1 for empty, so pages already drawn can be shown again without new
 * layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class TPageLoader implements Runnable
{
  /**
   * Number of usable page slots: starts at the array capacity of 4 and may be lowered by the
   * constructor when memory is short.
   */
  public int slotCount;
  /**
   * File offsets of the first and last byte each slot shows, -1 when the slot is empty; a forward
   * layout fills first from the request and last from the file position afterwards, a backward
   * layout the other way round.
   */
  public int pageFirstLine[];
  public int pageLastLine[];
  public Image pageImages[];
  public Graphics pageGraphics[];
  /**
   * Index of the slot being drawn or shown; requests step it round the ring, wrapping at
   * slotCount.
   */
  public int currentPage;
  /**
   * Search progress from 0 to 70, derived from file position; zeroed when a download, search or
   * clear is started.
   */
  public static int loadProgress;
  /**
   * Zeroed together with loadProgress and fileProgress when a download is started.
   */
  public static int pendingCount;
  public static int fileProgress;
  public static boolean downloadActive;
  /**
   * Start offset for a search; when the search ends it holds the offset of the match, or -1 when
   * nothing was found.
   */
  public int searchOffset;
  public String searchText;
  public TMyFont font;
  public static int linesPerPage;
  private static int lineHeight;
  /**
   * Raised by cancelAndWait and abortLoading to make the worker's loops stop early; lowered again
   * whenever a new task is scheduled.
   */
  private boolean clearRequested;
  private boolean stopRequested;
  /**
   * 0 idle, 1 lay out a page forward, 2 lay out a page backward, 3 download, 4 search, 5 reset the
   * file.
   */
  private int task;
  /**
   * Offset where layout starts: a forward page begins at it and a backward page ends at it.
   */
  public int requestedLine;
  private String downloadUrl;
  private boolean releaseMemory;
  private TMyFile downloadFile;
  /**
   * Indexed by byte value; true for bytes after which a hyphenated break is allowed. Filled by
   * setFont.
   */
  private boolean breakAfter[];
  private int dashWidth;
  private Thread worker;
  /**
   * Bytes read per search step: 4096 when total memory exceeds 300000 bytes, otherwise 512.
   */
  private static int chunkSize;
  private Image scrollBar;
  /**
   * Buffer index where the current line will be cut; fitWords moves it right when it inserts
   * spaces at or before it.
   */
  private int breakPos;
  private TEvent event;

  /**
   * Allocates one image per slot, width rounded by roundUpTo8. From the second image on, if free
   * memory is below 409600 bytes plus 12 bytes per pixel (three 4-byte screens), it collects
   * garbage and checks again, keeping i+1 slots if still short. For 240x320 the limit is 409600 +
   * 921600 = 1331200 bytes.
   */
  public TPageLoader(final int w, final int h) throws Exception {
    this.slotCount = 4;
    this.pageFirstLine = new int[4];
    this.pageLastLine = new int[4];
    this.pageImages = new Image[4];
    this.pageGraphics = new Graphics[4];
    this.currentPage = 0;
    this.breakAfter = new boolean[256];
    hxshared.collectGarbage();
    TPageLoader.chunkSize = ((Runtime.getRuntime().totalMemory() > 300000L) ? 4096 : 512);
    this.event = new TEvent();
    this.clearRequested = false;
    this.stopRequested = false;
    this.task = 0;
    this.downloadUrl = null;
    this.downloadFile = null;
    this.searchOffset = 0;
    this.searchText = null;
    // Allocate page buffers, keeping fewer when memory runs low
    for (int i = 0; i < this.slotCount; ++i) {
      this.pageImages[i] = Image.createImage(hxshared.roundUpTo8(w), h);
      this.pageGraphics[i] = this.pageImages[i].getGraphics();
      if (i >= 1 && Runtime.getRuntime().freeMemory() < 409600 + w * h * 4 * 3) {
        System.gc();
        if (Runtime.getRuntime().freeMemory() < 409600 + w * h * 4 * 3) {
          this.slotCount = i + 1;
          break;
        }
      }
    }
    this.scrollBar = hxshared.loadImage("resource:res/sb.png");
    this.clearPageLines();
    (this.worker = new Thread(this)).start();
    this.worker.setPriority(1);
  }
  
  /**
   * The task is stored before the signal so the woken worker reads the new value; run calls this
   * with 0 to mark itself idle, which cancelAndWait and isIdle poll.
   */
  private void setTask(final int task) {
    this.task = task;
    this.event.signal();
  }
  
  public void clearPageLines() {
    for (int i = 0; i < this.slotCount; ++i) {
      this.pageFirstLine[i] = -1;
      this.pageLastLine[i] = -1;
    }
  }
  
  /**
   * Usable height is screen height plus 1 plus line spacing, less the status bar and one pixel
   * when statusBarSide is non-zero, less one pixel for the top bar; the line count rounds down.
   * Height 320, spacing 2, font height 14, no bars: 323 / 16 gives 20 lines.
   */
  private final void updateLayout() {
    int height = Displayable1.height + 1 + Displayable1.fontSpacing;
    if (Displayable1.statusBarSide != 0) {
      height -= TStatusBar.height + 1;
    }
    if (Displayable1.topBarVisible) {
      --height;
    }
    TPageLoader.lineHeight = this.font.height + Displayable1.fontSpacing;
    TPageLoader.linesPerPage = height / TPageLoader.lineHeight;
  }
  
  /**
   * A null font keeps the current one. Characters of resource string 98 below 0x80, or any
   * character when the font has no extra code page table, mark breakAfter at their own code;
   * higher characters are looked up among the table's 128 entries and mark entry index plus 128,
   * and unmatched ones are ignored. Layout and all slots are then reset, as character widths may
   * have changed.
   */
  public void setFont(final TMyFont f) {
    if (f != null) {
      this.font = f;
    }
    this.dashWidth = this.font.charWidth((byte)45);
    for (int i = 0; i < 256; ++i) {
      this.breakAfter[i] = false;
    }
    byte[] table2 = null;
    if (this.font.codePage > 0) {
      table2 = TCPMan.extraTables[this.font.codePage - 1];
    }
    final int len = Common.resourceStrings[98].length();
    for (int i = 0; i < len; ++i) {
      final char ch = Common.resourceStrings[98].charAt(i);
      if (ch >= '\u0080' && table2 != null) {
        // Map the character to its byte in the font's code page
        for (int j = 0; j < 128; ++j) {
          if ((table2[j] & 0xFF) == ch) {
            this.breakAfter[j + 128] = true;
            break;
          }
        }
      }
      else {
        this.breakAfter[ch] = true;
      }
    }
    this.updateLayout();
    this.clearPageLines();
  }
  
  public void clearFont() {
    this.font = null;
    hxshared.collectGarbage();
  }
  
  /**
   * Returns true when a forward layout from line is already pending or has been scheduled, false
   * when a slot already starts at line; findSlot then made it current and nothing is drawn. -2 as
   * last offset leaves only the first-offset test able to match. A new layout takes the next slot
   * in the ring, overwriting whatever it held.
   */
  public boolean requestForward(final int line) {
    if (this.task == 1 && this.requestedLine == line && !this.clearRequested) {
      return true;
    }
    this.cancelAndWait();
    if (this.findSlot(line, -2)) {
      return false;
    }
    if (++this.currentPage == this.slotCount) {
      this.currentPage = 0;
    }
    this.requestedLine = line;
    this.clearRequested = false;
    this.setTask(1);
    return true;
  }
  
  /**
   * Mirror of requestForward: matches a slot ending at line and steps the ring backward for a new
   * layout.
   */
  public boolean requestBackward(final int line) {
    if (this.task == 2 && this.requestedLine == line && !this.clearRequested) {
      return true;
    }
    this.cancelAndWait();
    if (this.findSlot(-2, line)) {
      return false;
    }
    if (--this.currentPage < 0) {
      this.currentPage = this.slotCount - 1;
    }
    this.requestedLine = line;
    this.clearRequested = false;
    this.setTask(2);
    return true;
  }
  
  /**
   * Resets the static progress counters before the worker starts the download so the display does
   * not show values from an earlier run.
   */
  public void startDownload(final String url, final TMyFile file, final boolean releaseMemory) {
    this.cancelAndWait();
    TPageLoader.fileProgress = (TPageLoader.pendingCount = (TPageLoader.loadProgress = 0));
    TPageLoader.downloadActive = true;
    this.downloadUrl = url;
    this.releaseMemory = releaseMemory;
    this.downloadFile = file;
    this.clearRequested = false;
    this.setTask(3);
  }
  
  public void startSearch(final String txt, final int firstOffset) {
    this.cancelAndWait();
    TPageLoader.loadProgress = 0;
    this.searchOffset = firstOffset;
    this.searchText = txt;
    this.clearRequested = false;
    this.setTask(4);
  }
  
  /**
   * Schedules task 5, which resets the current file on the worker thread.
   */
  public void requestClear() {
    this.cancelAndWait();
    TPageLoader.loadProgress = 0;
    this.clearRequested = false;
    this.setTask(5);
  }
  
  /**
   * Raises both cancel flags and cancels the current file, then polls every 50 ms until the worker
   * returns to task 0; exceptions end the wait silently. Only the worker sets the task back to 0,
   * so a call made from the worker while a task is set would never return.
   */
  public void cancelAndWait() {
    this.clearRequested = true;
    TDownloader.cancelled = true;
    try {
      if (Displayable1.currentFile != null) {
        Displayable1.currentFile.cancel();
      }
      while (this.task != 0) {
        Thread.currentThread();
        Thread.sleep(50L);
      }
    }
    catch (Exception ex) {}
  }
  
  /**
   * Unlike cancelAndWait it returns at once and leaves the download flag and task alone.
   */
  public void abortLoading() {
    this.clearRequested = true;
    Displayable1.currentFile.cancel();
  }
  
  /**
   * Integer percent of file size, 100 for an empty file; 2500 of 10000 gives 25.
   */
  private int percentOf(final int pos) {
    synchronized (Displayable1.currentFile) {
      if (Displayable1.currentFile.size > 0) {
        return pos * 100 / Displayable1.currentFile.size;
      }
      return 100;
    }
  }
  
  // Widens a justified line by inserting extra spaces; returns how many were inserted
  private int fitWords(final byte[] data, int lineEnd, int lineLen, final int maxWidth, final int spaceW) {
    // Measures the line, drops trailing spaces from the width, then walks to the next space after
    // a word and shifts the buffer right by one byte from there through lineLen, widening that
    // gap, until one more space would pass maxWidth or the buffer reaches 95 bytes. Reaching the
    // line end restarts at the first non-space; the third restart stops the loop, so a line
    // without gaps ends. Width 80, space 5, limit 100 gives 4 inserted spaces.
    int width = this.font.measureBytes(data, lineEnd);
    int added = 0;
    while (lineEnd > 0 && data[lineEnd - 1] == 32) {
      --lineEnd;
      width -= spaceW;
    }
    int start;
    for (start = 0; start < lineEnd && data[start] == 32; ++start) {}
    final int savedStart = start;
    int attempts = 0;
    while (width + spaceW <= maxWidth && lineLen < 95) {
      while (start < lineEnd && data[start] != 32) {
        ++start;
      }
      if (start == lineEnd) {
        if (++attempts == 3) {
          break;
        }
        start = savedStart;
      }
      else {
        final int toMove = lineLen - start + 1;
        if (toMove > 0) {
          System.arraycopy(data, start, data, start + 1, toMove);
        }
        ++lineEnd;
        ++lineLen;
        ++added;
        if (start <= this.breakPos) {
          ++this.breakPos;
        }
        while (start < lineEnd && data[start] == 32) {
          ++start;
        }
        if (start >= lineEnd) {
          start = savedStart;
        }
        width += spaceW;
      }
    }
    return added;
  }
  
  /**
   * Paints alternating background and band stripes, one per text line, each lineHeight+1 tall so
   * neighbours overlap by a pixel; it starts below a top status bar, and the first stripe steps
   * one extra pixel with the top bar to match the text's topOffset.
   */
  private void drawBackground(final Graphics g) {
    g.setClip(0, 0, Displayable1.width, Displayable1.height);
    int y = 0;
    if (Displayable1.statusBarSide == 1) {
      y += TStatusBar.height;
    }
    int pass = 0;
    while (y < Displayable1.height) {
      if ((pass & 0x1) == 0x0) {
        g.setColor(hxshared.intPalette[Displayable1.backgroundColorIndex]);
      }
      else {
        g.setColor(hxshared.intPalette[Displayable1.bandColorIndex]);
      }
      g.fillRect(0, y, Displayable1.width, TPageLoader.lineHeight + 1);
      y += TPageLoader.lineHeight;
      if (pass == 0 && Displayable1.topBarVisible) {
        ++y;
      }
      ++pass;
    }
  }
  
  @Override
  public void run() {
    // One line of raw bytes at a time; the fits test stops at index 95 and fitWords at 95 bytes,
    // leaving room for inserted spaces. The two break kinds (0 plain, 1 hyphen with a drawn dash)
    // live outside the loop and carry over between pages.
    byte[] line = new byte[100];
    int lastBreakKind = 0;
    int prevBreakKind = 0;
    while (!this.stopRequested) {
      try {
        MIDlet1.displayable.notifyEvents();
        this.event.awaitSignal(Integer.MAX_VALUE);
        switch (this.task) {
          case 1:
          case 2: {
            // Lay out one page of text into the current slot
            if (this.requestedLine >= Displayable1.currentFile.size) {
              this.requestedLine = Displayable1.currentFile.size;
            }
            Displayable1.currentFile.seek(this.requestedLine);
            int line2 = 0;
            int xPos = 0;
            this.breakPos = 0;
            int lastBreakPos = 0;
            int lineWidth = 0;
            // A space width below zero is replaced by 1.
            int spaceWidth = this.font.charWidth((byte)32);
            if (spaceWidth < 0) {
              spaceWidth = 1;
            }
            int margin = 0;
            // The 3-pixel margin on narrow screens leaves room for the 2-pixel scroll bar drawn at
            // the right edge.
            if (Displayable1.narrowScreen) {
              margin = 3;
            }
            int darkX = 0;
            if (Displayable1.leftIndent) {
              darkX = 1;
            }
            int topOffset = 0;
            if (Displayable1.topBarVisible) {
              topOffset = 1;
            }
            if (Displayable1.statusBarSide == 1) {
              topOffset += TStatusBar.height + 1;
            }
            final int maxWidth = Displayable1.width - margin - darkX;
            int crState = 0;
            boolean lastWasSpace = false;
            boolean pageBreak = false;
            boolean atEof = false;
            boolean inCR = false;
            final boolean forward = this.task == 1;
            boolean foundCR = false;
            boolean afterLF = false;
            // Stripes are used only for font type 0 with distinct colours and no inversion;
            // otherwise the slot is filled with the font's background.
            if (this.font.type == 0 && !Displayable1.invertColors && Displayable1.backgroundColorIndex != Displayable1.bandColorIndex) {
              this.drawBackground(this.pageGraphics[this.currentPage]);
            }
            else {
              hxshared.fillImage(this.pageImages[this.currentPage], this.pageGraphics[this.currentPage], this.font.background);
            }
            this.pageGraphics[this.currentPage].setClip(0, 0, Displayable1.width, Displayable1.height);
            // A forward request exactly at end of file draws the text EOF instead of content.
            if (Displayable1.currentFile.size == this.requestedLine && this.task == 1) {
              this.font.drawString(this.pageGraphics[this.currentPage], 0, topOffset, "EOF");
            }
            else {
              // Reads one byte per pass into line[xPos]; stops when the page is full, on cancel,
              // on a form feed or at end of data.
              while (line2 < TPageLoader.linesPerPage && !this.clearRequested && !pageBreak && !atEof) {
                if (forward) {
                  // A line ended by a hard break starts the next one with an inserted space,
                  // giving an indent.
                  if (foundCR) {
                    line[xPos++] = 32;
                    foundCR = false;
                    lineWidth += this.font.charWidth((byte)32);
                  }
                  atEof = !Displayable1.currentFile.readInto(line, xPos);
                }
                else {
                  atEof = !Displayable1.currentFile.readPrevious(line, xPos);
                  // Read backward, a CR LF pair comes LF first: the CR after its LF is dropped (a 0
                  // is skipped), so the pair ends one line as it does read forward.
                  if (line[xPos] == 13 && afterLF) {
                    line[xPos] = 0;
                  }
                  afterLF = line[xPos] == 10;
                }
                if (atEof) {
                  continue;
                }
                boolean skipChar = false;
                boolean countCR = true;
                // A CR right after '-' joins the lines: the dash becomes LF and is skipped.
                // Without hyphenation the previous break point is restored; with it a hyphen break
                // is recorded there, so a dash is drawn if the line is cut at that point.
                if (Displayable1.joinHyphenated && line[xPos] == 13 && xPos >= 1 && line[xPos - 1] == 45) {
                  // Hyphen at the end of a source line: join the two lines
                  --xPos;
                  line[xPos] = 10;
                  if (!Displayable1.hyphenation) {
                    this.breakPos = lastBreakPos;
                    lastBreakKind = prevBreakKind;
                  }
                  else {
                    lastBreakPos = this.breakPos;
                    prevBreakKind = lastBreakKind;
                    this.breakPos = xPos;
                    lastBreakKind = 1;
                  }
                }
                else if (line[xPos] == 10 && !inCR) {
                  line[xPos] = 13;
                  countCR = false;
                }
                if (line[xPos] == 10 || line[xPos] == 0) {
                  skipChar = true;
                }
                else if (line[xPos] == 12) {
                  pageBreak = true;
                  line[xPos] = 13;
                }
                else if (line[xPos] == 9) {
                  line[xPos] = 32;
                  crState = 0;
                }
                else if (line[xPos] == 13) {
                  inCR = countCR;
                  if (Displayable1.wordWrap && xPos > 1 && line[xPos - 1] == 46 && (line[xPos - 2] < 46 || line[xPos - 2] > 57)) {
                    foundCR = true;
                    skipChar = false;
                  }
                  else if (Displayable1.joinLines) {
                    if (crState == 0) {
                      line[xPos] = 32;
                      crState = 1;
                    }
                    else if (crState == 1) {
                      crState = 2;
                      if (Displayable1.wordWrap) {
                        foundCR = true;
                      }
                    }
                    else {
                      skipChar = true;
                    }
                  }
                  else if (Displayable1.wordWrap) {
                    foundCR = true;
                  }
                }
                else {
                  if (line[xPos] != 32) {
                    crState = 0;
                  }
                  inCR = false;
                }
                // With word wrap, a space after such a sentence-ending period also becomes a line
                // break.
                if (Displayable1.wordWrap && line[xPos] == 32 && xPos > 1 && line[xPos - 1] == 46 && (line[xPos - 2] < 46 || line[xPos - 2] > 57)) {
                  line[xPos] = 13;
                  foundCR = true;
                  skipChar = false;
                }
                if (!skipChar) {
                  // Collapsing drops a space at the line start and any space following another
                  // space.
                  if (Displayable1.collapseSpaces && line[xPos] == 32) {
                    if (xPos == 0) {
                      skipChar = true;
                    }
                    else if (lastWasSpace) {
                      skipChar = true;
                    }
                    else {
                      lastWasSpace = true;
                    }
                  }
                  else {
                    lastWasSpace = false;
                  }
                }
                if (!skipChar) {
                  // A hyphen break is recorded after a breakAfter byte that follows a non-space,
                  // but only while the dash still fits.
                  if (Displayable1.hyphenation && xPos > 1) {
                    final int prev = line[xPos - 1] & 0xFF;
                    if (this.breakAfter[prev]) {
                      if (line[xPos - 2] != 32) {
                        if (lineWidth < maxWidth - this.dashWidth) {
                          lastBreakPos = this.breakPos;
                          prevBreakKind = lastBreakKind;
                          this.breakPos = xPos;
                          lastBreakKind = 1;
                        }
                      }
                    }
                  }
                  // Spaces and CRs are break points at their own index. Reading backward the
                  // buffer holds text in reverse, so the punctuation breaks are taken at the
                  // punctuation itself; forward they are taken one byte after it (below), keeping
                  // the mark on its line.
                  if (line[xPos] == 32 || line[xPos] == 13 || (!forward && (line[xPos] == 46 || line[xPos] == 44 || line[xPos] == 45 || line[xPos] == 63))) {
                    lastBreakPos = this.breakPos;
                    prevBreakKind = lastBreakKind;
                    this.breakPos = xPos;
                    lastBreakKind = 0;
                  }
                  lineWidth += this.font.charWidth(line[xPos]);
                  // The byte fits when the index is at most 95, the width is within maxWidth and
                  // it is not a CR.
                  if (xPos <= 95 && lineWidth <= maxWidth && line[xPos] != 13) {
                    if (forward && (line[xPos] == 46 || line[xPos] == 44 || line[xPos] == 45 || line[xPos] == 63)) {
                      lastBreakPos = this.breakPos;
                      prevBreakKind = lastBreakKind;
                      this.breakPos = xPos + 1;
                      lastBreakKind = 0;
                    }
                    ++xPos;
                    continue;
                  }
                  // Line is full: draw it up to the last break position
                  int wr;
                  // Without any break point the line is cut at the current byte, splitting a word
                  // too long for a line.
                  if (this.breakPos > 0) {
                    wr = this.breakPos;
                  }
                  else {
                    wr = xPos;
                    this.breakPos = wr;
                  }
                  int xx = darkX;
                  // In this mode text is right-aligned: x starts at the right edge less the margin
                  // and moves left by the measured width.
                  if (Displayable1.fileFound) {
                    xx = Displayable1.width - margin - 1;
                  }
                  if (forward) {
                    final int yy = line2 * TPageLoader.lineHeight + topOffset;
                    // A forward hyphen break puts '-' at the cut for drawing and restores the byte
                    // afterwards; justification is skipped when the line ended at a hard break.
                    if (this.breakPos > 0 && lastBreakKind != 0) {
                      final byte k = line[wr];
                      line[wr] = 45;
                      if (Displayable1.justify && !foundCR) {
                        final int added2 = this.fitWords(line, wr + 1, xPos, maxWidth, spaceWidth);
                        wr += added2;
                        xPos += added2;
                      }
                      if (Displayable1.fileFound) {
                        xx -= this.font.measureBytes(line, wr + 1);
                      }
                      this.font.drawBytes(this.pageGraphics[this.currentPage], xx, yy, line, 0, wr + 1, false, Displayable1.fileFound);
                      line[wr] = k;
                    }
                    else {
                      if (Displayable1.justify && !foundCR) {
                        final int added2 = this.fitWords(line, wr, xPos, maxWidth, spaceWidth);
                        wr += added2;
                        xPos += added2;
                      }
                      if (Displayable1.fileFound) {
                        xx -= this.font.measureBytes(line, wr);
                      }
                      this.font.drawBytes(this.pageGraphics[this.currentPage], xx, yy, line, 0, wr, false, Displayable1.fileFound);
                    }
                  }
                  else {
                    // Backward lines fill the page from the bottom up: with 20 lines, the first
                    // line laid out goes to row 19.
                    final int yy = (TPageLoader.linesPerPage - line2 - 1) * TPageLoader.lineHeight + topOffset;
                    if (this.breakPos > 0 && lastBreakKind != 0) {
                      if (Displayable1.fileFound) {
                        xx -= this.font.measureBytes(line, wr + 1);
                      }
                      this.font.drawBytes(this.pageGraphics[this.currentPage], xx, yy, line, 0, wr + 1, true, Displayable1.fileFound);
                      // The dash stays in the buffer and becomes the first byte of the next line
                      // up, which in reversed text is its end.
                      line[wr] = 45;
                    }
                    else {
                      if (wr > 0 && line[wr - 1] == 32) {
                        --wr;
                      }
                      if (Displayable1.fileFound) {
                        xx -= this.font.measureBytes(line, wr);
                      }
                      this.font.drawBytes(this.pageGraphics[this.currentPage], xx, yy, line, 0, wr, true, Displayable1.fileFound);
                    }
                  }
                  // A space or CR at the cut is consumed instead of starting the next line.
                  if (line[this.breakPos] == 32 || line[this.breakPos] == 13) {
                    ++this.breakPos;
                  }
                  // Move the rest of the buffer to the start of the next line
                  xPos = xPos + 1 - this.breakPos;
                  if (xPos > 0) {
                    System.arraycopy(line, this.breakPos, line, 0, xPos);
                  }
                  ++line2;
                  lineWidth = this.font.measureBytes(line, xPos);
                  this.breakPos = 0;
                  lastBreakPos = 0;
                  lastWasSpace = false;
                }
              }
            }
            if (!this.clearRequested) {
              // A short page draws its partial last line; a full page or form feed returns the
              // undrawn buffered bytes to the file by seeking, so the next page reads them again.
              if (line2 < TPageLoader.linesPerPage && !pageBreak) {
                final int curLine = (this.task == 1) ? line2 : (TPageLoader.linesPerPage - line2 - 1);
                int xx2 = darkX;
                if (Displayable1.fileFound) {
                  xx2 = Displayable1.width - margin - this.font.measureBytes(line, xPos) - 1;
                }
                this.font.drawBytes(this.pageGraphics[this.currentPage], xx2, curLine * TPageLoader.lineHeight + topOffset, line, 0, xPos, !forward, Displayable1.fileFound);
              }
              else if (forward) {
                // Unused buffered bytes are read again for the next page
                Displayable1.currentFile.seek(Displayable1.currentFile.getPosition() - xPos);
              }
              else {
                Displayable1.currentFile.seek(Displayable1.currentFile.getPosition() + xPos);
              }
              // Tiles the scroll bar image every 32 pixels down a 2-pixel column and draws a
              // 6-pixel marker at percent*(h-5)/100; at 50 percent with h 300 it sits at 147.
              if (Displayable1.narrowScreen) {
                final Graphics g = this.pageGraphics[this.currentPage];
                final int h = Displayable1.height - ((Displayable1.statusBarSide == 0) ? 0 : TStatusBar.height);
                final int o = (Displayable1.statusBarSide == 1) ? TStatusBar.height : 0;
                g.setClip(Displayable1.width - 2, o, 2, h);
                g.translate(Displayable1.width - 2, o);
                for (int k2 = 0; k2 < h; k2 += 32) {
                  g.drawImage(this.scrollBar, 0, k2, 0);
                }
                final int k = this.percentOf(this.requestedLine) * (h - 5) / 100;
                g.setGrayScale(Common.highlightColor());
                g.setStrokeStyle(0);
                g.drawLine(0, 0, 2, 0);
                g.drawLine(0, h - 1, 2, h - 1);
                g.drawLine(0, k, 0, k + 5);
                g.drawLine(1, k, 1, k + 5);
                g.setGrayScale(Common.inverseColor());
                g.drawLine(0, k - 1, 2, k - 1);
                g.drawLine(0, k + 6, 2, k + 6);
                g.translate(-(Displayable1.width - 2), -o);
              }
              // The slot's range is recorded only for an uncancelled layout; a cancelled one
              // leaves the slot empty.
              if (forward) {
                this.pageFirstLine[this.currentPage] = this.requestedLine;
                this.pageLastLine[this.currentPage] = Displayable1.currentFile.getPosition();
              }
              else {
                this.pageLastLine[this.currentPage] = this.requestedLine;
                this.pageFirstLine[this.currentPage] = Displayable1.currentFile.getPosition();
              }
            }
            else {
              this.pageFirstLine[this.currentPage] = -1;
              this.pageLastLine[this.currentPage] = -1;
            }
            // Paging back reached the start: lay out the first page forward
            if (this.task == 2 && this.pageFirstLine[this.currentPage] == 0) {
              this.setTask(1);
              this.requestedLine = 0;
              continue;
            }
            this.setTask(0);
            continue;
          }
          case 3: {
            // Runs on the worker and blocks until the download returns; references are then
            // released.
            TDownloader.download(this.downloadUrl, this.downloadFile, this.releaseMemory);
            this.downloadUrl = null;
            this.downloadFile = null;
            this.setTask(0);
            continue;
          }
          case 4: {
            if (this.searchText == null) {
              continue;
            }
            // The search text is normalized; the start offset is clamped to 0 through size-1.
            this.searchText = MIDlet1.textCodec.normalize(this.searchText);
            if (this.searchOffset < 0) {
              this.searchOffset = 0;
            }
            if (this.searchOffset > Displayable1.currentFile.size - 1) {
              this.searchOffset = Displayable1.currentFile.size - 1;
            }
            Displayable1.currentFile.seek(this.searchOffset);
            hxshared.collectGarbage();
            final byte[] data2 = new byte[TPageLoader.chunkSize];
            int len = 0;
            String buffer = "";
            boolean found = false;
            final int searchLen = this.searchText.length();
            while (!Displayable1.currentFile.isAtEnd() && !this.clearRequested) {
              int startPos;
              // The first chunk is decoded whole; later chunks are prefixed with the last
              // searchLen-1 characters. Offsets are computed as one character per byte: with
              // searchLen 5 and position 4096, the buffer starts at 4092.
              if (len == 0) {
                startPos = Displayable1.currentFile.getPosition();
                len = Displayable1.currentFile.read(data2, 0, TPageLoader.chunkSize);
                buffer = MIDlet1.textCodec.decodeString(1, false, this.font.codePage, data2, 0, len, false);
              }
              else {
                // Keep the tail of the previous chunk so matches across chunks are found
                startPos = Displayable1.currentFile.getPosition() - (searchLen - 1);
                len = Displayable1.currentFile.read(data2, 0, TPageLoader.chunkSize);
                buffer = buffer.substring(buffer.length() - (searchLen - 1), buffer.length()) + MIDlet1.textCodec.decodeString(1, false, this.font.codePage, data2, 0, len, false);
              }
              int pos = buffer.indexOf(this.searchText);
              if (pos >= 0) {
                found = true;
                this.searchOffset = startPos + pos;
                break;
              }
              if (Displayable1.currentFile.size > 0) {
                // Search progress runs to 70 percent of the file position.
                TPageLoader.loadProgress = Displayable1.currentFile.getPosition() * 70 / Displayable1.currentFile.size;
              }
              else {
                TPageLoader.loadProgress = 0;
              }
            }
            // Not found or cancelled both yield -1.
            if (!found) {
              this.searchOffset = -1;
            }
            this.searchText = null;
            this.setTask(0);
            continue;
          }
          case 5: {
            Displayable1.currentFile.reset();
            this.setTask(0);
            continue;
          }
          default:
            continue;
        }
      }
      catch (Exception e) {
        // Any failure marks the worker idle so waiting callers return.
        e.printStackTrace();
        this.setTask(0);
      }
    }
  }
  
  /**
   * Wakes the waiting worker with the stop flag set and waits for the thread to end.
   */
  public void shutdown() {
    this.cancelAndWait();
    this.stopRequested = true;
    try {
      this.event.signal();
      this.worker.join();
    }
    catch (Exception ex) {}
  }
  
  /**
   * Makes current the first slot starting at firstLine, or ending at lastLine with a non-empty
   * range; equal ends exclude empty slots marked -1/-1.
   */
  private boolean findSlot(final int firstLine, final int lastLine) {
    for (byte i = 0; i < this.slotCount; ++i) {
      if (this.pageFirstLine[i] == firstLine || (this.pageLastLine[i] == lastLine && this.pageFirstLine[i] != this.pageLastLine[i])) {
        this.currentPage = i;
        return true;
      }
    }
    return false;
  }
  
  /**
   * Selects the slot starting at firstLine if any, then empties the slot before it in the ring and
   * returns its index; with no match it steps back from the current slot.
   */
  public int releasePage(final int firstLine) {
    this.cancelAndWait();
    this.findSlot(firstLine, -2);
    if (--this.currentPage < 0) {
      this.currentPage = this.slotCount - 1;
    }
    this.pageFirstLine[this.currentPage] = -1;
    this.pageLastLine[this.currentPage] = -1;
    return this.currentPage;
  }
  
  public final boolean isIdle() {
    return this.task == 0;
  }
  
  /**
   * Old images are released before new ones are made at full screen size; layout and slot ranges
   * are then reset.
   */
  public final void recreatePageImages() {
    this.cancelAndWait();
    for (int i = 0; i < this.slotCount; ++i) {
      this.pageImages[i] = null;
      this.pageGraphics[i] = null;
    }
    for (int i = 0; i < this.slotCount; ++i) {
      this.pageImages[i] = Image.createImage(Displayable1.width, Displayable1.height);
      this.pageGraphics[i] = this.pageImages[i].getGraphics();
    }
    this.updateLayout();
    this.clearPageLines();
  }
  
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("TPageLoader");
  }
  
  /**
   * Resets every static field to its initial value.
   */
  public static void staticSuperCleaningRoutine() {
    TPageLoader.lineHeight = 0;
    TPageLoader.linesPerPage = 0;
    TPageLoader.chunkSize = 0;
    TPageLoader.loadProgress = 0;
    TPageLoader.downloadActive = false;
    TPageLoader.pendingCount = 0;
    TPageLoader.fileProgress = 0;
  }
  
  static {
    MultiME.classLoaded("TPageLoader");
  }
}
