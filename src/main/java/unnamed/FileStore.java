/*
 * Abstracts file access behind path-based calls. FileCache calls setPath before each read, write,
 * existence check, delete or space query, relying on them to act on the last path set. A separate
 * group of target methods opens, creates, writes, sizes and closes a named target.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileStore {
   boolean write2(byte[] data);

   boolean writeRange(byte[] data, int offset, int length);

   byte[] readAll();

   void setPath(String path);

   String getPath();

   long getCapacity();

   boolean canWrite();

   long availableSize();

   boolean renameTo(String name);

   boolean copy(String from, String to);

   boolean move(String from, String to);

   InputStream openInput();

   InputStream openRawInput();

   void setListHidden(boolean listHidden);

   long getUsedSpace(boolean recursive);

   boolean isListHidden();

   boolean openTarget(String name) throws IOException;

   boolean createFile();

   void deleteTarget() throws IOException;

   long targetSize() throws IOException;

   void createTarget() throws Exception;

   long targetAvailableSize();

   OutputStream openTargetOutput(long offset) throws IOException;

   void closeTarget() throws IOException;

   boolean createDirectory();

   boolean isHidden();

   long fileSize();

   boolean delete2();

   boolean exists2();

   long lastModified();

   String[] list();

   String[] listRoots();

   long gzipSize();

   void setHidden(boolean hidden);

   void setWritable(boolean writable);

   boolean targetExists() throws IOException;
}
