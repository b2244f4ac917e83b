package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

/**
 * The RecordingInputStream class is used to cache data for an input stream
 * in the interest of serving it as if it were normally read from a disk.
 * 
 */
public final class RecordingInputStream extends InputStream {

    // Stores the data that is potentially to be recorded to the cache.
    private InputStream source;
    private FileUtils recorder;
    private int available = 0, bufferOffset;
    private CacheManager owner;
    private boolean recording;
    public int bytesRead;
    private byte buffer[];

    static {
        MultiME.classLoaded("co");
    }

    /**
     * Creates a new instance of RecordingInputStream.
     * 
     * @param owner     The cache manager to use.
     * @param source    The source to read from.
     * @param recording A condition for recording the read data.
     * @throws IOException
     */
    public RecordingInputStream(CacheManager owner, InputStream source,
            boolean recording) throws IOException {

        // Initialize the byte buffer for reading data.
        try {
            // On OutOfMemoryError a garbage collection runs and the allocation is tried once more.
            // A second failure is thrown to the caller.
            buffer = new byte[512];
        } catch (OutOfMemoryError e) {
            System.gc();
            buffer = new byte[512];
        }

        // Record the source stream and settings.
        this.source = source;
        this.bytesRead = 0;
        this.owner = owner;
        this.recording = recording;

        // Open a stream to record the content if logging is enabled.
        if (this.recording && (BaseCanvas.debugLogging || Browser2.enabled)) {
            recorder = new FileUtils();
            recorder.open();
        }
    }

    /**
     * Forces buffered bytes to be read and possibly written to the cache.
     * 
     * @throws IOException
     */
    private void fill() throws IOException {

        // Keep a count of the number of bytes read.
        bufferOffset = 0;
        // available is -1 at end of stream, and 0 when nothing was read.
        this.available = source.read(buffer, 0, 512);
        if (this.available > 0) {
            bytesRead += available;
            
            // Also record the data that was read.
            if (recording && (BaseCanvas.debugLogging || Browser2.enabled)) {
                for (int i = 0; i < available; i++) {
                    recorder.writeByte(buffer[i]);
                }
            }
        }
    }

    /**
     * Retrieves the next byte of data from the input stream.
     * The value byte is returned as an int in the range 0
     * to 255. If no byte is available because the end of the stream
     * has been reached, the value -1 is returned.
     *
     * @return the next byte of data, or -1 if the end of the
     *         stream is reached.
     * @exception IOException if an I/O error occurs.
     */
    public final int read() throws IOException {
        // When fill returns 0 bytes, available is 0 and the byte read comes from a stale
        // bufferOffset.
        if (this.available < 1) {
            fill();
            if (this.available < 0) {
                return -1;
            }
        }

        // Decrement the available bytes and return the most recent byte.
        this.available--;
        return (this.buffer[this.bufferOffset++] & 0x000000FF);
    }

    /**
     * Reads from the input stream up to len bytes of data into an array of bytes.
     * An attempt is made to read as many as len bytes,
     * but a smaller number may be read, possibly zero.
     *
     * @param output The array to place read data into.
     * @param off    The position to start placing read data.
     * @param len    The maximum number of bytes to read.
     * @return the total number of bytes read into the buffer or -1 if there is no
     *         more bytes because the end of the stream has been reached.
     * @exception IOException if an I/O error occurs.
     */
    public final int read(byte[] output, int off, int len) throws IOException {

        // Serve the buffered bytes first.
        int total = 0;
        // Buffered bytes are served first. After that, reads go straight to the source until len
        // is used up, so this blocks until len bytes arrive or the stream ends.
        if (this.available > 0) {
            int count = Math.min(this.available, len);
            System.arraycopy(this.buffer, this.bufferOffset, output, off, count);
            this.available -= count;
            this.bufferOffset += count;
            off += count;
            len -= count;
            total = count;
        }

        // Read the rest directly from the source.
        while (len > 0) {
            int readInt = this.source.read(output, off, len);
            if (readInt < 0) {
                // -1 is returned only when the stream ends and nothing has been served.
                if (total == 0) {
                    return -1;
                }
                return total;
            }
            
            // Update the read field and log as needed.
            this.bytesRead += readInt;
            if (recording && (BaseCanvas.debugLogging || Browser2.enabled)) {
                for (int i = off; i < off + readInt; i++) {
                    recorder.writeByte(output[i]);
                }
            }
            total += readInt;
            len -= readInt;
            off += readInt;
        }

        // Finished reading now.
        return total;
    }

    /**
     * Returns <code>true</code> if this stream type supports the
     * mark and reset methods or <code>false</code> otherwise.
     * 
     * @return <code>true</code> if <code>mark</code>
     *         and <code>reset</code> are
     *         supported; <code>false</code> otherwise.
     * @see java.io.InputStream#reset()
     * @see #mark(int)
     */
    public final boolean markSupported() {
        return false;
    }

    /**
     * Closes this stream and saves any bytes that have been read
     * to this point in time.
     * 
     * @exception IOException If an I/O error occurs.
     */
    public final void close() throws IOException {
        
        // Store the data that was read.
        if (recording && (BaseCanvas.debugLogging || Browser2.enabled) && owner != null) {
            owner.source.setData(recorder.getBytes());
            recorder.closeBuffer();
        }
        
        // Now finally close.
        this.source.close();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("co");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
