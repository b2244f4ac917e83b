/*
 * Holds the configuration as a string map, keyed by the decimal form of an int id, that is loaded
 * from and saved to the "Config" record store. detectFileSystem does the load, so it must run
 * before any getter or setter, which otherwise meet a null map. The typed accessors store ints as
 * decimal text and booleans as "1" or "0", and return the given default when a key is absent.
 * detectFileSystem can also probe for FileConnection classes to set fileSystemType.
 */
package app.settings;

import app.core.RecordStorage;

import java.util.Hashtable;

import multime.MultiME;

public class Settings {
    static {
        MultiME.classLoaded("a.b.a");
    }

    public static final int FS_NONE = 0;
    public static final int FS_JSR75 = 1;
    public static int fileSystemType = FS_NONE;

    static Hashtable values;

    public static void detectFileSystem(boolean fsPathSupport) {
        values = new RecordStorage("Config").loadMap();
        // -1 stays when probing is off or no class is found; the standard API gives FS_JSR75, and
        // either vendor API gives 2.
        fileSystemType = -1;
        if (fsPathSupport) {
            MultiME.out.print("FileSystem: ");
            try {
                // Probes in order and stops at the first class that exists, so a device that has
                // both the standard and a vendor API reports the standard one.
                Class.forName("javax.microedition.io.file.FileConnection");
                fileSystemType = FS_JSR75;
                MultiME.out.println("JSR75");
                return;
            } catch (ClassNotFoundException e) {}
            try {
                Class.forName("com.siemens.mp.io.file.FileConnection");
                fileSystemType = 2;
                MultiME.out.println("JSR75(Siemens)");
                return;
            } catch (ClassNotFoundException e) {}
            try {
                Class.forName("com.motorola.io.FileConnection");
                fileSystemType = 2;
                MultiME.out.println("MotoFS");
                return;
            } catch (ClassNotFoundException e) {}
        }
    }

    public static void saveSettings() {
        // Writes the whole map back, replacing what the store held before.
        new RecordStorage("Config").saveMap(values);
    }

    public static String getString(int key, String defaultValue) {
        String value = (String) values.get(String.valueOf(key));
        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }

    public static void setString(int key, String value) {
        // Hashtable rejects a null value, so a null value here throws NullPointerException.
        values.put(String.valueOf(key), value);
    }

    /** Bytes are kept as the text they spell: key 10 holds the Base64 text of the chosen account. */
    public static void setBytes(int key, byte[] value) {
        setString(key, new String(value));
    }

    public static int getInt(int key, int defaultValue) {
        String value = (String) values.get(String.valueOf(key));
        if (value == null) {
            return defaultValue;
        } else {
            // A stored value that is not a decimal integer throws NumberFormatException; the
            // default applies only when the key is absent.
            return Integer.parseInt(value);
        }
    }

    public static void setInt(int key, int value) {
        values.put(String.valueOf(key), String.valueOf(value));
    }

    public static boolean getBool(int key, boolean defaultValue) {
        String value = (String) values.get(String.valueOf(key));
        if (value == null) {
            return defaultValue;
        } else {
            // Only the exact text "1" reads as true; any other stored text, such as "true", reads
            // as false.
            if (value.compareTo("1") == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static void setBool(int key, boolean value) {
        String valueStr = "0";
        if (value) {
            valueStr = "1";
        }
        values.put(String.valueOf(key), valueStr);
    }

    // Repeats the static initialization when the runtime reloads the class
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("a.b.a");
        fileSystemType = FS_NONE;
    }

    public static void staticSuperCleaningRoutine() {
        fileSystemType = FS_NONE;
        values = null;
    }
}
