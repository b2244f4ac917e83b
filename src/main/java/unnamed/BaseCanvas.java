/*
 * Draws the canvas chrome around the page body: a strip of numbered page cells with scroll arrows,
 * a row of numbered tabs for the page stack, and a footer holding soft-key labels, a caption and a
 * download progress bar with status text. selectNext and selectPrevious move the 1-based selection
 * currentPage3 and the window start firstVisible. Both rely on visibleCount, which is only
 * recomputed when paintPages runs, so the strip must have been painted before scrolling behaves.
 * updateSelection then saves or drops the current entry and opens the newly selected one. The
 * remaining methods narrow repaints to the body, the footer or a clamped region.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;
import multime.misc.PublicKeys;

public class BaseCanvas extends Canvas
  implements CommandListener, Runnable, PublicKeys
{
  public Page curPage;
  public boolean finished = false;
  public static boolean debugMode;
  public static boolean dirty;
  private Sprite cursorSprite;
  public static boolean privateMode;
  public boolean busy;
  public static SoftKey homeButton;
  public static Command backCommand;
  public static Command forwardCommand;
  public static Command exitCommand;
  public static Command selectCommand;
  public static Command stopCommand;
  public boolean fullRepaint;
  public static int[] keyCodes;
  private TextBox addressBox;
  /**
   * One-shot flag set when the page list is found empty; the next paintPages that draws the
   * selected cell opens that entry and clears it.
   */
  private boolean inputActive;
  public AppUtil activePage;
  public static boolean dialogShown;
  public static boolean keyLocked;
  public AppUtil currentPage2;
  public AppUtil[] pageStack;
  public int activeViewIndex;
  public boolean hasTabs;
  /**
   * Whether the page strip is shown; paintPages clears it when the list is empty, and repaintBody
   * reserves a topMargin row for it while set.
   */
  public boolean busy4 = false;
  /**
   * Number of gradient rows drawn at the bottom of the footer, each taking its colour from
   * barColors by row index.
   */
  private int barSize;
  /**
   * 1-based number of the selected page; openEntry receives currentPage3 - 1.
   */
  public int currentPage3 = 1;
  /**
   * 1-based page number shown in the leftmost visible cell.
   */
  public int firstVisible = 1;
  public int visibleCount = 0;
  public boolean hasOverlay;
  public boolean scrolling;
  public boolean pending;
  public int footerHeight;
  public static boolean locked;
  /**
   * Height of the header, the tab row and the page strip; barColors needs at least this many
   * entries.
   */
  public int topMargin;
  public static boolean showHeader;
  private StringBuffer statusBuffer;
  public String caption;
  public static SoftKey backAction;
  public static SoftKey aboutMenu;
  public static SoftKey boldFont;
  private SoftKey currentScreen;
  private SoftKey lastMenu;
  private Vector autoRefreshPages;
  public static Font titleFont;
  public static Font smallFont;
  public static int[] barColors;
  public static int[] colorTable2;
  public static boolean compact;
  public static int dotCount;
  private Image arrowImage = null; private Image arrowDown = null; private Image arrowLeft = null; private Image arrowRight = null;
  public boolean keyboardMode;

  /**
   * The list comes from pageStack[activeViewIndex], while selection and opening work on
   * currentPage2.
   */
  private void paintPages(Graphics graphics)
  {
    Vector pages = getList(pageStack[activeViewIndex]);
    if ((pages == null) || (pages.size() == 0))
    {
      busy4 = false;
      inputActive = true;
      currentPage2.pagesVisible = false;
      resetTopOffset();
      repaint();
      return;
    }
    int top = currentPage2.tabBarTop;
    int width = getRotatedWidth();
    // Vertical gradient, one barColors entry per pixel row of the strip.
    for (int y = top; y < top + topMargin; y++)
    {
      graphics.setColor(barColors[(y - top)]);
      graphics.drawLine(0, y, width, y);
    }
    int centerY = top + topMargin / 2;
    int count = pages.size();

    if (currentPage3 > count)
      currentPage3 = count;
    top++;
    // Cells are sized for two titleFont digits plus 2 pixels, although numbers are drawn in
    // smallFont.
    int cellWidth = stringWidth(titleFont, "00", true) + 2;
    int cellHeight = topMargin - 2;
    // Images load lazily once. arrowImage is required because its width sizes the layout; the
    // other three may be null and are then simply not drawn.
    if (arrowImage == null)
      arrowImage = Image.createImage(AppUtil.arrowData, 0, AppUtil.arrowData.length);
    if (arrowDown == null)
      arrowDown = AppUtil.loadImage("/eb.png");
    if (arrowLeft == null)
      arrowLeft = AppUtil.loadImage("/fixed.png");
    if (arrowRight == null)
      arrowRight = AppUtil.loadImage("/fixed_g.png");
    // Example: width 176, arrow width 5, cellWidth 14 gives (176 - 2 - 10 - 2) / 14 = 11 cells.
    visibleCount = ((width - 2 - arrowImage.getWidth() * 2 - 2) / cellWidth);

    // Anchor 6 is LEFT|VCENTER; this arrow appears only when the window is scrolled past page 1.
    if ((firstVisible > 1) && (arrowDown != null)) {
      graphics.drawImage(arrowDown, 2, centerY, 6);
    }

    // Centers the cells between the two arrows; with the numbers above, (176 - 154 - 10 - 4) / 2 +
    // 2 + 5 = 11.
    int startX = (width - visibleCount * cellWidth - arrowImage.getWidth() * 2 - 4) / 2 + 2 + arrowImage.getWidth();
    // Stops early when the list ends before the window is full.
    for (int i = 0; (i < visibleCount) && (firstVisible + i <= count); i++)
    {
      int x = startX + i * cellWidth;
      boolean selected = firstVisible + i == currentPage3;
      if (selected)
      {
        graphics.setColor(colorTable2[43]);
        graphics.fillRect(x, top, cellWidth, cellHeight);
        graphics.setColor(colorTable2[39]);
        graphics.drawLine(x, top, x, top + cellHeight);
        graphics.drawLine(x, top, x + cellWidth, top);
        graphics.setColor(colorTable2[41]);
        graphics.drawLine(x + cellWidth, top, x + cellWidth, top + cellHeight);
      } else {
        // the cell right of the selected one shares its lighter border
        graphics.setColor((i > 0) && (firstVisible + i - currentPage3 != 1) ? colorTable2[40] : colorTable2[41]);
        graphics.drawLine(x, top, x, top + cellHeight);
        graphics.setColor(colorTable2[41]);
        graphics.drawLine(x, top, x + cellWidth, top);
        graphics.setColor(colorTable2[40]);
        graphics.drawLine(x + cellWidth, top, x + cellWidth, top + cellHeight);
      }
      graphics.setColor(selected ? colorTable2[39] : colorTable2[40]);
      // Anchor 17 is TOP|HCENTER, centering the page number in its cell.
      drawText(graphics, smallFont, Integer.toString(firstVisible + i), x + cellWidth / 2, top + 2, 17, 0, true);
      // Equivalent to !dialogShown || !keyLocked.
      if ((!dialogShown) || ((dialogShown) && (!keyLocked)))
      {
        // Pages already in history get a marker at the cell's right edge (anchor 10,
        // RIGHT|VCENTER), with a different image for the selected cell.
        if ((isInHistory(currentPage2, getEntry(currentPage2, firstVisible + i - 1))) && (arrowLeft != null) && (arrowRight != null))
          graphics.drawImage(selected ? arrowLeft : arrowRight, x + cellWidth, top + 3, 10);

      }

      // Opening happens from inside paint, and only once, because the flag is cleared first.
      if ((selected) && (inputActive))
      {
        inputActive = false;
        savePage(currentPage2, currentPage2.currentEntry);
        openEntry(currentPage2, currentPage3 - 1);
      }
    }
    // The right arrow shows while pages remain past the last visible cell.
    if ((firstVisible + visibleCount <= count) && (arrowImage != null)) {
      graphics.drawImage(arrowImage, width - 2 - arrowImage.getWidth(), centerY, 6);
    }

    graphics.setColor(0);
    graphics.drawLine(0, top + cellHeight, width - 1, top + cellHeight);
  }

  /**
   * Ignored while CacheManager.locked or when the list is empty. Past the last page it wraps to
   * page 1 and resets the window. Otherwise the window scrolls so the selection is the last
   * visible cell: with visibleCount 5 and firstVisible 1, moving from 5 to 6 sets firstVisible to
   * 6 - 5 + 1 = 2.
   */
  public final void selectNext()
  {
    if (CacheManager.locked)
      return;
    if ((getList(currentPage2) == null) || (getList(currentPage2).size() <= 0))
      return;

    if (currentPage3 < getList(currentPage2).size())
      currentPage3 += 1;
    else {
      currentPage3 = 1;
      firstVisible = 1;
    }
    if (currentPage3 >= firstVisible + visibleCount)
      firstVisible = (currentPage3 - visibleCount + 1);
    updateSelection();
  }

  /**
   * Before page 1 it wraps to the last page, placed at the window's right end: 12 pages with
   * visibleCount 5 give currentPage3 12 and firstVisible 8. Moving left of the window makes the
   * selection the first visible cell.
   */
  public final void selectPrevious()
  {
    if (CacheManager.locked)
      return;
    if ((getList(currentPage2) == null) || (getList(currentPage2).size() <= 0))
      return;

    if (currentPage3 > 1)
      currentPage3 -= 1;
    else
    {
      currentPage3 = getList(currentPage2).size();
      firstVisible = Math.max(1, currentPage3 - visibleCount + 1);
    }
    if (currentPage3 < firstVisible)
      firstVisible = currentPage3;
    updateSelection();
  }

  /**
   * An entry that findEntry no longer locates by key and value is removed rather than saved. The
   * new entry is then opened by its 0-based index.
   */
  private void updateSelection()
  {
    if (findEntry(currentPage2, currentPage2.currentEntry.getKey(false), currentPage2.currentEntry.getValue(), false) == null)
    {
      removeEntry(currentPage2, currentPage2.currentEntry);
    }
    else {
      savePage(currentPage2, currentPage2.currentEntry);
    }

    openEntry(currentPage2, currentPage3 - 1);

    repaint();
  }

  /**
   * One numbered tab per pageStack element. Example: width 176 and 3 tabs give tabWidth 56 and
   * startX (176 - 168) / 2 = 4.
   */
  private void paintTabs(Graphics graphics)
  {
    int top = currentPage2.tabBarTop;
    int width = getRotatedWidth();

    for (int y = top; y < top + topMargin; y++)
    {
      graphics.setColor(barColors[(y - top)]);
      graphics.drawLine(0, y, width, y);
    }

    int count = pageStack.length;
    if (activeViewIndex > count)
      activeViewIndex = (count - 1);
    int tabWidth = width / count - 2;
    int startX = (width - count * tabWidth) / 2;
    int tabHeight = topMargin - 3;
    top++;

    for (int i = 0; i < count; i++)
    {
      int x = startX + i * tabWidth;
      boolean selected = activeViewIndex == i;
      if (selected)
      {
        graphics.setColor(colorTable2[42]);
        // The selected tab is filled one row taller than its borders.
        graphics.fillRect(x, top, tabWidth, tabHeight + 1);
        graphics.setColor(colorTable2[39]);
        graphics.drawLine(x, top, x, top + tabHeight);
        graphics.drawLine(x, top, x + tabWidth, top);
        graphics.setColor(colorTable2[41]);
        graphics.drawLine(x + tabWidth, top, x + tabWidth, top + tabHeight);
      } else {
        // Same border rule as the page cells: the tab just right of the selected one gets
        // colorTable2[41] on its left edge.
        graphics.setColor((i > 0) && (i - activeViewIndex != 1) ? colorTable2[40] : colorTable2[41]);
        graphics.drawLine(x, top, x, top + tabHeight);
        graphics.setColor(colorTable2[41]);
        graphics.drawLine(x, top, x + tabWidth, top);
        graphics.setColor(colorTable2[40]);
        graphics.drawLine(x + tabWidth, top, x + tabWidth, top + tabHeight);
      }
      graphics.setColor(selected ? colorTable2[39] : colorTable2[40]);
      drawText(graphics, smallFont, Integer.toString(i + 1), x + tabWidth / 2, top + 1, 17, 0, true);
    }
  }

  /**
   * The footer occupies the last footerHeight rows. A separator line is drawn first, any spare
   * height above the gradient is filled with barColors[0], and the gradient sits at the bottom.
   */
  public final void paintFooter(Graphics graphics)
  {
    int top = getRotatedHeight() - footerHeight;
    int width = getRotatedWidth();
    int height = footerHeight;

    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();

    int fill = height - barSize;
    graphics.setColor(colorTable2[26]);
    graphics.drawLine(0, top, width - 1, top);

    // Example: footerHeight 20 and barSize 16 give fill 4, so rows top+1..top+4 are filled and,
    // after the increment, the gradient starts at top+5. A negative fill is treated as 0, so the
    // gradient starts just under the separator.
    if (fill > 0)
    {
      graphics.setColor(barColors[0]);

      graphics.fillRect(0, top + 1, getRotatedWidth(), fill);
    }
    else if (fill < 0)
    {
      fill = 0;
    }
    fill++;

    for (int i = 0; i < barSize; i++)
    {
      graphics.setColor(barColors[i]);

      graphics.drawLine(0, top + i + fill, width - 1, top + i + fill);
    }

    int statusWidth = currentPage2.statusWidth;
    // While loading, the soft keys become boldFont and backAction. The progress area is narrowed
    // by the right key's width plus AppUtil.softKeyMargin.
    if (currentPage2.isLoading())
    {
      currentScreen = boldFont;
      lastMenu = backAction;
      statusWidth -= (lastMenu.width + AppUtil.softKeyMargin);

      paintProgress(graphics, 0, getRotatedHeight() - footerHeight, statusWidth, footerHeight);
    }
    else if (AppUtil.showCaption)
    {
      int leftWidth = currentScreen.width;
      int rightWidth = lastMenu.width;
      int captionWidth = stringWidth(smallFont, caption, true);
      // The caption is drawn only if half its width fits beside each key on its own half. With
      // width 176, left key 30 and caption 40: 30 + 20 + 1 = 51 < 88.
      if ((leftWidth + captionWidth / 2 + 1 < width / 2) && (rightWidth + captionWidth / 2 + 1 < width / 2))
      {
        graphics.setColor(colorTable2[1]);
        drawText(graphics, smallFont, caption, width / 2, top + 2, 17, 0, true);
      }
    }

    // Only one highlight is drawn; the left key wins if both are pressed.
    if (currentScreen.pressed)
    {
      AppUtil.drawHighlight(graphics, 0, top, currentScreen.width, footerHeight, false);
    } else if (lastMenu.pressed) {
      AppUtil.drawHighlight(graphics, width - lastMenu.width - AppUtil.softKeyMargin, top, lastMenu.width + AppUtil.softKeyMargin, footerHeight, false);
    }

    // Keeps the labels from drawing below the footer's last row, without widening the caller's
    // clip.
    graphics.setClip(clipX, clipY, clipWidth, Math.min(top + height - 1 - clipY, clipHeight));
    graphics.setColor(currentScreen.pressed ? colorTable2[2] : colorTable2[1]);
    // Anchor 20 is TOP|LEFT for both labels; the right one starts lastMenu.width from the edge.
    drawText(graphics, titleFont, currentScreen.getLabel(), 2, top + 2, 20, 0, true);
    graphics.setColor(lastMenu.pressed ? colorTable2[2] : colorTable2[1]);
    drawText(graphics, titleFont, lastMenu.getLabel(), width - lastMenu.width, top + 2, 20, 0, true);

    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * A negative origin is clamped to 0 and the size is reduced by the same amount: x = -3 with
   * width 10 repaints x 0 with width 7. A region ending exactly at AppUtil.screenHeight grows by
   * one row.
   */
  public final void repaintRegion(int x, int y, int width, int height)
  {
    int left = Math.max(x, 0); int top = Math.max(y, 0);
    if (y + height == AppUtil.screenHeight)
    {
      height++;
    }
    repaintRotated(left, top, x + width - left, y + height - top);
  }

  /**
   * Each visible strip shifts the body down by topMargin: the header, the tab row (only with more
   * than one page) and the page strip. hasOverlay suppresses all three. The footer is excluded
   * only while locked.
   */
  public final void repaintBody()
  {
    int top = 0;
    int width = getRotatedWidth();
    int height = getRotatedHeight();
    if ((showHeader) && (!hasOverlay))
    {
      top += topMargin;
      height -= topMargin;
    }
    if (locked)
    {
      height -= footerHeight;
    }
    if ((hasTabs) && (pageStack.length > 1) && (!hasOverlay))
    {
      top += topMargin;
      height -= topMargin;
    }
    if ((busy4) && (!hasOverlay))
    {
      top += topMargin;
      height -= topMargin;
    }
    repaintRotated(0, top, width, height);
  }

  /**
   * A full repaint is requested when fullRepaint is set or dotCount is below 8; otherwise only the
   * footer rectangle is repainted.
   */
  public final void repaintFooter()
  {
    if ((fullRepaint) || (dotCount < 8))
      repaint();
    else
      repaintRotated(0, getRotatedHeight() - footerHeight, getRotatedWidth(), footerHeight);
  }

  private void paintProgress(Graphics graphics, int x, int y, int width, int height)
  {
    CacheManager loader = currentPage2.loader;

    if ((!currentPage2.isLoading()) || (loader == null)) return;
    int total = loader.getTotalSize();
    int loaded = loader.getLoadedSize();

    // Filled width in pixels, computed as in paintProgressBar: width 100, loaded 3000, total 12000
    // gives 25. A zero total gives 0.
    int progress = total == 0 ? 0 : width * loaded / total;

    paintProgressBar(graphics, x, y, width, height, total, loaded);

    graphics.setColor(colorTable2[28]);

    // The buffer is reused across paints and emptied each time.
    if (statusBuffer == null)
    {
      statusBuffer = new StringBuffer();
    }
    statusBuffer.delete(0, statusBuffer.length());
    // mode 1 animates trailing dots, mode 2 shows the downloaded size
    int mode = 1;
    String status = new String();
    // Precedence: compact mode, then a loader error (string 130 + NetStatus.errorCode), then
    // loader.state. States 5 and 6 select size mode. State 4 and unlisted states leave the status
    // empty.
    if (compact)
    {
      status = AppUtil.getString(107);
    }
    else if (loader.hasError)
    {
      status = AppUtil.getString(NetStatus.errorCode + 130);
    }
    else
    {
      switch (loader.state)
      {
      case 1:
        status = AppUtil.getString(21);
        if (AppUtil.simpleStatus)
          status = AppUtil.getString(23);
        break;
      case 2:
        status = AppUtil.getString(22);
        if (AppUtil.simpleStatus)
          status = AppUtil.getString(23);
        break;
      case 3:
        status = AppUtil.getString(23);
        break;
      case 5:
      case 6:
        status = AppUtil.getString(24);
        mode = 2;
      case 4:
      }
    }

    statusBuffer.append(status);
    // Measured before the dots are appended, so the centered text does not shift as the dots
    // animate; in size mode it is replaced by the full width.
    int textWidth = stringWidth(smallFont, statusBuffer.toString(), true);

    if (mode == 1)
    {
      // Cycles 0 to 3 dots every 500 ms: 1700 ms elapsed gives 3 dots.
      int dots = (int)((System.currentTimeMillis() - loader.startTime) / 500L) % 4;
      for (int i = 0; i < dots; i++)
        statusBuffer.append(".");
    }
    else if ((mode == 2) && (total > 0))
    {
      statusBuffer.append(" ");
      // Integer division by 1000: loaded 12345 and total 50000 give " 12/50 kB".
      statusBuffer.append(loaded / 1000);
      statusBuffer.append("/");
      statusBuffer.append(total / 1000);
      statusBuffer.append(" kB");
    }

    String text = new String(statusBuffer.toString());
    int fullWidth = stringWidth(smallFont, text, true);

    if (mode == 2)
      textWidth = fullWidth;
    // When too wide, the status text is clipped so it ends where the tail begins. The tail is only
    // the dots in mode 1, or "..." plus the sizes in mode 2, and is drawn right-aligned at width
    // (anchor 24, TOP|RIGHT).
    if (fullWidth > width)
    {
      statusBuffer.delete(0, status.length());
      if (mode != 1)
        statusBuffer.insert(0, "...");
      String tail = statusBuffer.toString();
      int tailWidth = stringWidth(smallFont, tail, true);

      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(clipX, clipY, Math.min(clipWidth, width - tailWidth - clipX), clipHeight);
      drawTextWrapped(graphics, smallFont, status, x, y + 1, 20, 0, progress, 16777215, true);

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      drawTextWrapped(graphics, smallFont, tail, width, y + 1, 24, 0, progress, 16777215, true);
    }
    else
    {
      // Fits: centered using textWidth, so in mode 1 the growing dots extend to the right.
      drawTextWrapped(graphics, smallFont, text, x + width / 2 - textWidth / 2, y + 1, 20, 0, progress, 16777215, true);
    }
  }

  /**
   * Everything draws inside a clip one pixel larger than the bar. Any exception is swallowed, and
   * the caller's clip is always restored in finally.
   */
  public static void paintProgressBar(Graphics graphics, int x, int y, int width, int height, int total, int loaded)
  {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    try
    {
      graphics.setClip(x - 1, y - 1, width + 2, height + 2);

      graphics.setColor(colorTable2[26]);
      graphics.drawRect(x, y, width - 2, height);

      // The fill area sits inside the outline, one pixel in and three pixels narrower.
      x++;
      y++;
      width -= 3;
      height--;

      int filled = total == 0 ? 0 : width * loaded / total;

      int barColor = colorTable2[27];

      int red = barColor >> 16 & 0xFF;
      int green = barColor >> 8 & 0xFF;
      int blue = barColor & 0xFF;

      // Each row darkens every channel by the row index, so the total drop after row r is
      // r(r+1)/2. Starting from blue 50, row 10 reaches 55, and all channels become black from
      // then on.
      for (int row = 0; row < height; row++)
      {
        graphics.setColor(red, green, blue);

        graphics.drawLine(x, y + row, x + filled, y + row);

        red -= row;
        green -= row;
        blue -= row;
        if ((red < 0) || (green < 0) || (blue < 0))
        {
          red = 0;
          green = 0;
          blue = 0;
        }
      }

      int remaining = width - filled;
      // The unfilled part gets a gradient from colorTable2[29] to colorTable2[30]. Up to three
      // shading columns are then drawn at the fill edge, as many as the remaining width allows.
      fillGradientRect(graphics, x + filled, y, width - filled, height + 1, colorTable2[29], colorTable2[30]);

      if (remaining >= 1)
      {
        graphics.setColor(colorTable2[21]);
        graphics.drawLine(x + filled, y, x + filled, y + height - 1);
      }
      if (remaining >= 2)
      {
        graphics.setColor(colorTable2[22]);
        graphics.drawLine(x + filled + 1, y, x + filled + 1, y + height - 1);

        graphics.drawLine(x + filled + 1, y, width, y);
      }
      if (remaining >= 3)
      {
        graphics.setColor(colorTable2[23]);
        graphics.drawLine(x + filled + 2, y + 1, x + filled + 2, y + height - 1);

        graphics.drawLine(x + filled + 2, y + 1, width, y + 1);
      }
    }
    catch (Exception ignored) {
    }
    finally {
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  /**
   * Forwards the text to dispatchCommand with both other arguments null.
   */
  public final void showMessage(String str)
  {
    dispatchCommand(str, null, null);
  }
}
