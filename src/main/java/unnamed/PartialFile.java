/*
 * Presents bytes offset to offset + length of another DataFile as a file of its own, starting at
 * position 0. Positions are translated by offset, and reads stop at length. The inner file is
 * owned by this object and is closed with it.
 */
package unnamed;

import multime.MultiME;

public class PartialFile extends DataFile {

    private DataFile file;
    private int offset;
    private int length;

    static {
        MultiME.classLoaded("cu");
    }

    /**
     * A range that ends past the inner file's size closes the inner file and throws. Seeking the
     * inner file to offset makes position() start at 0.
     */
    private PartialFile(DataFile file, int offset, int length) {
        super("partialfile:" + file.name);
        try {
            if (((offset + length) > file.size)) {
                file.close();
                throw new Exception();
            }
            this.file = file;
            this.offset = offset;
            this.length = length;
            this.size = length;
            file.seek(offset);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static final PartialFile create(DataFile file, int offset, int length) {
        return new PartialFile(file, offset, length);
    }

    public final void close() {
        this.file.close();
        this.file = null;
    }

    /**
     * With offset 100 and the inner file at 130, this returns 30.
     */
    public final int position() {
        return this.file.position() - this.offset;
    }

    /**
     * With size 50 and position 45, a request for 10 bytes becomes 5.
     */
    private final int clampToRemaining(int len) {
        int remaining = (this.size - this.position());
        return (len > remaining) ? remaining : len;
    }

    public final int read(byte[] bytes, int off, int len) {
        len = clampToRemaining(len);
        return this.file.read(bytes, off, len);
    }

    public final boolean readFully(byte[] bytes, int off) {
        if ((this.size - this.position() > 0)) {
            return this.file.readFully(bytes, off);
        }
        return false;
    }

    /**
     * Needs position above 0, because the inner writeFully steps back one byte.
     */
    public final boolean writeFully(byte[] bytes, int off) {
        if ((this.position() > 0)) {
            return this.file.writeFully(bytes, off);
        }
        return false;
    }

    public final byte readByte() {
        if ((this.size - this.position() > 0)) {
            return this.file.readByte();
        }
        return 0;
    }

    /**
     * Clamps into 0..size before shifting by offset, so seeks cannot leave the window.
     */
    public final void seek(int pos) {
        if (pos > this.size) {
            pos = this.size;
        }
        if (pos < 0) {
            pos = 0;
        }
        this.file.seek(this.offset + pos);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cu");
    }

    public static void staticSuperCleaningRoutine() {}

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
