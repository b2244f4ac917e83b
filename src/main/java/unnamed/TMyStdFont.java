/*
 * Draws and measures text with a device font. The program's byte text is turned into a String
 * through MIDlet1.textCodec, using this font's case, upper-map and code-page settings. Colours
 * come from hxshared.intPalette and are swapped when inverted, and canInvert is set because the
 * colours alone give the inverted look.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class TMyStdFont extends TMyFont {
   private Font font;

   static {
      MultiME.classLoaded("TMyStdFont");
   }

   public TMyStdFont(int style, int size, int id, byte caseMode, boolean useUpperMap, byte codePage, boolean inverted, int foregroundIndex, int backgroundIndex) throws Exception {
      this.type = 0;
      this.codePage = codePage;
      this.caseMode = caseMode;
      this.inverted = inverted;
      this.useUpperMap = useUpperMap;
      this.id = id;
      this.canInvert = true;
      // Face 0 is the system face, so only style and size vary.
      this.font = Font.getFont(0, style, size);
      this.height = (byte)this.font.getHeight();
      if (inverted) {
         this.foreground = hxshared.intPalette[backgroundIndex];
         this.background = hxshared.intPalette[foregroundIndex];
      } else {
         this.foreground = hxshared.intPalette[foregroundIndex];
         this.background = hxshared.intPalette[backgroundIndex];
      }

   }

   public void drawString(Graphics graphics, int x, int y, String text) {
      // Text is turned into bytes first, so strings and byte text pass through the same decoding.
      this.drawBytes(graphics, x, y, hxshared.toBytes(text), 0, text.length(), false, false);
   }

   public void drawBytes(Graphics graphics, int x, int y, byte[] bytes, int offset, int length, boolean reverse, boolean extract) {
      // A zero length draws nothing and leaves the graphics state untouched.
      if (length != 0) {
         if (extract) {
            bytes = TCPMan.extractWords(bytes, offset, length);
         }

         graphics.setFont(this.font);
         if (this.inverted) {
            graphics.setGrayScale(255);
         } else {
            graphics.setGrayScale(0);
         }

         graphics.setColor(this.foreground);
         // Extracted text is drawn one character at a time, with the pen advanced by the font's
         // width for each.
         if (extract) {
            String text = MIDlet1.textCodec.decodeString(this.caseMode, this.useUpperMap, this.codePage, bytes, offset, length, reverse);
            int textLength = text.length();

            for(int i = 0; i < textLength; ++i) {
               char c = text.charAt(i);
               graphics.drawChar(c, x, y, 16 | 4);
               x += this.font.charWidth(c);
            }
         } else {
            // Otherwise the decoded string is drawn in one call, anchored at its top-left.
            graphics.drawString(MIDlet1.textCodec.decodeString(this.caseMode, this.useUpperMap, this.codePage, bytes, offset, length, reverse), x, y, 16 | 4);
         }

      }
   }

   public int measureBytes(byte[] bytes, int length) {
      // An empty run measures 0 without decoding.
      return length == 0 ? 0 : this.font.stringWidth(MIDlet1.textCodec.decodeString(this.caseMode, this.useUpperMap, this.codePage, bytes, 0, length, false));
   }

   public int stringWidth(String text) {
      return text.length() == 0 ? 0 : this.font.stringWidth(MIDlet1.textCodec.decodeString(this.caseMode, this.useUpperMap, this.codePage, hxshared.toBytes(text), 0, text.length(), false));
   }

   public int charWidth(byte value) {
      // Wraps the byte in a one-element array so it is decoded by the same path as longer text.
      byte[] bytes = new byte[1];
      bytes[0] = value;
      return this.font.stringWidth(MIDlet1.textCodec.decodeString(this.caseMode, this.useUpperMap, this.codePage, bytes, 0, 1, false));
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("TMyStdFont");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
