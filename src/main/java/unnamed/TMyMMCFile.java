package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * A file in the reader's folder on the memory card, read through a centred buffer window and
 * written at the current position. The card is reached through the JSR-75 FileConnection; the
 * listing gives upper-case names, so names are matched without regard to case.
 */
public class TMyMMCFile extends TMyPrebufferedFile {
   // The memory card root ("e:" under MicroEmulator's JSR-75 file system)
   private static final String FOLDER = "file:///e/";
   private static Vector openFiles;
   private FileConnection connection;

   static {
      MultiME.classLoaded("TMyMMCFile");
      openFiles = new Vector();
   }

   private TMyMMCFile(String name, boolean create) throws Exception {
      super(name, true);
      String found = findName(name);
      if (found == null && !create) {
         throw new Exception(name);
      }

      this.connection = (FileConnection)FakeConnector.open(FOLDER + (found != null ? found : name), Connector.READ_WRITE);
      if (found == null) {
         this.connection.create();
      }

      this.size = (int)this.connection.fileSize();
      openFiles.addElement(this);
   }

   public static final TMyFile open(String name) throws Exception {
      return new TMyMMCFile(name, false);
   }

   public static final TMyFile openOrCreate(String name) throws Exception {
      return new TMyMMCFile(name, true);
   }

   public void close() {
      try {
         this.connection.close();
      } catch (Exception e) {
      }

      openFiles.removeElement(this);
   }

   // centres the buffer window on the position
   protected final boolean fillBuffer() {
      this.bufferStart = this.pos - this.buf.length / 2;
      if (this.bufferStart < 0) {
         this.bufferStart = 0;
      }

      this.bufferLength = this.size - this.bufferStart;
      if (this.bufferLength > this.buf.length) {
         this.bufferLength = this.buf.length;
      }

      try {
         InputStream in = this.connection.openInputStream();
         try {
            in.skip(this.bufferStart);
            int done = 0;
            while (done < this.bufferLength) {
               int count = in.read(this.buf, done, this.bufferLength - done);
               if (count < 0) {
                  break;
               }
               done += count;
            }
         } finally {
            in.close();
         }
      } catch (Exception e) {
         this.resetBuffer();
         return false;
      }

      return true;
   }

   /**
    * Writes at the position. The bytes after the written range are written again behind it,
    * because an output stream opened at an offset may cut the file there.
    */
   public int write(byte[] bytes, int offset, int length) throws Exception {
      byte[] tail = new byte[Math.max(0, this.size - this.pos - length)];
      if (tail.length > 0) {
         this.seek(this.pos + length);
         this.read(tail, 0, tail.length);
         this.seek(this.pos - length - tail.length);
      }

      OutputStream out = this.connection.openOutputStream((long)this.pos);
      try {
         out.write(bytes, offset, length);
         out.write(tail, 0, tail.length);
      } finally {
         out.close();
      }

      this.pos += length;
      if (this.pos > this.size) {
         this.size = this.pos;
      }

      this.resetBuffer();
      return length;
   }

   // the name as the card holds it, matched without regard to case; null when there is none
   private static final String findName(String name) {
      String[] names = list();
      for (int i = 0; i < names.length; ++i) {
         if (names[i].equals(name)) {
            return names[i];
         }
      }

      for (int i = 0; i < names.length; ++i) {
         if (names[i].equalsIgnoreCase(name)) {
            return names[i];
         }
      }

      return null;
   }

   // the names of the files in the folder
   private static final String[] list() {
      Vector names = new Vector();
      try {
         FileConnection folder = (FileConnection)FakeConnector.open(FOLDER, Connector.READ);
         try {
            Enumeration e = folder.list();
            while (e.hasMoreElements()) {
               String name = (String)e.nextElement();
               if (!name.endsWith("/")) {
                  names.addElement(name);
               }
            }
         } finally {
            folder.close();
         }
      } catch (Exception e) {
      }

      String[] result = new String[names.size()];
      names.copyInto(result);
      return result;
   }

   public static final boolean exists(String name) {
      return findName(name) != null;
   }

   private static final void remove(String name) {
      String found = findName(name);
      if (found != null) {
         try {
            FileConnection file = (FileConnection)FakeConnector.open(FOLDER + found, Connector.READ_WRITE);
            try {
               file.delete();
            } finally {
               file.close();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Removes the file; with alsoState also its state file and, for an archive, the state files
    * of its entries.
    */
   public static final void delete(String name, boolean alsoState) {
      if (alsoState) {
         if (TMyZipFile.isZipArchive(name)) {
            String[] entries = TMyZipFile.listEntries(name);
            for (int i = 0; i < entries.length; ++i) {
               remove(TMyFile.toIndexFileName("zipfile:" + name + "," + entries[i]));
            }
         }

         remove(TMyFile.toIndexFileName(name));
      }

      remove(name);
   }

   public static final long getFreeSpace() {
      try {
         FileConnection folder = (FileConnection)FakeConnector.open(FOLDER, Connector.READ);
         try {
            return folder.availableSize();
         } finally {
            folder.close();
         }
      } catch (Exception e) {
         return 0L;
      }
   }

   // No options have been saved yet
   public static final boolean isFirstRun() {
      return !exists("options.dat");
   }

   /**
    * Fills items with the upper-case names of the books in the folder, leaving out the reader's
    * own data files, and returns how many there are.
    */
   public static final int listFiles(String[] items, int max) {
      String[] names = list();
      int count = 0;
      for (int i = 0; i < names.length && count < max; ++i) {
         String name = names[i].toUpperCase();
         if (!Common.isDataFile(name)) {
            items[count++] = name;
         }
      }

      return count;
   }

   public static final void closeAll() {
      while (!openFiles.isEmpty()) {
         ((TMyMMCFile)openFiles.elementAt(0)).close();
      }
   }

   // Forgets the reading positions and bookmarks of every book: the state files are deleted.
   public static final void clearCache() {
      String[] names = list();
      for (int i = 0; i < names.length; ++i) {
         if (names[i].toUpperCase().endsWith(".IDX")) {
            remove(names[i]);
         }
      }
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("TMyMMCFile");
      openFiles = new Vector();
   }

   public static void staticSuperCleaningRoutine() {
      openFiles = null;
   }
}
