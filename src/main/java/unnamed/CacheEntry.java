/*
 * Holds one page read back from the disk cache: decoded text and raw bytes in content, the stored
 * MIME type and charset, plus page attributes, image refs and view offsets.
 */
package unnamed;

import multime.MultiME;

public final class CacheEntry {
   public FileUtils content;
   public int viewX;
   public int viewY;
   public int viewWidth;
   public FormItem[] imageRefs;
   public Object[] attributes;
   public String mimeType;
   public String charset;
   public int depth;
   public AppUtil codec;

   static {
      MultiME.classLoaded("cz");
   }

   public CacheEntry() {
      this.content = new FileUtils();
      this.content.open();
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("cz");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
