/*
 * Wraps a source stream so that reads return inflated bytes. The constructor peeks at the first
 * two bytes: a gzip signature makes it skip the gzip header, otherwise it pushes them back and
 * picks zlib or raw deflate. The reads, available and close shown here all go to one
 * InflaterInputStream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Inflates a compressed stream: gzip (its header is skipped), zlib, or raw deflate data. The size
 * is that of the buffer the inflater reads through.
 */
public final class SizedInputStream extends InputStream {
    private final InputStream in;

    public SizedInputStream(InputStream source, int size) throws IOException {
        PushbackInputStream p = new PushbackInputStream(source, 2);
        int b0 = p.read();
        int b1 = p.read();
        boolean raw = true;
        if (b0 == 0x1F && b1 == 0x8B) {
            skipGzipHeader(p);
        } else {
            if (b1 >= 0) {
                // b1 is unread first so that b0 comes out first again.
                p.unread(b1);
            }
            if (b0 >= 0) {
                p.unread(b0);
            }
            // Zlib needs method 8 in the low nibble and CMF*256+FLG divisible by 31; e.g. 0x78
            // 0x9C gives 30876 = 31*996. A missing second byte (-1) gives -1, so raw.
            raw = !(b0 >= 0 && (b0 & 0x0F) == 8 && ((b0 << 8) | b1) % 31 == 0);
        }
        in = new InflaterInputStream(p, new Inflater(raw), Math.max(size, 64));
    }

    private static void skipGzipHeader(InputStream p) throws IOException {
        p.read();
        int flags = p.read();
        // Skips the four time bytes, the extra-flags byte and the OS byte.
        for (int i = 0; i < 6; i++) {
            p.read();
        }
        if ((flags & 4) != 0) {
            int len = p.read() | (p.read() << 8);
            for (int i = 0; i < len; i++) {
                p.read();
            }
        }
        if ((flags & 8) != 0) {
            // The name and comment fields end with a zero byte; the loop also stops at end of
            // stream (-1).
            while (p.read() > 0) {
            }
        }
        if ((flags & 16) != 0) {
            while (p.read() > 0) {
            }
        }
        // The header CRC is two bytes.
        if ((flags & 2) != 0) {
            p.read();
            p.read();
        }
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
