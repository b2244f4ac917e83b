/*
 * open gives TMyStreamFile a provider whose open reads the header and the phrase table from the
 * card file, then returns a stream that expands each code byte while it is read. The anonymous
 * stream keeps the table and the card file, so closing that stream also closes the file.
 */
package unnamed;

import java.io.InputStream;

import multime.MultiME;

/**
 * TCR books: after the "!!8-Bit!!" header come 256 phrases, each a length byte and its bytes;
 * every following byte of the file stands for one of the phrases. The text is read as a stream,
 * the phrases put back in while it is read.
 */
public final class TMyTcrFile {
   static {
      MultiME.classLoaded("TMyTcrFile");
   }

   public static final boolean isTcrFile(String name) {
      // Only the extension is checked, ignoring case; the header is checked later, in the
      // provider's open.
      return name.toUpperCase().endsWith(".TCR");
   }

   public static final TMyFile open(String name) throws Exception {
      return new TMyStreamFile(name, new TTcrStreamProvider(name), true);
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("TMyTcrFile");
   }

   public static void staticSuperCleaningRoutine() {
   }

   private static final class TTcrStreamProvider implements TMyStreamFile.TStreamProvider {
      private String name;

      TTcrStreamProvider(String name) {
         this.name = name;
      }

      public final InputStream open() throws Exception {
         final TMyFile file = TMyMMCFile.open(this.name);
         byte[] header = new byte[9];
         file.read(header, 0, 9);
         // A file shorter than nine bytes leaves zeros in the array, so it fails this comparison
         // too.
         if (!new String(header, 0, 9).equals("!!8-Bit!!")) {
            file.close();
            throw new Exception(this.name);
         }

         final byte[][] phrases = new byte[256][];
         for (int i = 0; i < 256; ++i) {
            // The mask gives a length of 0..255, and a zero length gives an empty phrase.
            phrases[i] = new byte[file.readByte() & 255];
            file.read(phrases[i], 0, phrases[i].length);
         }

         return new InputStream() {
            private byte[] phrase = new byte[0];
            private int next;

            public int read() throws java.io.IOException {
               // This is a loop rather than one test, so codes that point to empty phrases are
               // skipped; it ends only at end of file or at a non-empty phrase.
               while (this.next == this.phrase.length) {
                  if (file.isAtEnd()) {
                     return -1;
                  }

                  try {
                     this.phrase = phrases[file.readByte() & 255];
                  } catch (Exception e) {
                     // read() may throw only IOException, so the failure is rethrown as one.
                     throw new java.io.IOException();
                  }
                  this.next = 0;
               }

               return this.phrase[this.next++] & 255;
            }

            public int read(byte[] bytes, int offset, int length) throws java.io.IOException {
               int count = 0;
               int b;
               while (count < length && (b = this.read()) >= 0) {
                  bytes[offset + count++] = (byte)b;
               }

               // Gives -1 only when a non-zero request got nothing; a request of length 0 returns
               // 0.
               return count == 0 && length > 0 ? -1 : count;
            }

            public void close() {
               file.close();
            }
         };
      }

      public final void close(InputStream stream) {
         try {
            stream.close();
         } catch (Exception e) {
         }
      }

      public final void release() {
      }
   }
}
