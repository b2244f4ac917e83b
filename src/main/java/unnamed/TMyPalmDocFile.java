/*
 * Presents a Palm database as one flat, seekable text stream, but only when its header carries the
 * accepted type and creator. The constructor reads the record list and the header record. The base
 * class calls fillBuffer whenever the read position leaves the current window. fillBuffer loads
 * the text record covering that position, and either copies it into buf or expands its compressed
 * form there. Each text record fills one window of bufferSize bytes, so the position alone picks
 * the record. open wraps construction so that an unreadable file yields a resource text file
 * instead of an exception.
 */
package unnamed;

import multime.MultiME;

public class TMyPalmDocFile extends TMyPrebufferedFile {
   private TMyFile file;
   /**
    * Start offset in the file of each record; index 0 is the header record, and text records
    * follow it.
    */
   private int[] offsets;
   /**
    * True when the header's compression value is 2; a value of 1 means the text is stored as is.
    */
   private boolean compressed;
   /**
    * Bytes of text held by each record, taken from the header record, or 4096 when the header
    * gives 0.
    */
   private int bufferSize;

   static {
      MultiME.classLoaded("TMyPalmDocFile");
   }

   /**
    * Upper-cases the name before testing, so "book.pdb" and "BOOK.PDB" are both accepted.
    */
   public static final boolean isPalmDoc(String name) {
      name = name.toUpperCase();
      return name.endsWith(".PDB") || name.endsWith(".PRC");
   }

   /**
    * Any failure while parsing closes the opened file and returns the bad-format resource text
    * instead, so callers only see an exception from the first open.
    */
   public static final TMyFile open(String name) throws Exception {
      TMyFile file = TMyMMCFile.open(name);

      try {
         return new TMyPalmDocFile(file);
      } catch (Exception e) {
         file.close();
         return TMyFile.open("resource:res/badformat.txt");
      }
   }

   private TMyPalmDocFile(TMyFile file) throws Exception {
      super(file.path, false);
      this.file = file;
      // The database header holds type and creator at offset 60, then two ints that are skipped,
      // then the 16-bit record count.
      file.seek(60);
      int type = hxshared.swapEndian(file.readInt());
      int creator = hxshared.swapEndian(file.readInt());
      file.readInt();
      file.readInt();
      int recordCount = hxshared.swapEndian(file.readShort() << 16);
      // accept only the known PalmDoc type and creator ids
      if (type == 1413830772 && (creator == 1752385858 || creator == 1416381539 || creator == 1380270436) && recordCount <= 1000 && recordCount != 0) {
         this.offsets = new int[recordCount];

         // Each record-list entry is 8 bytes: the record's offset followed by an int that is
         // skipped.
         for(int i = 0; i < recordCount; ++i) {
            this.offsets[i] = hxshared.swapEndian(file.readInt());
            file.readInt();
         }

         // The header record starts with the compression short, a skipped short, the total text
         // length, a skipped short and the record size.
         file.seek(this.offsets[0]);
         int compression = hxshared.swapEndian(file.readShort() << 16);
         file.readShort();
         this.size = hxshared.swapEndian(file.readInt());
         file.readShort();
         this.bufferSize = hxshared.swapEndian(file.readShort() << 16);
         if (this.bufferSize == 0) {
            this.bufferSize = 4096;
         }

         // Compression must be 1 or 2, the record size 1 to 16000 and the text length 1 to
         // 10000000; otherwise the thrown exception makes open fall back to the bad-format text.
         if (compression != 1 && compression != 2 || this.bufferSize < 1 || this.bufferSize > 16000 || this.size < 1 || this.size > 10000000) {
            throw new Exception();
         } else {
            this.compressed = compression == 2;
            hxshared.collectGarbage();
            // buf holds exactly one record's worth of text, which fillBuffer overwrites on every
            // call.
            this.buf = new byte[this.bufferSize];
         }
      } else {
         throw new Exception();
      }
   }

   public void close() {
      this.file.close();
   }

   protected final boolean fillBuffer() {
      // With bufferSize 4096 and pos 10000, record is 2 and bufferStart is 8192, and the record
      // read is offsets[3].
      int record = this.pos / this.bufferSize;
      this.bufferStart = record * this.bufferSize;
      // record 0 is the header, text records follow it
      ++record;
      // The window is cut short at the end of the text, so only the last record can give fewer
      // than bufferSize bytes.
      this.bufferLength = this.size - this.bufferStart;
      if (this.bufferLength > this.bufferSize) {
         this.bufferLength = this.bufferSize;
      }

      // A position past the last record gives false, and the base read then returns 0.
      if (record >= this.offsets.length) {
         return false;
      }

      int length;
      // The last record runs to the end of the file, since no next offset bounds it.
      if (record == this.offsets.length - 1) {
         length = this.file.size - this.offsets[record];
      } else {
         length = this.offsets[record + 1] - this.offsets[record];
      }

      byte[] data;
      // Records of 0 bytes or over 16000 bytes make the fill fail.
      if (length <= 16000 && length >= 1) {
         if (this.compressed) {
            hxshared.collectGarbage();
            data = new byte[length];
         } else {
            // Uncompressed text is read straight into buf, and only bufferLength bytes of it, so a
            // short last window stops at the text end.
            length = this.bufferLength;
            data = this.buf;
         }

         try {
            this.file.seek(this.offsets[record]);
            this.file.read(data, 0, length);
         } catch (Exception e) {
            return false;
         }

         if (!this.compressed) {
            return true;
         } else {
            try {
               int src = 0;
               int dst = 0;

               // Each token byte selects one of four cases: 1 to 8 literal bytes follow, 9 to 127
               // or 0 is itself a byte, 192 and above is a space plus a character, and 128 to 191
               // starts a back reference.
               while(src < length) {
                  int token = data[src++] & 255;
                  if (token > 0 && token < 9) {
                     // run of literal bytes
                     System.arraycopy(data, src, this.buf, dst, token);
                     src += token;
                     dst += token;
                  } else if (token < 128) {
                     this.buf[dst++] = (byte)token;
                  } else if (token >= 192) {
                     // space followed by a character
                     this.buf[dst++] = 32;
                     // Token 193 gives a space followed by character code 65.
                     this.buf[dst++] = (byte)(token ^ 128);
                  } else {
                     // back reference: distance and length packed into two bytes
                     int pair = (token << 8) + (data[src++] & 255);
                     // Token 128 with next byte 80 gives pair 32848, so distance (32848 & 16383)
                     // >> 3 is 10 and the count is 0 + 3 = 3 bytes.
                     int distance = (pair & 16383) >> 3;

                     // Copying one byte at a time lets the count exceed the distance, repeating
                     // bytes written earlier in this same loop.
                     for(int count = (pair & 7) + 3; count-- > 0; ++dst) {
                        this.buf[dst] = this.buf[dst - distance];
                     }
                  }
               }

               // Zero-fills the rest of buf up to 4096 bytes after the decoded text.
               while(dst < 4096) {
                  this.buf[dst++] = 0;
               }
            } catch (Exception e) {
            }

            // Decoding exceptions are swallowed above, so a damaged record still reports success
            // with whatever was decoded before the error.
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Repeats the static initializer's MultiME.classLoaded call for this class name.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("TMyPalmDocFile");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
