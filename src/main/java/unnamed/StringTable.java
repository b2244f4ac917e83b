/*
 * Keeps a fixed table of strings indexed by int and rewrites every entry in place by XORing it
 * with the bytes of a key's decimal digits. The static initializer fills the table,
 * staticClinitSuperClone refills it, and staticSuperCleaningRoutine drops it, after which
 * getString throws.
 */
package unnamed;

import multime.MultiME;

public final class StringTable {
	private static String[] strings;

	static {
		MultiME.classLoaded("");
		strings = new String[] {
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", ""
		};
	}
	
	/**
	 * Each call transforms the current contents, so its effect stacks on top of any earlier call.
	 */
	public static void prepareKey(int key) {
		byte[] keyString = String.valueOf(key).getBytes();
		xorAll(keyString);
	}
	
	/**
	 * Indexes at or beyond the table length give ""; negative indexes throw.
	 */
	public static String getString(int key) {
		if (key < strings.length) {
			return strings[key];
		}
		return "";
	}
	
	private static void xorAll(byte[] key) {
		for (int i=0; i<strings.length; i++) {
			strings[i] = xorBytes(key, strings[i].getBytes());
		}
	}
	
	// XORs the data with the repeated key, walking both from the end of the data backwards
	private static String xorBytes(byte[] key, byte[] data) {
		int numBytes = data.length;
		int blockSize = key.length;
		StringBuffer sb = new StringBuffer(numBytes);
		// Example: key "12" and data d0 d1 d2 give d2^'1', then d1^'2', then d0^'1'. Each result
		// is inserted at the front, so the output keeps the data's order.
		for (int i=numBytes-1; i>=0;) {
			for (int j=0; j<blockSize && i>=0; j++,i--) {
				sb.insert(0, (char) (((char) data[i]) ^ key[j]));
			}
		}
		return sb.toString();
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("");
		strings = new String[] {
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", ""
		};
	}

	public static void staticSuperCleaningRoutine() {
		strings = null;
	}
}
