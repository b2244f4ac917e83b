/*
 * Reads and writes device files through the Siemens file API, exposing each handle as a buffered
 * stream. Every open instance is kept in a static list, so findOpen can return one already open
 * under the same name. The static API object and list are created when the class loads or by
 * staticClinitSuperClone. staticSuperCleaningRoutine clears them, and they must be recreated
 * before any method here is used again. Static helpers cover existence checks, free space,
 * deleting a file with its index and companion files, and directory extraction.
 */
package unnamed;

import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public class SiemensFile extends BufferedStream {
	private static File fileApi;
	private static Vector openFiles;
	private int handle;

	/**
	 * A negative handle or length becomes an IOException rethrown unchecked; the instance is
	 * registered only after both succeed.
	 */
	private SiemensFile(final String arg0) {
		super(arg0, true);
		try {
			handle = fileApi.open(arg0);
			if (handle < 0) throw new IOException();
			size = fileApi.length(handle);
			if (size < 0) {
				fileApi.close(handle);
				throw new IOException();
			}
			openFiles.addElement(this);
		} catch (Throwable arg1) {
			throw sneakyThrow(arg1);
		}
	}

	public static final SiemensFile openFile(final String arg0) {
		return new SiemensFile(arg0);
	}

	public final void close() {
		try {
			fileApi.close(handle);
		} catch (Exception arg1) {
		}
		openFiles.removeElement(this);
	}

	protected final boolean fillBuffer() {
		// Centers the window on the position so short backward moves stay buffered; e.g. with a
		// 1024-byte buffer, position 2000 loads from 1488 and position 300 loads from 0.
		bufferStart = position - buffer.length / 2;
		if (bufferStart < 0) {
			bufferStart = 0;
		}
		bufferLength = size - bufferStart;
		if (bufferLength > buffer.length) {
			bufferLength = buffer.length;
		}
		// At or past end of file nothing is read, and the call still reports success.
		if (bufferLength > 0) {
			try {
				fileApi.seek(handle, bufferStart);
				fileApi.read(handle, buffer, 0, bufferLength);
			} catch (Exception arg1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Size grows when the write extends past the end. The buffer is reset so later reads do not
	 * see old bytes.
	 */
	public final int write(final byte[] arg0, final int arg1, final int arg2) {
		try {
			if (fileApi.seek(handle, position) < 0) throw new IOException();
			final int arg3 = fileApi.write(handle, arg0, arg1, arg2);
			if (arg3 < 0) throw new IOException();
			if (position + arg2 > size) size = position + arg2;
			position += arg2;
			resetBuffer();
			return arg3;
		} catch (Throwable arg4) {
			throw sneakyThrow(arg4);
		}
	}

	/**
	 * Little-endian, matching DataFile.readInt.
	 */
	public final void writeInt(final int arg0) {
		scratch[0] = (byte) (arg0 & 255);
		scratch[1] = (byte) (arg0 >> 8 & 255);
		scratch[2] = (byte) (arg0 >> 16 & 255);
		scratch[3] = (byte) (arg0 >> 24 & 255);
		write(scratch, 0, 4);
	}

	public final void writeBoolean(final boolean arg0) {
		if (arg0)
			scratch[0] = 1;
		else
			scratch[0] = 0;
		write(scratch, 0, 1);
	}

	public final void writeByte(final byte arg0) {
		scratch[0] = arg0;
		write(scratch, 0, 1);
	}

	/**
	 * Uses the platform default encoding and always appends CR LF, so a string that already ends
	 * in line breaks gains one more.
	 */
	public final void writeLine(final String arg0) {
		final byte[] arg4 = arg0.getBytes();
		final int arg1 = arg4.length;
		final byte[] arg2 = new byte[arg1 + 2];
		System.arraycopy(arg4, 0, arg2, 0, arg1);
		int arg3 = arg1;
		arg2[arg3++] = 13;
		arg2[arg3++] = 10;
		write(arg2, 0, arg3);
	}

	public static final boolean exists(final String arg0) {
		boolean arg1 = false;
		try {
			arg1 = File.exists(arg0) >= 0;
		} catch (Exception arg3) {
		}

		return arg1;
	}

	public static final int freeSpace() {
		int arg0 = 0;
		try {
			// An exception reports zero, which the download checks treat as no free space.
			arg0 = File.spaceAvailable();
		} catch (Exception arg2) {
		}
		return arg0;
	}

	private static final void removeFile(final String arg0) {
		try {
			if (File.exists(arg0) >= 0) {
				File.delete(arg0);
			}
		} catch (Exception arg2) {
		}
	}

	/**
	 * When the second argument is true, also removes index files (one per part for multi-part
	 * names) and any companion file; missing files are skipped silently.
	 */
	public static final void delete(final String arg0, final boolean arg1) {
		int arg2;
		String[] arg3;
		removeFile(arg0);
		if (arg1) {
			if (MultiPartFile.hasParts(arg0)) {
				arg3 = MultiPartFile.partNames(arg0);
				if (arg3 != null) {
					for (arg2 = 0; arg2 < arg3.length; arg2++) {
						removeFile(DataFile.indexName(arg3[arg2]));
					}
				}
			} else {
				removeFile(DataFile.indexName(arg0));
			}
			if (CompanionFile.accepts(arg0)) {
				removeFile(CompanionFile.companionName(arg0));
			}
		}
	}

	public static final boolean isDevicePath(final String arg0) {
		return (arg0.startsWith("a:\\")) || (arg0.startsWith("A:\\"))
				|| (arg0.startsWith("4:\\"));
	}

	/**
	 * Returns the path through its last backslash, or "." when there is none.
	 */
	public static final String directoryOf(final String arg0) {
		final int arg1 = arg0.lastIndexOf('\\');
		if (isDevicePath(arg0))
			return arg0.substring(0, arg1 + 1);
		if (arg1 >= 0)
			return arg0.substring(0, arg1 + 1);
		else {
			return ".";
		}
	}

	/**
	 * Matching ignores case, so "A:\X.TXT" finds an instance opened as "a:\x.txt"; returns null
	 * when nothing matches.
	 */
	public static final SiemensFile findOpen(String arg0) {
		arg0 = arg0.toUpperCase();
		for (int arg1 = 0; arg1 < openFiles.size(); ++arg1) {
			final SiemensFile arg3 = (SiemensFile) openFiles
					.elementAt(arg1);
			if (arg3.name.toUpperCase().equals(arg0)) {
				MultiME.out.println("File " + arg0 + " reused");
				return arg3;
			}
		}
		return null;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cs");
		fileApi = new File();
		openFiles = new Vector();
	}

	public static void staticSuperCleaningRoutine() {
		fileApi = null;
		openFiles = null;
	}

	// Throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable arg0) throws T {
		throw (T) arg0;
	}

	static {
		MultiME.classLoaded("cs");
		fileApi = new File();
		openFiles = new Vector();
	}
}
