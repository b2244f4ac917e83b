/*
 * Base for files that serve reads from an in-memory window of their content; subclasses supply
 * fillBuffer, which must load the window covering pos. The window is buf[0..bufferLength), holding
 * the file bytes that start at bufferStart. Each read method checks whether pos falls inside the
 * window before calling fillBuffer. pos moves only through seek and the read methods, which keep
 * it between 0 and size.
 */
package unnamed;

import java.io.IOException;

import multime.MultiME;

public abstract class TMyPrebufferedFile extends TMyFile {
   /**
    * File offset of buf[0]; together with bufferLength it marks the bytes currently held.
    */
   protected int bufferStart;
   protected int bufferLength;
   protected byte[] buf;
   protected int pos;

   static {
      MultiME.classLoaded("TMyPrebufferedFile");
   }

   /**
    * With length 0 no position lies in the window, so the next read calls fillBuffer.
    */
   protected void resetBuffer() {
      this.bufferLength = 0;
   }

   protected TMyPrebufferedFile(String name, boolean allocateBuffer) throws Exception {
      super(name);
      if (allocateBuffer) {
         hxshared.collectGarbage();
         // Picks a 4096-byte buffer when the runtime reports over 300000 bytes of total memory,
         // else 1024 bytes.
         this.buf = new byte[Runtime.getRuntime().totalMemory() > 300000L ? 4096 : 1024];
      }

      this.resetBuffer();
      this.pos = 0;
   }

   public int getPosition() {
      return this.pos;
   }

   public void seek(int position) {
      if (position > this.size) {
         position = this.size;
      }

      if (position < 0) {
         this.pos = 0;
      } else {
         this.pos = position;
      }
   }

   protected abstract boolean fillBuffer();

   public int read(byte[] bytes, int index, int count) {
      // Cuts the request at end of file; at pos 90 of a 100-byte file, a request for 20 reads 10.
      if (this.pos + count > this.size) {
         count = this.size - this.pos;
      }

      if (count == 0) {
         return 0;
      } else if (this.pos >= this.bufferStart && this.pos < this.bufferStart + this.bufferLength) {
         int buffered = this.bufferStart + this.bufferLength - this.pos;
         if (buffered >= count) {
            System.arraycopy(this.buf, this.pos - this.bufferStart, bytes, index, count);
            this.pos += count;
            return count;
         } else {
            System.arraycopy(this.buf, this.pos - this.bufferStart, bytes, index, buffered);
            this.pos += buffered;
            this.fillBuffer();
            // Copies the buffered tail, refills at the new pos and reads the rest recursively.
            return buffered + this.read(bytes, index + buffered, count - buffered);
         }
      } else {
         // When pos is outside the window and the fill fails, nothing is read.
         if (!this.fillBuffer()) {
            return 0;
         }

         return this.read(bytes, index, count);
      }
   }

   public boolean readInto(byte[] bytes, int index) {
      if (this.pos >= this.size) {
         return false;
      } else {
         boolean ok = true;
         // The byte is copied and pos advanced even when the fill reports failure; only the return
         // value tells the caller.
         if (this.pos < this.bufferStart || this.pos >= this.bufferStart + this.bufferLength) {
            ok = this.fillBuffer();
         }

         bytes[index] = this.buf[this.pos - this.bufferStart];
         ++this.pos;
         return ok;
      }
   }

   public boolean readPrevious(byte[] bytes, int index) {
      if (this.pos == 0) {
         return false;
      } else {
         // Steps back before checking the window, so the byte returned is the one just before the
         // old position.
         --this.pos;
         boolean ok = true;
         if (this.pos < this.bufferStart || this.pos >= this.bufferStart + this.bufferLength) {
            ok = this.fillBuffer();
         }

         bytes[index] = this.buf[this.pos - this.bufferStart];
         return ok;
      }
   }

   public byte readByte() throws IOException {
      // Past end of file it returns 0 instead of throwing.
      if (this.pos >= this.size) {
         return 0;
      } else {
         if (this.pos < this.bufferStart || this.pos >= this.bufferStart + this.bufferLength) {
            this.fillBuffer();
         }

         byte value = this.buf[this.pos - this.bufferStart];
         ++this.pos;
         return value;
      }
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("TMyPrebufferedFile");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
