/*
 * Decodes a binary stream of one-character-tagged records through a DataInputStream. The
 * constructor may read a leading version byte. readHeader then reads fixed header fields, some
 * present only above certain versions. readToken is called repeatedly to decode one record at a
 * time into a single reused ResourceToken, so each call overwrites the previous result. Tag 'Q' or
 * a failed tag read clears more, which signals the end.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

public final class ResourceReader {
   public int version;
   public int dataOffset;
   public int length;
   public int count;
   public int lineCount;
   public int flagsA;
   public int flagsB;
   public int extraCount;
   public byte minorVersion;
   public int widthA;
   public int heightA;
   public int depth;
   public int bank;
   public String title;
   private ResourceToken token = new ResourceToken();
   public boolean more = true;
   private DataInputStream input;
   private InputStream source;
   private byte[] scratch = new byte[4];
   private byte[] charBuffer = new byte[1536];
   private boolean inBlock = false;

   static {
      MultiME.classLoaded("cs");
   }

   /**
    * When hasVersion is false, version stays 0, so readHeader skips every version-gated field and
    * sets bank to 65535.
    */
   public ResourceReader(InputStream source, boolean hasVersion) throws IOException {
      this.source = source;
      this.input = new DataInputStream(this.source);
      if(hasVersion) this.version = this.input.readUnsignedByte();
   }

   /**
    * Reads without an assignment discard values that must still be consumed to keep later fields
    * aligned.
    */
   public final void readHeader() throws IOException {
      this.length = this.input.readInt();
      this.count = this.input.readUnsignedShort();
      this.input.readUnsignedShort();
      this.flagsA = this.input.readUnsignedShort();
      this.flagsB = this.input.readUnsignedShort();
      this.input.readUnsignedShort();
      this.input.readInt();
      this.widthA = this.input.readUnsignedShort();
      this.depth = this.input.readUnsignedShort();
      this.lineCount = this.input.readUnsignedShort();
      this.input.readUnsignedShort();
      this.heightA = this.input.readUnsignedShort();
      // Version gates: above 4 adds extraCount, above 5 minorVersion, above 12 bank, and above 19
      // one skipped short. Example: version 13 reads extraCount, minorVersion and bank, but not
      // the final short.
      if(this.version > 4) this.extraCount = this.input.readUnsignedShort();
      if(this.version > 5) this.minorVersion = this.input.readByte();
      this.bank = this.version > 12?this.input.readUnsignedShort():65535;
      if(this.version > 19) this.input.readUnsignedShort();
      this.title = this.input.readUTF();
   }

   /**
    * Reads a 2-byte unsigned length, then that many bytes, and returns the char count
    * AppUtil.decodeChars writes into target.
    */
   private int readPackedString(char[] target) throws Exception {
      int byteCount = this.input.readUnsignedShort();
      this.input.readFully(this.charBuffer, 0, byteCount);
      return AppUtil.decodeChars(this.charBuffer, 0, byteCount, target, 0);
   }

   public final ResourceToken readToken() throws Exception {
      // clear leaves text, intValue, chars, charCount and flagB as they were, so tags that don't
      // set them return the previous record's values.
      this.token.clear();

      char kind;
      try {
         kind = (char)this.input.readUnsignedByte();
         this.token.kind = kind;
      } catch (IOException e) {
         this.more = false;
         return this.token;
      }

      this.token.source = this.input;
      switch(kind) {
      case '+':
         // '+' is a prefix: the following record is decoded recursively into the same token,
         // replacing kind, and then marked special.
         this.readToken();
         this.token.isSpecial = true;
         break;
      case '-':
      case '.':
      case '/':
      case '7':
      case '9':
      case ':':
      case ';':
      case '<':
      case '=':
      case '>':
      case '?':
      case '@':
      case 'B':
      case 'E':
      case 'G':
      case 'H':
      case 'U':
      case 'V':
      case 'Z':
      case '[':
      case ']':
      case '^':
      case '_':
      case '`':
      case 'd':
      case 'f':
      case 'g':
      case 'j':
      case 'l':
      case 'n':
      case 'q':
      case 'v':
      case 'w':
      case 'z':
      case '{':
      case '|':
      case '}':
      case '~':
      case '\u007f':
      // These tags carry no payload, and neither does any unlisted tag.
      default:
         break;
      case '0':
         this.token.count = this.input.readUnsignedByte();
         break;
      case '1':
         this.dataOffset = this.input.readInt();
         // After the offset, the source is wrapped in a SizedInputStream with 512, so every later
         // read goes through that wrapper.
         this.source = new SizedInputStream(this.source, 512);
         this.input = new DataInputStream(this.source);
         break;
      case '2':
      case '3':
         this.dataOffset = this.input.readInt();
         break;
      case 'A':
         this.token.text = this.input.readUTF();
         break;
      case 'C':
         // inBlock is copied into flagB of the next key/value record, then cleared.
         this.inBlock = true;
         break;
      case 'D':
      case 'R':
         this.token.shortA = (short)this.input.readUnsignedShort();
         break;
      case 'F':
         this.token.label = this.input.readUTF();
         this.token.extra = this.input.readUnsignedByte();
         this.token.hint = this.input.readUTF();
         // An empty hint string is stored as null.
         if(this.token.hint != null && this.token.hint.length() == 0) this.token.hint = null;
         break;
      case 'I':
         int start = this.input.readUnsignedShort();
         int end = this.input.readUnsignedShort();
         int value = this.input.readUnsignedShort();
         // Stream order is start, end, value, then the packed string.
         this.token.charCount = this.readPackedString(this.token.chars);
         this.token.startIndex = start;
         this.token.endIndex = end;
         this.token.intValue = value;
         break;
      case 'J':
         this.token.startIndex = this.input.readUnsignedShort();
         this.token.endIndex = this.input.readUnsignedShort();
         break;
      case 'K':
         this.token.startIndex = this.input.readUnsignedShort();
         this.token.endIndex = this.input.readUnsignedShort();
         this.token.shortB = (short)this.input.readUnsignedShort();
         break;
      case 'L':
      case 'P':
      case 'T':
      case 'W':
      case 'm':
         this.token.charCount = this.readPackedString(this.token.chars);
         break;
      case 'M':
         this.token.text = this.input.readUTF();
         this.token.name = this.input.readUTF();
         break;
      case 'N':
         this.token.name = this.input.readUTF();
         break;
      case 'O':
         // 'O' keeps only the first short as mark and skips two more.
         this.token.mark = (char)this.input.readUnsignedShort();
         this.input.readUnsignedShort();
         this.input.readUnsignedShort();
         break;
      case 'Q':
         this.more = false;
         break;
      case 'S':
         this.input.readFully(this.scratch);
         // The token receives the reader's own 4-byte scratch array, which the next 'S' record
         // overwrites.
         this.token.bytes = this.scratch;
         break;
      case 'X':
         // Same fields as 'I', but start and end are single bytes and no string follows.
         start = this.input.readUnsignedByte();
         end = this.input.readUnsignedByte();
         value = this.input.readUnsignedShort();
         this.token.startIndex = start;
         this.token.endIndex = end;
         this.token.intValue = value;
         break;
      case 'Y':
         this.token.shortB = (short)this.input.readUnsignedByte();
         break;
      case '\\':
         this.input.readUnsignedShort();
         int skipLength = this.input.readUnsignedShort();
         // Skips one short, then a length-prefixed block; a short skip means the data ended early
         // and is raised as IOException.
         if(this.input.skipBytes(skipLength) < skipLength) throw new IOException();
         break;
      case 'a':
      case 'b':
      case 'c':
      case 'e':
      case 'h':
      case 'i':
      case 'o':
      case 'p':
      case 'r':
      case 's':
      case 'u':
      case 'x':
         // flagB is true only if a 'C' arrived since the last key/value record.
         this.token.flagB = this.inBlock;
         // 'c', 'r' and 'o' read key, value and a flag byte; 's' reads key, flag and a signed
         // short with no value; the others read key and value.
         switch(kind) {
         case 'a':
         case 'b':
         case 'e':
         case 'h':
         case 'i':
         case 'p':
         case 'u':
         case 'x':
            this.token.key = this.input.readUTF();
            this.token.value = this.input.readUTF();
            break;
         case 'c':
         case 'r':
            this.token.key = this.input.readUTF();
            this.token.value = this.input.readUTF();
            this.token.flagA = this.input.readByte() != 0;
            break;
         case 'd':
         case 'f':
         case 'g':
         case 'j':
         case 'l':
         case 'm':
         case 'n':
         case 'q':
         case 'v':
         case 'w':
         case 'z':
         case '{':
         case '|':
         case '}':
         case '~':
         case '\u007f':
         default:
            break;
         case 'o':
            this.token.key = this.input.readUTF();
            this.token.value = this.input.readUTF();
            this.token.flagA = this.input.readByte() != 0;
            break;
         case 's':
            this.token.key = this.input.readUTF();
            this.token.flagA = this.input.readByte() != 0;
            this.token.shortC = this.input.readShort();
         }

         // Cleared after every key/value record, so one 'C' affects just the next one.
         this.inBlock = false;
         break;
      case 'k':
         // 'k' reads a one-byte mark, unlike 'O', which reads two bytes.
         this.token.mark = (char)this.input.readUnsignedByte();
         this.token.name = this.input.readUTF();
         break;
      case 't':
         // 't' is a signed 4-byte int, unlike the unsigned short fields.
         this.token.intValue = this.input.readInt();
         break;
      case 'y':
         this.token.shortB = (short)this.input.readUnsignedShort();
      }

      return this.token;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("cs");
   }

   public static void staticSuperCleaningRoutine() {

   }
}
