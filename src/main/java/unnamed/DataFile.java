/*
 * Abstract random-access byte source shared by every file kind. open picks a concrete subclass
 * from the path. Subclasses supply positioning, raw reads and optional writes. The final helpers
 * here build little-endian integers, booleans and text lines on top of read. Write methods throw
 * by default, so writing works only where a subclass overrides them.
 */
package unnamed;

import multime.MultiME;

public abstract class DataFile {
	public int size;
	public String name;
	protected byte[] scratch;

	/**
	 * Checks run in order and the first match wins: resource paths, then Palm database extensions,
	 * then companion names, then multi-part names; any other path goes to the device file system.
	 */
	public static final DataFile open(final String arg0) {
		if (ResourceFile.isResourcePath(arg0))
			return ResourceFile.createSource(arg0);
		if (CompressedDbFile.isPalmDb(arg0))
			return CompressedDbFile.openDb(arg0);
		else if (CompanionFile.accepts(arg0))
			return CompanionFile.create(arg0);
		else if (MultiPartFile.accepts(arg0))
			return MultiPartFile.create(arg0);
		else {
			return SiemensFile.openFile(arg0);
		}
	}

	public boolean isCompressed() {
		return false;
	}

	public void flush() {
	}

	/**
	 * Derives the index file name; e.g. "a:\books\story.txt" becomes "a:\books\story_txt.idx",
	 * while a dot that sits before the last backslash is left unchanged.
	 */
	public static final String indexName(String arg0) {
		if (MultiPartFile.accepts(arg0))
			arg0 = arg0.replace(',', '_').replace('.', '_').replace('/', '_')
					.substring(8);
		if (ResourceFile.isResourcePath(arg0))
			arg0 = arg0.substring(13);
		final int arg1 = arg0.lastIndexOf(46);
		if (arg1 > arg0.lastIndexOf('\\'))
			arg0 = arg0.substring(0, arg1) + "_" + arg0.substring(arg1 + 1);
		return arg0 + ".idx";
	}

	public abstract void close();

	public abstract int position();

	public abstract void seek(int arg1);

	public int mark() {
		return -1;
	}

	public void reset() {
	}

	public abstract int read(byte[] arg0, int arg1, int arg2);

	public abstract boolean readFully(byte[] arg0, int arg1);

	public abstract boolean writeFully(byte[] arg0, int arg1);

	/**
	 * Bytes missing after a short read stay zero; bytes 01 02 03 04 yield 0x04030201.
	 */
	public final int readInt() {
		scratch[0] = 0;
		scratch[1] = 0;
		scratch[2] = 0;
		scratch[3] = 0;
		read(scratch, 0, 4);
		return (scratch[0] & 255) + ((scratch[1] & 255) << 8)
				+ ((scratch[2] & 255) << 16) + ((scratch[3] & 255) << 24);
	}

	public final int readShort() {
		scratch[0] = 0;
		scratch[1] = 0;
		read(scratch, 0, 2);
		return (scratch[0] & 255) + ((scratch[1] & 255) << 8);
	}

	public final boolean readBoolean() {
		return readByte() != 0;
	}

	public abstract byte readByte();

	public int write(byte[] arg0, int arg1, int arg2) {
		throw sneakyThrow(new Exception());
	}

	public void writeInt(int arg0) {
		throw sneakyThrow(new Exception());
	}

	public void writeBoolean(boolean arg0) {
		throw sneakyThrow(new Exception());
	}

	public void writeByte(byte arg0) {
		throw sneakyThrow(new Exception());
	}

	public void writeLine(String arg0) {
		throw sneakyThrow(new Exception());
	}

	/**
	 * True once position reaches size, so an empty file is at its end from the start.
	 */
	public final boolean isEof() {
		return position() > size - 1;
	}

	/**
	 * Reads one byte at a time into a 255-byte line and does not keep line feeds. It stops after a
	 * carriage return, at end of file or when the line is full, then drops a trailing carriage
	 * return. So "ab\r\n" gives "ab", and the line feed is consumed at the start of the next call.
	 */
	public final String readLine() {
		final byte[] arg0 = new byte[255];
		int arg1 = 0;
		do {
			read(arg0, arg1, 1);
			if (arg0[arg1] != 10)
				++arg1;
		} while ((!isEof()) && (arg1 != 255)
				&& ((arg1 == 0) || (arg0[arg1 - 1] != 13)));
		if ((arg1 > 0) && (arg0[arg1 - 1] == 13))
			arg1--;
		return Util.bytesToString(arg0, 0, arg1);
	}

	protected DataFile(String arg0) {
		super();
		this.scratch = new byte[4];
		this.name = arg0;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cq");
	}

	public static void staticSuperCleaningRoutine() {
	}

	// Throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable arg0) throws T {
		throw (T) arg0;
	}

	static {
		MultiME.classLoaded("cq");
	}
}
