package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Each query opens its own connection on the current path and closes it before returning, so no
 * connection is held between calls except the one kept by openTarget.
 */
public final class FileAccess implements FileStore {
	/**
	 * Replaced on every openConnection and set to null on a successful close; openInput and
	 * openRawInput leave it open so the returned stream stays usable.
	 */
	private FileConnection connection;
	private String path;
	/**
	 * Passed as the includeHidden flag of list; false unless setListHidden changes it.
	 */
	private boolean includeHidden = false;

	public FileAccess() {

		// With an empty path the URL is just the prefix.
		this.path = "";
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final String getPath() {
		return this.path;
	}

	/**
	 * If close throws, the exception is ignored and the field is not cleared.
	 */
	private void closeConnection() {
		try {
			if (this.connection == null) {
				return;
			}

			this.connection.close();
			this.connection = null;
		} catch (Exception e) {
		}

	}

	/**
	 * Closing first means at most one path connection is held at a time; any failure leaves the
	 * field null, which every caller checks before use or hits as an exception.
	 */
	private void openConnection(int mode) {
		try {
			this.closeConnection();
			this.connection = (FileConnection) FakeConnector.open(new StringBuffer().append(Browser2.fileUrlPrefix).append(this.path).toString(), mode);
		} catch (Exception e) {
			this.connection = null;
		}

	}

	private void openForRead() {
		this.openConnection(Connector.READ);
	}

	/**
	 * -1 means the connection could not be opened.
	 */
	public final long availableSize() {
		long length = -1L;
		this.openForRead();
		if (this.connection != null) {
			length = this.connection.availableSize();
			this.closeConnection();
		}

		return length;
	}

	public final boolean canWrite() {
		boolean result = false;
		this.openForRead();
		if (this.connection != null) {
			result = this.connection.canWrite();
			this.closeConnection();
		}

		return result;
	}

	/**
	 * True only when create returns without throwing; an IOException gives false.
	 */
	public final boolean createFile() {
		boolean result = false;
		this.openConnection(Connector.WRITE);

		try {
			if (this.connection != null) {
				this.connection.create();
				this.closeConnection();
				result = true;
			}
		} catch (IOException e) {
		}

		return result;
	}

	public final boolean delete2() {
		boolean result = false;
		this.openConnection(Connector.WRITE);

		try {
			if (this.connection != null) {
				this.connection.delete();
				result = true;
				this.closeConnection();
			}
		} catch (IOException e) {
		}

		return result;
	}

	/**
	 * includeSubDir is passed to directorySize; -1 when no connection opened or the call threw.
	 */
	public final long getUsedSpace(boolean includeSubDir) {
		long length = -1L;
		this.openForRead();

		try {
			if (this.connection != null) {
				length = this.connection.directorySize(includeSubDir);
				this.closeConnection();
			}
		} catch (IOException e) {
		}

		return length;
	}

	public final boolean exists2() {
		boolean result = false;
		this.openForRead();
		if (this.connection != null) {
			result = this.connection.exists();
			this.closeConnection();
		}

		return result;
	}

	public final long fileSize() {
		long length = -1L;
		this.openForRead();

		try {
			if (this.connection != null) {
				length = this.connection.fileSize();
				this.closeConnection();
			}
		} catch (IOException e) {
		}

		return length;
	}

	public final boolean isHidden() {
		boolean result = false;
		this.openForRead();
		if (this.connection != null) {
			result = this.connection.isHidden();
			this.closeConnection();
		}

		return result;
	}

	public final long lastModified() {
		long length = -1L;
		this.openForRead();
		if (this.connection != null) {
			length = this.connection.lastModified();
			this.closeConnection();
		}

		return length;
	}

	/**
	 * Gives null when no connection opened and an empty array when listing throws; otherwise every
	 * name matching "*", with hidden entries only when includeHidden is set.
	 */
	public final String[] list() {
		String[] names = null;
		this.openForRead();

		try {
			if (this.connection != null) {
				Vector result = new Vector();
				Enumeration enumeration = this.connection.list("*", this.includeHidden);

				// The body is empty; the update clause copies each element into the Vector.
				for (; enumeration.hasMoreElements(); result.addElement(enumeration.nextElement())) {
				}

				this.closeConnection();
				names = new String[result.size()];

				for (int i = 0; i < result.size(); ++i) {
					names[i] = (String) result.elementAt(i);
				}
			}
		} catch (Exception e) {
			names = new String[0];
		}

		return names;
	}

	public final String[] listRoots() {
		Object names = null;
		String[] roots;
		// On this platform type a fixed pair of roots is returned without asking
		// FileSystemRegistry.
		if (Browser2.platformType == 2) {
			roots = new String[]{"0:/", "4:/"};
			return roots;
		} else {
			Vector result = new Vector();
			Enumeration enumeration = FileSystemRegistry.listRoots();

			while (enumeration.hasMoreElements()) {
				result.addElement(enumeration.nextElement());
			}

			roots = new String[result.size()];
			int i = 0;

			// keep only short root names
			for (int j = 0; j < result.size(); ++j) {
				String name;
				// Null names and names over six characters are dropped; with three roots where one
				// is eight characters long, i ends at 2.
				if ((name = (String) result.elementAt(j)) != null && name.length() <= 6) {
					roots[i++] = name;
				}
			}

			// The array is only trimmed when something was dropped, so unused null slots never
			// reach callers.
			if (i < result.size()) {
				String[] newNames = new String[i];
				System.arraycopy(roots, 0, newNames, 0, i);
				roots = newNames;
			}

			return roots;
		}
	}

	public final boolean createDirectory() {
		boolean result = false;
		this.openConnection(Connector.WRITE);

		try {
			if (this.connection != null) {
				this.connection.mkdir();
				result = true;
				this.closeConnection();
			}
		} catch (Exception e) {
		}

		return result;
	}

	public final long gzipSize() {
		long result = 0L;
		InputStream is = null;

		try {
			this.openForRead();
			// If openForRead failed the connection is null, this call throws, and the catch
			// returns -1.
			long size = this.connection.fileSize();
			// 24-bit little-endian value stored in the last four bytes of the file
			(is = this.connection.openInputStream()).skip(size - 4L);
			// For trailer bytes 0x10, 0x27, 0x00 the result is 16 + (0x27 << 8) = 10000.
			result = is.read() + (is.read() << 8) + (is.read() << 16);
			is.close();
			this.closeConnection();
		} catch (Exception | OutOfMemoryError e) {
			result = -1L;
			closeAll(is, null, null, null);
			this.closeConnection();
		}

		return result;
	}

	/**
	 * entry is passed to rename as the new name; false when no connection or rename throws.
	 */
	public final boolean renameTo(String entry) {
		boolean result = false;
		this.openConnection(Connector.WRITE);

		try {
			if (this.connection != null) {
				this.connection.rename(entry);
				result = true;
				this.closeConnection();
			}
		} catch (IOException e) {
		}

		return result;
	}

	public final byte[] readAll() {
		byte[] data;
		InputStream is = null;
		try {
			this.openForRead();
			long length = this.connection.fileSize();
			is = this.connection.openInputStream();
			// The whole file is held in memory at once, and its size is cast to int.
			data = new byte[(int) length];
			// A stream shorter than the size throws, and null is returned.
			new DataInputStream(is).readFully(data);

			is.close();
			this.closeConnection();
			return data;
		} catch (Exception e) {
			data = null;
			closeAll(is, null, null, null);
			this.closeConnection();
		}

		return data;
	}

	public final boolean write2(byte[] buf) {
		// A null buf throws NullPointerException here before any connection is opened.
		return this.writeRange(buf, 0, buf.length);
	}

	/**
	 * An existing file is deleted and recreated, so its old contents are replaced, never partly
	 * overwritten; any exception gives false.
	 */
	public final boolean writeRange(byte[] buf, int offset, int len) {
		boolean result = false;
		OutputStream os = null;

		try {
			this.openConnection(Connector.READ_WRITE);
			if (this.connection.exists()) {
				this.connection.delete();
			}

			this.connection.create();
			(os = this.connection.openOutputStream()).write(buf, offset, len);
			os.flush();
			os.close();
			this.closeConnection();
			result = true;
		} catch (Exception e) {
			closeAll(null, os, null, null);
			this.closeConnection();
		}

		return result;
	}

	/**
	 * Failures are ignored; the caller gets no signal.
	 */
	public final void setHidden(boolean hidden) {
		this.openConnection(Connector.READ_WRITE);

		try {
			if (this.connection != null) {
				this.connection.setHidden(hidden);
				this.closeConnection();
			}
		} catch (IOException e) {
		}

	}

	public final void setWritable(boolean writable) {
		this.openConnection(Connector.READ_WRITE);

		try {
			if (this.connection != null) {
				this.connection.setWritable(writable);
				this.closeConnection();
			}
		} catch (IOException e) {
		}

	}

	public final long getCapacity() {
		long capacity = -1L;
		this.openForRead();
		if (this.connection != null) {
			capacity = this.connection.totalSize();
			this.closeConnection();
		}

		return capacity;
	}

	public final boolean copy(String src, String dest) {
		FileConnection srcConn = null;
		FileConnection destConn = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			srcConn = (FileConnection) FakeConnector.open(
					new StringBuffer().append("file://").append(src).toString());
			if (!(destConn = (FileConnection) FakeConnector.open(
					new StringBuffer().append("file://").append(dest).toString())).exists()) {
				destConn.create();
				destConn.setReadable(true);
				destConn.setWritable(true);
				destConn.setHidden(false);
			} else if (!src.equals(dest)) {
				destConn.truncate(0L);
			}

			is = srcConn.openInputStream();
			os = destConn.openOutputStream();
		} catch (Exception e) {
			closeAll(is, os, srcConn, destConn);
			return false;
		}

		byte[] buf;
		try {
			buf = new byte[1024];
		} catch (OutOfMemoryError e) {
			// On low memory it runs the collector and falls back to a 512-byte buffer.
			System.gc();
			buf = new byte[512];
		}

		int length = buf.length;
		try {
			int read;
			// Loops until read returns -1; a zero-byte read writes nothing and continues.
			do {
				read = is.read(buf, 0, length);
				if (read > 0) {
					os.write(buf, 0, read);
				}
			} while (read != -1);
		} catch (Exception e) {
			closeAll(is, os, srcConn, destConn);
			return false;
		}

		// The input is closed before the output is flushed and closed; any close failure makes the
		// copy report false.
		try {
			is.close();
			os.flush();
			os.close();
			srcConn.close();
			destConn.close();
		} catch (Exception e) {
			closeAll(is, os, srcConn, destConn);
			return false;
		}

		return true;
	}

	public final boolean move(String src, String dest) {
		// The source is deleted only after a successful copy, with mode 2, the value of
		// Connector.WRITE; if that delete fails false is returned and the copy at dest remains.
		if (this.copy(src, dest)) {
			try {
				FileConnection conn = (FileConnection) FakeConnector
						.open(new StringBuffer().append("file://").append(src).toString(), 2);
				conn.delete();
				conn.close();
				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * The connection stays open for the stream; the next call that opens a connection on this
	 * object closes it.
	 */
	public final InputStream openInput() {
		InputStream is;
		try {
			this.openForRead();
			is = this.connection.openInputStream();
		} catch (Exception e) {
			is = null;
		}

		return is;
	}

	public final InputStream openRawInput() {
		SizedInputStream sIs;
		try {
			// gzipSize opens and closes its own connection, so the file is opened again for the
			// stream; a -1 from gzipSize is passed on as the size.
			long needed = this.gzipSize();
			this.openForRead();
			sIs = new SizedInputStream(this.connection.openInputStream(), (int) needed);
		} catch (Exception | OutOfMemoryError e) {
			sIs = null;
		}

		return sIs;
	}

	public final void setListHidden(boolean listHidden) {
		this.includeHidden = listHidden;
	}

	public final boolean isListHidden() {
		return this.includeHidden;
	}

	private FileConnection targetFile;

	/**
	 * name is used as the full URL with no prefix; any Throwable is rethrown unchecked. The target
	 * methods below need a successful openTarget first.
	 */
	public final boolean openTarget(String name) {
		try {
			this.targetFile = (FileConnection) FakeConnector.open(name, Connector.READ_WRITE);
			return this.targetFile != null;
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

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
	 * Writing starts at the given byte offset in the target file.
	 */
	public final OutputStream openTargetOutput(long position) throws IOException {
		return this.targetFile.openOutputStream(position);
	}

	public final void closeTarget() throws IOException {
		this.targetFile.close();
	}

	static {
		MultiME.classLoaded("dn");
	}

	/**
	 * Makes the same call as the static initializer.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("dn");
	}

	public static void staticSuperCleaningRoutine() {
	}

	/**
	 * Each close has its own try so one failure does not skip the rest; null arguments are
	 * skipped.
	 */
	private static void closeAll(InputStream is, OutputStream os, FileConnection srcConn, FileConnection destConn) {
		try { if (is != null) is.close(); } catch (Exception e) { }
		try { if (os != null) os.close(); } catch (Exception e) { }
		try { if (srcConn != null) srcConn.close(); } catch (Exception e) { }
		try { if (destConn != null) destConn.close(); } catch (Exception e) { }
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked throwable escape without a throws clause, and the
		// RuntimeException return type lets callers write throw before the call.
		throw (T) thrown;
	}
}
