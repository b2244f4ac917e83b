/*
 * Shows a scrollable list of rows, each a ListItem, below an optional header row, and lets the
 * user move a selection with keys. Text is added through addWrappedText, which cuts it into
 * screen-wide rows and can swap smile codes for images from a sheet that loadSmiles cuts up.
 * selected, scrollTop and visibleCount form the shared view state: selectItem and layoutItems keep
 * them in step, and paint draws rows scrollTop to scrollTop+visibleCount-1. Repaints are queued
 * through callSerially into run. Key presses either run menu actions or move the selection, then
 * tell the navigator of focus changes.
 */
package agent;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.settings.Settings;
import multime.MultiME;
import multime.misc.PublicKeys;

public class ItemListCanvas extends Canvas implements Runnable, PublicKeys
{
  Vector commands = new Vector();
  Command softCommand = null;
  Command rightCommand = null;
  CommandListener listener;
  Vector items = new Vector();
  ItemNavigator navigator = null;
  ListItem header;
  /**
   * Index into items of the focused row.
   */
  int selected;
  /**
   * Index of the first row drawn under the header.
   */
  int scrollTop;
  /**
   * Number of rows from scrollTop that fit below the header, as counted by layoutItems.
   */
  int visibleCount;
  public static boolean clampHeight;
  public static boolean smilesEnabled;
  public static int maxItemHeight;
  /**
   * MODE_NONE moves the selection one row at a time and draws its frame. The other modes scroll a
   * page at a time and draw no frame.
   */
  int mode = MODE_NONE;
  static Command nextCommand;
  static Command prevCommand;
  boolean wrap = true;

  public static int highlightColor,selectionColor,ALIGN_RIGHT,ZERO_OFFSET,
      WHITE;
  public static int[] hotKeyActions;
  static Image unusedImage,smileImages[];
  public static final int MODE_NONE = 0,MODE_PARTIAL = 1,MODE_FULL = 2;
  public static final int SEL_NONE = 0, SEL_PARTIAL= 1, SEL_ALL = 2;
  public int lastMode=MODE_NONE;

  /**
   * Cached in the constructor and used by paint and scheduleRepaint as the screen size.
   */
  private int height = 0, width = 0;
  private boolean frozen = false;
  /**
   * Rectangle {x, y, w, h} for run to repaint, or null for the whole screen.
   */
  private int[] repaintRegion;

  static
  {
    MultiME.classLoaded("agent.q");

    nextCommand = new Command("Следующий", Command.ITEM, 1);
    prevCommand = new Command("Предыдущий", Command.ITEM, 1);
    highlightColor = 0xdd0000;
    selectionColor = 0x00dd00;
    ALIGN_RIGHT=0xdd;
    ZERO_OFFSET=0;
    WHITE=0xffffff;

    hotKeyActions = new int[7];
    unusedImage = null;
    smileImages = null;

    clampHeight = true;
    smilesEnabled = false;
    maxItemHeight = 16;

  }

  public ItemListCanvas(String title, boolean full)
  {
    try
    {
      // Full-screen mode is set before getWidth and getHeight are read, so the cached size matches
      // the mode in use.
      super.setFullScreenMode(full);
      setHeaderText(title, null);
      selected = 0;
      scrollTop = 0;
      width = getWidth();
      height = getHeight();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void setHeader(ListItem item)
  {
    header = item; header.setBackground(0xffbb44);
  }

  public void setHeaderText(String text, Image icon)
  {
    setHeader(new ListItem(icon, text, 0));
  }

  public void clearHeader()
  {
    header = null;
  }

  public void setMode(int n)
  {
    mode = n;
  }

  public void setWrap(boolean n)
  {
    wrap = n;
  }

  public void setCommandListener(CommandListener l)
  {
    super.setCommandListener(l);
    this.listener=l;
  }

  /**
   * Only the items are cleared. selected and scrollTop are kept, and show clamps them when a
   * shorter list is shown.
   */
  public void clearItems()
  {
    try
    {
      items.removeAllElements();
      visibleCount = 0;
    }
    catch (Exception e)
    {}
  }

  public void addItem(ListItem item)
  {
    items.addElement(item);
  }

  public void addItemAt(int alignment, Image i, String text, int id)
  {
    ListItem item = new ListItem(i, text, id);
    item.setAlignment(alignment);
    items.addElement(item);
  }

  public void addImageItem(Image i, String text, int id)
  {
    items.addElement(new ListItem(i, text, id));
  }

  public void addTextItem(String text, int id)
  {
    addImageItem(null, text, id);
  }

  /**
   * Splits source at spaces, line breaks and its end into rows whose measured width plus 4 fits
   * getWidth(). A piece that is too wide is cut back one character at a time. For example, with
   * room for "hello wor" the piece "hello world" is cut to "hello wor", and the next row starts at
   * "ld". Rows that are only blanks are skipped. cycled picks JAgent.font both for measuring and
   * for drawing each row.
   */
  public void addWrappedText(int align, String source, int id,boolean cycled,boolean smiles)
  {
    int len=source.length(), posn=0, oldPosn = 0;
    String substr=null;
    int width = 0;
    boolean break_ = false;
    boolean nonSpace = false;
    boolean last = false;
    boolean overflow = false;
    char currentChar;
    int skin_width = getWidth();
    int smihead;

    Font font = Font.getDefaultFont();

    // Fills smileHits for the whole source once, so each row below can take only the hits that lie
    // inside it.
    if(smiles)findSmiles(source);

    while (posn < len)
    {
      currentChar = source.charAt(posn);
      break_ = currentChar=='\n' || currentChar=='\r';
      nonSpace = currentChar==' ';
      overflow = false;
      last = posn == len - 1;
      if (break_ || last || nonSpace)
      {
        // Takes in the last character, which the exclusive end of substring would otherwise drop.
        if (last) posn++;
        substr = source.substring(oldPosn,posn);
        if (cycled) width = JAgent.font.textWidth(substr) + 4;
        else width = font.stringWidth(substr) + 4;
        if (width > skin_width)
        {
          overflow = true;
          // step back until the line fits the screen
          while (posn > 0 && width > skin_width)
          {
            posn--;
            substr = source.substring(oldPosn,posn);
            if (cycled) width = JAgent.font.textWidth(substr) + 4;
            else width = font.stringWidth(substr) + 4;
          }
        }
      }

      if (!break_ && !last && !overflow)
      {
        posn++;
        continue;
      }

      if (substr.trim().length()>0)
      {
        ListItem item=new ListItem(id);
        if(smiles)
        {
          smihead=0;
          try
          {
            int smibody[];
            // Smile hits hold absolute positions in source, so they are shifted by oldPosn to
            // index into substr. Only hits whose code ends at or before posn are taken for this line.
            smibody=takeNextSmile(posn);
            while(smibody!=null)
            {
              // A hit that starts before smihead overlaps a smile already emitted, or was cut by
              // the previous line's wrap, so it is dropped rather than drawn twice.
              if(smibody[0]-oldPosn>=smihead)
              {
                Image smile=smileImages[smibody[1]];
                item.addText(substr.substring(smihead,smibody[0]-oldPosn));
                item.addImage(smile);
                smihead=smibody[0]-oldPosn+smileCodes[smibody[1]].length();
              }
              smibody=takeNextSmile(posn);
            }
          }
          catch(Exception ex)
          {
          }
          // Adds whatever text follows the last smile, or the whole row when it has no smile.
          item.addText(substr.substring(smihead));
        }
        else item.addText(substr);
        item.setAlignment(align);
        item.setCustomFont(cycled);
        items.addElement(item);
      }
      // A boundary character (space or line break) is consumed. After an overflow, posn is the
      // first character that did not fit. It is skipped only if it is a space, so a cut word
      // carries on in the next row.
      if(!overflow||(source.charAt(posn)==' '))
      {
        posn++;
      }
      oldPosn = posn;
    }
  }

  public void addTextWithAlign(int align, String label, int id)
  {
    addWrappedText(align, label, id,false,false);
  }

  public void addText(String label, int id)
  {
    addWrappedText(0, label, id,false,false);
  }

  public void addCommand(Command cmd)
  {
    commands.addElement(cmd);
    super.addCommand(cmd);
  }

  public void setRightCommand(Command cmd)
  {
    addCommand(cmd);
    rightCommand = cmd;
  }

  public void setSoftCommand(Command cmd)
  {
    addCommand(cmd);
    softCommand = cmd;
  }

  public int getSelectedId()
  {
    // Throws if items is empty or selected is out of range.
    return ((ListItem)items.elementAt(selected)).id;
  }

  /**
   * Moves the selection to n and scrolls by at most one row to keep it visible. n == -2 selects
   * the last row and lays out backward from it. Moving past either end wraps round when wrap is
   * set, or otherwise stays at the end. Any exception resets the view to the top.
   */
  public synchronized void selectItem(int n)
  {
    try
    {
      if (n == -2)
      {
        selected = items.size() - 1;
        layoutItems(true);
        return;
      }

      selected = n;

      if (selected == items.size())
      {
        if (wrap)
        {
          selected = 0; scrollTop = 0;
        }
        else
          selected--;
      }

      // One row of scroll is enough because the key handling only moves the selection one row at a
      // time in MODE_NONE.
      if (selected > scrollTop + visibleCount -1) scrollTop++;
      if (selected < 0)
      {
        // Stepping above row 0 with wrap jumps to the last row through the n == -2 case.
        if (wrap) selectItem(-2);
        else selected++;
      }

      if (selected < scrollTop) scrollTop--;
      if (selected==0) scrollTop=0;
      layoutItems(false);
    }
    catch (Exception e)
    {
      selected = 0; visibleCount = 0; scrollTop = 0;
    }
  }

  /**
   * Counts how many rows fit in the screen height less the header height. Going forward, it starts
   * at scrollTop. Going backward, it starts at selected and sets scrollTop to the first row that
   * fits. For example, with 100 px free, 20 px rows and selected 9, rows 9 to 5 fit, so scrollTop
   * becomes 5 and visibleCount becomes 5. If header is null, the exception is swallowed and
   * visibleCount stays 0.
   */
  private void layoutItems(boolean backward)
  {
    try
    {
      int n = selected;
      visibleCount = 0;

      int usedHeight = 0, heightLeft = getHeight() - header.getHeight2();
      if (backward)
      {
        for (int i = n; i >= 0; i--)
        {
          usedHeight += ((ListItem)items.elementAt(i)).getHeight2();
          if (usedHeight > heightLeft)
          {
            scrollTop = i+1; return;
          }
          visibleCount++;
        }
      }
      else
      {
        for (int i = scrollTop; i < items.size(); i++)
        {
          usedHeight += ((ListItem)items.elementAt(i)).getHeight2();
          if (usedHeight > heightLeft) return;
          visibleCount++;
        }
      }
    }
    catch (Exception e)
    {}
  }

  /**
   * Queues a repaint of the header strip only. run performs it on the display's serial thread.
   */
  public void scheduleRepaint()
  {
    repaintRegion=new int[]{0,0,width,header.getHeight2()};
    JAgent.display.callSerially(this);
  }

  public void scheduleFullRepaint()
  {
    repaintRegion=null;
    JAgent.display.callSerially(this);
  }

  public void run()
  {
    if (repaintRegion == null) repaint();
    else if(repaintRegion.length>=4) repaint(repaintRegion[0], repaintRegion[1], repaintRegion[2], repaintRegion[3]);
    else repaint();
  }

  /**
   * Clears the screen to white, then paints the header and the visible rows top to bottom. Each
   * ListItem.paint returns the y at which the next row starts.
   */
  public void paint(Graphics g) 
  {
    try      
    {
      int ntop = 1;
      g.setColor(0xffffff);
      g.setClip(0,0,width,height);
      g.fillRect(0,0,width,height);
      int top = 0;
      if (header!=null) top=header.paint(g, top, width, false, ntop);
      for (int i = scrollTop; i < scrollTop+visibleCount; i++) 
        top=((ListItem)items.elementAt(i)).paint(g, top, width, i == selected && mode == MODE_NONE, ntop);
    }
    catch (Exception e)
    {
    }
  }
  
  public void keyPressed(int keyCode) 
  {
    MultiME.globalKeyPressed(this, keyCode);
  }  
  
  public void freeze()
  {
    frozen = true;
  }
  
  public void unfreeze()
  {
    frozen = false;
  }
  
  /**
   * The items are laid out before the selection is clamped, so clamping sees the rows that fit.
   * The focus callback fires whether the canvas becomes current or is already shown (and just
   * repainted), so a rebuilt list gets the commands of its selected row.
   */
  public void show(int mode) 
  {
    if (frozen) return;
    if (visibleCount == 0)
      layoutItems(false);
    if (selected >= items.size())
    {
      // A list refilled with fewer items selects its last item and lays out back from it.
      scrollTop = 0;
      selectItem(items.size() > 0 ? -2 : -1);
    }
    if (JAgent.display.getCurrent()!=this){
      JAgent.display.setCurrent(this);
    } else
      scheduleFullRepaint();
    try{
      navigator.itemFocusChanged(this, ((ListItem)items.elementAt(selected)).id,true);
    } catch (Exception e) {}
    if (mode!=MODE_FULL){
      lastMode=mode;
      if (mode==MODE_PARTIAL) JAgent.instance.lightForTimeout();
    }
  }
  
  public void show() 
  {
    show(MODE_NONE);
  }

  public static void setSmilesEnabled(boolean b)
  {
    if(smilesEnabled!=b){
      smilesEnabled=b;
      loadSmiles();
    }
  }

  /**
   * Cuts the sheet into 16x16 cells numbered row by row, so cell (i, j) becomes index j*width+i.
   * For a 64x32 sheet, that gives 4 by 2 cells, and cell (1, 1) becomes index 5. findSmiles uses
   * the same index into smileCodes, so the sheet order must match smileCodes. If loading fails,
   * the old smileImages array is kept.
   */
  public static void loadSmiles()
  {
    Image allSmilesImage;
    try{
      allSmilesImage = MultiME.createImage("/res/smiles.png", "agent.q");
    }catch (IOException ioe){ioe.printStackTrace();return;}
    int width = allSmilesImage.getWidth() / 16;
    int height = allSmilesImage.getHeight() / 16;
    smileImages = new Image[width*height];
    for (int i=0; i<width; i++)
      for (int j=0; j<height; j++)
        smileImages[j*width+i]=Image.createImage(allSmilesImage, i*16, j*16, 16, 16, 0);
  }

  public void setNavigator(ItemNavigator a)
  {
    navigator = a;
  }

  /**
   * The order must match the cells of smiles.png. Some codes contain others, for example ":-D"
   * inside "):-D", so hits for different codes can overlap.
   */
  private static String smileCodes[] = {":)", ";)", ":-))", ";-P", "8-)", ":-D", "}:o)", "$-)", ":-'", ":-(", "8-(", ":'(", ":\"()", "S:-o", "(:-o", "8-0", "8-[o]", "):-p", "):-(", "):-$", "):-D", ":-E", ":devil:", ":vampire:", ":-][", ":-|", "B-j", ":~o", "(_|_)", ":heart:", ":-*", ":sleepy:"};
  private static Vector smileHits=new Vector();

  /**
   * Records every occurrence of each code as {start, code index}. Each search resumes after the
   * previous match, so hits of the same code never overlap. Hits are grouped by code, not sorted,
   * which is why takeNextSmile searches for the smallest start.
   */
  public static void findSmiles(String line)
  {
    int i,hit;
    smileHits.removeAllElements();
    for(i=0;i<smileCodes.length;i++)
    {
      hit=line.indexOf(smileCodes[i]);
      while(hit>=0)
      {
        smileHits.addElement(new int[]{hit, i});
        hit=line.indexOf(smileCodes[i],hit+smileCodes[i].length());
      }
    }
  }

  // Removes and returns the earliest smile hit, or null if its code ends beyond posn
  private static int[] takeNextSmile(int posn)
  {
    int i,hit[]=new int[2];
    // Integer.MAX_VALUE marks that no hit was found, which is the case for an empty smileHits.
    hit[0]=Integer.MAX_VALUE;
    for(i=0;i<smileHits.size();i++)
    {
      int[] place=(int[])smileHits.elementAt(i);
      if(place[0]<hit[0])
      {
        hit=place;
      }
    }
    if(hit[0]!=Integer.MAX_VALUE&&hit[0]+smileCodes[hit[1]].length()<=posn){
      // Vector.removeElement compares with equals, which for arrays is identity, so only this
      // exact hit is removed.
      smileHits.removeElement(hit);
      return hit;
    }
    else return null;
  }

  /**
   * Sets every static field back to the same values as the static initializer. It must run again
   * after staticSuperCleaningRoutine before smiles are used, because that routine sets smileHits
   * to null.
   */
  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("agent.q");

    nextCommand = new Command("Следующий", Command.ITEM, 1);
    prevCommand = new Command("Предыдущий", Command.ITEM, 1);
    highlightColor = 0xdd0000;
    selectionColor = 0x00dd00;
    ALIGN_RIGHT=0xdd;
    ZERO_OFFSET=0;
    WHITE=0xffffff;

    hotKeyActions = new int[7];
    unusedImage = null;
    smileImages = null;

    clampHeight = true;
    smilesEnabled = false;
    maxItemHeight = 16;
    smileCodes = new String[]{":)", ";)", ":-))", ";-P", "8-)", ":-D", "}:o)", "$-)", ":-'", ":-(", "8-(", ":'(", ":\"()", "S:-o", "(:-o", "8-0", "8-[o]", "):-p", "):-(", "):-$", "):-D", ":-E", ":devil:", ":vampire:", ":-][", ":-|", "B-j", ":~o", "(_|_)", ":heart:", ":-*", ":sleepy:"};
    smileHits=new Vector();

  }

  /**
   * Number keys, star and pound go straight to AgentUi.handleMenuAction and return without moving
   * the selection. Other keys are mapped to game actions. If the focused row's id changes, the
   * navigator gets a focus-lost call for the old id and a focus-gained call for the new one, and
   * then the whole screen is repainted.
   */
  public void __keyPressed(int keyCode)
  {
    int oldSelected=selected;

    if (lastMode==MODE_PARTIAL)
      JAgent.instance.lightForTimeout();
    
    int gameAction=getGameAction(keyCode);
    
    switch (keyCode)
    {
      case KEY_POUND:
        AgentUi.handleMenuAction(2); return;
      case KEY_STAR:
        // Settings id 39 chooses whether star toggles the light or opens menu action 0.
        if(Settings.getBool(39,false))JAgent.instance.toggleLight();
        else AgentUi.handleMenuAction(0);
        return;
      case KEY_NUM0:
        AgentUi.handleMenuAction(1); return;
      case KEY_NUM1:
        AgentUi.handleMenuAction(3); return;
      case KEY_NUM3:
        AgentUi.handleMenuAction(4); return;
      case KEY_NUM7:
        AgentUi.handleMenuAction(5); return;
      case KEY_NUM9:
        AgentUi.handleMenuAction(6); return;
    }
    
    switch (gameAction)
    {
      case UP:
        // In the paging modes, up selects the row just above the window and down the row just
        // below it, so selectItem scrolls one row.
        if (mode != MODE_NONE) selectItem(scrollTop - 1);
        else selectItem(selected - 1);
        break;
      case DOWN:
        if (mode != MODE_NONE) selectItem(scrollTop + visibleCount);
        else selectItem(selected + 1);
        break;
      case LEFT:
        // In MODE_FULL, left and right raise prevCommand and nextCommand on the listener. In the
        // other modes they jump to the first or last row.
        if (mode == MODE_FULL)
          listener.commandAction(prevCommand, this);
        else
          selectItem(0); break;
      case RIGHT:
        if (mode == MODE_FULL)
          listener.commandAction(nextCommand, this);
        else
          selectItem(-2); break;
      case FIRE:
        if(softCommand!=null)listener.commandAction(softCommand, this);break;
    }

    // Rows are compared by id rather than index, so moving between rows of the same wrapped text
    // does not count as a focus change.
    if(navigator!=null&&items.size()>0&&((ListItem)items.elementAt(oldSelected)).id!=((ListItem) items.elementAt(selected)).id)
    {
      navigator.itemFocusChanged(this, ((ListItem)items.elementAt(oldSelected)).id,false); // deselect old item
      navigator.itemFocusChanged(this, ((ListItem)items.elementAt(selected)).id,true); // select new item
    }
    scheduleFullRepaint();
  }
  
  public void keyRepeated(int keyCode)
  {
    MultiME.globalKeyRepeated(this, keyCode);
  }
  public void __keyRepeated(int keyCode)
  {
  
  
  }
  
  public void keyReleased(int keyCode)
  {
    MultiME.globalKeyReleased(this, keyCode);
  }
  public void __keyReleased(int keyCode)
  {
  
  
  }

  /**
   * Releases the static images, commands and hit list, and zeroes the static settings.
   */
  public static void staticSuperCleaningRoutine()
  {
    nextCommand = null;
    prevCommand = null;

    highlightColor = 0;
    selectionColor = 0;
    ALIGN_RIGHT=0;
    ZERO_OFFSET=0;
    WHITE=0;

    hotKeyActions =null;
    unusedImage = null;
    smileImages = null;

    clampHeight = false;
    smilesEnabled = false;
    maxItemHeight = 0;
    smileHits=null;
  }

}
