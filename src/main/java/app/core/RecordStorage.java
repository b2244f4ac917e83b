/*
 * Wraps one named RMS record store, opened through MultiME, that keeps a list of strings or a
 * string map in a single record. saveStrings empties the store and writes one record holding an
 * int count followed by each string; loadStrings reads the first record back in the same layout.
 * saveMap and loadMap build on these by turning each Hashtable entry into a "key=value" string.
 * Exceptions are swallowed: reads return null, writes stop where they failed, and a store that was
 * opened is closed on both the success and failure paths.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

public class RecordStorage {
    private String recordStoreName;

    static {
        MultiME.classLoaded("a.a.c");
    }

    public RecordStorage(String recordStoreName) {
        this.recordStoreName = recordStoreName;
    }

    public static String[] listStores() {
        try {
            return MultiME.listRecordStores("a.a.c");
        } catch (Exception e) {
            return null;
        }
    }

    public static void deleteStore(String storeName) {
        try {
            MultiME.deleteRecordStore(storeName, "a.a.c");
        } catch (Exception e) {}
    }

    /**
     * Deletes every record but keeps the store, so that the next addRecord is the only record
     * left.
     */
    private void clearRecords() {
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore(recordStoreName, true, "a.a.c");
            RecordEnumeration recordEnum = store.enumerateRecords(null, null, false);
            while (recordEnum.hasNextElement()) {
                int id = recordEnum.nextRecordId();
                store.deleteRecord(id);
            }
            store.closeRecordStore();
            recordEnum = null;
            store = null;
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ce) {}
            }
        }
    }

    public void saveStrings(String[] strings) {
        ByteArrayOutputStream byteStream = null;
        RecordStore store = null;
        try {
            // Old records are removed first because loadStrings reads only one record; if writing
            // then fails, for example on a null entry, the store is left empty.
            clearRecords();

            store = MultiME.openRecordStore(recordStoreName, true, "a.a.c");

            byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            // Record layout: a 4-byte count, then for each string a 2-byte length and its UTF-8
            // bytes; the two strings "0" and "8" take 4 + 3 + 3 = 10 bytes.
            dataStream.writeInt(strings.length);
            for (int i = 0; i < strings.length; i++) {
                dataStream.writeUTF(strings[i]);
            }

            byte[] recordData = byteStream.toByteArray();

            store.addRecord(recordData, 0, recordData.length);
            recordData = null;

            byteStream.close();

            store.closeRecordStore();
            store = null;

        } catch (Exception e) {
            byteStream = null;
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ce) {}
            }
        }
    }

    public String[] loadStrings() {
        ByteArrayInputStream byteStream = null;
        RecordStore store = null;
        try {
            // Opening without create makes a missing store throw, so on a first run this returns
            // null rather than an empty array.
            store = MultiME.openRecordStore(recordStoreName, false, "a.a.c");

            RecordEnumeration recordEnum = store.enumerateRecords(null, null, false);
            // Only the first enumerated record is read; when the store has no records, nextRecord
            // throws and null is returned.
            byteStream = new ByteArrayInputStream(recordEnum.nextRecord());

            DataInputStream dataStream = new DataInputStream(byteStream);

            int count = dataStream.readInt();
            String[] strings = new String[count];
            for (int i = 0; i < count; i++) {
                strings[i] = dataStream.readUTF();
            }

            dataStream = null;
            byteStream.close();

            store.closeRecordStore();
            store = null;

            return strings;

        } catch (Exception e) {
            byteStream = null;
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ce) {}
            }
            return null;
        }
    }

    public void saveMap(Hashtable data) {
        try {
            String[] entries = new String[data.size()];

            Enumeration keys = data.keys();
            Object key;
            int index = 0;

            while (keys.hasMoreElements()) {
                key = keys.nextElement();
                // Keys and values become text through concatenation; Hashtable enumeration order
                // is unspecified, so the order of entries in the record can vary.
                entries[index++] = key + "=" + data.get(key);
            }

            key = null;
            keys = null;

            saveStrings(entries);
            entries = null;

        } catch (Exception e) {}
    }

    public Hashtable loadMap() {
        try {
            Hashtable data = new Hashtable();
            String[] entries = loadStrings();

            // With no stored list the result is an empty map rather than null, so Settings can
            // query it at once.
            if (entries == null || entries.length <= 0) {
                return data;
            }

            int equalPos;
            for (int i = 0; i < entries.length; i++) {
                // Splits at the first '=': "38=5" gives key "38" and value "5". A key that
                // contains '=' would be cut short, a value may contain it, and an entry without
                // '=' is skipped.
                equalPos = entries[i].indexOf('=');
                if (equalPos != -1) {
                    data.put(
                            entries[i].substring(0, equalPos),
                            entries[i].substring(equalPos + 1)
                    );
                }
            }

            return data;

        } catch (Exception e) {
            return null;
        }
    }

    // Repeats the static initialization when the runtime reloads the class
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("a.a.c");
    }

    public static void staticSuperCleaningRoutine() {}
}
