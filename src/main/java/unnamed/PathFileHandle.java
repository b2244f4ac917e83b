package unnamed;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Same contract as FileHandle. Here several methods let exceptions from the connection escape
 * instead of returning a fallback value.
 */
public final class PathFileHandle implements FileStore {

    private boolean includeHidden = false;

    private FileConnection targetFile;

    static {
        MultiME.classLoaded("dm");
    }

    /**
     * The path to the file to be manipulated.
     */
    private String path;

    /**
     * The FileConnection of the File we are dealing with.
     */
    private FileConnection connection;

    /**
     * Constructs a new PathFileHandle to perform File operations on. The File
     * path is initially empty.
     */
    public PathFileHandle() {
        super();
        this.path = "";
    }

    /**
     * Sets the path of the File that will processed in file operations.
     */
    public final void setPath(String string) {
        path = string;
    }

    /**
     * Gets the path of the currently selected File.
     */
    public final String getPath() {
        return path;
    }

    /**
     * "closes" the FileConnection we are handling if it is open.
     */
    private void closeConnection() {
        try {
            if (connection == null) {
                return;
            }
            connection.close();
            connection = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Tries to open the connection to the file specified in the currently set
     * path.
     */
    private void openConnection(int mode) {
        try {
            closeConnection();
            connection = (FileConnection) FakeConnector.open(Browser2.fileUrlPrefix + path, mode);
        } catch (Exception ex) {
            connection = null;
        }
    }

    /**
     * Try to open the connection to the file in read-only mode.
     */
    private void openReadOnly() {
        openConnection(Connector.READ);
    }

    /**
     * Gets the free space in bytes on the file system holding this file, or -1
     * if the file could not be opened.
     */
    public final long availableSize() {
        long result = -1;

        openReadOnly();
        if (connection != null) {
            result = connection.availableSize();
            closeConnection();
        }
        return result;
    }

    /**
     * Checks whether the file can be written. Returns true if the file could
     * not be opened.
     */
    public final boolean canWrite() {
        // Starts at true, so a path that cannot be opened still reports true; only an IOException
        // from canWrite gives false.
        boolean result = true;
        openReadOnly();

        try {
            if (connection != null) {
                result = connection.canWrite();
                closeConnection();
            }
        } catch (IOException ex) {
            result = false;
        }
        return result;
    }

    /**
     * Creates an empty file with the set path.
     */
    public final boolean createFile() {
        // Always returns true; a path that cannot be opened, or a failed create, is not reported.
        boolean result = true;

        openConnection(Connector.WRITE);
        if (connection != null) {
            connection.create();
            closeConnection();
        }
        return result;
    }

    /**
     * Deletes the file or folder specified in the path field.
     */
    public final boolean delete2() {
        boolean result = false;

        openConnection(Connector.WRITE);
        // Unlike FileHandle, existence is not checked first, and any failure from delete escapes
        // to the caller.
        if (connection != null) {
            connection.delete();
            result = true;
            closeConnection();
        }
        return result;
    }

    /**
     * Gets the size taken up by the directory at the set path, or -1 on
     * failure.
     *
     * @param root whether the contents of subdirectories are counted.
     */
    public final long getUsedSpace(boolean root) {
        long result = -1;

        openReadOnly();
        try {
            if (connection != null) {
                result = connection.directorySize(root);
                closeConnection();
            }
        } catch (IOException e) {
            result = -1;
        }
        return result;
    }

    /**
     * Tests whether or not this path leads to an existing resource.
     */
    public final boolean exists2() {
        boolean result = false;

        openReadOnly();
        if (connection != null) {

            result = connection.exists();
            closeConnection();
        }
        return result;
    }

    /**
     * Returns the size of the file in bytes, or -1 on failure.
     */
    public final long fileSize() {
        long result = -1;

        openReadOnly();
        try {
            if (connection != null) {
                result = connection.fileSize();
                closeConnection();
            }
        } catch (IOException e) {
            result = -1;
        }
        return result;
    }

    /**
     * Checks if the file specified by the path field is hidden.
     */
    public final boolean isHidden() {
        boolean result = false;

        openReadOnly();
        try {
            if (connection != null) {
                result = connection.isHidden();
                closeConnection();
            }
        } catch (IOException ex) {
            result = false;
        }
        return result;
    }

    /**
     * Returns the last modification time of the file, or -1 if it could not
     * be opened.
     */
    public final long lastModified() {
        long result = -1;

        openReadOnly();
        if (connection != null) {
            result = connection.lastModified();
            closeConnection();
        }
        return result;
    }

    /**
     * Obtains a list of the names of files in this directory if any exist.
     */
    public final String[] list() {
        String[] entries = null;

        openReadOnly();
        if (connection != null) {
            // Entries can hold full paths, so each one is cut down to its last element.
            entries = connection.list();
            closeConnection();
            if (entries != null && entries.length > 0) {
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = getBaseName(entries[i]);
                }
            } else {
                // An empty or null listing gives an empty array. A path that cannot be opened
                // still gives null.
                entries = new String[0];
            }
        }
        return entries;
    }

    /**
     * Lists the roots of the file systems on this device.
     */
    public final String[] listRoots() {
        return FileSystemRegistry.listRoots();
    }

    /**
     * Tries to create the folder if it does not exist.
     */
    public final boolean createDirectory() {
        boolean result = false;

        openConnection(Connector.WRITE);
        try {
            if (connection != null) {
                // An existing folder counts as success, so calling this again returns true.
                if (!connection.exists()) {
                    connection.mkdir();
                }
                result = true;
                closeConnection();
            }
        } catch (IOException ex) {
        }
        return result;
    }

    /**
     * Renames the file at the set path to the given path.
     */
    public final boolean renameTo(String entry) {
        boolean result = false;

        openConnection(Connector.WRITE);

        if (connection != null) {
            result = connection.rename("file://" + entry);
            closeConnection();
        }
        return result;
    }

    // ------------------ CUSTOM REQUIRED FUNCTIONS ---------------------

    /**
     * Reads a 24-bit little-endian value from the last four bytes of the file,
     * or -1 on failure.
     */
    public final long gzipSize() {
        // The value comes from three bytes at size-4 .. size-2; the last byte of the file is never
        // read. Bytes 0x10, 0x27, 0x00 give 0x10 + (0x27 << 8) = 10000.
        long result = 0;
        InputStream in = null;

        try {
            openReadOnly();
            long size = connection.fileSize();

            in = connection.openInputStream();
            // The skip count is not checked, so a file shorter than four bytes reads the wrong
            // bytes.
            in.skip(size - 4);
            int t1 = in.read();
            int t2 = in.read();
            int t3 = in.read();
            result = t1 + (t2 << 8) + (t3 << 16);

            in.close();
            closeConnection();
        } catch (Exception ex) {
            result = -1;
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
            closeConnection();
        } catch (OutOfMemoryError ome) {
            result = -1;
        }

        return result;
    }

    /**
     * Obtains all the data within the file.
     */
    public final byte[] readAll() {
        byte[] result = null;
        InputStream is = null;

        try {
            openReadOnly();
            long size = connection.fileSize();
            is = connection.openInputStream();

            // The cast assumes the file fits in an int; larger sizes truncate or turn negative,
            // and the exception is caught below.
            result = new byte[(int) size];
            // A stream shorter than the size throws, and null is returned.
            new DataInputStream(is).readFully(result);
            is.close();
            closeConnection();
        } catch (Exception ex) {
            result = null;
            closeAll(is, null, null, null);
        }

        return result;
    }

    public final boolean write2(byte[] data) {
        return writeRange(data, 0, data.length);
    }

    /**
     * Writes the range of bytes specified to the current file.
     *
     * @param data The array of bytes to be written to the file.
     * @param offset The starting point at which we start writing.
     * @param length The number of bytes to be written to this file.
     * @return whether the operation was successful or not.
     */
    public final boolean writeRange(byte[] data, int offset, int length) {
        boolean result = false;
        OutputStream os = null;

        try {
            openConnection(Connector.READ_WRITE);
            // The file is deleted and created again so that stale bytes beyond the new length do
            // not remain. A null connection throws here, and the method returns false.
            if (connection.exists()) {
                connection.delete();
            }
            connection.create();

            os = connection.openOutputStream();
            os.write(data, offset, length);
            os.flush();
            os.close();
            closeConnection();

            result = true;
        } catch (Exception ex) {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
            }
            closeConnection();
        }

        return result;
    }

    /**
     * Sets the hidden attribute of this File.
     */
    public final void setHidden(boolean b) {
        openConnection(Connector.READ_WRITE);
        try {
            if (connection != null) {
                connection.setHidden(b);
            }
        } catch (IOException ex) {
        } finally {
            // The connection is closed in finally, so it is released even when setting the
            // attribute fails.
            closeConnection();
        }
    }

    /**
     * Sets whether this File is writable.
     */
    public final void setWritable(boolean b) {
        openConnection(Connector.READ_WRITE);
        try {
            if (connection != null) {
                connection.setWriteable(b);
            }
        } catch (IOException ex) {
        } finally {
            closeConnection();
        }
    }

    /**
     * Gets the total capacity in bytes of the file/filesystem that this File
     * handler is operating on.
     */
    public final long getCapacity() {
        long result = -1;

        openReadOnly();
        if (connection != null) {
            result = connection.totalSize();
            closeConnection();
        }
        return result;
    }

    /**
     * Receives two file paths as strings and copies the contents of the first
     * file to the second, creating the second file if it does not exist.
     */
    public final boolean copy(String first, String dest) {
        FileConnection fcin = null;
        InputStream in = null;
        FileConnection fcout = null;
        OutputStream out = null;

        try { // open connections to the files.
            fcin = (FileConnection) FakeConnector.open("file://" + first);
            fcout = (FileConnection) FakeConnector.open("file://" + dest);

            if (!fcout.exists()) {
                fcout.create();
                fcout.setReadable(true);
                fcout.setWriteable(true);
                fcout.setHidden(false);
            } else if (!first.equals(dest)) {
                fcout.delete();
                fcout.create();
            }

            in = fcin.openInputStream();
            out = fcout.openOutputStream();
        } catch (Exception ex) {
            closeAll(in, out, fcin, fcout);
            return false;
        }

        // transfer the contents of the file to the destination.
        int buffsize = 1024;
        byte[] buff;
        try {
            buff = new byte[buffsize];
        } catch (OutOfMemoryError omr) {
            // If the 1024-byte buffer cannot be allocated, one retry is made at 512 bytes after a
            // garbage collection; a second failure propagates.
            System.gc();
            buff = new byte[buffsize / 2];
        }

        int readbytes;
        try {
            do {
                readbytes = in.read(buff, 0, buff.length);
                if (readbytes > 0) {
                    out.write(buff, 0, readbytes);
                }
            } while (readbytes != -1);
        } catch (Exception ex) {
            closeAll(in, out, fcin, fcout);
            return false;
        }

        try {
            in.close();
            out.flush();
            out.close();
            fcin.close();
            fcout.close();
        } catch (Exception ex) {
            closeAll(in, out, fcin, fcout);
            return false;
        }
        return true;
    }

    /**
     * Moves a File: copies it to the destination and deletes the original.
     *
     * @param first The path of the file to be moved.
     * @param dest The destination path.
     */
    public final boolean move(String first, String dest) {
        FileConnection del = null;

        // The original file is deleted only after the copy reports success, so a failed copy never
        // loses the source.
        if (copy(first, dest) == true) {
            try { // delete the original file.
                del = (FileConnection) FakeConnector.open("file://" + first, Connector.WRITE);
                del.delete();
                del.close();
                return true;
            } catch (Exception ex) {
            }
        }
        return false;
    }

    /**
     * Opens an InputStream to the currently set file.
     */
    public final InputStream openInput() {
        InputStream result = null;

        try {
            openReadOnly();
            // The returned stream keeps the connection open; a later call on this handle closes
            // that connection.
            result = connection.openInputStream();
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Opens a sized InputStream to the currently set file, using the size
     * stored at the end of the file.
     */
    public final InputStream openRawInput() {
        InputStream result = null;

        try {
            // The stream is limited to the length stored in the file's trailer. A failure in
            // gzipSize gives -1, which is passed on unchanged.
            int fileSize = (int) gzipSize();
            openReadOnly();
            result = new SizedInputStream(connection.openInputStream(), fileSize);
        } catch (Exception ex) {
        } catch (OutOfMemoryError ome) {
        }
        return result;
    }

    /**
     * Closes the given streams and connections, ignoring failures.
     */
    private static void closeAll(InputStream in, OutputStream out, FileConnection fcin, FileConnection fcout) {
        try { if (in != null) in.close(); } catch (Exception e) { }
        try { if (out != null) out.close(); } catch (Exception e) { }
        try { if (fcin != null) fcin.close(); } catch (Exception e) { }
        try { if (fcout != null) fcout.close(); } catch (Exception e) { }
    }

    /**
     * Returns the last element of the given path. A trailing '/' of a
     * directory is kept.
     */
    private static String getBaseName(String string) {
        int i = -1;
        int j = string.lastIndexOf('/');
        // When the string ends in '/', the search looks for the slash before it. "a/b/" gives
        // "b/", "a/b" gives "b", "x/" gives "x/". An empty string gives i = -1 and returns the
        // empty string.
        if (j == string.length() - 1) {
            if (j != -1) {
                i = string.lastIndexOf('/', j - 1);
            }
        } else {
            i = j;
        }
        string = string.substring(i + 1);
        return string;
    }

    public final void setListHidden(boolean listHidden){
        includeHidden = listHidden;
    }

    public final boolean isListHidden(){
        return includeHidden;
    }

    /**
     * Opens a second connection to the given URL, used by the methods below.
     */
    public final boolean openTarget(String address)
    {
        try {
            this.targetFile = (FileConnection) FakeConnector.open(address,Connector.READ_WRITE);
            // FakeConnector.open returning null gives false; a thrown error is passed on unchecked
            // to the caller.
            if(targetFile!=null)return true;
            return false;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    /**
     * This method and the ones below all use targetFile, so openTarget must have succeeded
     * first or they throw NullPointerException.
     */
    public final boolean targetExists() throws IOException
    {
        return targetFile.exists();
    }
    public final void deleteTarget() throws IOException
    {
        targetFile.delete();
    }
    public final void createTarget() throws Exception
    {
        targetFile.create();
    }
    public final long targetSize() throws IOException
    {
        return targetFile.fileSize();
    }
    public final long targetAvailableSize()
    {
        return targetFile.availableSize();
    }
    public final OutputStream openTargetOutput(long length) throws IOException
    {
        return targetFile.openOutputStream();
    }
    public final void closeTarget() throws IOException
    {
        targetFile.close();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dm");
    }

    public static void staticSuperCleaningRoutine() {
    }

    /**
     * Rethrows any exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown unchanged; the
        // return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
