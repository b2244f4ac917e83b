/*
 * Loads a bitmap font from a data file and draws or measures text by showing one cell of a single
 * glyph image at a time. The constructor checks a two-byte header and reads ascent, flags and two
 * ints. It then reads one width byte for each code from 32 to 255 and lays those cells out in
 * rows, and finally decodes an embedded image. Optional attribute arguments then rebuild the
 * entries for codes 128 to 255 from character tables. Drawing and measuring read only the three
 * per-code arrays built there, plus the image and ascent.
 */
package unnamed;

import com.siemens.mp.game.ExtendedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class BitmapFont extends GlyphRenderer {


    /**
     * Image holding every glyph cell; drawing shifts the whole image so the wanted cell lands
     * under the clip.
     */
    private Image image;
    private ExtendedImage extendedImage;



    /**
     * Top-left corner of each code's cell inside the image, indexed by unsigned code 0 to 255.
     */
    private short[] glyphX;
    private short[] glyphY;
    /**
     * Pixel width of each code's cell; 0 means the code is skipped, both when drawing and when
     * measuring.
     */
    private byte[] glyphWidth;
    public byte flags;

    static {
        MultiME.classLoaded("cv");
    }

    private static final boolean isSpecialFlag(byte flag) {
        return false;
    }

    /**
     * attrT above 0 picks CHARMAPS[attrT - 1], attrB above 0 picks CHARMAPS[3] and also gives
     * lower-case letters the upper-case cells, and attrI routes upper codes through CHARMAPU.
     * visualCheck swaps the two header ints and reads the image from the stored offset. Any
     * failure closes the file and rethrows the original throwable.
     */
    public BitmapFont(String path, byte attrB, boolean attrI, byte attrT, boolean visualCheck) {
        super();
        DataFile file = null;
        try {
            this.fontStyle = 1;
            this.bold = attrB;
            this.italic = attrI;
            this.visible = visualCheck;
            this.underlined = attrT;
            // advance comes from a hash of the path, not from a pixel measure.
            this.advance = hashName(path);
            BrowserScreen.gcIfLowMemory();
            this.glyphX = new short[256];
            this.glyphY = new short[256];
            this.glyphWidth = new byte[256];
            file = DataFile.open(path);
            // The header must be 13313. file is nulled before the throw so the catch block does
            // not close it a second time.
            if (file.readShort() != 13313) {
                file.close();
                file = null;
                throw new java.lang.Exception();
            }
            // Offset that is compared with the file size to set wrapped, and that is used as the
            // seek target when visualCheck is set.
            int len = file.readInt();
            this.ascent = file.readByte();
            this.flags = file.readByte();
            this.lineHeight = file.readInt();
            this.spacing = file.readInt();
            // The two ints swap places, the same way SystemFont swaps its foreground and
            // background colours when its flip flag is set.
            if (visualCheck) {
                int drawY = this.lineHeight;
                this.lineHeight = this.spacing;
                this.spacing = drawY;
            }
            // Codes below 32 keep width 0, so drawText and measureText pass over control
            // characters.
            for (int i = 0; i < 32; ++i) {
                this.glyphX[i] = 0;
                this.glyphY[i] = 0;
                this.glyphWidth[i] = 0;
            }
            short cellX = 0;
            short cellY = 0;
            // Cells are packed left to right and wrap to a new row once a row would pass 200
            // pixels. For example, cellX 190 with width 12 gives 202, so that glyph starts at x 0,
            // one ascent lower.
            for (int i = 32; i < 256; ++i) {
                byte width = file.readByte();
                if ((cellX + width) > 200) {
                    cellX = (short) 0;
                    cellY = (short) (cellY + this.ascent);
                }
                this.glyphX[i] = cellX;
                this.glyphY[i] = cellY;
                this.glyphWidth[i] = width;
                cellX = (short) (cellX + width);
            }
            boolean special = isSpecialFlag(this.flags);
            // wrapped is true when the stored offset lies before the end of the file.
            this.wrapped = (special || (len < file.size));
            // Without visualCheck, the image length is read directly after the 224 width bytes.
            if (visualCheck && !special) {
                file.seek(len);
            }
            // The image is stored as an int length followed by that many bytes, in a format
            // Image.createImage accepts.
            int len3 = file.readInt();
            BrowserScreen.gcIfLowMemory();
            byte[] bytes = new byte[len3];
            file.read(bytes, 0, len3);
            file.close();
            file = null;
            DataFile file0 = null;
            BrowserScreen.gcIfLowMemory();
            this.image = Image.createImage(bytes, 0, len3);
            this.extendedImage = new ExtendedImage(this.image);
            if (visualCheck && special) {
                this.computeColumns();
            }
            byte[] map0 = null;
            if (attrT > 0) {
                map0 = CharTables.CHARMAPS[(attrT - 1)];
            }
            byte[] map1 = null;
            if (attrB > 0) {
                map1 = CharTables.CHARMAPS[3];
            }
            // The replacement entries for codes 128 to 255 are built in temporary arrays. Their
            // sources can themselves lie in 128 to 255, and writing in place would make later
            // entries read already-replaced cells. Example with only map0: a map0 value of 65
            // gives mapped -63, and source is then -63 + 128 = 65.
            if (map0 != null || map1 != null || attrI) {
                short[] remappedX = new short[128];
                short[] remappedY = new short[128];
                byte[] lens = new byte[128];
                for (int i = 0; i < 128; ++i) {
                    int mapped;
                    if (map0 != null) {
                        mapped = (map0[i] & 255) - 128;
                    } else {
                        mapped = i;
                    }
                    int source;
                    if (map1 != null && mapped >= 0) {
                        source = (map1[mapped] & 255);
                    } else {
                        source = mapped + 128;
                    }
                    // CHARMAPU is applied last, so it can only redirect sources that are still 128
                    // or above.
                    if (attrI && source >= 128) {
                        source = (CharTables.CHARMAPU[source - 128] & 255);
                    }
                    remappedX[i] = this.glyphX[source];
                    remappedY[i] = this.glyphY[source];
                    lens[i] = this.glyphWidth[source];
                }
                System.arraycopy(remappedX, 0, this.glyphX, 128, 128);
                System.arraycopy(remappedY, 0, this.glyphY, 128, 128);
                System.arraycopy(lens, 0, this.glyphWidth, 128, 128);
                // Copies the cells of 'A' to 'Z' (65 to 90) onto 'a' to 'z' (97 to 122), so
                // lower-case text draws with upper-case glyphs.
                if (attrB > 0) {
                    System.arraycopy(this.glyphX, 65, this.glyphX, 97, 26);
                    System.arraycopy(this.glyphY, 65, this.glyphY, 97, 26);
                    System.arraycopy(this.glyphWidth, 65, this.glyphWidth, 97, 26);
                }
            }
        } catch (Throwable t) {
            if (file != null) {
                file.close();
            }
            throw rethrow(t);
        }
    }

    private void computeColumns() {
        int width = this.image.getWidth();
        this.image.getHeight();
        int columns = width / 8;
    }

    /**
     * Characters above 0xFF become code 0, which has width 0, so they are skipped. The clip is set
     * to the cell's width by ascent, and the image is offset by the cell corner with LEFT|TOP
     * anchoring. Glyphs that end left of x = 0 are not drawn but still advance x. The Graphics
     * clip is left at the last glyph's cell.
     */
    public final void drawText(Graphics g, int x, int y, String text) {
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch > '\u00ff') {
                ch = '\0';
            }
            if (this.glyphWidth[ch] != 0) {
                if (x + this.glyphWidth[ch] >= 0) {
                    g.setClip(x, y, this.glyphWidth[ch], this.ascent);
                    g.drawImage(this.image, x - this.glyphX[ch], y - this.glyphY[ch], 4 | 16);
                }
                x += this.glyphWidth[ch];
            }
        }
    }

    /**
     * With reversed set, bytes are visited from off + len - 1 down to off, but x still advances to
     * the right. Signed bytes are lifted by 256, so -32 becomes code 224.
     */
    public final void drawBytes(Graphics g, int x, int y, byte[] bytes, int off, int len, boolean reversed) {
        int start;
        int end;
        int step;
        if (reversed) {
            start = off + len - 1;
            end = off - 1;
            step = -1;
        } else {
            start = off;
            end = off + len;
            step = 1;
        }
        for (int i = start; i != end; i += step) {
            int c = bytes[i];
            if (c < 0) {
                c = c + 256;
            }
            if (this.glyphWidth[c] != 0) {
                if (x + this.glyphWidth[c] >= 0) {
                    g.setClip(x, y, this.glyphWidth[c], this.ascent);
                    g.drawImage(this.image, x - this.glyphX[c], y - this.glyphY[c], 4 | 16);
                }
                x += this.glyphWidth[c];
            }
        }
    }

    /**
     * Sums cell widths from index 0 up to len, using the same byte-to-code mapping as drawBytes.
     */
    public final int measureBytes(byte[] bytes, int len) {
        int total = 0;
        for (int i = 0; i < len; ++i) {
            int c = bytes[i];
            if (c < 0) {
                c = c + 256;
            }
            total += this.glyphWidth[c];
        }
        return total;
    }

    /**
     * Uses the same mapping as drawText, so characters above 0xFF add 0.
     */
    public final int measureText(String text) {
        int total = 0;
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch > '\u00ff') {
                ch = '\0';
            }
            total += this.glyphWidth[ch];
        }
        return total;
    }

    public final int measureChar(byte ch) {
        int c = ch;
        if (c < 0) {
            c = c + 256;
        }
        return this.glyphWidth[c];
    }

    /**
     * Case-insensitive. h + i ^ c parses as (h + i) ^ c. Example: path "a" becomes "A" (65),
     * giving h = 0 ^ 65 = 65, then 1065 after the loop, and 1075 is returned. The loop lifts any
     * value to at least 1000, so the result is at least 1010.
     */
    static final int hashName(String path) {
        String upper = path.toUpperCase();
        int h = 0;
        for (int i = 0; i < upper.length(); ++i) {
            h = h + i ^ upper.charAt(i);
        }
        while(h < 1000) {h += 1000;}
        return h + 10;
    }

    /**
     * Returns false when the file cannot be opened. It skips the header and ascent, and reports
     * valid when the stored offset lies before the end of the file. A read exception leaves the
     * result false, and the file is closed once it has been opened.
     */
    public static final boolean isValidFont(String path) {
        boolean valid = false;
        DataFile file = null;
        try { file = DataFile.open(path); } catch(Exception ex) { return false; }
        try {
            file.readShort();
            int len = file.readInt();
            file.readByte();
            byte b = file.readByte();
            valid = (len < file.size || isSpecialFlag(b));
        } catch(Exception ex) {}
        file.close();
        return (valid != false);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cv");
    }

    public static void staticSuperCleaningRoutine() {}

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
