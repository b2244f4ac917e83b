/*
 * Gives random access over an InputStream that can only be read forward. It keeps a window of the
 * stream in buf and reopens the stream through its provider whenever an earlier position is
 * needed. available counts the bytes consumed from the current stream, so fillTo can skip forward
 * to a target or reopen when already past it. fillBuffer centres the window on the read position
 * and reuses any overlap with the previous window. An optional progress value and a cancel flag
 * let a caller follow and stop long skips.
 */
package unnamed;

import java.io.InputStream;

import multime.MultiME;

public class TMyStreamFile extends TMyPrebufferedFile {
   private TStreamProvider provider;
   /**
    * Number of bytes already consumed from the current stream, that is, the stream's own position.
    */
   private int available;
   private InputStream stream;
   /**
    * Skip progress from 0 to 70 while fillTo runs with reporting on, and -1 otherwise.
    */
   private int progress;
   private boolean cancelled;
   private boolean reportProgress;

   static {
      MultiME.classLoaded("TMyStreamFile");
   }

   public TMyStreamFile(String name, TStreamProvider provider, boolean reportProgress) throws Exception {
      super(name, true);
      this.progress = -1;
      this.provider = provider;
      this.reportProgress = reportProgress;
      hxshared.collectGarbage();

      // If the stream cannot be opened, the provider is released before the failure is passed on.
      try {
         this.stream = provider.open();
      } catch (Exception e) {
         provider.release();
         throw new Exception("");
      }

      this.available = 0;
      // A reported size of 0 or 1 is not trusted, so the size is then counted by reading.
      this.size = this.stream.available();
      if (this.size < 2) {
         // length unknown: read the whole stream to count its bytes
         try {
            int count;
            do {
               count = this.stream.read(this.buf, 0, this.buf.length);
               if (count < 0) {
                  count = 0;
               }

               this.size += count;
            } while(count > 0);

            // The counting read leaves the stream at its end, so the next fill reopens it.
            this.available = this.size;
         } catch (Exception e) {
            provider.close(this.stream);
            provider.release();
            throw new Exception("");
         }
      }
   }

   /**
    * Closes the stream and releases the provider; buf is dropped, so no further reads are
    * possible.
    */
   public void close() {
      this.provider.close(this.stream);
      this.provider.release();
      this.buf = null;
   }

   public int getProgress() {
      return this.progress;
   }

   public void cancel() {
      this.cancelled = true;
   }

   // skips the stream forward to the given position, reopening it to go back
   private final boolean fillTo(int position) throws Exception {
      // Clears any earlier cancel so that only a request made during this skip stops it.
      this.cancelled = false;
      // A stream already past the target cannot go back, so it is reopened from the start.
      if (this.available > position) {
         this.provider.close(this.stream);
         this.stream = this.provider.open();
         this.available = 0;
      }

      while(this.available < position) {
         // Cancel is honoured only when progress is reported; it returns false and resets the
         // progress.
         if (this.reportProgress && this.cancelled) {
            this.cancelled = false;
            this.progress = -1;
            return false;
         }

         if (this.reportProgress) {
            // With 3000 of 10000 bytes skipped, progress is 3000 * 70 / 10000 = 21.
            this.progress = this.available * 70 / position;
         }

         int remaining = position - this.available;
         // Skipped bytes are read into buf as scratch, in pieces no larger than buf.
         int count = this.stream.read(this.buf, 0, remaining < this.buf.length ? remaining : this.buf.length);
         // A stream ending before the target throws, and fillBuffer turns that into a failed fill.
         if (count < 0) {
            throw new Exception("");
         }

         this.available += count;
      }

      this.cancelled = false;
      this.progress = -1;
      return true;
   }

   protected final boolean fillBuffer() {
      // With a 4096-byte buffer and pos 5000, the window starts at 2952 and holds at most 4096
      // bytes.
      int start = this.pos - this.buf.length / 2;
      if (start < 0) {
         start = 0;
      }

      int length;
      if ((length = this.size - start) > this.buf.length) {
         length = this.buf.length;
      }

      int filled = 0;
      int toRead = length;
      // Moving from a window at 0 of 4096 bytes to start 2952 keeps 1144 bytes and reads only 2952
      // more.
      if (start >= this.bufferStart) {
         int shift = start - this.bufferStart;
         int kept = this.bufferLength - shift;
         if (kept > 0) {
            System.arraycopy(this.buf, shift, this.buf, 0, kept);
            filled = kept;
            toRead = length - kept;
         }
      }

      this.bufferLength = length;
      this.bufferStart = start;
      if (toRead > 0) {
         try {
            // Positions the stream at the first byte the window still lacks, just after any kept
            // bytes.
            if (!this.fillTo(this.bufferStart + filled)) {
               this.resetBuffer();
               return false;
            }

            // Counts the bytes about to be read so available matches the stream position after the
            // loop.
            this.available += toRead;

            int count;
            // Reading stops early at end of stream; the fill still reports success with the bytes
            // it got.
            for(; toRead > 0; toRead -= count) {
               count = this.stream.read(this.buf, filled, toRead);
               if (count < 0) {
                  break;
               }

               filled += count;
            }

            return true;
         } catch (Exception e) {
            this.resetBuffer();
            return false;
         }
      }

      return true;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("TMyStreamFile");
   }

   public static void staticSuperCleaningRoutine() {
   }

   public interface TStreamProvider {
      InputStream open() throws Exception;

      void close(InputStream stream);

      void release();
   }
}
