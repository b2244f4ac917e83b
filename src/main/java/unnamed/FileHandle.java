package unnamed;

import com.motorola.io.file.FileConnection;
import com.motorola.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Each operation below opens its own connection and closes it again, so the handle holds no open
 * file between calls unless a call fails partway through.
 */
public final class FileHandle implements FileStore {
    private boolean includeHidden = false;

    private FileConnection targetFile;

    static {
        MultiME.classLoaded("dl");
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
     * Constructs a new FileHandle to perform File operations on. The File path
     * is initially empty.
     */
    public FileHandle() {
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
            if (connection == null) return;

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
            // Any connection left open by an earlier failed call is released here before the new
            // one replaces it.
            closeConnection();
            connection = (FileConnection) FakeConnector.open(Browser2.fileUrlPrefix + path, mode);
        } catch (Exception ex) {
            // On failure the connection stays null, and callers check for null to pick their
            // fallback result.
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
        boolean result = true;

        openConnection(Connector.READ_WRITE);
        try {
            if (connection != null) {
                connection.create();
                closeConnection();
            }
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * Deletes the file or folder specified in the path field if it exists.
     */
    public final boolean delete2() {
        boolean result = false;

        openConnection(Connector.READ_WRITE);
        try {
            if (connection != null) {
                // A path that does not exist returns false without any delete attempt, and the
                // connection is left open until the next open call replaces it.
                if (checkExists()) {
                    connection.delete();
                    result = true;
                    closeConnection();
                }
            }
        } catch (Exception ex) {
            result = false;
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
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Tests whether or not this path leads to an existing resource.
     */
    public final boolean exists2() {
        boolean result = false;

        openReadOnly();
        // Only Errors are caught here; an exception thrown by closeConnection is already handled
        // inside it.
        try {
            if (connection != null) {
                result = checkExists();
                closeConnection();
            }
        } catch (Error ex) {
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
        } catch (Exception ex) {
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
        } catch (Exception ex) {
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
        Vector result = new Vector();
        String[] entries = null;

        openReadOnly();
        try {
            if (connection != null) {
                // The hidden flag set through setWritable decides whether hidden entries are
                // listed.
                Enumeration enume = connection.list("*", includeHidden);
                while (enume.hasMoreElements()) {
                    result.addElement(enume.nextElement());
                }
                closeConnection();

                entries = new String[result.size()];
                for (int i = 0; i < result.size(); i++) {
                    entries[i] = (String) result.elementAt(i);
                }
            }
        } catch (Exception ex) {
            // A failure part way through gives an empty array, while a path that cannot be opened
            // gives null.
            entries = new String[0];
        }
        return entries;
    }

    /**
     * Lists the roots of the file systems on this device.
     */
    public final String[] listRoots() {
        String result = null;
        Vector temp = new Vector();
        Enumeration enume = FileSystemRegistry.listRoots();
        while (enume.hasMoreElements()) {
            temp.addElement(enume.nextElement());
        }

        String[] drives = new String[temp.size()];
        for (int i = 0; i < temp.size(); i++) {
            drives[i] = (String) temp.elementAt(i);
        }
        return drives;
    }

    /**
     * Tries to create the folder at the set path.
     */
    public final boolean createDirectory() {
        boolean result = false;

        // Opened write-only; a failed mkdir, for example on an existing folder, returns false.
        openConnection(Connector.WRITE);
        try {
            if (connection != null) {
                connection.mkdir();
                result = true;
                closeConnection();
            }
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * Renames the file at the set path to the given name. Always returns
     * false.
     */
    public final boolean renameTo(String entry) {
        openConnection(Connector.READ_WRITE);
        try {
            if (connection != null) {
                connection.rename(entry);
                closeConnection();
            }
        } catch (Exception ex) {
        }
        // The result never reflects whether the rename worked, so callers cannot detect failure.
        return false;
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
            // A null connection throws a NullPointerException here, which is caught below and
            // gives -1.
            long size = connection.fileSize();

            in = connection.openInputStream();
            // The skip count is not checked, so a file shorter than four bytes or a short skip
            // reads the wrong bytes; a read past the end returns -1 and skews the sum.
            in.skip(size - 4);
            int t1 = in.read();
            int t2 = in.read();
            int t3 = in.read();
            result = t1 + (t2 << 8) + (t3 << 16);

            in.close();
            closeConnection();
        } catch (Exception ex) {
            result = -1;
            closeAll(in, null, null, null);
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
            // not remain.
            if (checkExists()) {
                connection.delete();
            }
            // If the open failed, the connection is null and this throws; the method then returns
            // false.
            connection.create();

            os = connection.openOutputStream();
            os.write(data, offset, length);
            os.flush();
            os.close();
            closeConnection();

            result = true;
        } catch (Exception ex) {
            closeAll(null, os, null, null);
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
                closeConnection();
            }
        } catch (Exception ex) {
        }
    }

    public final void setWritable(boolean b) {
        // Not supported by this implementation.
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
                fcout.setWritable(true);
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
        } catch (OutOfMemoryError ome) {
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
            // On this path and the close failure below, streams and connections that were opened
            // are closed before returning.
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
        if (copy(first, dest)) {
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

    private boolean checkExists() {
        try {
            return connection.exists();
        } catch (Exception ex) {
            return false;
        } catch (Error ex) {
            return false;
        }
    }

    private static void closeAll(InputStream in, OutputStream out, FileConnection fcin, FileConnection fcout) {
        try { if (in != null) in.close(); } catch (IOException ex) { }
        try { if (out != null) out.close(); } catch (IOException ex) { }
        try { if (fcin != null) fcin.close(); } catch (IOException ex) { }
        try { if (fcout != null) fcout.close(); } catch (IOException ex) { }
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
        MultiME.classLoaded("dl");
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
