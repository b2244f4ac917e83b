/*
 * Shared static helpers for a text reader. They load the interface strings, list and sort the
 * entries of a folder or archive, and rotate images. They also draw message boxes, progress bars
 * and info screens into an off-screen buffer, and save and load the options file. Drawing helpers
 * paint into Displayable1.bufferGraphics, some while holding drawLock, then ask the canvas to
 * repaint, mapping regions through the current rotation. Helpers that read resourceStrings need
 * loadResourceStrings to have succeeded. updateLayout must set boxWidth and boxHeight before any
 * box is drawn. saveOptions and loadOptions share one field order in options.dat.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Every field is static, and the constructor only fills static state, so one construction sets up
 * the whole helper.
 */
public class Common
{
    /**
     * Size of the centred message and progress boxes, set by updateLayout from the screen size
     * class and narrowed to fit the display width.
     */
    public static int boxWidth, boxHeight;
    /**
     * File list entries in 40 slots, of which only the first itemCount are valid and sorted.
     */
    public static String[] items;
    public static int itemCount;
    public static boolean busy;
    /**
     * The 135 strings read from res/rm.dat, indexed by fixed positions throughout the class, or
     * null if loading failed.
     */
    public static String[] resourceStrings;
    public static boolean colorDisplay;
    public static String pathSeparator;
    public static String[] extensions;
    public static boolean ignoreCrash;
    /**
     * Monitor held while message boxes, progress bars and images are drawn into the shared buffer.
     */
    public static Integer drawLock;
    /**
     * When true, rotateImage skips the whole-image path and rotates row by row. It is set from
     * config in the constructor and forced on after any failure of the whole-image path.
     */
    private static boolean alternativeRotation;
    /**
     * Pixel buffers of w*h ints that rotateImage keeps between calls and reallocates only when the
     * pixel count changes.
     */
    public static int[] rgbBuffer;
    public static int[] flippedBuffer;
    public static int pending;
    public static long storageBytes;

    /**
     * Needs extensions to be already allocated as four slots by the static initialiser or
     * staticClinitSuperClone.
     */
    Common()
    {
        extensions[0] = ".txt";
        extensions[1] = ".pdb";
        extensions[2] = ".prc";
        extensions[3] = ".zip";
        colorDisplay = FakeDisplay.getDisplay(MIDlet1.instance).isColor();
        String s = hxshared.getConfigValue("IGNORECRASH");
        // Only the exact value "1", after trimming, turns the flag on; a missing key leaves it
        // off.
        ignoreCrash = (s != null && (s.trim()).equals("1"));
        s = hxshared.getConfigValue("ALTERNATIVEROTATION");
        
        if (s != null)
        {
            alternativeRotation = s.trim().equals("1");
        }
        else
        {
            // Without the config key, row-by-row rotation is chosen when this system property is
            // absent.
            alternativeRotation = (System.getProperty("com.siemens.OSVersion") == null);
        }
            
        pathSeparator = ".";

        // A failed string load is caught and leaves resourceStrings null instead of aborting
        // construction.
        try
        {
            loadResourceStrings();
        }
        catch (Exception e)
        {
            resourceStrings = null;
        }
    }
    
	
    /**
     * Rotates img by r quarter turns clockwise: 0 returns img itself, 2 is a half turn, and 1 and
     * 3 swap width and height. Traced for r=1, source pixel (x,y) ends at column h-1-y, row x. A
     * fast whole-image RGB path is tried first, with a one-row-at-a-time fallback.
     */
    public static Image rotateImage(int r, Image img, Graphics LG)
    {
		Image image;
		if (r == 0)
		{
			return img;
		}
        int w = img.getWidth();
        int h = img.getHeight();

        try
        {
            // The value tested is the runtime's total memory. The fast path needs more than 600000
            // bytes and more than 16 bytes per pixel; for example, a 100x200 image needs over
            // 320000.
            long freeMem = Runtime.getRuntime().totalMemory();
			
            // fast path: rotate the whole image through RGB buffers when memory allows
            if ((freeMem > 600000) && (!alternativeRotation) && (w*h*4*4 < freeMem))
			{
                // Dropping both arrays and collecting garbage before allocating lets the two new
                // w*h arrays reuse the freed space.
                if (rgbBuffer == null || rgbBuffer.length != w*h)
				{
					rgbBuffer = null;
					flippedBuffer = null;
					System.gc();
					rgbBuffer = new int[w*h];
					flippedBuffer = new int[w*h];
				}
				
				img.getRGB(rgbBuffer, 0, w, 0, 0, w, h);
				
				
				int point = 0;
				if (r == 2)
				{
					// A half turn is just the pixel order reversed, and the size is unchanged.
					for (int pos = w*h-1; pos >= 0; pos--)
					{
						flippedBuffer[point] = rgbBuffer[pos];
						point++;
					}
				}
				else
				{
					for (int y = 0; y < h; y++)
					{
						int offset;
						int delta;
						
						// For r=1, source row y becomes destination column h-1-y, and each step of
						// h moves one destination row down. For example, with w=2 and h=3, source
						// index 1 (x=1,y=0) lands at 2+3=5, which is row 1, column 2 of the 3-wide
						// result.
						if (r == 1)
						{
							offset = h-1-y;
							delta = h;
						}
						else
						{
							// For r=3, source row y becomes column y, filled from the bottom
							// destination row w-1 upward.
							offset = y+(w-1)*h;
							delta = -h;
						}
					    
						for (int x = 0; x < w; x++)
						{
							flippedBuffer[offset] = rgbBuffer[point];
							point++;
							offset += delta;
						}
					}
				}
				if (r == 2)
				{
					return(Image.createRGBImage(flippedBuffer, w, h, false));
				}
				else
				{
					// Quarter turns yield an image h pixels wide and w pixels high.
					return(Image.createRGBImage(flippedBuffer, h, w, false));
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			// Any failure switches every later call to the row-by-row path and releases the cached
			// buffers.
			alternativeRotation = true;
			rgbBuffer = null;
			flippedBuffer = null;
		}
		catch (Exception e)
		{
			alternativeRotation = true;
			rgbBuffer = null;
			flippedBuffer = null;
		}
		
		// The fallback holds only one row of w ints and draws it into a mutable image of the
		// rotated size.
		int[] rgbLine = new int[w];
		if ((r % 2) == 0)
		{
			image = Image.createImage(w, h);
		}
		else
		{
			image = Image.createImage(h, w);
		}
		Graphics g = image.getGraphics();
		
		for (int y = 0; y < h; y++)
		{
			// r=1 and r=2 read rows from the bottom up, and r=2 and r=3 reverse each row. This
			// gives the same placement as the whole-image path.
			if ((r == 1) || (r == 2))
			{
				img.getRGB(rgbLine, 0, w, 0, (h-1)-y, w, 1);
			}
			else
			{
				img.getRGB(rgbLine, 0, w, 0, y, w, 1);
			}
			if ((r == 2) || (r == 3))
			{
				int swap, z;
				
				for (z = 0; z < w/2; z++)
				{
					swap = rgbLine[z];
					rgbLine[z] = rgbLine[(w-1)-z];
					rgbLine[(w-1)-z] = swap;
				}
			}
			if (r == 2)
			{
				g.drawRGB(rgbLine, 0, w, 0, y, w, 1, false);
			}
			else
			{
				// Quarter turns draw the row as a one-pixel-wide column at x=y, using a scan
				// length of 1 so successive pixels go downward.
				g.drawRGB(rgbLine, 0, 1, y, 0, 1, w, false);
			}
		}
		return(image);
	} 

    
    /**
     * Appends resource string 10 normally or string 9 when alternative is set.
     */
    public static String suffixPath(String name, boolean alternative)
    {
        if (!alternative)
        {
            return(name + resourceStrings[10]);
        }
        else
        {
            return(name + resourceStrings[9]);
        }
    }
    
    
    /**
     * The suffix match is case-sensitive, so only upper-case .IDX, .IDY, .DAT and .FNT names
     * count.
     */
    public static boolean isDataFile(String name)
    {
        if (name.endsWith(".IDX") || name.endsWith(".IDY") || name.endsWith(".DAT") || name.endsWith(".FNT"))
        {
            return(true);    
        }
        return(false);
    } 
    
    
    /**
     * Bubble sort of items[0..itemCount-1], repeated until a full pass makes no swap. Offsets bias
     * compareTo so folder-like entries (a leading backslash or trailing slash) rise above files. A
     * file followed by a folder gets +100, so a compareTo of -5 becomes 95 and they swap. Two
     * folders get -100+100 and compare plainly.
     */
    public static void sortItems()
    {
		int i;
		boolean wasChange;
		int x, y;
		
		do
		{
			wasChange = false;
			for (i = 0; i < Common.itemCount-1; i++)
			{
				x = 0;
				y = 0;
				if (items[i].startsWith("\\") || items[i].endsWith("/"))
				{
					x -= 100;
				}
				if (items[i].startsWith(".."))
				{
					// An entry starting with ".." gets -200 in place of the folder bias, so it is
					// hardly ever moved down.
					x = -200;    
				}
				if (items[i+1].startsWith("\\") || items[i+1].endsWith("/"))
				{
					y += 100;
				}
				if (items[i].compareTo(items[i+1])+x+y > 0)
				{
					String s = items[i];
					items[i] = items[i+1];
					items[i+1] = s;
					wasChange = true;
				}
			} 
		}
		while (wasChange == true);
	}

	
	/**
	 * Puts "\.." first, then copies listing entries until 40 slots are used. A listing of 60
	 * entries keeps only its first 39.
	 */
	public static final void loadItems()
	{
        String directories[] = TMyZipFile.listEntries(pathSeparator);
        
		itemCount = Math.min(40, directories.length+1);
		items[0] = new String("\\..");
		
        for (int i = 1; i < itemCount; i++)
        {
            items[i] = directories[i-1];
        }
	} 
    
    
    public static void reloadItems()
    {
        // Archive paths are listed through TMyZipFile and others through TMyMMCFile. Both are
        // capped at 40 entries and sorted afterwards.
        if (TMyZipFile.isZipArchive(Common.pathSeparator))
        {
            loadItems();
            sortItems();
        }
        else
        {
            itemCount = TMyMMCFile.listFiles(items, 40);
            sortItems();
        }
    }

    
    public static void setBrightness(int b)
    {
        // Maps b from a 0..10 scale to 0..255. For example, b=4 gives 4*10*255/100 = 102, and b=10
        // gives 255.
        TLightController.getInstance(MIDlet1.instance).setLevel(b*10*255/100);
    } 
    
    
    /**
     * Joins hour, minute and second with resourceStrings[11]. Minutes and seconds are padded to
     * two digits but the hour is not, so 9:05:30 gives "9", separator, "05", separator, "30".
     */
    public static String timeStamp()
    {
        Calendar cal = Calendar.getInstance();
        int sec, min, hour;
        
        sec = cal.get(Calendar.SECOND);
        min = cal.get(Calendar.MINUTE);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        
        if ((min < 10) && (sec < 10))
        {
            return(hour+resourceStrings[11]+"0"+min+resourceStrings[11]+"0"+sec);
        }
        else
        if (min < 10)
        {
            return(hour+resourceStrings[11]+"0"+min+resourceStrings[11]+sec);
        }
        else
        if (sec < 10)
        {
            return(hour+resourceStrings[11]+min+resourceStrings[11]+"0"+sec);
        }
        else
        {
            return(hour+resourceStrings[11]+min+resourceStrings[11]+sec);
        }            
    } 
    
    
    /**
     * Tries the class-relative lookup first and turns a null result into an exception, so both
     * kinds of failure fall through to opening "resource:" plus the name through FakeConnector. A
     * failure there is rethrown unchecked through sneakyThrow, which is why no throws clause
     * appears.
     */
    public static final InputStream openResource(String resourceName)
    {
        InputStream result = null;

        try
        {
            result = MultiME.getResourceAsStream(MIDlet1.instance.getClass(), resourceName, "Common");

            if (result == null)
            {
                throw(new Exception());
            }
        }
        catch (Exception e)
        {
            try
            {
                result = FakeConnector.openInputStream("resource:" + resourceName);
            }
            catch (Throwable t)
            {
                throw sneakyThrow(t);
            }
        }
        return(result);
    } 
    
    
    /**
     * Reads exactly 135 entries, each a length byte followed by that many bytes, and decodes them
     * with hxshared.fromBytes. The one 100-byte buffer is reused for every entry. Read errors
     * propagate to the caller, which for the constructor means a null table.
     */
    public static final void loadResourceStrings()
        throws Exception
    {
        int i;
        
        int totalStrings = 135;
        DataInputStream stream;
        byte buffer[];
        byte length;
        
        hxshared.collectGarbage();
        resourceStrings = new String[totalStrings];
        stream = new DataInputStream(openResource("res/rm.dat"));

        buffer = new byte[100];
        
        
        for (i = 0; i < totalStrings; i++)
        {
            length = stream.readByte();
            stream.readFully(buffer, 0, length);
            resourceStrings[i] = hxshared.fromBytes(buffer, 0, length);
        }

        stream.close();
    } 
    
    
    /**
     * Upper-cases first, so the check is case-insensitive; names ending in .TXT, .HTM or HTML
     * return false.
     */
    public static final boolean isNotTextFile(String filename)
    {
        filename = filename.toUpperCase();
        return((!filename.endsWith(".TXT")) && (!filename.endsWith(".HTM")) && (!filename.endsWith("HTML")));
    } 
    
    
    /**
     * Collects up to 10 web addresses from the open file into hrefsFound, which needs at least 10
     * slots, and returns how many were kept. Pass 0 reads the text around the current view. Only
     * if that finds nothing does pass 1 read the first 384 bytes of the file. Any exception ends
     * the search and returns the count reached so far.
     */
    public static int findUrls(String[] hrefsFound)
    {
        int urlCnt = 0;
        
        try
        {
            String s, s1;
            int i, p;
            
            for (int pass = 0; pass < 2; pass++)
            {
                byte[] data;
                int u, a;

                if (pass == 0)
                {
                    // Within 5 bytes of the end, the window starts 128 bytes earlier, clamped at
                    // 0. Its length is the visible span plus 128 bytes on each side, so position
                    // 1000 with endPosition 1200 reads up to 456 bytes.
                    if ((Displayable1.position > Displayable1.currentFile.size-5))
                    {
                        a = Displayable1.position-128;
                    }
                    else
                    {
                        a = Displayable1.position;
                    }
                    if (a < 0)
                    {
                        a = 0;
                    }
                    u = 128+(Displayable1.endPosition-Displayable1.position)+128;
                }
                else
                {
                    a = 0;
                    u = 128+128+128;
                }
                data = new byte[u];

                Displayable1.currentFile.seek(a);
                // u is replaced by the count actually read, so decoding stops at the end of the
                // file.
                u = Displayable1.currentFile.read(data, 0, u);
                s = hxshared.fromBytes(data, 0, u);
                s1 = s.toUpperCase();
                i = -1;
                p = 0;
        
                do
                {
                    i = s1.indexOf("HTTP://", p);
                    if (i < 0)
                    {
                        i = s1.indexOf("WWW.", p);
                    }
                    if (i >= 0)
                    {
                        int x = i;
                        // An address ends at a space or control character, a comma, a parenthesis,
                        // or after 159 characters.
                        while ((x < s.length()) && (s.charAt(x) > ' ') && (s.charAt(x) != ',') && (s.charAt(x) != ')') && (s.charAt(x) != '(')  && (x-i < 159))
                        {
                            x++;
                        }
                        hrefsFound[urlCnt] = s.substring(i, x);
                        if ((hrefsFound[urlCnt].toUpperCase()).startsWith("HTTP://"))
                        {
                            // The scheme is dropped, so both forms are stored starting from the
                            // host.
                            hrefsFound[urlCnt] = hrefsFound[urlCnt].substring(7, hrefsFound[urlCnt].length());
                        }
                        // Addresses containing this fixed host text are not counted, and their
                        // slot is overwritten by the next match.
                        if ((hrefsFound[urlCnt].toUpperCase()).indexOf("WWW.READER-SITE.EXAMPLE") < 0)
                        {
                            urlCnt++;
                        }
                        p = x;
                    }
                }
                while ((i != -1) && (urlCnt < 10));
                if (urlCnt != 0)
                {
                    break;
                }
            }
        }
        catch (Exception e)
        {
        }
        
        return(urlCnt);
    } 
    
    
    /**
     * Splits message into fields with hxshared. For more than one line, the height grows to one
     * font height per line plus 5. The white box with black text and border is centred on the
     * screen, and the repaint is requested after drawLock is released.
     */
    public static final void showMessage(String message)
    {
        int h, x, y, i;
        
        
        synchronized (drawLock)
        {
            h = boxHeight;
            int lines = hxshared.countFields(message);

            if (lines > 1)
            {
                h = TMenu.font.height*lines+5;
            }

            x = (Displayable1.width - boxWidth) / 2;
            y = (Displayable1.height - h) / 2;

            Displayable1.bufferGraphics.setClip(0, 0, Displayable1.width, Displayable1.height);
            Displayable1.bufferGraphics.setGrayScale(255);
            Displayable1.bufferGraphics.fillRect(x, y, boxWidth-1, h-1);

            Displayable1.bufferGraphics.setGrayScale(0);
            for (i = 0; i < lines; i++)
            {
                String line = hxshared.splitField(message, i);

                TMenu.font.drawString(Displayable1.bufferGraphics, x+(boxWidth - TMenu.font.stringWidth(line))/2 , y+3+i*TMenu.font.height, line);
            }
            Displayable1.bufferGraphics.setClip(0, 0, Displayable1.width, Displayable1.height);
            Displayable1.bufferGraphics.drawRect(x, y, boxWidth-1, h-1);
        }

        repaintRegion(x, y, boxWidth, h);
    } 
    
    
    public static final void showNotice()
    {
        showMessage(resourceStrings[30]);
    } 
   

    /**
     * Draws a box just below the screen centre. barPct uses 70 as full scale. A positive value
     * fills (boxWidth-4)*barPct/70 pixels, so boxWidth 96 with barPct 35 fills 46. A negative
     * value places a 4-pixel marker at (boxWidth-8)*-barPct/70, so -70 puts it at the right end,
     * and 0 draws no bar.
     */
    public static void drawProgress(int barPct, int kbProcessed, int kbTotal)
    {
		int x, y, blen;

		x = (Displayable1.width - boxWidth) / 2;
		y = Displayable1.height / 2 + 4 + 5;
        
		synchronized (drawLock)
		{
			Displayable1.bufferGraphics.setClip(0, 0, Displayable1.width, Displayable1.height);
			Displayable1.bufferGraphics.setGrayScale(255);
			Displayable1.bufferGraphics.fillRect(x, y, boxWidth-1, boxHeight-1);
			
			Displayable1.bufferGraphics.setGrayScale(0);
			Displayable1.bufferGraphics.drawRect(x, y, boxWidth-1, boxHeight-1);
			
			// The kilobyte text appears only for a positive count, and the total is added only
			// when kbTotal is positive.
			if (kbProcessed > 0)
			{
				String s;
				
				if (kbTotal > 0)
				{
					s = Integer.toString(kbProcessed)+"/"+Integer.toString(kbTotal)+"Kb";
				}
				else
				{
					s = Integer.toString(kbProcessed)+"Kb";
				}
				TMenu.font.drawString(Displayable1.bufferGraphics, x+(boxWidth-TMenu.font.stringWidth(s))/2, 3+y, s);
			}
			Displayable1.bufferGraphics.setClip(0, 0, Displayable1.width, Displayable1.height);

			if (barPct > 0)
			{
				blen = (boxWidth-4)*barPct / 70;
				hxshared.drawInvertedRegion(2+x, 2+y, blen, boxHeight-4, Displayable1.buffer, Displayable1.bufferGraphics);
			}
			else
			if (barPct != 0)
			{
				// negative values show a moving marker instead of a filled bar
				blen = (boxWidth-4-4)*-barPct / 70;
				hxshared.drawInvertedRegion(x+2+blen, y+2, 4, boxHeight-4, Displayable1.buffer, Displayable1.bufferGraphics);
			}
		}
        repaintScreen();   
	}    
    
    
    /**
     * text is the tail starting at TMenu.textOffset, so inpLen minus the offset is its length.
     * That length is shortened until the tail fits width and then returned, or -1 is returned when
     * everything fits unscrolled. Each time TMenu.timestamp passes, the offset advances one
     * character and waits 300 ms. Once the tail fits, it returns to 0 and waits 2000 ms.
     */
    public static final int fitTextIndex(String text, int inpLen, int width)
    {
        int len = inpLen-TMenu.textOffset;
        boolean reset = true;

        while (TMenu.font.stringWidth(text.substring(0, len)) > width)
        {
            len--;
            reset = false;
        }
        if (reset && (TMenu.textOffset == 0))
        {
            return(-1);
        }
        
        long timestamp = System.currentTimeMillis();
        
        if (TMenu.timestamp < timestamp)
        {
            if (reset)
            {
                TMenu.textOffset = 0;
                TMenu.timestamp = timestamp+2000;
            }
            else
            {
                TMenu.textOffset++;
                TMenu.timestamp = timestamp+300;
            }
        }
        return(len);
    } 
    
    
    /**
     * Clears the buffer with 0, then hatches it with white diagonals 2 pixels apart on bands 10
     * pixels high. It lays a white panel inset by 3 pixels with a black border, and a title made
     * of resourceStrings[66] and the time, drawn in an inverted band.
     */
    private static final void drawDialogFrame()
    {
        int x, y;
        String stamp = resourceStrings[66]+timeStamp();
        
        hxshared.fillImage(Displayable1.buffer, Displayable1.bufferGraphics, 0);
        Displayable1.bufferGraphics.setClip(0, 0, Displayable1.width, Displayable1.height);
        Displayable1.bufferGraphics.setGrayScale(255);
            
        for (y = 0; y < Displayable1.height+10; y+=10)
        {
            for (x = -10; x < Displayable1.width; x += 2)
            {
                Displayable1.bufferGraphics.drawLine(x, y, x+10, y+10);
            }
        }
        Displayable1.bufferGraphics.setGrayScale(255);
        Displayable1.bufferGraphics.fillRect(3, 3, Displayable1.width-6, Displayable1.height-6);
        Displayable1.bufferGraphics.setGrayScale(0);
        Displayable1.bufferGraphics.drawRect(3, 3, Displayable1.width-7, Displayable1.height-7);
        TMenu.font.drawString(Displayable1.bufferGraphics, (Displayable1.width-TMenu.font.stringWidth(stamp))/2, 3+2, stamp);
        hxshared.drawInvertedRegion(3+1, 3+1, Displayable1.width-6-2, TMenu.font.height+2, Displayable1.buffer, Displayable1.bufferGraphics);
        
    } 
    
    
    /**
     * Fills the dialog frame with six centred lines: heading, file path, block position,
     * percentage, file size and storage size. Lines are 14 pixels apart, or 7 when that layout
     * cannot fit.
     */
    public static void drawInfo()
    {
        int y, add, pp, span;
        String s;
        long percent; 
        
        drawDialogFrame();
        add = 14;
        span = Displayable1.height-2-2;
        // Centres the block in the space below the title; if the 14-pixel layout leaves negative
        // room, the halved one is centred instead.
        y = (span-74-2-11)/2;
        if (y < 0)
        {
            y = (span-37-2-11)/2;
            add = 7;
        }

        y += 3+6;
        s = resourceStrings[67];
        TMenu.font.drawString(Displayable1.bufferGraphics, 1+(Displayable1.width-TMenu.font.stringWidth(s))/2, y, s);
        y += add;
        pp = Displayable1.width-6-5;
        s = MIDlet1.textCodec.encode(Displayable1.currentPath);
        int textWidth = TMenu.font.stringWidth(s);
        if (textWidth <= pp)
        {
            TMenu.font.drawString(Displayable1.bufferGraphics, 1+(Displayable1.width-textWidth)/2, y, s);
        }
        else
        {
            // a file name that does not fit is scrolled
            int len = s.length();
            // An offset left past the end of a shorter path is reset to the start.
            if (TMenu.textOffset > len-1)
            {
                TMenu.textOffset = 0;
            }
            String tail = s.substring(TMenu.textOffset, len);
            int fit = fitTextIndex(tail, len, pp);
            if (fit != -1)
            {
                TMenu.font.drawString(Displayable1.bufferGraphics, 6, y, tail.substring(0, fit));
            }
        }
        y += add;
        y++;
        // Counts 128-byte blocks from 1, so position 300 in a 1000-byte file shows 3/8.
        s = resourceStrings[68]+(Displayable1.position/128+1)+"/"+(Displayable1.currentFile.size/128+1);
        TMenu.font.drawString(Displayable1.bufferGraphics, (Displayable1.width-TMenu.font.stringWidth(s))/2, y, s);
        y += add;
        if (Displayable1.currentFile.size > 0)
        {
            // Hundredths of a percent, measured to the end of the current block and clamped at
            // 10000; an empty file shows 100. For example, position 384 of 1024 gives 5000,
            // printed as 50, resourceStrings[91], then "00" and "%".
            percent = 10000L*(Displayable1.position+128)/Displayable1.currentFile.size;
            if (percent > 10000)
            {
                percent = 10000;
            }
        }
        else
        {
            percent = 100*100;
        }
        s = resourceStrings[90]+percent/100+resourceStrings[91]+(percent%100)/10+(percent%10)+"%";
        TMenu.font.drawString(Displayable1.bufferGraphics, (Displayable1.width-TMenu.font.stringWidth(s))/2, y, s);
        y += add;
        y++;
        // Rounds up to whole kilobytes, so 1025 bytes shows 2Kb.
        s = resourceStrings[69]+(Displayable1.currentFile.size+1023)/1024+"Kb";
        TMenu.font.drawString(Displayable1.bufferGraphics, (Displayable1.width-TMenu.font.stringWidth(s))/2, y, s);
        y += add;
        s = resourceStrings[70]+(Common.storageBytes/1024)+"Kb";
        TMenu.font.drawString(Displayable1.bufferGraphics, (Displayable1.width-TMenu.font.stringWidth(s))/2, y, s);
        repaintScreen();
    } 
    
    
    /**
     * Draws two fixed text lines centred in the dialog frame, placed just above and below its
     * vertical middle.
     */
    public static void drawLocked()
    {
        int y;
        String s;
        
        drawDialogFrame();
        y = (Displayable1.height-2-2-11)/2+11;
        y -= (6+TMenu.font.height);
        s = "KEYBOARD LOCKED";
        TMenu.font.drawString(Displayable1.bufferGraphics, 1+(Displayable1.width-TMenu.font.stringWidth(s))/2, y, s);
        y += TMenu.font.height+3;
        s = "PRESS #, THAN *";
        TMenu.font.drawString(Displayable1.bufferGraphics, 1+(Displayable1.width-TMenu.font.stringWidth(s))/2, y, s);
        repaintScreen();
    } 
    
    
    /**
     * Foreground gray level, normally 0 and 255 when colours are inverted; inverseColor returns
     * the opposite value.
     */
    public static final int highlightColor()
    {
        if (Displayable1.invertColors)
        {
            return(255);
        }
        else
        {
            return(0);
        }
    } 
    
    
    public static final int inverseColor()
    {
        if (Displayable1.invertColors)
        {
            return(0);
        }
        else
        {
            return(255);
        }
    } 
    
    
    /**
     * Polls three timers. off is computed before the paused reset, so a paused call still tests
     * the old activity time. Once past the deadline, message 62 is shown on every call, and 10
     * seconds later MIDlet1.runLater runs and the activity time restarts. A powerOffMinutes of 0
     * disables this.
     */
    public static final void checkTimers()
    {
        long time = System.currentTimeMillis();
        long off = Displayable1.lastActivityTime+Displayable1.powerOffMinutes*1000*60;
    
        if (MIDlet1.instance.paused == true)
        {
            Displayable1.lastActivityTime = time;
        }
        if (Displayable1.powerOffMinutes > 0)
        {
            if (off < time)
            {
                Common.showMessage(resourceStrings[62]);
            }
            if (off+10000L < time) 
            {  
            	MIDlet1.runLater();
                Displayable1.lastActivityTime = System.currentTimeMillis();
            }
        }
        // Each time a reminder period has passed since startTime, startTime moves forward by one
        // period rather than to now, and message 63 is shown. A reminderMinutes of 0 disables
        // this.
        long d = Displayable1.reminderMinutes*60*1000; 
        if ((Displayable1.startTime+d < time) && (Displayable1.reminderMinutes != 0))
        {
            Displayable1.startTime += d;
            Common.showMessage(resourceStrings[63]);
        }
        // While no slideshow runs, the light goes off after 3 minutes without activity.
        if ((Displayable1.slideshowPage == 0) && (time-Displayable1.lastActivityTime) > 3*60*1000)
        {
            setBrightness(0);
        }
    } 
    
    
    /**
     * The buffer holds the logical layout, and each rotation maps a logical region onto the canvas
     * the same way rotateImage turns pixels. For example, rotation 1 with height 176 maps region
     * (10,20,30,40) to (116,10,40,30). A rotation outside 0..3 requests nothing, and
     * serviceRepaints makes the paint finish before returning.
     */
    public static final void repaintRegion(int x, int y, int w, int h)
    {
        // map the region onto the rotated screen
        switch (Displayable1.rotation)
        {
            case 0:
                ((Canvas)MIDlet1.displayable).repaint(x, y, w, h);
            break;

            case 1:
                ((Canvas)MIDlet1.displayable).repaint(Displayable1.height-y-h, x, h, w);
            break;

            case 2:
                ((Canvas)MIDlet1.displayable).repaint(Displayable1.width-x-w, Displayable1.height-y-h, w, h);
            break;

            case 3:
                ((Canvas)MIDlet1.displayable).repaint(y, Displayable1.width-x-w, h, w);
            break;
        }
        ((Canvas)MIDlet1.displayable).serviceRepaints();        
    } 
    
    
    public static final void repaintScreen()
    {
        ((Canvas)MIDlet1.displayable).repaint();
        ((Canvas)MIDlet1.displayable).serviceRepaints();    
    }
    
    
    /**
     * Prefixes resourceStrings[128] to the name for slideMode 0 or 1, or to resourceStrings[131]
     * for any other mode.
     */
    public static String orientationName()
    {
        String s; 
        
        switch (Displayable1.slideMode)
        {
            case 0:

                s = resourceStrings[129];
                break;

            case 1:

                s = resourceStrings[130];
                break;

            default:

                s = resourceStrings[131];
                break;
        } 
        return(resourceStrings[128]+s);
    }
    
    
    /**
     * The write order must match loadOptions field for field. It starts with the 'D' prolog and
     * ends with immediate, which loadOptions returns. Any exception closes the file and is
     * swallowed.
     */
    public static void saveOptions(boolean immediate)
    {
        TMyFile output = null;
        try
        {
            output = TMyMMCFile.openOrCreate("options.dat");

            output.writeByte((byte)'D');// prolog
            output.writeByte(Displayable1.powerOffMinutes);
            output.writeByte(Displayable1.reminderMinutes);
            output.writeByte(Displayable1.fontSpacing);
            output.writeByte(Displayable1.fontIndex);
            output.writeByte(Displayable1.fontSize);

            output.writeInt(Displayable1.startPage);
            output.writeByte(Displayable1.textColorIndex);
            output.writeByte(Displayable1.lineColorIndex);
            output.writeByte(Displayable1.backgroundColorIndex);
            output.writeByte(Displayable1.bandColorIndex);
            output.writeByte(Displayable1.pendingSound);
            output.writeBoolean(Displayable1.joinLines);
            output.writeBoolean(Displayable1.justify);
            output.writeBoolean(Displayable1.joinHyphenated);
            output.writeBoolean(Displayable1.hyphenation);
            output.writeBoolean(Displayable1.narrowScreen);
            output.writeByte(Displayable1.statusBarSide);

            // The length written is the path's character count before encoding, and that many
            // bytes of the encoded form follow it.
            int l = Displayable1.currentPath.length();

            output.writeInt(l);
            output.write(hxshared.toBytes(MIDlet1.textCodec.encode(Displayable1.currentPath)), 0, l);
            output.writeBoolean(Displayable1.invertColors);
            output.writeBoolean(Displayable1.upperMap);
            output.writeBoolean(Displayable1.leftIndent);
            output.writeBoolean(Displayable1.topBarVisible);
            output.writeBoolean(Displayable1.collapseSpaces);
            output.writeBoolean(Displayable1.wordWrap);
            for (int pos = 0; pos < 3; pos++)
            {
                output.writeInt(Displayable1.slideDurations[pos]);
            }

            output.writeByte(Displayable1.slideMode);
            output.writeBoolean(Displayable1.fileFound);
            output.writeByte(Displayable1.rotationBase);
            output.writeBoolean(Displayable1.rotationEnabled);
            output.writeBoolean(immediate);
            output.close();
        } 
        catch (Exception e)
        {
            if (output != null)
            {
                output.close();
            }
        }
    } 
    
    
    /**
     * Sets defaults first, several from the PredefFlags bits and the YSpacing config value, then
     * overwrites them from options.dat in save order. A wrong prolog or any read error stops
     * reading, keeping values read so far and defaults for the rest. Returns the last stored flag,
     * or false if reading stopped earlier.
     */
    public static boolean loadOptions()
    {
        boolean savePending = false;
        int pf = Integer.parseInt((hxshared.getConfigValue("PredefFlags")).trim());

        TMyFile input = null;

        Displayable1.powerOffMinutes = 10; 
        Displayable1.reminderMinutes = 30; 
        // PredefFlags bits: 1 join lines, 2 justify, 4 join hyphenated lines, 8 hyphenation, 16
        // collapse spaces, 32 sentence breaks, 64 right to left.
        Displayable1.collapseSpaces = ((pf & 16) != 0);
        Displayable1.startPage = TFontManager.lastIndex;
        Displayable1.textColorIndex = 0;
        Displayable1.lineColorIndex = 0;
        Displayable1.backgroundColorIndex = 1;

        Displayable1.bandColorIndex = 1;
        
        // With less than 300000 bytes of total memory, startPage defaults to 5 instead of
        // TFontManager.lastIndex.
        if (Runtime.getRuntime().totalMemory() < 300000)
        {
            Displayable1.startPage = 5;
        }
        
        Displayable1.fontSpacing = Byte.parseByte((hxshared.getConfigValue("YSpacing")).trim());

        Displayable1.fontIndex = 0;
        Displayable1.fontSize = 0; 
        Displayable1.pendingSound = 10; 
        Displayable1.joinLines = ((pf & 1) != 0);
        Displayable1.justify = ((pf & 2) != 0);
        Displayable1.joinHyphenated = ((pf & 4) != 0);
        Displayable1.hyphenation = ((pf & 8) != 0);
        Displayable1.narrowScreen = true;
        Displayable1.statusBarSide = 2;
        Displayable1.invertColors = false;
        Displayable1.upperMap = false;
        Displayable1.leftIndent = true;
        Displayable1.topBarVisible = false;
        Displayable1.wordWrap = ((pf & 32) != 0);
        Displayable1.fileFound = ((pf & 64) != 0);
        Displayable1.slideDurations[0] = 1200;
        Displayable1.slideDurations[1] = 900;
        Displayable1.slideDurations[2] = 600;
        Displayable1.rotationBase = 0;
        Displayable1.rotationEnabled = true;
        Displayable1.currentPath = "resource:res/rmhelp.txt";

        try
        {
            input = TMyMMCFile.openOrCreate("options.dat");

            if (input.readByte() != 'D')// prolog
            {
                input.close();
                input = null;
                throw(new Exception());
            }
            Displayable1.powerOffMinutes = input.readByte();
            // Out-of-range stored values fall back to the defaults: power-off 0..20, reminder
            // 0..60, spacing -2..3, code page 0..3, capitals 0..1.
            if ((Displayable1.powerOffMinutes < 0) || (Displayable1.powerOffMinutes > 20))
            {
                Displayable1.powerOffMinutes = 10;
            }
            Displayable1.reminderMinutes = input.readByte();
            if ((Displayable1.reminderMinutes < 0) || (Displayable1.reminderMinutes > 60))
            {
                Displayable1.reminderMinutes = 30;
            }
            Displayable1.fontSpacing = input.readByte();
            if ((Displayable1.fontSpacing < -2) || (Displayable1.fontSpacing > 3))
            {
                Displayable1.fontSpacing = 0;
            }
            Displayable1.fontIndex = input.readByte();
            if ((Displayable1.fontIndex < 0) || (Displayable1.fontIndex > 3))
            {
                Displayable1.fontIndex = 0;
            }
            Displayable1.fontSize = input.readByte();
            if ((Displayable1.fontSize < 0) || (Displayable1.fontSize > 1))
            {
                Displayable1.fontSize = 0;
            }

            Displayable1.startPage = input.readInt();
            // A startPage that TFontManager does not know falls back to lastIndex.
            if (TFontManager.findIndex(Displayable1.startPage) == -1)
            {
                Displayable1.startPage = TFontManager.lastIndex;
                Displayable1.invertColors = false;
            } 
            Displayable1.textColorIndex = input.readByte();
            Displayable1.lineColorIndex = input.readByte();
            Displayable1.backgroundColorIndex = input.readByte();
            Displayable1.bandColorIndex = input.readByte();
            Displayable1.pendingSound = input.readByte();
            Displayable1.joinLines = input.readBoolean();
            Displayable1.justify = input.readBoolean();
            Displayable1.joinHyphenated = input.readBoolean();
            Displayable1.hyphenation = input.readBoolean();
            Displayable1.narrowScreen = input.readBoolean();
            Displayable1.statusBarSide = input.readByte();
            {
                int snLen = input.readInt();

                // Only lengths from 1 to 254 replace the path; otherwise the default help resource
                // path stays.
                if ((snLen > 0) && (snLen < 255))
                {
                    byte[] data = new byte[snLen];

                    input.read(data, 0, snLen);
                    Displayable1.currentPath = MIDlet1.textCodec.decodeString(0, false, (byte) 0, data, 0, snLen, false);
                }
            }
            Displayable1.invertColors = input.readBoolean();
            Displayable1.upperMap = input.readBoolean();
            Displayable1.leftIndent = input.readBoolean();
            Displayable1.topBarVisible = input.readBoolean();
            Displayable1.collapseSpaces = input.readBoolean();
            Displayable1.wordWrap = input.readBoolean();
            for (int pos = 0; pos < 3; pos++)
            {
                Displayable1.slideDurations[pos] = input.readInt();
                // Slideshow durations below 100 ms are raised to 100.
                if (Displayable1.slideDurations[pos] < 100)
                {
                    Displayable1.slideDurations[pos] = 100;
                }
            }
            Displayable1.slideMode = input.readByte();
            Displayable1.fileFound = input.readBoolean();
            Displayable1.rotationBase = input.readByte();
            Displayable1.rotationEnabled = input.readBoolean();
            savePending = input.readBoolean();
            input.close();
        }
        catch (Exception e)
        {
            if (input != null)
            {
                input.close();
            }
        }
        // Reading always starts at position 0, whatever the file held.
        Displayable1.position = 0;
        Displayable1.highestPosition = 0;
        // The stored pendingSound value goes to setBrightness, so the default 10 gives level 255.
        setBrightness(Displayable1.pendingSound);
        return(savePending);
    }
    
    
    /**
     * Draws at its top-left corner under drawLock, then repaints exactly the image's rectangle
     * after the lock is released.
     */
    public static final void drawImageAt(int x, int y, Image image)
    {
        synchronized (drawLock)
        {
            Displayable1.bufferGraphics.setClip(0, 0, Displayable1.width, Displayable1.height);
            Displayable1.bufferGraphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        repaintRegion(x, y, image.getWidth(), image.getHeight());
    } 
    
    
    /**
     * Picks box and status bar sizes from screenSizeClass, then narrows boxWidth in steps of 8
     * until it fits. For example, class 2 on a 128-pixel-wide screen goes from 136 to 128.
     */
    public static final void updateLayout()
    {
        switch (Displayable1.screenSizeClass)
        {
            case 1:

                boxWidth = 64+32;
                boxHeight = 12;
                TStatusBar.height = 8;
                break;

            case 2:

                boxWidth = 64+64+8;
                boxHeight = 14;
                TStatusBar.height = 10;
                break;

            default:

                boxWidth = 64+16;
                boxHeight = 11;
                TStatusBar.height = 7;
                break;
        }
        while (boxWidth > Displayable1.width)
        {
            boxWidth -= 8;
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased, so the original throwable leaves unchanged. The declared return type
        // only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
    
    /**
     * Sizes items at 40 to match the cap in loadItems and reloadItems, and extensions at 4 for the
     * constructor.
     */
    static
    {
        MultiME.classLoaded("Common");
        items = new String[40];
        busy = false;
        extensions = new String[4];
        drawLock = new Integer(0);
        alternativeRotation = false;
        rgbBuffer = null;
        flippedBuffer = null;
        pending = 0;
    }

	/**
	 * Repeats the static initialiser; it must run after staticSuperCleaningRoutine and before the
	 * class is used again, since cleaning leaves items, extensions and drawLock null.
	 */
	public static void staticClinitSuperClone() 
	{
		MultiME.classLoaded("Common");
		items = new String[40];
		busy = false;
		extensions = new String[4];
		drawLock = new Integer(0);
		alternativeRotation = false;
		rgbBuffer = null;
		flippedBuffer = null;
		pending = 0;
	}

	/**
	 * Resets every static field to zero, false or null, dropping the string table and cached
	 * rotation buffers.
	 */
	public static void staticSuperCleaningRoutine() 
	{
		boxWidth = 0;
		boxHeight = 0;
		items = null;
		itemCount = 0;
		busy = false;
		resourceStrings = null;
		colorDisplay = false;
		pathSeparator = null;
		extensions = null;
		ignoreCrash = false;
		drawLock = null;
		alternativeRotation = false;
		rgbBuffer = null;
		flippedBuffer = null;
		pending = 0;
		storageBytes = 0L;
	}
}
