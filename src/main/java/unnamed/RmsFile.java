/*
 * Stores files and directories as MIDP record stores, one store per path, with an index kept in
 * the "FatRms" store that maps each store name to its path. The index is cached in the static
 * entries vector of { store name, path } pairs and reloaded on demand when null. Path-based
 * methods strip prefixLength characters from path, look the result up with findStore (which
 * returns "-" when nothing matches and sets foundIndex on a hit), then open that store. Changes go
 * through putEntry or renameDirectory, which call saveEntries; writeEntries rewrites the whole
 * index and then drops the cache. A file store holds one record of marker byte 80, an int length
 * and the data; a directory store holds one record of the single byte 70.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.MultiME;

public final class RmsFile implements FileStore {
    /**
     * Only stored and returned by setListHidden and isListHidden; list does not consult it.
     */
    private boolean listHidden;

    /**
     * "RMS:/".length() + 1 = 6, the length of "/RMS:/" as getUsedSpace builds paths, so
     * "/RMS:/docs/a.txt".substring(6) gives the index key "docs/a.txt".
     */
    private final int prefixLength;
    /**
     * Directory part of path with the prefix removed; list, delete2, renameTo and renameDirectory
     * match entry paths against it as a prefix.
     */
    private String name;
    /**
     * Public, but assigning it directly leaves name unchanged; setPath keeps both in step.
     */
    public String path;

    // entries of { record store name, path }, persisted in the "FatRms" store
    private static Vector entries;
    /**
     * Index into entries of the last path findStore matched; a miss leaves the old value. putEntry
     * and saveEntries drop or reorder the cache, so it is only meaningful right after the
     * findStore call that set it.
     */
    private int foundIndex;

    /**
     * Forces the next access to read the index from the FatRms store again.
     */
    public static void clearCache() {
        if (entries != null) {
            entries.removeAllElements();
            entries = null;
        }
    }

    public RmsFile() {
        this.listHidden = false;
        this.foundIndex = -1;
        this.prefixLength = "RMS:/".length() + 1;
        // The index is shared by all instances, so it is loaded only when no instance has cached
        // it.
        if (entries == null) loadEntries();
        this.path = "";
        this.name = "";
    }

    public final void setPath(final String path) {
        this.path = path;
        // Throws StringIndexOutOfBoundsException if the directory part is shorter than
        // prefixLength, so paths must carry the "/RMS:/" prefix.
        this.name = FileUtils.getDirectory(this.path).substring(this.prefixLength);
    }

    public final String getPath() {
        return this.path;
    }

    public final long availableSize() {
        RecordStore openRecordStore = null;
        long sizeAvailable = -1L;
        try {
            // Opening without create throws for a missing store, so -1 is returned until the index
            // store exists.
            sizeAvailable = (openRecordStore = MultiME.openRecordStore("FatRms", false, "do")).getSizeAvailable();
        } catch (RecordStoreException ex) {
        } finally {
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                } catch (Exception closeException) {
                }
            }
        }
        return sizeAvailable;
    }

    public final boolean createFile() {
        // An empty file is a store whose single record is the 5-byte header with length 0.
        return this.write2(new byte[0]);
    }

    public final boolean delete2() {
        if (entries == null) loadEntries();
        boolean deleted = false;
        final String substring = this.path.substring(this.prefixLength);
        // A path ending in '/' is a directory; it is deleted only when no other entry lies beneath
        // it. Its own entry, whose path equals name, is not longer than name and so does not block
        // deletion.
        if (FileUtils.endsWith(substring, '/')) {
            for (int size = entries.size(), i = 0; i < size; ++i) {
                final String s = (String) ((Object[]) entries.elementAt(i))[1];
                final int index = s.indexOf(this.name);
                // a directory that still holds entries is not deleted
                if (index == 0 && s.length() > this.name.length()) return false;
            }
        }
        // This lookup sets foundIndex, which the removal below depends on.
        final String storeName = this.findStore(substring);
        if (!storeName.equals("-")) try {
            MultiME.deleteRecordStore(storeName, "do");
            if (this.foundIndex != -1) {
                entries.removeElementAt(this.foundIndex);
                this.saveEntries();
            }
            deleted = true;
        } catch (Throwable exception) {
            deleted = false;
        }
        return deleted;
    }

    public final long getUsedSpace(final boolean b) {
        long n = 0L;
        // Files and unindexed paths give -1; an empty directory gives 0.
        if (!this.exists2() || !this.isDirectory2()) return -1L;
        try {
            final String[] list = this.list();
            // Captured before the loop because setPath overwrites this.name on each pass;
            // afterwards path is left pointing at the last listed child.
            final String directory = this.name;
            for (int i = 0; i < list.length; ++i) {
                final String s = list[i];
                this.setPath("/RMS:/" + directory + s);
                // Subdirectories add no size. Only the record stores of files are summed through
                // fileSize, which returns store size.
                if (s.charAt(s.length() - 1) == '/') continue;
                // fileSize returns RecordStore.getSize, the space the store occupies, so the
                // header and store overhead are counted along with the data.
                n += this.fileSize();
            }
        } catch (Exception ex) {
            n = -1L;
        }
        return n;
    }

    private boolean isDirectory2() {
        // Decided only by the trailing '/'; an empty path throws.
        return this.path.charAt(this.path.length() - 1) == '/';
    }

    public final boolean exists2() {
        if (entries == null) loadEntries();
        RecordStore openRecordStore = null;
        boolean exists = false;
        // True only when the path is indexed and its store still opens; opening without create
        // throws for a missing store.
        final String storeName = this.findStore(this.path.substring(this.prefixLength));
        if (storeName.equals("-")) return false;
        try {
            exists = ((openRecordStore = MultiME.openRecordStore(storeName, false, "do")) != null);
        } catch (RecordStoreException ex) {
        } finally {
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                } catch (Exception closeException) {
                }
            }
        }
        return exists;
    }

    public final boolean isHidden() {
        return false;
    }

    public final boolean canWrite() {
        return true;
    }

    public final long lastModified() {
        if (entries == null) loadEntries();
        RecordStore openRecordStore = null;
        long n = -1L;
        // The store's last-modified stamp, or -1 when the path is not indexed or the store cannot
        // be opened.
        final String storeName = this.findStore(this.path.substring(this.prefixLength));
        if (storeName.equals("-")) return -1L;
        try {
            n = ((openRecordStore = MultiME.openRecordStore(storeName, false, "do")).getLastModified());
        } catch (RecordStoreException ex) {
        } finally {
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                } catch (Exception closeException) {
                }
            }
        }
        return n;
    }

    public final String[] list() {
        if (entries == null) loadEntries();
        int n = 0;
        // Sized to the whole index as an upper bound on the number of children, then trimmed into
        // result.
        final String[] array = new String[entries.size()];
        for (int i = 0; i < array.length; ++i) {
            final String entryPath = (String) ((Object[]) entries.elementAt(i))[1];
            final String directory = FileUtils.getDirectory(entryPath);
            if (directory.startsWith(this.name)) {
                // Strips name before FileUtils.getRootPath; with name "docs/", the entry
                // "docs/a.txt" is passed in as "a.txt".
                final String child = FileUtils.getRootPath(entryPath.substring(this.name.length()));
                // Children already collected are skipped, so a name shared by several deeper
                // entries appears once.
                if (child.length() <= 0 || containsName(array, n, child)) continue;
                array[n++] = child;
            }
        }
        final String[] result = new String[n];
        System.arraycopy(array, 0, result, 0, n);
        return result;
    }

    private static boolean containsName(final String[] array, final int n, final String s) {
        // Only the first n slots are searched, since the rest of the array is still unfilled.
        if (array != null && s != null && array.length >= 1) {
            for (int i = 0; i < n; ++i) {
                if (array[i] != null && s.equals(array[i])) return true;
            }
            return false;
        }
        return false;
    }

    private static boolean storeInUse(final String storeName) {
        // With no cached index, every name counts as free.
        if (entries == null) return false;
        for (int i = entries.size() - 1; i >= 0; --i) {
            if (storeName.equals(((Object[]) entries.elementAt(i))[0])) return true;
        }
        return false;
    }

    /** The current time in milliseconds as a store name, moved past any name already in use. */
    private static String newStoreName() {
        // If "1000" is already a store name in the index, "1001" is tried next, and so on until
        // one is free.
        long time = System.currentTimeMillis();
        while (storeInUse(String.valueOf(time))) ++time;
        return String.valueOf(time);
    }

    public final String[] listRoots() {
        return new String[] { "RMS:/" };
    }

    public final boolean createDirectory() {
        if (entries == null) loadEntries();
        boolean created = false;
        RecordStore openRecordStore = null;
        String s = FileUtils.getDirectory(this.path);
        s = s.substring(this.prefixLength);
        // An already indexed directory counts as created.
        if (!this.findStore(s).equals("-")) return true;
        final String valueOf = newStoreName();
        final Object[] array = new Object[2];
        array[0] = valueOf;
        array[1] = s;
        try {
            // a directory is kept as a store holding a single marker record
            if ((openRecordStore = MultiME.openRecordStore(valueOf, true, "do")) != null) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeByte(70);
                openRecordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                created = true;
            }
        } catch (Throwable exception) {
            created = false;
        } finally {
            // The index entry is added only once the marker record is stored, so a failed create
            // leaves no entry.
            if (created) {
                putEntry(array, -1);
            }
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                } catch (Exception closeException) {
                }
            }
        }
        return created;
    }

    public final long fileSize() {
        if (entries == null) loadEntries();
        RecordStore openRecordStore = null;
        long size = -1L;
        final String storeName = this.findStore(this.path.substring(this.prefixLength));
        if (storeName.equals("-")) return -1L;
        try {
            // Returns -1 when the path is unindexed or its store cannot be opened.
            size = ((openRecordStore = MultiME.openRecordStore(storeName, false, "do")).getSize());
        } catch (RecordStoreException ex) {
        } finally {
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                } catch (Exception closeException) {
                }
            }
        }
        return size;
    }

    public final long gzipSize() {
        return -1L;
    }

    public final byte[] readAll() {
        if (entries == null) loadEntries();
        RecordStore openRecordStore = null;
        byte[] array = null;
        // Returns null for unindexed paths and for stores with no records.
        final String storeName = this.findStore(this.path.substring(this.prefixLength));
        if (storeName.equals("-")) return null;
        try {
            final RecordStore recordStore = openRecordStore = MultiME.openRecordStore(storeName, false, "do");
            openRecordStore.getSizeAvailable();
            final RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (!enumeration.hasNextElement()) {
                return array;
            }
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(enumeration.nextRecord()));
            // Directory stores, whose record starts with 70, read as null.
            if (dataInputStream.readUnsignedByte() != 80) {
                return null;
            }
            // The length comes from the header writeRange wrote; if an exception is swallowed
            // after this, the allocated but unfilled buffer is returned.
            final int readInt = dataInputStream.readInt();
            array = new byte[readInt];
            // a short read still returns the partly filled buffer
            dataInputStream.read(array);
        } catch (Throwable exception) {
        } finally {
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                } catch (Exception closeException) {
                }
            }
        }
        return array;
    }

    public final boolean write2(final byte[] array) {
        // Writes the whole array.
        return this.writeRange(array, 0, array.length);
    }

    /**
     * Replaces the file's contents with n2 bytes of array starting at offset n. Writing 3 bytes
     * stores an 8-byte record: marker 80, a 4-byte length of 3, then the 3 bytes.
     */
    public final boolean writeRange(final byte[] array, final int n, final int n2) {
        if (entries == null) loadEntries();
        boolean written = false;
        RecordStore openRecordStore = null;
        Object[] newEntry = null;
        boolean isNew = false;
        final String substring = this.path.substring(this.prefixLength);
        String s;
        // A new file gets a store named by the current time in milliseconds, moved past any name
        // that is already in use.
        if ((s = this.findStore(substring)).equals("-")) {
            isNew = true;
            s = newStoreName();
            newEntry = new Object[] { s,
                    substring };
        }
        try {
            if (!isNew) {
                // An existing file's store is deleted and recreated so it ends up holding only the
                // new record; a failed delete is ignored and the create-mode open below still
                // runs.
                MultiME.deleteRecordStore(s, "do");
            }
        } catch (Throwable exception) {
        }
        try {
            if ((openRecordStore = MultiME.openRecordStore(s, true, "do")) != null) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeByte(80);
                dataOutputStream.writeInt(n2);
                dataOutputStream.write(array, n, n2);
                dataOutputStream.flush();
                openRecordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                written = true;
            }
        } catch (Throwable exception) {
            written = false;
        } finally {
            // A new file gets its index entry only after its record is stored.
            if (written && isNew) {
                putEntry(newEntry, -1);
            }
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                } catch (Exception closeException) {
                }
            }
        }
        return written;
    }

    /**
     * Does nothing; isHidden is fixed at false.
     */
    public final void setHidden(final boolean b) {
    }

    /**
     * Does nothing; canWrite is fixed at true.
     */
    public final void setWritable(final boolean b) {
    }

    public final long getCapacity() {
        RecordStore openRecordStore = null;
        long recordSize = -1L;
        try {
            // Returns the size of record 1 of the FatRms store, creating the store if needed, or
            // -1 on any failure.
            recordSize = (openRecordStore = MultiME.openRecordStore("FatRms", true, "do")).getRecordSize(1);
        } catch (Throwable exception) {
        } finally {
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
        return recordSize;
    }

    public final boolean renameTo(final String s) {
        if (entries == null) loadEntries();
        // Directories are renamed by rewriting every entry beneath them; a file keeps its store,
        // and only its index path becomes name + s.
        if (FileUtils.endsWith(this.path, '/')) return this.renameDirectory(s);
        final String storeName = this.findStore(this.path.substring(this.prefixLength));
        if (!storeName.equals("-")) {
            // Replaces the entry at the foundIndex set by the findStore call just above.
            putEntry(new Object[] {
                    storeName,
                    this.name + s
            }, this.foundIndex);
            return true;
        }
        return false;
    }

    private boolean renameDirectory(final String s) {
        if (entries == null) loadEntries();
        // Builds a new index rather than editing entries in place.
        final Vector vector = new Vector();
        for (int size = RmsFile.entries.size(), i = 0; i < size; ++i) {
            String entryPath = (String) ((Object[]) RmsFile.entries.elementAt(i))[1];
            // Each entry's store name is looked up again by its old path; this also moves
            // foundIndex.
            final String storeName = this.findStore(entryPath);
            final int n = entryPath.indexOf(this.name);
            if (n == 0) {
                final String fileName = FileUtils.getFileName(this.name);
                final String substring = entryPath.substring(this.name.length());
                // Every entry whose path starts with the name is rewritten by keeping the
                // tail after the name's length.
                entryPath = fileName + s + substring;
            }
            final Object[] entry = new Object[2];
            entry[0] = storeName;
            entry[1] = entryPath;
            vector.addElement(entry);
        }
        // Sorted through Browser2.sortItems, as putEntry does, before the whole index is saved.
        Browser2.sortItems(vector, 0, vector.size());
        RmsFile.entries = vector;
        this.saveEntries();
        return true;
    }

    public final boolean copy(final String s, final String s2) {
        boolean renamed = false;
        return renamed;
    }

    public final boolean move(final String s, final String s2) {
        // Both arguments are full paths carrying the prefix; only the index entry is repointed,
        // and the data stays in the same store.
        final String substring = s.substring(this.prefixLength);
        final String substring2 = s2.substring(this.prefixLength);
        if (entries == null) loadEntries();
        final String storeName = this.findStore(substring);
        if (!storeName.equals("-")) {
            putEntry(new Object[] { storeName, substring2 }, this.foundIndex);
            return true;
        }
        return false;
    }

    private void putEntry(final Object[] array, final int n) {
        // n is the index of an entry to replace, or -1 to just add one.
        if (n != -1) entries.removeElementAt(n);
        entries.addElement(array);
        Browser2.sortItems(entries, 0, entries.size());
        // saveEntries drops the cache, so later lookups reload the index and any earlier
        // foundIndex no longer applies.
        this.saveEntries();
    }

    public final InputStream openInput() {
        ByteArrayInputStream byteArrayInputStream;
        try {
            // A null from readAll makes the ByteArrayInputStream constructor throw, so this
            // returns null too.
            byteArrayInputStream = new ByteArrayInputStream(this.readAll());
        } catch (Exception ex) {
            byteArrayInputStream = null;
        }
        return byteArrayInputStream;
    }

    public final InputStream openRawInput() {
        return null;
    }

    public final OutputStream openTargetOutput(long n) throws IOException {
        return null;
    }

    private void loadEntries() {
        // readEntries gives null on a bad marker byte, which leaves the cache empty and makes the
        // next access try again.
        RmsFile.entries = readEntries();
    }

    private void saveEntries() {
        if (RmsFile.entries != null) writeEntries();
    }

    private static void writeEntries() {
        RecordStore openRecordStore = null;
        byte[] previous = null;
        try {
            // The index is always rewritten from scratch as a single record. The old record is
            // kept so it can be put back if the new one cannot be stored.
            openRecordStore = MultiME.openRecordStore("FatRms", false, "do");
            final RecordEnumeration enumeration = openRecordStore.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) previous = enumeration.nextRecord();
        } catch (Throwable exception) {
        }
        if (openRecordStore != null) {
            try {
                openRecordStore.closeRecordStore();
            } catch (Exception ex) {
            }
            openRecordStore = null;
        }
        try {
            // Deleting and recreating the store leaves the new index as its only record.
            MultiME.deleteRecordStore("FatRms", "do");
        } catch (Throwable exception) {
        }
        try {
            // The early return still passes through finally, so the cache is dropped.
            if ((openRecordStore = MultiME.openRecordStore("FatRms", true, "do")) == null) return;
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Index layout: marker 70, an int count, then the store name and path of each entry as
            // writeUTF strings. One entry { "1000", "docs/" } is written as 70, 1, "1000",
            // "docs/".
            dataOutputStream.writeByte(70);
            final int size = RmsFile.entries.size();
            dataOutputStream.writeInt(size);
            for (int i = 0; i < size; ++i) {
                final Object[] array = (Object[]) RmsFile.entries.elementAt(i);
                // Null fields are stored as empty strings.
                dataOutputStream.writeUTF((array[0] != null) ? ((String) array[0]) : "");
                dataOutputStream.writeUTF((array[1] != null) ? ((String) array[1]) : "");
            }
            openRecordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
        } catch (Throwable exception) {
            // the old index is put back when the new one could not be stored
            if (openRecordStore != null && previous != null) {
                try {
                    openRecordStore.addRecord(previous, 0, previous.length);
                } catch (Throwable restoreException) {
                }
            }
        } finally {
            // the cache is dropped and read again on next use
            RmsFile.entries = null;
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    private static Vector readEntries() {
        RecordStore openRecordStore = null;
        final Vector vector = new Vector();
        try {
            // A missing store or one with no records yields an empty index.
            final RecordStore recordStore = openRecordStore = MultiME.openRecordStore("FatRms", false, "do");
            recordStore.getSizeAvailable();
            final RecordEnumeration enumerateRecords = openRecordStore.enumerateRecords(null, null, false);
            if (enumerateRecords.hasNextElement()) {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(enumerateRecords.nextRecord()));
                if (dataInputStream.readUnsignedByte() != 70) {
                    return null;
                }
                // An exception part way through is swallowed, so the entries read up to that point
                // are returned.
                for (int count = dataInputStream.readInt(), i = 0; i < count; ++i) vector.addElement(new Object[] {
                        dataInputStream.readUTF(),
                        dataInputStream.readUTF() });
            }
        } catch (Throwable exception) {
        } finally {
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                } catch (Exception closeException) {
                }
            }
        }
        return vector;
    }

    /**
     * Exact string match on the path, first hit wins; "-" means not found. On a hit, foundIndex is
     * set to the matching position.
     */
    private String findStore(final String s) {
        if (RmsFile.entries == null) loadEntries();
        if (RmsFile.entries != null) {
            String storeName = "-";
            for (int size = RmsFile.entries.size(), i = 0; i < size; ++i) {
                final Object[] array;
                if ((array = (Object[]) RmsFile.entries.elementAt(i))[1].equals(s)) {
                    this.foundIndex = i;
                    storeName = (String) array[0];
                    break;
                }
            }
            return storeName;
        }
        return "-";
    }

    public final void setListHidden(final boolean listHidden) {
        this.listHidden = listHidden;
    }

    public final boolean isListHidden() {
        return this.listHidden;
    }

    public final boolean openTarget(final String s) throws IOException {
        // Always reports success; the path is not checked.
        this.setPath(s);
        return true;
    }

    public final boolean targetExists() throws IOException {
        return this.exists2();
    }

    public final void deleteTarget() throws IOException {
        this.delete2();
    }

    public final void createTarget() throws IOException {
        this.createFile();
    }

    public final long targetSize() throws IOException {
        return this.fileSize();
    }

    public final long targetAvailableSize() {
        return this.availableSize();
    }

    public final void closeTarget() throws IOException {
    }

    static {
        // Passes the tag "do", the same one given with every store call in this class, to
        // MultiME.classLoaded, and starts with no cached index.
        MultiME.classLoaded("do");
        entries = null;
    }

    public static void staticClinitSuperClone() {
        // Repeats the static initializer's steps.
        MultiME.classLoaded("do");
        entries = null;
    }

    public static void staticSuperCleaningRoutine() {
        // Drops the cached index so it is read again on next use.
        entries = null;
    }
}
