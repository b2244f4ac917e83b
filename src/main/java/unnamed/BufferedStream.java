/*
 * Base for data files whose bytes are served from a window, buffer[0..bufferLength), that stands
 * for file positions starting at bufferStart. Each read checks whether position lies inside that
 * window and, if not, asks the subclass's fillBuffer to load a new one. read re-enters itself
 * after a successful fill, so fillBuffer has to leave position inside the new window. position is
 * kept apart from the window and moves only through reads and seek.
 */
package unnamed;

import multime.MultiME;

public abstract class BufferedStream extends DataFile {
    protected int bufferStart;
    protected int bufferLength;

    protected byte[] buffer;
    protected int position;

    static {
        MultiME.classLoaded("cw");
    }

    protected final void resetBuffer() {
        this.bufferLength = 0;
    }

    /**
     * Allocates 4096 bytes when the runtime's total memory is above 300000 bytes and 1024
     * otherwise. The buffer is left null when buffered is false.
     */
    protected BufferedStream(String name, boolean buffered) {
        super(name);
        if (buffered) {
            BrowserScreen.gcIfLowMemory();
            long total = java.lang.Runtime.getRuntime().totalMemory();
            this.buffer = new byte[(total > 300000L)?4096:1024];
        }
        // An empty window makes the first read call fillBuffer.
        this.resetBuffer();
        this.position = 0;
    }

    public final int position() {
        return this.position;
    }

    /**
     * Clamps the target into 0..size without touching the window; the next read refills only if
     * the new position falls outside it.
     */
    public final void seek(int pos) {
        if (pos > this.size) {
            pos = this.size;
        }
        if (pos < 0) {
            this.position = 0;
        } else {
            this.position = pos;
        }
    }



    protected abstract boolean fillBuffer();

    /**
     * len is first cut to what remains, so with size 100, position 95 and len 10 only 5 bytes are
     * read. A partial window is copied first, then the rest is read recursively after a refill.
     * Returns the number of bytes copied, or 0 at the end of the file or when a fill fails.
     */
    public final int read(byte[] bytes, int off, int len) {
        if ((this.position + len) > this.size) {
            len = this.size - this.position;
        }
        if (len == 0) {
            return 0;
        }
        if (this.position < this.bufferStart || this.position >= (this.bufferStart + this.bufferLength)) {
            if (!this.fillBuffer()) {
                this.resetBuffer();
                return 0;
            }
            return this.read(bytes, off, len);
        }
        int available = (this.bufferStart + this.bufferLength - this.position);
        if (available >= len) {
            System.arraycopy(this.buffer, this.position - this.bufferStart, bytes, off, len);
            this.position += len;
            return len;
        }
        System.arraycopy(this.buffer, this.position - this.bufferStart, bytes, off, available);
        this.position += available;
        this.fillBuffer();
        return available + this.read(bytes, off + available, len - available);
    }

    /**
     * Reads a single byte into bytes[off] and advances. Returns false at the end of the file or
     * when the refill reports failure.
     */
    public final boolean readFully(byte[] bytes, int off) {
        if (this.position >= this.size) {
            return false;
        }
        boolean ok = true;
        if (this.position < this.bufferStart || this.position >= (this.bufferStart + this.bufferLength)) {
            ok = this.fillBuffer();
        }
        bytes[off] = this.buffer[this.position - this.bufferStart];
        ++this.position;
        return ok;
    }

    /**
     * Steps back one position and reads the byte there into bytes[off], leaving position on it.
     * Returns false at position 0.
     */
    public final boolean writeFully(byte[] bytes, int off) {
        if (this.position == 0) {
            return false;
        }
        --this.position;
        boolean ok = true;
        if (this.position < this.bufferStart || this.position >= (this.bufferStart + this.bufferLength)) {
            ok = this.fillBuffer();
        }
        bytes[off] = this.buffer[this.position - this.bufferStart];
        return ok;
    }

    /**
     * Returns 0 both at the end of the file and on a failed fill, which a caller cannot tell apart
     * from a stored zero byte.
     */
    public final byte readByte() {
        if (this.position >= this.size) {
            return 0;
        }
        if (this.position < this.bufferStart || this.position >= (this.bufferStart + this.bufferLength)) {
            if (!this.fillBuffer()) {
                this.resetBuffer();
                return 0;
            }
        }
        byte value = this.buffer[this.position - this.bufferStart];
        ++this.position;
        return value;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cw");
    }

    public static void staticSuperCleaningRoutine() {}
}
