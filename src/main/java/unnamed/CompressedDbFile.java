/*
 * Presents a Palm database file as a readable byte stream. The constructor parses the database
 * header and record offset table of an underlying DataFile. fillBuffer then loads the text record
 * that covers the current position, either copied as stored or expanded with the PalmDoc LZ77
 * scheme. openDb wraps construction and returns a bundled error document when the header fails
 * validation. The underlying file stays open until close.
 */
package unnamed;

import multime.MultiME;

public class CompressedDbFile extends BufferedStream {
	private DataFile source;
	private int[] offsets;
	private int recordSize;
	private boolean palmDocCompressed;

	private CompressedDbFile(final DataFile arg0) throws Exception {
		super(arg0.name, false);
		source = arg0;
		// Offset 60 starts the type and creator fields of the standard Palm database header; the
		// next two ints are read and discarded before the two-byte record count.
		source.seek(60);
		final int arg1 = Util.swapBytes(source.readInt());
		final int arg2 = Util.swapBytes(source.readInt());
		int arg3 = Util.swapBytes(source.readInt());
		arg3 = Util.swapBytes(source.readInt());
		final int arg4 = Util.swapBytes(source.readShort() << 16);
		// Rejects files whose type and creator differ from the accepted constants, and record
		// counts of zero or above 1000.
		if ((arg1 != 1413830772)
				|| ((arg2 != 1752385858) && (arg2 != 1416381539) && (arg2 != 1380270436))
				|| (arg4 > 1000) || (arg4 == 0)) throw new Exception();
		offsets = new int[arg4];
		for (int arg5 = 0; arg5 < arg4; ++arg5) {
			offsets[arg5] = Util.swapBytes(source.readInt());
			// Each offset-table entry is eight bytes, and its second int is skipped.
			arg3 = source.readInt();
		}
		// Record zero holds the PalmDoc header: the compression kind, the uncompressed text length
		// (stored into size) and the text size of each record.
		source.seek(offsets[0]);
		final int arg6 = Util.swapBytes(source.readShort() << 16);
		arg3 = source.readShort();
		size = Util.swapBytes(source.readInt());
		arg3 = source.readShort();
		recordSize = Util.swapBytes(source.readShort() << 16);
		if (((arg6 != 1) && (arg6 != 2)) || (recordSize < 1)
				|| (recordSize > 16000) || (size < 1) || (size > 10000000))
			throw new Exception();
		// Kind 1 is stored text and kind 2 is compressed; the buffer holds exactly one
		// uncompressed record.
		palmDocCompressed = arg6 == 2;
		Util.collectGarbage();
		buffer = new byte[recordSize];
	}

	public static final boolean isPalmDb(final String arg0) {
		final String arg1 = arg0.toUpperCase();
		return (arg1.endsWith(".PDB")) || (arg1.endsWith(".PRC"));
	}

	public static final DataFile openDb(final String arg0) {
		final DataFile arg1 = SiemensFile.openFile(arg0);
		try {
			return new CompressedDbFile(arg1);
		} catch (Exception arg3) {
			arg1.close();
			return DataFile
					.open("resource:res/badformat.txt");
		}
	}

	public final void close() {
		source.close();
	}

	protected final boolean fillBuffer() {
		int arg1;
		int arg2;
		byte[] arg3;
		// Text record n covers bytes from n*recordSize and is file record n+1, because record zero
		// is the header; e.g. recordSize 4096 and position 10000 give index 2, bufferStart 8192
		// and file record 3.
		final int arg0 = position / recordSize;
		bufferStart = arg0 * recordSize;
		arg1 = arg0 + 1;
		bufferLength = size - bufferStart;
		if (bufferLength > recordSize) {
			bufferLength = recordSize;
		}
		// The last record's stored length runs to the end of the source file; every other record
		// ends at the next offset.
		if (arg1 == offsets.length - 1) {
			arg2 = source.size - offsets[arg1];
		} else {
			arg2 = offsets[arg1 + 1] - offsets[arg1];
		}
		if ((arg2 > 16000) || (arg2 < 1)) return false;
		if (palmDocCompressed) {
			Util.collectGarbage();
			arg3 = new byte[arg2];
		} else {
			// Stored records are read straight into the buffer using the text length rather than
			// the record's byte span.
			arg3 = buffer;
			arg2 = bufferLength;
		}
		try {
			source.seek(offsets[arg1]);
			source.read(arg3, 0, arg2);
		} catch (Exception arg6) {
			return false;
		}
		if (!palmDocCompressed) return true;
		// PalmDoc LZ77 decompression into the buffer
		try {
			arg1 = 0;
			int arg5 = 0;
			while (arg1 < arg2) {
				// Control byte values: 1 to 8 copy that many literal bytes; 0 and 9 to 127 are one
				// literal; 192 and up give a space followed by the byte with its high bit cleared.
				int arg7 = arg3[arg1++] & 255;
				if ((arg7 > 0) && (arg7 < 9)) {
					System.arraycopy(arg3, arg1, buffer, arg5, arg7);
					arg1 += arg7;
					arg5 += arg7;
				} else if (arg7 < 128) {
					buffer[arg5++] = (byte) arg7;
				} else if (arg7 >= 192) {
					buffer[arg5++] = 32;
					buffer[arg5++] = (byte) (arg7 ^ 128);
				} else {
					// A two-byte back reference packs an 11-bit distance and a 3-bit length minus
					// 3 in its low 14 bits; e.g. 0x80 0x29 gives distance 5 and length 4, copied
					// byte by byte so overlapping runs repeat.
					arg7 = arg7 << 8 | arg3[arg1++] & 255;
					final int arg8 = (arg7 & 16383) >> 3;
					int arg9 = (arg7 & 7) + 3;
					while (true) {
						final int arg10 = arg9--;
						if (arg10 <= 0) break;
						buffer[arg5] = buffer[arg5 - arg8];
						++arg5;
					}
				}
			}
		} catch (Exception arg11) {
		}
		// Exceptions during decoding are swallowed, so the call still reports success with
		// whatever was decoded.
		return true;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ct");
	}

	public static void staticSuperCleaningRoutine() {
	}

	static {
		MultiME.classLoaded("ct");
	}
}
