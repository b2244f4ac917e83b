/*
 * Converts between single-byte text and Java strings through lookup tables read from the
 * res/cp.bin resource. The constructor fills the static tables that decodeString, normalize,
 * encode and urlEncode all read, so one instance must be built before those are used on non-ASCII
 * text. extractWords only reorders bytes.
 */
package unnamed;

import java.io.DataInputStream;

import multime.MultiME;

public class TCPMan {

    /**
     * Two rows of 128 characters; entry j of a row stands for byte value 128 + j.
     */
    private static char[][] charTable;
    public static byte[][] extraTables;
    public static byte[] upperMap;
    private static String specialChars;

    /**
     * Reads two blocks of 128 little-endian 16-bit characters, then four 128-byte remap tables,
     * then upperMap; a short resource makes readFully throw.
     */
    TCPMan() throws Exception {
        DataInputStream inputStream = new DataInputStream(Common.openResource("res/cp.bin"));
        byte[] buf = new byte[256];
        for (int i = 0; i < 2; ++i) {
            inputStream.readFully(buf, 0, 256);
            int pos = 0;
            for (int j = 0; j < 128; ++j) {
                TCPMan.charTable[i][j] = (char)((buf[pos] & 0xFF) + ((buf[pos + 1] & 0xFF) << 8));
                pos += 2;
            }
        }
        for (int i = 0; i < 4; ++i) {
            inputStream.readFully(extraTables[i], 0, 128);
        }
        inputStream.readFully(upperMap, 0, 128);
        inputStream.close();
    }

    /**
     * High bytes may be remapped twice: first through extraTables[extraTableIdx - 1] when the
     * index is positive, then through upperMap when asked and the value is still 128 or more.
     */
    public String decodeString(int codeType, boolean useUpperMap, byte extraTableIdx, byte[] src, int offset, int len, boolean reversed) {
        StringBuffer buf = new StringBuffer(len);
        int count = 0;
        int end = offset + len;
        byte[] extraTable = null;
        if (extraTableIdx > 0) {
            extraTable = extraTables[extraTableIdx - 1];
        }
        char[] codes = charTable[codeType];
        for (int i = offset; i != end; ++i) {
            int code = src[i] & 0xFF;
            if (extraTableIdx > 0 && code >= 128) {
                code = extraTable[code - 128] & 0xFF;
            }
            if (useUpperMap && code >= 128) {
                code = upperMap[code - 128] & 0xFF;
            }
            // Values up to 32 become a space and other ASCII is kept, with a-z raised to A-Z
            // unless codeType is 0, so 0x61 gives 'A' under codeType 1; higher values index the
            // chosen row.
            if (code <= 127) {
                if (code <= 32) {
                    buf.append(' ');
                } else {
                    if (codeType != 0 && code >= 97 && code <= 122) {
                        code -= 32;
                    }
                    buf.append((char)code);
                }
            } else {
                buf.append(codes[code - 128]);
            }
            ++count;
        }
        if (reversed) {
            buf.reverse();
        }
        return buf.toString();
    }

    /**
     * Upper-cases, then replaces each character above U+0080 found in row 0 with the row-1
     * character at the same index; when it occurs more than once in row 0 the last match wins.
     */
    public String normalize(String string) {
        StringBuffer stringBuffer = new StringBuffer(string.toUpperCase());
        int n = string.length();
        for (int i = 0; i < n; ++i) {
            char c = stringBuffer.charAt(i);
            if (c <= '\u0080') continue;
            for (int j = 0; j < 128; ++j) {
                if (c != TCPMan.charTable[0][j]) continue;
                stringBuffer.setCharAt(i, TCPMan.charTable[1][j]);
            }
        }
        return stringBuffer.toString();
    }

    /**
     * ASCII passes through, a character at row-0 index j becomes (char)(j + 128), and any other
     * becomes a space, so the length never changes.
     */
    public String encode(String string) {
        boolean found;
        int n = string.length();
        StringBuffer stringBuffer = new StringBuffer(n);
        for (int i = 0; i < n; ++i) {
            char c = string.charAt(i);
            if (c < '\u0080') {
                stringBuffer.append(c);
                continue;
            }
            found = false;
            for (int j = 0; j < 128 && !found; ++j) {
                if (charTable[0][j] != c) continue;
                stringBuffer.append((char)(j + 128));
                found = true;
            }
            if (found) continue;
            stringBuffer.append(" ");
        }
        return stringBuffer.toString();
    }

    /**
     * Letters, digits and specialChars pass through, space becomes '+', '%' becomes "%25", and
     * anything else becomes '%' plus lowercase hex padded to two digits, so '#' gives "%23" and a
     * newline "%0a".
     */
    public static String urlEncode(String string) {
        StringBuffer stringBuffer = new StringBuffer(string.length());
        int n = string.length();
        for (int i = 0; i < n; ++i) {
            char c = string.charAt(i);
            if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || specialChars.indexOf(c) >= 0) {
                stringBuffer.append(c);
                continue;
            }
            if (c == ' ') {
                stringBuffer.append('+');
                continue;
            }
            if (c != '%') {
                stringBuffer.append('%');
                int code = c;
                // Non-ASCII characters are escaped as their table byte j + 128, or as 32 when row
                // 0 lacks them.
                if (code >= 128) {
                    boolean found = false;
                    for (int j = 0; j < 128; ++j) {
                        if (charTable[0][j] != code) continue;
                        code = j + 128;
                        found = true;
                        break;
                    }
                    if (!found) {
                        code = 32;
                    }
                }
                if (code < 16) {
                    stringBuffer.append('0');
                }
                stringBuffer.append(Integer.toHexString(code));
                continue;
            }
            stringBuffer.append("%25");
        }
        return stringBuffer.toString();
    }

    private static final boolean isSeparator(byte b) {
        return b == 32 || b == 34 || b == 44 || b == 46 || b == 58 || b == 59 || b == 63;
    }

    /**
     * Walking back from the end, bytes that are separators, zero or negative are copied one at a
     * time, while each run of positive bytes is copied as a block in its original order; A B H1
     * H2, with H1 and H2 negative, gives H2 H1 A B.
     */
    public static final byte[] extractWords(byte[] text, int offset, int length) {
        byte[] result = new byte[length];
        int outOffset = 0;
        int i = offset + length - 1;
        // The scan goes from the end of the range back to offset, so the output
        // has at most length bytes.
        while (i >= offset) {
            if (text[i] > 0 && !TCPMan.isSeparator(text[i])) {
                int wordLen = 0;
                while (i - wordLen >= offset && text[i - wordLen] > 0) {
                    ++wordLen;
                }
                i -= wordLen;
                // Leading separators are left out of the block; i stops on the last of them so the
                // following passes copy them singly.
                while (wordLen > 0 && TCPMan.isSeparator(text[i + 1])) {
                    --wordLen;
                    ++i;
                }
                for (int j = 1; j <= wordLen; ++j) {
                    result[outOffset++] = text[i + j];
                }
                continue;
            }
            result[outOffset++] = text[i--];
        }
        return result;
    }

    static {
        MultiME.classLoaded("TCPMan");
        charTable = new char[2][128];
        extraTables = new byte[4][128];
        upperMap = new byte[128];
        specialChars = "*$!@._',()'-";
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TCPMan");
        charTable = new char[2][128];
        extraTables = new byte[4][128];
        upperMap = new byte[128];
        specialChars = "*$!@._',()'-";
    }

    public static void staticSuperCleaningRoutine() {
        charTable = null;
        extraTables = null;
        upperMap = null;
        specialChars = null;
    }
}
