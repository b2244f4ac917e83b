/*
 * Record holds one of three shapes: nothing, a copied byte array, or a key and value pair. toBytes
 * writes a 10-byte header followed by typed blocks. The header has two marker bytes, the session
 * id from Transport, a length and version 1. parse reads that header back from an offset, walks
 * the length-prefixed blocks and builds a Record from the one block combination it accepts. The
 * value text passes through ByteCodec.scramble both when written and when read.
 */
package unnamed;

import multime.MultiME;

/**
 * A record, converted to and from its byte form.
 */
public final class Record extends Packet
{
    /**
     * getFormat decides the shape from which of these are null; each constructor fills only one
     * group and nulls the rest.
     */
    public byte[] data;
		public String key, value;

		static {
			MultiME.classLoaded("k");
		}

		// The session id read from a parsed record is not kept.
		private Record(int sessionId)
		{
			data = null;
			key = null;
			value = null;
		}

		public Record()
		{
			this(-1);
		}

		private Record(int sessionId, byte[] dat)
		{
			// The array is copied, so later changes to the caller's array do not reach the record.
			this.data = new byte[dat.length];
			System.arraycopy(dat, 0, this.data, 0, dat.length);
			this.key = null;
			this.value = null;
		}

		public Record(byte[] dat)
		{
			this(-1, dat);
		}
		
		private Record(int sessionId, String key, String value)
		{
			this.data = null;
			this.key = new String(key);
			this.value = new String(value);
		}

		public Record(String key, String value)
		{
			this(-1, key, value);
		}
		
		/**
		 * 1 = empty, 2 = binary data, 3 = key and value.
		 */
		public final int getFormat()
		{
			// Because the fields are public, data and key can both be set; key is tested first, so
			// such a record counts as format 3.
			if (this.data == null && this.key == null) {
				return 1;
				
			} else {
				if (key != null) {
					return 3;
				} else {
					return 2;
				}
			}
		}
		
    /**
    * Converts the record to a byte array.
    */
		public final byte[] toBytes()
		{
			// 10 header bytes plus 4 per block for its type and length shorts, plus the content;
			// key "ab" with value "xyz" gives 10 + 6 + 7 = 23.
			int l = 10;
			
			if (getFormat() == 2) {
				l += (4 + data.length);
			} else if (getFormat() == 3) {
				l += (4 + key.length());
				l += (4 + value.length());
			}
			
			byte[] bytes = new byte[l];
			
			int id = 0;
			
			ByteCodec.putByte(bytes, id, 42);
			id += 1;
			ByteCodec.putByte(bytes, id, 1);
			id += 1;
			
			ByteCodec.putShort(bytes, id, Transport.getSessionId());
			id += 2;
			// The length excludes the first 6 bytes, so it counts from the version field on; a
			// 23-byte record stores 17.
			ByteCodec.putShort(bytes, id, bytes.length-6);
			id += 2;
			ByteCodec.putInt(bytes, id, 1L);
			id += 4;
				
			// Format
			if (getFormat() == 2) {
				// binary (6) block
				ByteCodec.putShort(bytes, id, 6);
				id += 2;
				
				ByteCodec.putShort(bytes, id, this.data.length);
				id += 2;
				
				System.arraycopy(this.data, 0, bytes, id, this.data.length);
				
			} else if (getFormat() == 3) {
				// key (1) block
				ByteCodec.putShort(bytes, id, 1);
				id += 2;
				
				ByteCodec.putShort(bytes, id, this.key.length());
				id += 2;
				
				byte[] striding = ByteCodec.toBytes(this.key);
				System.arraycopy(striding, 0, bytes, id, striding.length);
				id += striding.length;
				
				// value (2) block
				ByteCodec.putShort(bytes, id, 2);
				id += 2;
				
				ByteCodec.putShort(bytes, id, this.value.length());
				id += 2;
				
				striding = ByteCodec.toBytes(this.value);
				striding = ByteCodec.scramble(striding);
				
				System.arraycopy(striding, 0, bytes, id, striding.length);
			}
			
			return bytes;
		}
		
		public static Packet parse(byte[] bytes, int offset, int l)
      throws PacketException
		{
			// The two leading bytes are skipped unchecked; the short read next is the one toBytes
			// fills with the session id.
			int id = offset + 2;
			int type = ByteCodec.getShort(bytes, id);
			id += 2;
			int record_len = ByteCodec.getShort(bytes, id);
			id += 2;
			
			// A length below 4 cannot even hold the version field.
			if (record_len < 4) {
				throw new PacketException(132, 0);
			}
      
			long version = ByteCodec.getUInt(bytes, id);
			id += 4;

			if (version != 1L) {
				throw new PacketException(132, 0);
			}
			
			// Initialize data
			byte[] data = null;
			String key = null;
			String value = null;
			String md5 = null;
			byte[] sign = null;

      // Parse
			
			while (id < offset + l) {		
				// A null result is treated as a malformed block; otherwise id moves past the
				// 4-byte block header and the content.
				byte[] striding = ByteCodec.readBlock(bytes, id);
        
				if (striding == null) {
					throw new PacketException(132, 1);
				}
			
				int block_type = ByteCodec.getShort(bytes, id);
				id += 4;
				id += striding.length;
								
				// A repeated block type overwrites the earlier one; types 20 and 23 to 26 are
				// skipped, 14 and 15 are decoded and dropped, and any other type aborts the parse.
				switch (block_type) {
					case 1:
						key = ByteCodec.fromBytes(striding);
						break;

					case 2:
						value = ByteCodec.fromBytes(ByteCodec.scramble(striding));
						break;		
				
					case 3:
						md5 = ByteCodec.fromBytes(striding);
						break;
						
					case 6:
						data = striding;
						break;
			
					case 20:
						break;
					
					case 23:
						break;
						
					case 24:
						break;
					
					case 25:
						break;
						
					case 26:
						break;
						
					case 14:
						ByteCodec.fromBytes(striding);
						break;
					
					case 15:
						ByteCodec.fromBytes(striding);
						break;
					
					case 22:
						sign = striding;
						break;
					
					default:			
						// Unknown block type
						throw new PacketException(132, 2);
				}
			}
      
			// Process the values
			int format = 0;
				
			// md5 and sign must both be present for format 3, but neither is kept in the built
			// record.
			if (data == null && key == null && value == null && md5 == null && sign == null) {
				// empty	
			} else if (data != null &&
						 key == null && value == null && md5 == null && sign == null) {
				format = 2;
			} else if (data == null &&
				   key != null && value != null && md5 != null && sign != null) {
				format = 3;
			} else {
				// invalid combination of blocks
				throw new PacketException(132, 3);
			}

			// Build the record structure	
			switch (format) {
				case 2:
					// The constructors ignore this type value.
					return new Record(type, data);

				case 3:
					return new Record(type, key, value);
										
				default:
					return new Record(type);
			}
		}
		
		public static void staticClinitSuperClone() {
			MultiME.classLoaded("k");
		}
		
		public static void staticSuperCleaningRoutine() {
		}
	}
