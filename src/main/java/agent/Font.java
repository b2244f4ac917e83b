/*
 * Loads a fixed-width bitmap font from a resource into three colour sets of 224 glyph images,
 * covering codes 32 to 255. Text is drawn from them one cell per character. drawText maps Cyrillic
 * to windows-1251 codes so that each char indexes that table.
 */
package agent;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

// Font loader: reads glyph bitmaps into mutable Images and draws text one char at a time.
public class Font {
    private Image[][] glyphs;
    private int glyphWidth;
    private int lineHeight;

    static {
        MultiME.classLoaded("agent.m");
    }

    public Font(String path) {
        int i;
        int rgb;
        InputStream is = null;
        
        glyphs = new Image[3][224];
        glyphWidth = 0;
        lineHeight = 0;
        
        try {
            is = MultiME.getResourceAsStream(getClass(), path, "agent.m");
            // The stream starts with the glyph width and line height, one byte each, followed by
            // 224 glyph records.
            glyphWidth = is.read();
            lineHeight = is.read();

            for (int nChar = 0; nChar <= 223; nChar++) {
                // Mutable images start all white, so each glyph is an opaque cell drawn in black,
                // red or blue.
                Image img1 = Image.createImage(glyphWidth, lineHeight);
                Image img2 = Image.createImage(glyphWidth, lineHeight);
                Image img3 = Image.createImage(glyphWidth, lineHeight);

                Graphics g1 = img1.getGraphics();
                g1.setColor(0);

                Graphics g2 = img2.getGraphics();
                g2.setColor(0x00FF0000);
                
                Graphics g3 = img3.getGraphics();
                g3.setColor(0xFF);

                // each byte packs a pixel as x in the high nibble, y in the low one; 255 ends the glyph
                for (int x = -1; (i = is.read()) != 255;) {
                    rgb = (i & 0xF0) >>> 4;
                    int y = i & 0xF;
                    g1.fillRect(rgb, y, 1, 1);
                    g2.fillRect(rgb, y, 1, 1);
                    g3.fillRect(rgb, y, 1, 1);
                }

                glyphs[0][nChar] = img1;
                glyphs[1][nChar] = img2;
                glyphs[2][nChar] = img3;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public int textWidth(String text) {
        // Every character counts as one glyph width, control characters included.
        return text.length() * glyphWidth;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public void drawText(Graphics g, String text, int x, int y, int attrs) {
        int ch;
        int row, offs;
        row = offs = 0;

        for(int i = 0; i < text.length(); i++) {
            // Chars above 255 map as in ByteCodec: Ё to 168, ё to 184, and from 880 up minus 848,
            // so 'А' (1040) becomes 192. Anything still above 255, and tab, is drawn as a space.
            if((ch=text.charAt(i)) > 255) {
                // windows-1251 like
                if(ch == 'Ё')
                    ch = 168;
                else if(ch == 'ё')
                    ch = 184;
                else if (ch >= 880)
                    ch -= 848;
            }

            int dx = x + offs * glyphWidth;
            if (ch > 255)
                ch = 0x20;
            if (ch == 9)
                ch = 0x20;

            // Any other code below 32, such as '\n', moves y down one line height and restarts at
            // x.
            if(ch < 32) {
                row = 1;
                offs = 0;
                y += lineHeight;
            } else {
                // attrs picks the colour set (0 black, 1 red, 2 blue). Anchor 20 is TOP | LEFT.
                g.drawImage(glyphs[attrs][ch - 0x20], dx, y, 20);
                offs++;
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("agent.m");
    }

    public static void staticSuperCleaningRoutine() {}
}
