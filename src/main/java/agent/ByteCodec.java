/*
 * Converts between Java values and little-endian byte buffers: 4-byte ints, and length-prefixed
 * strings whose Cyrillic letters are stored as single windows-1251 bytes. readString reverses
 * writeString. Small helpers cover dotted addresses, typed Hashtable lookups and clock strings.
 * parseAccount sets the AgentUi fields that Contact uses to name its history stores.
 */
package agent;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

import multime.MultiME;

// Binary codec: byte/string conversions and misc application helpers.
public class ByteCodec {

    static {
        MultiME.classLoaded("agent.d");
    }

    public static int nextRandomInt() {
        // Each call makes a new Random seeded with the current time and XORs its first value with
        // a fixed mask.
        return new Random(System.currentTimeMillis()).nextInt() ^ 0xAAAAAAAA;
    }

    // "1.2.3.4" -> byte[4]
    public static byte[] parseAddress(String str) {
        int i;
        int k;
        byte[] addr = new byte[4];

        for (i = 0; i<3; i++) {
            for (k = 0; k < 3 && str.charAt(k) != '.'; k++)
                ;
            // The cast keeps only the low 8 bits, so 200 is stored as -56.
            addr[i] = (byte)Integer.parseInt(str.substring(0, k));
            str = str.substring(k+1);
        }

        addr[3] = (byte)Integer.parseInt(str);
        return addr;
    }


    // Little-endian int from b[off..off+3]
    public static int readInt(byte[] b, int off) {
        int i;
        
        // Example: bytes 01 02 00 00 give 0x0201 = 513. Masking with 0xFF stops negative bytes
        // from sign-extending.
        i = (int)((b[  off  ] & 0x000000FF)      |
                  (b[off + 1] & 0x000000FF) <<  8 |
                  (b[off + 2] & 0x000000FF) << 16 |
                  (b[off + 3] & 0x000000FF) << 24);

        return i;
    }

    // Little-endian int into b[off..off+3]
    public static void writeInt(byte[] b, int off, int i) {
        b[  off  ] = (byte)(i & 0x000000FF);
        b[off + 1] = (byte)((i & 0x0000FF00) >> 8);
        b[off + 2] = (byte)((i & 0x00FF0000) >> 16);
        b[off + 3] = (byte)((i & 0xFF000000) >> 24);
    }

    // Length-prefixed string, Cyrillic mapped to windows-1251 bytes
    public static int writeString(byte[] b, int off, String s) {
        int len;
        int i;
        char ch;
        
        len = s.length();
        // Writes 4 + len bytes in total, so b needs that much room from off. The return value is
        // the character count, not the byte count.
        ByteCodec.writeInt(b, off, len);

        for(off += 4, i = 0; i < len; i++, off++) {
            switch((ch=s.charAt(i))) {
                case '\u0401': // yO
                    b[off] = (byte)(0xA8 & 0xFF);
                    break;

                case '\u0451': // yo
                    b[off] = (byte)(0xB8 & 0xFF);
                    break;

                default:
                    // А..я (U+0410..U+044F) move down by 848 to 0xC0..0xFF, so 'А' (1040) becomes
                    // 192. Every other char keeps only its low 8 bits.
                    if(ch >= '\u0410' & ch <= '\u044F')
                        b[off] = (byte)((ch - 848) & 0xFF);
                    else
                        b[off] =(byte)(ch & 0xFF);
            }
        }

        return len;
    }

    // windows-1251 bytes back to a string
    public static String readString(byte[] b, int off, int len) {
        int ch;
        StringBuffer sb;

        // len is a byte count, and off must already point past the 4-byte length prefix, which is
        // not read here.
        sb = new StringBuffer(len);
        while(len --> 0) {
            switch((ch=(b[off++] & 0xFF))) { // byte -> 0..255
                
                case 0xA8: // yO
                    sb.append('\u0401'); continue;

                case 0xB8: // yo
                    sb.append('\u0451'); continue;

                default:
                    if(ch >= 0xC0 & ch <= 0xFF) // russian
                        sb.append((char)(ch + 848));
                    else
                        sb.append((char)ch);

            }
        }

        return sb.toString();
    }


    public static String getStringOr(Hashtable h, String key, String def) {
        String out;

        // The stored value must be a String; any other type makes the cast throw
        // ClassCastException.
        out = (String)h.get(key);
        if(out == null)
            return def;
        else
            return out;
    }

    public static int getIntOr(Hashtable h, String key, int def) {
        Integer out;

        out = (Integer)h.get(key);
        if(out == null)
            return def;
        else
            return out.intValue();
    }

    /** The traffic of all sessions (the "Traffic" store's total) in whole KB. */
    public static int getKb() {
        // Integer division truncates, so 2047 bytes report 1 KB.
        return TrafficCounter.totalBytes / 1024;
    }

    public static String padTwoDigits(String s) {
        StringBuffer sb;
        
        // Only one-character strings get a leading zero, so "8" becomes "08".
        return (s.length() == 1)? (sb=new StringBuffer("0")).append(s).toString(): s;
    }

    // "08:35"
    public static String currentTime() {
        Calendar c;
        String hh, mm;
        
        c = Calendar.getInstance();
        hh = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
        mm = Integer.toString(c.get(Calendar.MINUTE));

        return padTwoDigits(hh) + ":" + padTwoDigits(mm);
    }

    // "dd.mm.yyyy"
    public static String currentDate() {
        Calendar c;
        String dd, mm, yyyy;
        
        c = Calendar.getInstance();
        dd = Integer.toString(c.get(Calendar.DATE));
        // Calendar.MONTH counts from 0, hence the + 1.
        mm = Integer.toString(c.get(Calendar.MONTH) + 1);
        yyyy = Integer.toString(c.get(Calendar.YEAR));

        return padTwoDigits(dd) + "." + padTwoDigits(mm) + "." + padTwoDigits(yyyy);
    }

    // "user@mail.example|password"
    public static void parseAccount(String acc) {
        int i;

        try {
            // Splits at the first '|'. With no '|', indexOf returns -1 and substring throws; a
            // null acc throws too. Either way the catch takes over.
            i = acc.indexOf('|');
            AgentUi.agentAddress = acc.substring(0, i);
            AgentUi.emptyText = acc.substring(i + 1);

            AgentUi.sessionFlag = 0;
            // sessionFlag is the sum of the address's char codes, e.g. "ab" gives 97 + 98 = 195.
            // Contact.save and load use it as the prefix of their store names.
            for (i = 0; i < AgentUi.agentAddress.length(); i++)
                AgentUi.sessionFlag += AgentUi.agentAddress.charAt(i);
        } catch (Exception e) {
            // Fallback account
            AgentUi.agentAddress = "Агент@mail.ru";
            AgentUi.emptyText = new String();

            AgentUi.sessionFlag = 0;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("agent.d");
    }

    public static void staticSuperCleaningRoutine() {}
}
