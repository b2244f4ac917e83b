package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import multime.MultiME;

/**
 * Static text helpers. The tables below are read by htmlToText and transliterate and are rebuilt
 * by staticClinitSuperClone.
 */
public final class TextUtils {

  public static String[] blockTags;

  public static String[] translitTable;

  public static String[] skipTags;

  static {
    MultiME.classLoaded("c");
    blockTags = new String[] {
      "li", "br", "br/", "tr", "p", "h1", "h2", "h3", "hr", "/p", "/h1", "/h2", "/h3",
    };
    // 32 entries in alphabet order. transliterate indexes them by code point minus 0x430
    // (lowercase) or 0x410 (uppercase), so order and count must not change.
    translitTable = new String[] {
      "a", "b", "v", "g", "d", "e", "zh", "z", "i", "j", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "c", "ch", "sh", "sch", "\"", "y", "'", "e", "ju", "ja",
    };
    skipTags = new String[] {
      "form", "script", "style",
    };
  }

  public static final String getErrorMessage(Exception e) {
    String msg = e.getMessage();
    if ( msg != null && msg.trim().length() > 0 ) return msg;
    else return e.toString();
  }

  /**
   * Convert string with numeric value, e.g. "123" to string but with only positive values, else "0"
   * @param s - string with numeric value
   * @return - non-negative numeric value
   */
  public static final String toNonNegativeString(String s) {
    try {
      int n = Integer.parseInt(s);
      // Zero, negatives, null and non-numbers give "0". Positive input comes back as written, so
      // "007" stays "007".
      if ( n <= 0 ) return "0";
      else return s;
    } catch (NumberFormatException e) {
      return "0";
    }
  }

  /**
   * Parse string with numeric value, e.g. "123" to numeric value but if it's negative than 0
   * @param s - string with numeric value
   * @return - non-negative numeric value
   */
  public static final int parseNonNegativeInt(String s) {
    // Null, non-numeric or out-of-int-range input gives 0.
    try {
      int n = Integer.parseInt(s);
      if ( n < 0 ) return 0;
      else return n;
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Encode string with Base64 radix-64 encoding
   * @param s - source string
   * @return encoded string
   */
  public static final String base64Encode(String s) {

    // getBytes uses the platform default charset, so non-ASCII output depends on the device.
    byte[] arr = s.getBytes();
    StringBuffer res = new StringBuffer();

    int cur = 0;
    int count = arr.length;
    // Each pass consumes up to 3 bytes and appends 4 chars, e.g. "Man" becomes "TWFu". An empty
    // string gives "".
    while ( cur < count ) {
      char[] block = encodeBase64Block(arr,cur);
      res.append(block);
      cur += 3;
    }

    return res.toString();
  }

  /**
   * Encode chunk of Base64 stream. These don't depend on one another.
   * @param arr - source array, e.g. byte stream of string
   * @param cur - current position in source array
   * @return Base-64 string of encoded chunk
   */
  public static final char[] encodeBase64Block(byte[] arr, int cur) {

    int count = arr.length;
    int value = 0;
    // max is the number of bytes left minus one, and incr caps it at 2. With one byte left, max is
    // 0, so only one byte is read.
    int max = count - cur - 1;
    int incr = max >= 2 ? 2 : max;

    for(int i = 0; i <= incr; i++) {
      int b = arr[cur + i];
      // Java bytes are signed, so 0x80..0xFF arrive negative and are shifted back into 128..255.
      if (b < 0) b += 256;
      // The first byte goes to bits 16..23, the second to 8..15 and the third to 0..7. Missing
      // bytes stay zero.
      value += b << (8 * (2 - i));
    }

    char[] res = new char[4];
    for (int i = 0; i < 4; i++) {
      // Takes the four 6-bit groups, high to low, so index is always 0..63.
      int index = (value >>> (6 * (3 - i))) & 0x3f;
      res[i] = base64Char(index);
    }

    // padding is added if needed
    if (max < 1) res[2] = '=';
    // One remaining byte ends the block with "==", two remaining bytes with "=".
    if (max < 2) res[3] = '=';

    return res;
  }

  /**
   * Standard Base64 alphabet. The '?' fallback is unreachable for indexes masked with 0x3f.
   */
  public static final char base64Char(int index) {
    if (index >= 0 && index <= 25)  return (char)('A'+index); //A..Z
    if (index >= 26 && index <= 51) return (char)('a'+(index-26)); //a..z
    if (index >= 52 && index <= 61) return (char)('0'+(index-52)); //0..9
    if (index == 62) return '+';
    if (index == 63) return '/';
    return '?';
  }

  /**
   * Strip tags on tokenized text
   * @param buf - HTML buffer to strip
   * @param offs - offset in buffer
   * @param maxLen - end position of HTML text in buffer
   * @return plain text
   */
  public static final String htmlToText(char[] buf, int offs, int maxLen) {

    String tag = "";
    int skipping = 0;
    int preformatted = 0;
    int p = offs;
    char[] res = new char[maxLen - offs];
    int l = 0;

    for( ; p < maxLen; p++ ) {

      if (buf[p] == '<') {

        // comment
        if (p + 3 < maxLen && buf[p + 1] == '!' && buf[p + 2] == '-' && buf[p + 3] == '-') {
          // skip to next
          int q = p + 3;
          // Stops with q on the first '-' of "-->" or near the end of input. p = q + 2 lands on
          // '>', and the loop's p++ steps past it.
          do q++; while( q + 3 < maxLen && (buf[q] != '-' || buf[q+1] != '-' || buf[q+2] != '>') );
          p = q + 2;
          continue;
        }

        int q = p + 1;

        // A '<' inside a tag restarts the name, so "<a <b>" yields tag "b".
        while( ++p < maxLen && buf[p] != '>' ) {
          if (buf[p] == '<') q = p + 1;
        }

        // The tag keeps its attributes and is lowercased, e.g. "<A HREF=x>" gives "a href=x".
        tag = new String(buf, q, p - q).toLowerCase();

        // block of irrelevant text
        for( int i = 0; i < skipTags.length; i++ ) {
          String skip = skipTags[i];
          // The name must be the whole tag or be followed by a space, so "<scripts>" does not
          // match. charAt is in range because startsWith plus not-equals means the tag is longer.
          if ( tag.equals(skip) || (tag.startsWith(skip) && tag.charAt(skip.length()) == ' ')) {
            // Counter, so nested skip blocks need matching end tags.
            skipping++;
            break;
          }
        }

        if (skipping > 0 && tag.charAt(0) == '/') {
          String endTag = tag.substring(1);
          for( int i = 0; i < skipTags.length; i++ ) {
            if ( endTag.equals(skipTags[i])) {
              skipping--;
              break;
            }
          }
        }

        // While skipping, all tags and text are dropped.
        if (skipping > 0) continue;

        // if it's preformatted text we leave the text as is
        if (tag.startsWith("pre")) {
          // A pre counter above zero keeps whitespace verbatim in the text branch.
          preformatted++;
          continue;
        } else if (tag.startsWith("/pre")) {
          preformatted--;
          continue;
        }

        // links and anchors are dropped
        if ((tag.startsWith("a href") || tag.startsWith("a name") || tag.equals("/a"))) {
          // Link tags are removed, but their inner text is kept.
          continue;
        }

        for (int i = 0; i < blockTags.length; i++) {
          String tg = blockTags[i];
          if ( tag.equals(tg) || (tag.startsWith(tg) && tag.charAt(tg.length()) == ' ') ) {

            // paragraph start is indented with two spaces
            if( tg.equals("p") ) {
              // "<p>" always writes two spaces followed by a newline, even after another newline.
              for( int j=0; j<2; j++ ) res[l++] = ' ';
            } else {
              // no newline at the start or after another newline
              if ( l == 0 || res[l-1] == '\n' ) continue;
            }

            res[l++] = '\n';
            break;
          }
        }

      } else if (skipping == 0) {

        if (buf[p] == '&') {

          String word = "";
          char ch = 0;

          // entity modifier, skip till semicolon but no more than sane length
          int maxWord = (p+8 < maxLen ? p+8 : maxLen);
          // The entity name may be at most 6 chars between '&' and ';', e.g. "&#x2014;".
          int q = p + 1;

          while( q < maxWord && buf[q] != ';' ) q++;
          if ( q < maxWord && buf[q] == ';' ) {
            word = new String(buf,p+1,q-p-1).toLowerCase();
            p = q;
          } else {
            // '&' meet in middle of text
            res[l++] = '&';
            // A lone '&' is copied as is, and scanning resumes after it.
            continue;
          }

          if (word.startsWith("#")) {
            // The code point is cast to char, so only its low 16 bits are kept.
            try {
              if (word.charAt(1) == 'x') {
                // hex
                ch = (char)Integer.parseInt(word.substring(2),16);
              } else {
                // decimal
                ch = (char)Integer.parseInt(word.substring(1));
              }
            } catch (RuntimeException ex) {
              // A numeric entity without valid digits is dropped.
              continue;
            }
          } else if (word.equals("amp")) {
            ch = '&';
          } else if (word.equals("quot")) {
            ch = '"';
          } else if (word.equals("lt")) {
            ch = '<';
          } else if (word.equals("gt")) {
            ch = '>';
          } else if (word.equals("nbsp")) {
            // A non-breaking space becomes an ordinary space.
            ch = ' ';
          } else {
            // An unknown named entity such as "&copy;" is dropped entirely.
            continue;
          }

          res[l++] = ch;

        } else if (buf[p] == '\n' || buf[p] == ' ' || buf[p] == '\t') {

          if (preformatted != 0) {

            // In pre text, a tab becomes a space and a newline is kept. Runs are not collapsed.
            res[l++] = buf[p] == '\n' ? '\n' : ' ';

          } else {
            // ignore some whitespace
            if (l <= 0 || (res[l-1] == ' ' || res[l-1] == '\n') ) continue;
            // Outside pre, whitespace runs collapse to one space, and whitespace at the start or
            // after a newline is dropped.
            res[l++] = ' ';
          }

        } else {
          // skip '\r'
          if (buf[p] != '\r') {
            res[l++] = buf[p];
          }
        }
      }
    }

    return new String(res, 0, l);
  }

  /**
   * Obtain bytes in cp-1251 encoding from string.
   * @param s - string to convert to bytes
   * @return - array of bytes with encoded string
   */
  public static final byte[] toCp1251Bytes(String s) {
    char ch;
    // One byte per char. А..я (0x410..0x44F) map to 192..255, and other chars keep only their low
    // 8 bits, e.g. U+20AC gives 0xAC.
    byte[] b = new byte[s.length()];
    for( int i = 0; i < b.length; i++ ) {
      switch( ch = s.charAt(i) ) {
      // Russian yo character
      case 0x451: b[i] = (byte)0xb8; break;
      case 0x401: b[i] = (byte)0xa8; break;
      default:
        if ( ch >= 0x410 && ch <= 0x44f ) {
          b[i] = (byte)(ch - 0x410 + 192);
        } else {
          b[i] = (byte)ch;
        }
      }
    }
    return b;
  }

  public static final String cp1251ToString(byte[] b, int offset, int max) {
    // Decodes b[offset..max), with max exclusive.
    char[] s = new char[max - offset];
    for( int i = 0; i < s.length; i++ ) {
      int ch = b[i + offset] & 0xff;
      switch( ch ) {
      // Russian yo character
      case 0xb8: s[i] = (char)0x451; break;
      case 0xa8: s[i] = (char)0x401; break;
      default:
        if ( ch >= 192 && ch <= 255 ) {
          // 1040 is 0x410, so byte 192 maps back to А. Bytes 128..191 other than 0xA8 and 0xB8
          // become the same-valued chars.
          s[i] = (char)(1040 + ch - 192);
        } else {
          s[i] = (char)ch;
        }
      }
    }
    return new String(s);
  }

  /**
   * Try to convert string to modified UTF-8 encoding omitting first two bytes
   * indicating length in bytes.
   * @param s - input string to be converted
   * @return - bytes array in modified UTF8 format
   */
  public static final byte[] toModifiedUtf8(String s) {

    // Null or empty input gives an empty array.
    if ( s == null || s.length() == 0 ) return new byte[] {};

    // writeUTF accepts at most 65535 bytes, so long strings are encoded in parts of at most
    // 21845 chars (3 bytes each at most).
    if ( s.length() > 21845 ) {
      byte[] head = toModifiedUtf8(s.substring(0, 21845));
      byte[] tail = toModifiedUtf8(s.substring(21845));
      byte[] all = new byte[head.length + tail.length];
      System.arraycopy(head,0,all,0,head.length);
      System.arraycopy(tail,0,all,head.length,tail.length);
      return all;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      // writeUTF emits a 2-byte length followed by modified UTF-8, in which U+0000 takes two bytes
      // and each surrogate takes three.
      dos.writeUTF(s);
    } catch (Exception e) {}
    // skip two first bytes
    byte[] out = new byte[baos.size()-2];
    System.arraycopy(baos.toByteArray(),2,out,0,out.length);
    try {
      baos.close();
    } catch (Exception e) {}
    return out;
  }

  public static final String urlEncode(String s) {
    String res = "";
    byte[] buf = toModifiedUtf8(s);
    for( int i = 0; i < buf.length; i++ ) {
      byte arr = buf[i];
      // latin-character
      if ( (arr >= 0x2c && arr <= 0x7a) || arr == 38 ) {
        res += (char)arr;
      } else {
        // The mask gives 0..255, and single hex digits are padded, e.g. space becomes "%20" and é
        // becomes "%c3%a9" in lowercase hex.
        String stringCode = Integer.toHexString(arr & 0xFF);
        int len = stringCode.length();
        if( len == 1 ) stringCode = "0" + stringCode;
        else if( len > 2) {
          stringCode = stringCode.substring(len - 2);
        }
        res += '%' + stringCode;
      }
    }
    return res;
  }

  /**
   * Write big-endian 2-byte value to byte array
   * @param b - byte array
   * @param offset - offset in an array
   * @param val - value to write
   */
  public static final void writeShortBigEndian(byte[] b, int offset, int val) {
    // Writes the low 16 bits, high byte first, e.g. 0x1234 becomes 0x12, 0x34. offset+1 must be
    // inside b.
    b[offset] = (byte)((val >> 8) & 0xff);
    b[++offset] = (byte)(val & 0xff);
  }

  /**
   * Transliterate incoming cyrillic text to latin characters.
   * Text in other languages won't be altered.
   * @param s - original string
   * @return - transliterated string
   */
  public static final String transliterate(String s) {

    char[] chars = s.toCharArray();
    String res = "";

    for(char ch: chars) {
      if (ch >= 0x430 && ch <= 0x44f) {
        res += translitTable[ch-0x430];
      } else if (ch >= 0x410 && ch <= 0x42f) {
        // The whole table entry is uppercased, so Ж becomes "ZH".
        res += translitTable[ch-0x410].toUpperCase();
      } else if (ch == 0x451) { // yo
        // Ё and ё lie outside the 32-letter ranges, so they are handled separately.
        res += 'e';
      } else if (ch == 0x401) {
        res += 'E';
      } else {
        // all other like space, punctuation etc.
        res += ch;
      }
    }

    return res;
  }

  // MultiME hook: repeats the static initialization
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("c");
    // These values must match the static initializer above.
    blockTags = new String[] {
      "li", "br", "br/", "tr", "p", "h1", "h2", "h3", "hr", "/p", "/h1", "/h2", "/h3",
    };
    translitTable = new String[] {
      "a", "b", "v", "g", "d", "e", "zh", "z", "i", "j", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "c", "ch", "sh", "sch", "\"", "y", "'", "e", "ju", "ja",
    };
    skipTags = new String[] {
      "form", "script", "style",
    };
  }

  public static void staticSuperCleaningRoutine() {}

}
