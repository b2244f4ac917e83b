/*
 * Holds one row made of images and strings, kept in the order they were added in parts. It has a
 * cached height and draws itself at a given y, returning the y where the next row starts. The
 * height is computed lazily, and any change to the parts or the font choice updates it.
 */
package agent;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class ListItem {  
  Vector parts = new Vector();
  /**
   * Fill color for the row's rectangle before its parts are drawn.
   */
  int background=0x00ffffff;
  int alignment=0, id;
  boolean customFont=false;

  /**
   * Zero means not yet computed. getHeight2 recomputes the height on the next call.
   */
  private int height=0;

  static
  {
    MultiME.classLoaded("agent.r");
  }

  /**
   * Either part may be null, and a null part is skipped.
   */
  public ListItem(Image icon, String text, int id)
  {
    addImage(icon);
    addText(text);
    this.id=id;  
  }
  
  public ListItem(int id) {this.id=id;}
  
  public void addImage(Image icon)
  {
    if (icon != null)
    {
      parts.addElement(icon); computeHeight();
    }
  }
  
  public void addText(String text)
  {
    if (text != null)
    {
      parts.addElement(text); computeHeight();
    }
  }

  public void setAlignment(int a)
  {
    alignment=a;
  }

  public void setBackground(int a)
  {
    background=a;
  }

  public void setCustomFont(boolean set)
  {
    customFont=set;
    // Clears the cached height because the line height depends on the chosen font.
    height = 0;
  }

  public int getHeight2()
  {
    if (height == 0) computeHeight();
    return height;

  }

  /**
   * The height is the tallest of the font's line height and any image, capped at maxItemHeight
   * when clampHeight is set. For example, a 14 px font with a 20 px image gives 20, which is
   * capped to 16.
   */
  private void computeHeight()
  {
    if(customFont)height = JAgent.font.getLineHeight();
    else height = Font.getDefaultFont().getHeight();
    try
    {
    for (int j = 0; j < parts.size(); j++)
      if (parts.elementAt(j) instanceof Image)
        if (((Image)parts.elementAt(j)).getHeight() > height)
          height = ((Image)parts.elementAt(j)).getHeight();
    }
    catch (Exception e)
    {}

    if(ItemListCanvas.clampHeight&ItemListCanvas.maxItemHeight<height)
      height=ItemListCanvas.maxItemHeight;
  }

  public int paint(Graphics g, int offset, int width, boolean selected,int ntop)
  {
    int ny=0;

    int itemHeight=getHeight2();
    Font font=Font.getDefaultFont();
    // ny centers a text line vertically within the row's height.
    if(!customFont)ny=(itemHeight-font.getHeight())/2;
    else ny=(itemHeight-JAgent.font.getLineHeight())/2;

    g.setClip(0,offset,width,itemHeight);
    g.setColor(background);
    g.fillRect(0,offset,width,itemHeight);

    if(selected){
      g.setColor(0);
      g.drawRoundRect(0,offset,width-2,itemHeight-2,5,5);
    }

    // alignment is passed to setColor and also picks the anchor for text drawn in the custom font.
    g.setColor(alignment);
    int x=2,y=offset+ny;
    // An empty row returns 0 rather than offset plus its height.
    if(parts.size()==0) return 0;
    for (int j = 0; j < parts.size(); j++)
    {
      if (parts.elementAt(j) instanceof Image)
      {
        Image img=(Image) parts.elementAt(j);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(img,x,y,20);
        x+=img.getWidth()+2;
      }
      if (parts.elementAt(j) instanceof String)
      {
        String text=(String)parts.elementAt(j);
        // Clips each string to the space right of what has been drawn, so long text cannot spill
        // over earlier parts.
        g.setClip(x,offset,width-x,itemHeight);
        int anchor=0;
        switch(alignment)
        {
          case 0xdd:anchor=2;break;
          case 0xdd0000:anchor=1;break;
          default:break;
        }
        if(customFont){
          JAgent.font.drawText(g, text, x, y, anchor);
          x+=JAgent.font.textWidth(text);
        } else{
          g.drawString(text, x, y, 20);
          x+=font.stringWidth(text);
        }
      }
    }
    int nheight=offset+itemHeight;
    return nheight;
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("agent.r");
  }

  public static void staticSuperCleaningRoutine()
  {

  }
}
