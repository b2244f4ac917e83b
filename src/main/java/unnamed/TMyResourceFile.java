/*
 * Opens files named with the "resource:" prefix as stream files over bundled application
 * resources. open strips the prefix and hands a provider to TMyStreamFile. TMyStreamFile calls the
 * provider's open whenever it needs the stream from the start, its close on each stream it is done
 * with, and its release when it gives the provider up.
 */
package unnamed;

import java.io.InputStream;

import multime.MultiME;

public final class TMyResourceFile {
   static {
      MultiME.classLoaded("TMyResourceFile");
   }

   public static final TMyStreamFile open(String name) throws Exception {
      // The prefix is 9 characters, so "resource:res/badformat.txt" opens "res/badformat.txt",
      // with no progress reporting.
      return new TMyStreamFile(name, new TMyResourceFile.TResourceStreamProvider(name.substring(9)), false);
   }

   public static final boolean isResourceName(String name) {
      return name.startsWith("resource:");
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("TMyResourceFile");
   }

   public static void staticSuperCleaningRoutine() {
   }

   private static final class TResourceStreamProvider implements TMyStreamFile.TStreamProvider {
      private String resourceName;

      static {
         MultiME.classLoaded("TMyResourceFile$TResourceStreamProvider");
      }

      TResourceStreamProvider(String resourceName) {
         this.resourceName = resourceName;
      }

      /**
       * Returns a new stream positioned at the resource's start on every call.
       */
      public final InputStream open() throws Exception {
         return Common.openResource(this.resourceName);
      }

      /**
       * Close errors are ignored, since the stream is discarded either way.
       */
      public final void close(InputStream stream) {
         try {
            stream.close();
         } catch (Exception e) {
         }

      }

      /**
       * Holds no resources beyond the streams, so nothing is freed.
       */
      public final void release() {
      }

      public static void staticClinitSuperClone() {
         MultiME.classLoaded("TMyResourceFile$TResourceStreamProvider");
      }

      public static void staticSuperCleaningRoutine() {
      }
   }
}
