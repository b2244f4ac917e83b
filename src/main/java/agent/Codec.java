package agent;

import java.io.ByteArrayOutputStream;

/**
 * Base64 (the standard alphabet, '=' padding): the text form of the stored accounts and of the
 * packed records that authorization requests carry in their message text.
 */
public class Codec {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /** Characters outside the alphabet (padding, line breaks) are skipped. */
    public static byte[] decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            int value = ALPHABET.indexOf(text.charAt(i));
            if (value < 0) {
                continue;
            }
            bits = bits << 6 | value;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out.write(bits >> count);
            }
        }
        return out.toByteArray();
    }

    public static byte[] encode(byte[] data) {
        byte[] out = new byte[(data.length + 2) / 3 * 4];
        for (int i = 0, o = 0; i < data.length; i += 3, o += 4) {
            int bits = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                bits |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                bits |= data[i + 2] & 0xFF;
            }
            // n input bytes give n + 1 characters; the rest of the group is padding.
            for (int k = 0; k < 4; k++) {
                out[o + k] = (byte) (i + k <= data.length ? ALPHABET.charAt((bits >> (18 - 6 * k)) & 63) : '=');
            }
        }
        return out;
    }

    public static String encodeBytes(byte[] data) {
        return new String(encode(data));
    }
}
