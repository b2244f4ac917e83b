/*
 * Record that adds a label to BaseRecord's size, path, name and type; one constructor takes a path
 * and sets visible from lock, the other takes a Location and a type.
 */
package unnamed;

import multime.MultiME;

public final class StoredFile extends BaseRecord {
   public String label;

   static {
      MultiME.classLoaded("d");
   }

   public StoredFile(String name, String path, long size, String label, boolean lock) {
      super(size, path, name, 0);
      this.label = label;
      super.visible = lock;
   }

   public StoredFile(String name, Location location, int type, long size, String label) {
      super(size, (String)null, name, type);
      this.resources = location;
      this.label = label;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("d");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
