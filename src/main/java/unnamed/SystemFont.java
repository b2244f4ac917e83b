/*
 * Renders text with an LCDUI Font by first decoding bytes to a String through MIDlet1.textDecoder,
 * using the bold, italic and underlined settings. Here the inherited lineHeight and spacing hold
 * palette colours, with lineHeight used as the drawing colour. Every width is measured on the
 * decoded String, so it can differ from the byte count.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class SystemFont extends GlyphRenderer {

    private Font font;

    static {
        MultiME.classLoaded("cz");
    }

    /**
     * Face 0 is the system face. Font height is stored in the byte field ascent. attrFlip swaps
     * the palette indices for foreground and background.
     */
    public SystemFont(int style, int size, int advance, byte attrB, boolean attrI, byte attrT, boolean attrFlip, int foreground, int background) {
        super();
        this.fontStyle = 0;
        this.bold = attrB;
        this.italic = attrI;
        this.visible = attrFlip;
        this.underlined = attrT;
        this.advance = advance;
        this.wrapped = true;
        this.font = Font.getFont(0, style, size);
        this.ascent = (byte) this.font.getHeight();
        if (attrFlip) {
            this.lineHeight = BrowserScreen.colorPalette[background];
            this.spacing = BrowserScreen.colorPalette[foreground];
        } else {
            this.lineHeight = BrowserScreen.colorPalette[foreground];
            this.spacing = BrowserScreen.colorPalette[background];
        }
    }

    /**
     * Passes text.length() as the byte count, so this expects stringToBytes to give one byte per
     * character.
     */
    public final void drawText(Graphics g, int x, int y, String text) {
        this.drawBytes(g, x, y, BrowserScreen.stringToBytes(text), 0, text.length(), false);
    }

    /**
     * Nothing is drawn for len 0. Otherwise the decoded segment is drawn at x, y with LEFT|TOP
     * anchoring in the colour held by lineHeight.
     */
    public final void drawBytes(Graphics g, int x, int y, byte[] bytes, int off, int len, boolean reversed) {
        if (len == 0) { return; }
        g.setFont(font);
        if (visible) {
            g.setGrayScale(255);
        } else {
            g.setGrayScale(0);
        }
        g.setColor(lineHeight);

        String segment = MIDlet1.textDecoder.decode(bold, italic, underlined, bytes, off, len, reversed);

        g.drawString(segment, x, y, 4 | 16);
    }

    /**
     * Decodes from index 0 and does not reverse, then measures with the font.
     */
    public final int measureBytes(byte[] bytes, int len) {
        if (len == 0) return 0;

        String segment = MIDlet1.textDecoder.decode(bold, italic, underlined, bytes, 0, len, false);

        return font.stringWidth(segment);
    }

    
    public final int measureText(String text) {
        if (text.length() == 0) {
            return 0;
        }

        byte[] bytes = BrowserScreen.stringToBytes(text);

        String segment = MIDlet1.textDecoder.decode(this.bold, this.italic, this.underlined, bytes, 0, text.length(), false);

        return font.stringWidth(segment);
    }
    
    /**
     * Decodes the single byte on its own, so its width may differ from its share in a longer
     * decoded run.
     */
    public final int measureChar(byte ch) {
        byte[] bytes = new byte[1];
        bytes[0] = ch;
        String resultSegment = MIDlet1.textDecoder.decode(
                this.bold,
                this.italic,
                this.underlined,
                bytes,
                0,
                1,
                false
                );
        int w = this.font.stringWidth(resultSegment);
        return w;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cz");
    }

    public static void staticSuperCleaningRoutine() {}
}
