/*
 * Holds a record's id, kind, label, visibility flag and an optional name.
 */
package unnamed;

import multime.MultiME;

public abstract class BaseRecord {
    public String label;
    public boolean visible;
    public int kind;
    public long id;
    private String name;
    public Location resources;

    static {
        MultiME.classLoaded("bi");
    }

    public BaseRecord(long id, String name, String label, int kind) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.kind = kind;
    }

    /**
     * Returns the name given at construction, or falls back to string 0 of resources when that
     * name is null.
     */
    public final String getName() {
        if(this.name != null) {
            return this.name;
        }

        return this.resources.getString(0);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bi");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
