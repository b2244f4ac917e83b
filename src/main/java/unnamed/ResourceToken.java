/*
 * A mutable record for one decoded tag, reused by ResourceReader across reads. Which fields are
 * meaningful depends on kind. The 512-char chars array is allocated once and filled in place.
 */
package unnamed;

import java.io.DataInputStream;

import multime.MultiME;

public final class ResourceToken {
   public DataInputStream source;
   public char kind = 45;
   public char mark;
   public byte[] bytes;
   public int intValue;
   public char[] chars = new char[512];
   public int charCount;
   public short shortA;
   public short shortB;
   public String name;
   public String text;
   public int count;
   public int startIndex;
   public int endIndex;
   public String label;
   public int extra;
   public String hint;
   public String key;
   public String value;
   public boolean flagA;
   public boolean flagB;
   public short shortC;
   public boolean isSpecial;

   static {
      MultiME.classLoaded("ct");
   }

   public final void clear() {
      this.source = null;
      // Both kind and mark reset to 45, the '-' character, which ResourceReader treats as a tag
      // without payload. chars, charCount, intValue, text and flagB are left untouched.
      this.kind = 45;
      this.shortA = 0;
      this.name = null;
      this.bytes = null;
      this.endIndex = 0;
      this.startIndex = 0;
      this.label = null;
      this.extra = 0;
      this.hint = null;
      this.key = null;
      this.value = null;
      this.shortC = 0;
      this.isSpecial = false;
      this.flagA = false;
      this.count = 0;
      this.shortB = 0;
      this.mark = 45;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("ct");
   }

   public static void staticSuperCleaningRoutine() {

   }
}
