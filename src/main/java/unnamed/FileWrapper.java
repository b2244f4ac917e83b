/*
 * Wraps one file-system path so that most queries and changes open a FileConnection on
 * Browser2.fileUrlPrefix plus path, perform one action and close it again. On failure they return
 * -1, false or null rather than throw. The fc field holds only the connection of the call in
 * progress, and each open first closes the previous one, so calls on one instance must not
 * overlap. copy and move take their own paths instead of path. A second connection, targetFile,
 * stays open from openTarget until closeTarget, and the target methods need openTarget to have
 * succeeded first.
 */
package unnamed;

import com.siemens.mp.io.File;
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

import multime.MultiME;
import multime.io.FakeConnector;

public final class FileWrapper implements FileStore {
	/**
	 * Connection of the current call; null between calls and after a failed open.
	 */
	private FileConnection fc;
	/**
	 * Appended to Browser2.fileUrlPrefix to build the URL; an empty path yields the bare prefix.
	 */
	private String path = "";
	/**
	 * Independent of fc and never closed by closeConnection; only closeTarget closes it.
	 */
	private FileConnection targetFile;
	private boolean includeHidden = false;

	static {
		MultiME.classLoaded("");
	}

	public FileWrapper() {
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final String getPath() {
		return path;
	}

	/**
	 * fc is cleared only after close succeeds, so a close that throws leaves fc set and the next
	 * openConnection tries to close it again.
	 */
	private void closeConnection() {
		try {
			if (fc == null) {
				return;
			}
			fc.close();
			fc = null;
		} catch (Exception e) {
		}

	}

	/**
	 * Callers either test fc for null or let the null dereference fall into their own catch block.
	 */
	private void openConnection(int mode) {
		try {
			this.closeConnection();
			fc = (FileConnection)FakeConnector.open(Browser2.fileUrlPrefix + path, mode);

		} catch (Exception e) {
			fc = null;
		}

	}

	private void openForRead() {
		this.openConnection(Connector.READ);
	}

	/**
	 * -1 when the connection cannot be opened.
	 */
	public final long availableSize() {
		long result = -1L;
		this.openForRead();
		if (fc != null) {
			result = fc.availableSize();
			this.closeConnection();
		}

		return result;
	}

	public final boolean canWrite() {
		boolean result = false;
		this.openForRead();
		if (fc != null) {
			result = fc.canWrite();
			this.closeConnection();
		}

		return result;
	}

	/**
	 * True only when create returned without IOException; false when the open failed or the file
	 * could not be created.
	 */
	public final boolean createFile() {
		boolean result = false;
		this.openConnection(Connector.WRITE);

		try {
			if (fc != null) {
				fc.create();
				result = true;
				this.closeConnection();
			}
		} catch (IOException e) {
		}

		return result;
	}

	/**
	 * The opened fc only confirms the URL can be opened; the deletion goes through File.delete
	 * with path minus its first character, for example "/a/b.txt" becomes "a/b.txt", and only a
	 * return of 1 counts as success.
	 */
	public final boolean delete2() {
		this.openConnection(Connector.WRITE);
		if (fc != null) {
			try {
				if (File.delete(path.substring(1)) == 1) {
					return true;
				}

				return false;
			} catch (IOException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * includeSubDirs is passed straight to directorySize; -1 when the open fails or the size query
	 * throws.
	 */
	public final long getUsedSpace(boolean includeSubDirs) {
		long result = -1L;
		this.openForRead();

		try {
			if (fc != null) {
				result = fc.directorySize(includeSubDirs);
				this.closeConnection();
			}
		} catch (IOException e) {
			result = -1L;
		}

		return result;
	}

	/**
	 * Returns false both for a missing file and for a path that cannot be opened.
	 */
	public final boolean exists2() {
		boolean result = false;
		this.openForRead();

		try {
			if (fc != null) {
				result = fc.exists();
				this.closeConnection();
			}
		} catch (Exception e) {
		}

		return result;
	}

	public final long fileSize() {
		long result = -1L;
		this.openForRead();

		try {
			if (fc != null) {
				result = fc.fileSize();
				this.closeConnection();
			}
		} catch (IOException e) {
			result = -1L;
		}

		return result;
	}

	public final boolean isHidden() {
		boolean result = false;
		this.openForRead();
		if (fc != null) {
			result = fc.isHidden();
			this.closeConnection();
		}

		return result;
	}

	public final long lastModified() {
		long result = -1L;
		this.openForRead();
		if (fc != null) {
			result = fc.lastModified();
			this.closeConnection();
		}

		return result;
	}

	/**
	 * Returns null, not an empty array, when the open fails or listing throws. "*" matches every
	 * name, and includeHidden, set by setListHidden, decides whether hidden entries appear. The
	 * connection is closed before the array is built.
	 */
	public final String[] list() {
		String[] names = null;
		this.openForRead();

		try {
			if (fc != null) {
				Vector entries = new Vector();
				Enumeration enumeration = fc.list("*", this.includeHidden);

				while(enumeration.hasMoreElements()) {
					entries.addElement(enumeration.nextElement());
				}

				this.closeConnection();
				names = new String[entries.size()];

				for(int i = 0; i < entries.size(); ++i) {
					names[i] = (String)entries.elementAt(i);
				}
			}
		} catch (IOException e) {
		}

		return names;
	}

	/**
	 * Uses neither path nor fc; the for loop's update clause performs the adds, keeping the
	 * registry's enumeration order.
	 */
	public final String[] listRoots() {
		Object unused = null;
		Vector roots = new Vector();

		for(Enumeration enumeration = FileSystemRegistry.listRoots(); enumeration.hasMoreElements(); roots.addElement(enumeration.nextElement())) {
		}

		String[] names = new String[roots.size()];

		for(int i = 0; i < roots.size(); ++i) {
			names[i] = (String)roots.elementAt(i);
		}

		return names;
	}

	/**
	 * True only when mkdir returned without IOException.
	 */
	public final boolean createDirectory() {
		boolean result = false;
		this.openConnection(Connector.WRITE);

		try {
			if (fc != null) {
				fc.mkdir();
				result = true;
				this.closeConnection();
			}
		} catch (IOException e) {
		}

		return result;
	}

	// Reads a 24-bit little-endian value stored in the file's last 4 bytes
	public final long gzipSize() {
		// result first holds the file size, which positions the skip at the fourth byte from the
		// end, and is then overwritten with the decoded value. A failed open dereferences a null
		// fc and yields -1. Example: trailing bytes 0x10 0x27 0x00 0x00 give 16 + 39*256 + 0 =
		// 10000; the fourth byte is never read.
		long result;
		InputStream in = null;

		try {
			this.openForRead();
			result = fc.fileSize();
			(in = fc.openInputStream()).skip(result - 4L);
			result = in.read() + (in.read() << 8) + (in.read() << 16);
			in.close();
			this.closeConnection();
		} catch (Exception e) {
			result = -1L;
			closeAll(in, null, null, null);
			this.closeConnection();
		} catch (OutOfMemoryError e) {
			result = -1L;
		}

		return result;
	}

	/**
	 * Reads the whole file into one array sized by fileSize; returns null on any failure,
	 * including a failed open.
	 */
	public final byte[] readAll() {
		byte[] data;
		InputStream in = null;
		try {
			this.openForRead();
			long size = fc.fileSize();
			in = fc.openInputStream();
			data = new byte[(int)size];
			// A stream shorter than the size throws, and null is returned.
			new DataInputStream(in).readFully(data);

			in.close();
			this.closeConnection();
		} catch (Exception e) {
			data = null;
			closeAll(in, null, null, null);
			this.closeConnection();
		}

		return data;
	}

	/**
	 * data must be non-null, because its length is read before writeRange's try block.
	 */
	public final boolean write2(byte[] data) {
		return this.writeRange(data, 0, data.length);
	}

	/**
	 * Replaces rather than appends: an existing file is deleted and recreated before writing, so
	 * its old contents are gone even if the write then fails. READ_WRITE mode is needed because
	 * exists, create and the output stream are all used.
	 */
	public final boolean writeRange(byte[] data, int offset, int length) {
		boolean result = false;
		OutputStream out = null;

		try {
			this.openConnection(Connector.READ_WRITE);
			if (fc.exists()) {
				fc.delete();
			}

			fc.create();
			out = fc.openOutputStream();
			out.write(data, offset, length);
			out.flush();
			out.close();
			this.closeConnection();
			result = true;
		} catch (Exception e) {
			closeAll(null, out, null, null);
			this.closeConnection();
		}

		return result;
	}
	
	/**
	 * newName is passed to rename as given; true only when rename returned without IOException.
	 */
	public final boolean renameTo(String newName) {
		boolean result = false;
		this.openConnection(Connector.WRITE);

		try {
			if (fc != null) {
				fc.rename(newName);
				result = true;
				this.closeConnection();
			}
		} catch (IOException e) {
		}

		return result;
	}

	/**
	 * Gives no result; failures to open or to change the attribute pass silently.
	 */
	public final void setHidden(boolean hidden) {
		this.openConnection(Connector.READ_WRITE);

		try {
			if (fc != null) {
				fc.setHidden(hidden);
				this.closeConnection();
			}
		} catch (IOException e) {
		}

	}

	/**
	 * Same pattern as setHidden: no result, and failures pass silently.
	 */
	public final void setWritable(boolean writable) {
		this.openConnection(Connector.READ_WRITE);

		try {
			if (fc != null) {
				fc.setWritable(writable);
				this.closeConnection();
			}
		} catch (IOException e) {
		}

	}

	/**
	 * -1 when the connection cannot be opened.
	 */
	public final long getCapacity() {
		long result = -1L;
		this.openForRead();
		if (fc != null) {
			result = fc.totalSize();
			this.closeConnection();
		}

		return result;
	}

	// Copies the file at source to target, creating target if needed
	public final boolean copy(String source, String target) {
		FileConnection sourceConnection = null;
		FileConnection targetConnection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
      sourceConnection = (FileConnection)FakeConnector.open("file://" + source);
      targetConnection = (FileConnection)FakeConnector.open("file://" + target);
      // A new target is created with explicit attributes. An existing target is deleted and
      // recreated to empty it, except when source equals target, in which case the file is left as
      // it is.
      if (!targetConnection.exists()) {
          targetConnection.create();
          targetConnection.setReadable(true);
          targetConnection.setWritable(true);
          targetConnection.setHidden(false);
      } else if (!source.equals(target)) {
          targetConnection.delete();
          targetConnection.create();
      }
      in = sourceConnection.openInputStream();
      out = targetConnection.openOutputStream();
      byte[] buffer;
      // Falls back to a 512-byte buffer after a garbage collection if 1024 bytes cannot be
      // allocated.
      try {
          buffer = new byte[1024];
      } catch (OutOfMemoryError e) {
          System.gc();
          buffer = new byte[512];
      }
      int bufferSize = buffer.length;
      // Stops only on a negative read; a zero-byte read writes nothing and loops again.
      while (true) {
          try {
              int read = in.read(buffer, 0, bufferSize);
              if (read < 0) break;
              out.write(buffer, 0, read);
          } catch (Exception e) {
              // Any failure mid-copy closes all four resources and returns false, leaving the
              // target partly written.
              closeAll(in, out, sourceConnection, targetConnection);
              return false;
          }
      }
      try {
          in.close();
          out.flush();
          out.close();
          sourceConnection.close();
          targetConnection.close();
      } catch (Exception e) {
          closeAll(in, out, sourceConnection, targetConnection);
          return false;
      }
      return true;
		} catch (Exception e) {
			closeAll(in, out, sourceConnection, targetConnection);
			return false;
		}
	}

	// Copies source to target, then deletes source
	public final boolean move(String source, String target) {
		// source is deleted only after copy returns true; a failed delete returns false even
		// though the target already holds the copy.
		if (this.copy(source, target)) {
			try {
				FileConnection connection = (FileConnection)FakeConnector.open("file://" + source, Connector.WRITE);
				connection.delete();
				connection.close();
				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * The caller owns the returned stream. fc is left open, and the next openConnection on this
	 * instance closes it.
	 */
	public final InputStream openInput() {
		InputStream in;
		try {
			this.openForRead();
			in = fc.openInputStream();
		} catch (Exception e) {
			in = null;
		}

		return in;
	}

	/**
	 * gzipSize opens and closes its own connection first, then a fresh one is opened; its result,
	 * -1 on failure, is cast to int and passed as the size.
	 */
	public final InputStream openRawInput() {
		SizedInputStream in;
		try {
			long size = this.gzipSize();
			this.openForRead();
			in = new SizedInputStream(fc.openInputStream(), (int)size);
		} catch (Exception e) {
			in = null;
		} catch (OutOfMemoryError e) {
			in = null;
		}

		return in;
	}

	/**
	 * Read only by list.
	 */
	public final void setListHidden(boolean includeHidden) {
		this.includeHidden = includeHidden;
	}

	public final boolean isListHidden() {
		return this.includeHidden;
	}

	/**
	 * Takes a full URL rather than path. Any Throwable from the open, checked or not, is rethrown
	 * unchanged. A previous targetFile is replaced without being closed.
	 */
	public final boolean openTarget(String url) {
		try {
			if ((this.targetFile = (FileConnection)FakeConnector.open(url, Connector.READ_WRITE)) != null) {
				return true;
			} else {
				return false;
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Throws NullPointerException unless openTarget has succeeded; the same holds for every target
	 * method below.
	 */
	public final boolean targetExists() throws IOException {
		return this.targetFile.exists();
	}

	public final void deleteTarget() throws IOException {
		this.targetFile.delete();
	}

	public final void createTarget() throws IOException {
		this.targetFile.create();
	}

	public final long targetSize() throws IOException {
		return this.targetFile.fileSize();
	}

	public final long targetAvailableSize() {
		return this.targetFile.availableSize();
	}

	/**
	 * offset is passed to openOutputStream as the byte position where writing starts.
	 */
	public final OutputStream openTargetOutput(long offset) throws IOException {
		return this.targetFile.openOutputStream(offset);
	}

	public final void closeTarget() throws IOException {
		this.targetFile.close();
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("");
	}

	public static void staticSuperCleaningRoutine() {
	}

	/**
	 * Each close has its own try, so one failure does not skip the rest; null arguments are
	 * skipped.
	 */
	private static void closeAll(InputStream in, OutputStream out, FileConnection source, FileConnection target) {
		try { if (in != null) in.close(); } catch (Exception e) { }
		try { if (out != null) out.close(); } catch (Exception e) { }
		try { if (source != null) source.close(); } catch (Exception e) { }
		try { if (target != null) target.close(); } catch (Exception e) { }
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked Throwable escape without a throws clause. The
		// RuntimeException return type lets callers write "throw rethrow(t)" so the compiler
		// treats the branch as ending, although the method never returns.
		throw (T) thrown;
	}
}
