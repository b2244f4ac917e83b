/*
 * Loads a bitmap font from a file holding a header, per-character widths and an embedded image.
 * Text is drawn by clipping to each glyph's cell and drawing the whole glyph sheet shifted so the
 * glyph lands at the pen. The constructor works out each glyph's place in the sheet from the
 * widths and picks a stored or drawn inverted image when asked. It then rewrites the upper 128
 * glyph slots, and optionally the lower-case letters, through TCPMan's code-page, case and
 * upper-map tables. The draw and measure methods share the three per-code tables, indexed by a
 * byte read as 0 to 255.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class TMyPngFont extends TMyFont {
   private Image image;
   /**
    * Top-left corner of each code's glyph inside the image, one entry per code 0 to 255.
    */
   private short[] xOffsets;
   private short[] yOffsets;
   /**
    * Glyph width per code; a width of 0 means the code has no glyph and is skipped when drawing.
    */
   private byte[] widths;
   /**
    * Header byte; zero means the inverted image is made by drawing instead of being stored in the
    * file.
    */
   public byte variant;

   static {
      MultiME.classLoaded("TMyPngFont");
   }

   public TMyPngFont(String fileName, byte caseMode, boolean useUpperMap, byte codePage, boolean inverted) throws Exception {
      TMyFile file = null;
      try {
         this.type = 1;
         this.codePage = codePage;
         this.caseMode = caseMode;
         this.inverted = inverted;
         this.useUpperMap = useUpperMap;
         this.id = hashName(fileName);
         hxshared.collectGarbage();
         this.xOffsets = new short[256];
         this.yOffsets = new short[256];
         this.widths = new byte[256];
         file = TMyFile.open(fileName);
         // The file must start with the expected 16-bit marker; otherwise it is closed and the
         // load fails.
         if (file.readShort() != 13313) {
            file.close();
            file = null;
            throw new Exception();
         }

         // The header goes on with the offset of the stored inverted image, the line height, the
         // variant and two colours.
         int invertedImageOffset = file.readInt();
         this.height = file.readByte();
         this.variant = file.readByte();
         this.foreground = file.readInt();
         this.background = file.readInt();
         // An inverted font swaps foreground and background.
         if (inverted) {
            int color = this.foreground;
            this.foreground = this.background;
            this.background = color;
         }

         // Codes 0 to 31 get zero width, so they draw nothing and measure as nothing.
         for(int i = 0; i < 32; ++i) {
            this.xOffsets[i] = 0;
            this.yOffsets[i] = 0;
            this.widths[i] = 0;
         }

         // glyphs are laid out in rows of at most 200 pixels
         short x = 0;
         short y = 0;

         for(int i = 32; i < 256; ++i) {
            byte width = file.readByte();
            // Glyphs that would pass 200 pixels start a new row; with height 12, x 190 and width
            // 15, the glyph goes to x 0, y 12.
            if (x + width > 200) {
               x = 0;
               y += this.height;
            }

            this.xOffsets[i] = x;
            this.yOffsets[i] = y;
            this.widths[i] = width;
            x += width;
         }

         boolean invertByDrawing = isZero(this.variant);
         // Inversion is possible when it can be drawn, or when the stored inverted offset lies
         // inside the file.
         this.canInvert = invertByDrawing || invertedImageOffset < file.size;
         // For a stored inverted image, the image length and data are read from that offset
         // instead of directly after the widths.
         if (inverted && !invertByDrawing) {
            file.seek(invertedImageOffset);
         }

         int imageLength = file.readInt();
         // A negative length or one larger than the whole file is rejected before allocating.
         if (imageLength < 0 || imageLength > file.size) {
            file.close();
            file = null;
            throw new Exception();
         }

         hxshared.collectGarbage();
         byte[] imageData = new byte[imageLength];
         file.read(imageData, 0, imageLength);
         file.close();
         file = null;
         hxshared.collectGarbage();
         this.image = Image.createImage(imageData, 0, imageLength);
         // Without a stored inverted image, the normal image is inverted in memory.
         if (inverted && invertByDrawing) {
            this.copyImage();
         }

         byte[] codeTable = null;
         if (codePage > 0) {
            // Code pages are numbered from 1, so code page 1 uses extraTables[0].
            codeTable = TCPMan.extraTables[codePage - 1];
         }

         byte[] caseTable = null;
         if (caseMode > 0) {
            caseTable = TCPMan.extraTables[3];
         }

         // Without any table the glyph layout stays as read.
         if (codeTable == null && caseTable == null && !useUpperMap) {
            return;
         }

         // remap the upper half of the glyph table
         short[] newXOffsets = new short[128];
         short[] newYOffsets = new short[128];
         byte[] newWidths = new byte[128];

         for(int i = 0; i < 128; ++i) {
            int mapped;
            if (codeTable != null) {
               // A code-table entry of 193 maps upper slot i to 65, which then goes through the
               // case table or, without one, becomes glyph 193.
               mapped = (codeTable[i] & 255) - 128;
            } else {
               mapped = i;
            }

            int glyph;
            if (caseTable != null && mapped >= 0) {
               glyph = caseTable[mapped] & 255;
            } else {
               // Without a case table, or when the code table points below 128, the glyph is the
               // code-table value itself.
               glyph = mapped + 128;
            }

            if (useUpperMap && glyph >= 128) {
               glyph = TCPMan.upperMap[glyph - 128] & 255;
            }

            newXOffsets[i] = this.xOffsets[glyph];
            newYOffsets[i] = this.yOffsets[glyph];
            newWidths[i] = this.widths[glyph];
         }

         System.arraycopy(newXOffsets, 0, this.xOffsets, 128, 128);
         System.arraycopy(newYOffsets, 0, this.yOffsets, 128, 128);
         System.arraycopy(newWidths, 0, this.widths, 128, 128);
         if (caseMode > 0) {
            // With a case mode, codes 97 to 122 take the glyphs of 65 to 90, so lower-case letters
            // draw as capitals.
            System.arraycopy(this.xOffsets, 65, this.xOffsets, 97, 26);
            System.arraycopy(this.yOffsets, 65, this.yOffsets, 97, 26);
            System.arraycopy(this.widths, 65, this.widths, 97, 26);
         }
      } catch (Exception e) {
         // Any exception or OutOfMemoryError closes the file if still open and is rethrown as a
         // plain Exception.
         if (file != null) {
            file.close();
         }
         throw new Exception();
      } catch (OutOfMemoryError e) {
         if (file != null) {
            file.close();
         }
         throw new Exception();
      }
   }

   private static final boolean isZero(byte value) {
      return value == 0;
   }

   /**
    * Draws the image at its top-left (anchor 20) into a mutable copy of the same size, then lets
    * hxshared.drawInvertedRegion invert that copy in place.
    */
   private void copyImage() {
      int imageWidth = this.image.getWidth();
      int imageHeight = this.image.getHeight();
      Image copy = Image.createImage(imageWidth, imageHeight);
      Graphics graphics = copy.getGraphics();
      graphics.drawImage(this.image, 0, 0, 20);
      this.image = copy;
      hxshared.drawInvertedRegion(0, 0, imageWidth, imageHeight, this.image, graphics);
   }

   public void drawString(Graphics graphics, int x, int y, String text) {
      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         // Characters above 255 fall to code 0, which has zero width and is therefore skipped.
         if (c > 255) {
            c = 0;
         }

         if (this.widths[c] != 0) {
            // A glyph lying wholly left of x 0 is not drawn, but the pen still advances past it.
            if (x + this.widths[c] >= 0) {
               graphics.setClip(x, y, this.widths[c], this.height);
               // Shifts the sheet by the glyph's offsets so only that glyph shows through the
               // clip; 16 | 4 anchors the image at its top-left.
               graphics.drawImage(this.image, x - this.xOffsets[c], y - this.yOffsets[c], 16 | 4);
            }

            x += this.widths[c];
         }
      }

   }

   public void drawBytes(Graphics graphics, int x, int y, byte[] bytes, int offset, int length, boolean reverse, boolean extract) {
      if (extract) {
         // The extracted words start at index 0, so the offset is reset.
         bytes = TCPMan.extractWords(bytes, offset, length);
         offset = 0;
      }

      int start;
      int end;
      int step;
      // In reverse the loop walks from the last byte down to offset, while the pen still moves
      // right.
      if (reverse) {
         start = offset + length - 1;
         end = offset - 1;
         step = -1;
      } else {
         start = offset;
         end = offset + length;
         step = 1;
      }

      for(int i = start; i != end; i += step) {
         int c = bytes[i];
         // Signed bytes are brought into 0 to 255, so -3 becomes 253.
         if (c < 0) {
            c = 256 + c;
         }

         if (this.widths[c] != 0) {
            if (x + this.widths[c] >= 0) {
               graphics.setClip(x, y, this.widths[c], this.height);
               graphics.drawImage(this.image, x - this.xOffsets[c], y - this.yOffsets[c], 16 | 4);
            }

            x += this.widths[c];
         }
      }

   }

   /**
    * Sums widths of the first length bytes, starting at index 0.
    */
   public int measureBytes(byte[] bytes, int length) {
      int width = 0;

      for(int i = 0; i < length; ++i) {
         int c = bytes[i];
         if (c < 0) {
            c = 256 + c;
         }

         width += this.widths[c];
      }

      return width;
   }

   public int stringWidth(String text) {
      int width = 0;

      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if (c > 255) {
            c = 0;
         }

         width += this.widths[c];
      }

      return width;
   }

   public int charWidth(byte value) {
      int c = value;
      if (c < 0) {
         c = 256 + c;
      }

      return this.widths[c];
   }

   /**
    * The expression groups as (hash + i) ^ c, so "AB" gives 65 and then 66 ^ 66 = 0, which is
    * raised to 1000 and returned as 1010.
    */
   static int hashName(String name) {
      name = name.toUpperCase();
      int hash = 0;

      for(int i = 0; i < name.length(); ++i) {
         hash = hash + i ^ name.charAt(i);
      }

      while(hash < 1000) {
         hash += 1000;
      }

      return hash + 10;
   }

   /**
    * Reads the same header fields as the constructor without checking the marker; any open or read
    * failure gives false.
    */
   public static final boolean isPngFont(String fileName) {
      boolean result = false;
      TMyFile file;
      try {
         file = TMyFile.open(fileName);
      } catch (Exception e) {
         return false;
      }

      try {
         file.readShort();
         int invertedImageOffset = file.readInt();
         file.readByte();
         byte variant = file.readByte();
         result = invertedImageOffset < file.size || isZero(variant);
      } catch (Exception e) {
      }

      file.close();
      return result;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("TMyPngFont");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
