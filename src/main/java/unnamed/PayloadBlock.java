/*
 * Holds a payload that is empty, raw bytes, or a subject and body, and converts it to and from a
 * byte image. toBytes writes a 10-byte header and then one field per part, each a 2-byte type, a
 * 2-byte length and the content; parse walks those fields and picks the shape from the types it
 * met.
 */
package unnamed;

import multime.MultiME;

public final class PayloadBlock extends Block {
	/**
	 * The byte-array constructor stores a copy here, not the caller's array.
	 */
	public byte[] data = null;
	public String subject = null;
	public String body = null;

	static {
		MultiME.classLoaded("k");
	}

	private PayloadBlock(int flag) {
	}

	public PayloadBlock() {
		this(-1);
	}

	private PayloadBlock(int flag, byte[] image) {
		this.data = new byte[image.length];
		System.arraycopy(image, 0, this.data, 0, image.length);
		this.subject = null;
		this.body = null;
	}

	public PayloadBlock(byte[] image) {
		this(-1, image);
	}

	private PayloadBlock(int flag, String subject, String body) {
		this.subject = new String(subject);
		this.body = new String(body);
	}

	public PayloadBlock(String subject, String body) {
		this(-1, subject, body);
	}

	// 1: empty, 2: raw data, 3: subject and body
	public final int getKind() {
		// Example: data set and subject null gives 2; a non-null subject gives 3 even if data were
		// also set.
		return this.data == null && this.subject == null ? 1 : (this.subject == null ? 2 : 3);
	}

	public final byte[] toBytes() {
		// Ten header bytes plus each field's 4-byte type and length prefix; for 5 raw bytes this
		// gives 10 + 4 + 5 = 19.
		int size = 10;
		if (this.getKind() == 2) {
			size += 4 + this.data.length;
		} else if (this.getKind() == 3) {
			size += 4 + this.subject.length() + (4 + this.body.length());
		}

		byte[] bytes = new byte[size];
		int offset = 0;
		ByteCodec.writeByte(bytes, 0, 42);
		ByteCodec.writeByte(bytes, 1, 1);
		ByteCodec.writeShort(bytes, 2, Version.getVersionCode());
		// Counts the bytes after the first six: 13 in that example.
		ByteCodec.writeShort(bytes, 4, size - 6);
		ByteCodec.writeInt(bytes, 6, 1L);
		byte[] encoded;
		if (this.getKind() == 2) {
			ByteCodec.writeShort(bytes, 10, 6);
			ByteCodec.writeShort(bytes, 12, this.data.length);
			System.arraycopy(this.data, 0, bytes, 14, this.data.length);
		} else if (this.getKind() == 3) {
			ByteCodec.writeShort(bytes, 10, 1);
			ByteCodec.writeShort(bytes, 12, this.subject.length());
			System.arraycopy(encoded = ByteCodec.encodeString(this.subject), 0, bytes, 14, encoded.length);
			offset = 10 + 4 + encoded.length;
			ByteCodec.writeShort(bytes, offset, 2);
			ByteCodec.writeShort(bytes, offset + 2, this.body.length());
			System.arraycopy(encoded = ByteCodec.convertEncoding(ByteCodec.encodeString(this.body)), 0, bytes, offset + 4, encoded.length);
		}

		return bytes;
	}

	/**
	 * An unreadable field or an unknown field type aborts with FormatException.
	 */
	public static Block parse(byte[] image, int start, int length) throws FormatException {
		byte[] block = null;
		int version = ByteCodec.readShort(image, start + 2);
		// Only the length at start + 4 and the int at start + 6 are checked.
		if (ByteCodec.readShort(image, start + 4) >= 4 && ByteCodec.readInt(image, start + 6) == 1L) {
			byte[] data = null;
			String extraText = null;
			String body = null;
			String subject = null;
			byte[] extraData = null;

			int type;
			// Each field: 2-byte type, 2-byte length, then the content
			for(int position = start + 10; position < start + length; position += 4 + block.length) {
				// block holds only the content, so the loop steps 4 + block.length to reach the
				// next field header.
				if ((block = ByteCodec.readBlock(image, position)) == null) {
					throw new FormatException(132, 1);
				}

				type = ByteCodec.readShort(image, position);
				switch(type) {
				case 1:
					subject = ByteCodec.decodeString(block);
					break;
				case 2:
					body = ByteCodec.decodeString(ByteCodec.convertEncoding(block));
					break;
				case 3:
					extraText = ByteCodec.decodeString(block);
					break;
				case 6:
					data = block;
					break;
				// Types 14 and 15 are decoded, but their text is not kept.
				case 14:
					ByteCodec.decodeString(block);
					break;
				case 15:
					ByteCodec.decodeString(block);
					break;
				case 20:
				case 23:
				case 24:
				case 25:
				case 26:
					break;
				case 22:
					extraData = block;
					break;
				default:
					throw new FormatException(132, 2);
				}
			}

			// No field gives an empty block, and data alone gives raw bytes; subject and body
			// without data give text, with types 3 and 22 then allowed. Any other mix throws.
			if (data == null && subject == null && body == null && extraText == null && extraData == null) {
				return new PayloadBlock(version);
			} else if (data != null && subject == null && body == null && extraText == null && extraData == null) {
				return new PayloadBlock(version, data);
			} else if (data == null && subject != null && body != null) {
				return new PayloadBlock(version, subject, body);
			} else {
				throw new FormatException(132, 3);
			}
		} else {
			throw new FormatException(132, 0);
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("k");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
