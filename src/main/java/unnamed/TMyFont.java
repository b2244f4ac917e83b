/*
 * Describes a font that draws and measures text given either as Strings or as byte arrays in a
 * code page. Its public fields hold the height, code page, case mode, gap, colours and inversion
 * settings, and concrete subclasses do the drawing and measuring.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public abstract class TMyFont
{
	public byte type;
	public int  height;
	public byte codePage;
	
	public byte caseMode;
	public byte gap;
	
	public boolean inverted, useUpperMap, canInvert;
	public int foreground;
	public int background;
	public int id;

	static
	{
		MultiME.classLoaded("TMyFont");
	}
	
	public TMyFont() throws Exception{}
	
	public abstract void drawString(Graphics g, int x, int y, String s);
	
	public abstract void drawBytes
			(Graphics g, int x, int y, byte[] chars, int off, int len, 
			 boolean reverse, boolean extract);
	
	/**
	 * Measures the first length bytes of a byte string.
	 */
	public abstract int measureBytes(byte[] string, int length);
	
	public abstract int stringWidth(String string);
	
	public abstract int charWidth(byte character);

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("TMyFont");
	}

	public static void staticSuperCleaningRoutine(){}
}
