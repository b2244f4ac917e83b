package unnamed;

import java.io.ByteArrayOutputStream;

import multime.MultiME;

/**
 * A stream class that allows read access to the protected buffer within.
 */
public final class ExposedByteStream extends ByteArrayOutputStream {

    static {
        MultiME.classLoaded("cp");
    }

    public ExposedByteStream() {
    }

    public ExposedByteStream(int size) {
        super(size);
    }

    /**
     * Gets the underlying byte array. This method is defined because
     * the buf attribute is protected.
     * 
     * @return the byte array.
     */
    public final byte[] getBuffer() {
        // This returns the live internal array, which may be longer than size(). Only the first
        // size() bytes are valid.
        return buf;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cp");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
