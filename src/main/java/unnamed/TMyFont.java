package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Metrics are public fields that subclasses fill in; drawing and measuring are left to each font
 * implementation.
 */
public abstract class TMyFont
{
	public byte size;
	public int  height;
	public byte baseline;
	
	public byte spacing;
	public byte gap;
	
	public boolean bold, italic, underline;
	public int width;
	public int ascent;

	static
	{
		MultiME.classLoaded("TMyFont");
	}
	
	public TMyFont() throws Exception{}
	
	public abstract void drawString(Graphics g, int x, int y, String s);
	
	public abstract void drawChars
			(Graphics g, int x, int y, byte[] chars, int off, int len, 
			 boolean bold, boolean italic);
	
	/**
	 * Measures from offset onward in a byte string; each subclass decides where the measurement
	 * stops.
	 */
	public abstract int measureChars(byte[] string, int offset);
	
	public abstract int measureString(String string);
	
	public abstract int measureChar(byte character);

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("TMyFont");
	}

	public static void staticSuperCleaningRoutine(){}
}
