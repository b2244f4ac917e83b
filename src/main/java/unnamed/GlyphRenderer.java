/*
 * Abstract text renderer: subclasses draw strings or byte ranges onto an LCDUI Graphics at given
 * coordinates and return pixel widths for byte runs, strings and single characters, while the
 * public fields hold metrics and style flags that callers read and set directly.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public abstract class GlyphRenderer {
	public int lineHeight;
	public int spacing;
	public int advance;
	public byte ascent;
	public byte fontStyle;
	public byte bold;
	public byte italic;
	public boolean underlined;
	public boolean visible;
	public boolean wrapped;

	public abstract void drawText(final Graphics arg0, int arg1, int arg2,
			final String arg3);

	public abstract void drawBytes(final Graphics arg0, int arg1, int arg2,
			final byte[] arg3, int arg4, final int arg5, final boolean arg6);

	public abstract int measureBytes(final byte[] arg0, final int arg1);

	public abstract int measureText(final String arg0);

	public abstract int measureChar(final byte arg0);

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cr");
	}

	public static void staticSuperCleaningRoutine() {
	}

	static {
		MultiME.classLoaded("cr");
	}
}
