/*
 * Exposes a byte range of another TMyFile as a file of its own, with positions counted from the
 * start of the range. Every read is passed to the base file after being clamped to the range end.
 * getPosition derives the relative position from the base file's, so the two share one cursor. The
 * partial file owns the base: closing it, or failing construction, closes the base.
 */
package unnamed;

import multime.MultiME;

public class TMyPartialFile extends TMyFile {
   private TMyFile base;
   private int offset;
   private int length;

   static {
      MultiME.classLoaded("TMyPartialFile");
   }

   public static final TMyPartialFile create(TMyFile base, int offset, int length) throws Exception {
      return new TMyPartialFile(base, offset, length);
   }

   private TMyPartialFile(TMyFile base, int offset, int length) throws Exception {
      super("partialfile:" + base.path);
      // A range such as offset 100 with length 50 needs a base of at least 150 bytes; otherwise
      // the base is closed before throwing.
      if (offset + length > base.size) {
         base.close();
         throw new Exception();
      } else {
         this.base = base;
         this.offset = offset;
         this.length = length;
         this.size = length;
         // Moves the base cursor to the range start, so the new file begins at position 0.
         base.seek(offset);
      }
   }

   public void close() {
      this.base.close();
      this.base = null;
   }

   public int getPosition() {
      // With offset 100 and the base cursor at 130, the position is 30.
      return this.base.getPosition() - this.offset;
   }

   private final int clamp(int count) {
      // At position 30 of a 50-byte range, a request for 40 bytes is cut to 20.
      return Math.min(count, this.size - this.getPosition());
   }

   public int read(byte[] bytes, int index, int count) {
      count = this.clamp(count);
      return this.base.read(bytes, index, count);
   }

   public boolean readInto(byte[] bytes, int index) {
      // At the range end it returns false without touching the base.
      return this.size - this.getPosition() > 0 ? this.base.readInto(bytes, index) : false;
   }

   public boolean readPrevious(byte[] bytes, int index) {
      // At the range start it returns false, so reading backwards cannot leave the range.
      return this.getPosition() > 0 ? this.base.readPrevious(bytes, index) : false;
   }

   public byte readByte() throws Exception {
      // Past the range end it returns 0 instead of reading on into the base.
      return (byte)(this.size - this.getPosition() > 0 ? this.base.readByte() : 0);
   }

   /**
    * Clamps the target to 0..size before adding the offset, so the base cursor stays inside the
    * range.
    */
   public void seek(int position) {
      if (position > this.size) {
         position = this.size;
      }

      if (position < 0) {
         position = 0;
      }

      this.base.seek(this.offset + position);
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("TMyPartialFile");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
