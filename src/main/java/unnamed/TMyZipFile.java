/*
 * open splits the name and gives TMyStreamFile a provider. Each time that provider is opened, it
 * opens the archive again through TFileStream and a ZipInputStream and skips entries until the
 * named one. listEntries walks the same chain once. Closing the ZipInputStream closes the card
 * file through TFileStream.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import multime.MultiME;

/**
 * Zip archives on the card. An entry is opened by the name "zipfile:&lt;archive&gt;,&lt;entry&gt;" and
 * read as a stream, unpacked while it is read.
 */
public final class TMyZipFile {
   static {
      MultiME.classLoaded("TMyZipFile");
   }

   public static final boolean isZipEntryName(String name) {
      return name.startsWith("zipfile:");
   }

   public static final boolean isZipArchive(String name) {
      return name.toUpperCase().endsWith(".ZIP");
   }

   public static final String getArchivePath(String name) {
      // Skips the 8 characters of "zipfile:" and stops at the first comma, e.g.
      // "zipfile:a.zip,b.txt" gives "a.zip"; a name without a comma makes substring throw.
      return name.substring(8, name.indexOf(','));
   }

   // the names of the entries; what could be read when the archive is damaged
   public static final String[] listEntries(String archive) {
      Vector names = new Vector();
      try {
         ZipInputStream zip = new ZipInputStream(new TFileStream(TMyMMCFile.open(archive)));
         try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
               names.addElement(entry.getName());
            }
         } finally {
            zip.close();
         }
      } catch (Exception e) {
      }

      String[] result = new String[names.size()];
      names.copyInto(result);
      return result;
   }

   public static final TMyFile open(String name) throws Exception {
      // The entry name is everything after the first comma, so an entry name may contain commas
      // but an archive path may not.
      return new TMyStreamFile(name, new TEntryStreamProvider(getArchivePath(name), name.substring(name.indexOf(',') + 1)), true);
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("TMyZipFile");
   }

   public static void staticSuperCleaningRoutine() {
   }

   // reads a card file from its start
   private static final class TFileStream extends InputStream {
      private TMyFile file;

      TFileStream(TMyFile file) {
         this.file = file;
      }

      public int read() {
         byte[] b = new byte[1];
         // A return other than 1 means end of data; the mask turns the signed byte into 0..255.
         return this.read(b, 0, 1) == 1 ? b[0] & 255 : -1;
      }

      public int read(byte[] bytes, int offset, int length) {
         if (length == 0) {
            return 0;
         }

         int count = this.file.read(bytes, offset, length);
         // A count of zero or less becomes -1, the end-of-data signal that ZipInputStream expects.
         return count > 0 ? count : -1;
      }

      public void close() {
         this.file.close();
      }
   }

   // opens the archive and reads up to the start of the entry
   private static final class TEntryStreamProvider implements TMyStreamFile.TStreamProvider {
      private String archive;
      private String entry;

      TEntryStreamProvider(String archive, String entry) {
         this.archive = archive;
         this.entry = entry;
      }

      public final InputStream open() throws Exception {
         ZipInputStream zip = new ZipInputStream(new TFileStream(TMyMMCFile.open(this.archive)));
         ZipEntry found;
         try {
            while ((found = zip.getNextEntry()) != null) {
               if (found.getName().equals(this.entry)) {
                  // Returned unclosed and placed at this entry's data; names must match exactly,
                  // including case.
                  return zip;
               }
            }
         } catch (Exception e) {
            // Closes the card file before the exception is rethrown.
            zip.close();
            throw e;
         }

         zip.close();
         // No entry matched, so the entry name becomes the exception message.
         throw new Exception(this.entry);
      }

      public final void close(InputStream stream) {
         try {
            stream.close();
         } catch (Exception e) {
         }
      }

      public final void release() {
      }
   }
}
