/*
 * Keeps settings, phonebook entries and profiles in static fields and persists them in two record
 * stores, OPTIONS and PHONEBOOK. Each store holds one record of writeUTF keys, each followed by
 * its values. loadOptions should run before loadPhonebook, because the phonebook arrays are sized
 * from maxPhones. Profiles are 13-string arrays whose field 1 lists '#'-separated prefixes;
 * saveOptions and addDefaultCarriers build from them a table of prefixes and profile indexes,
 * sorted longest first. Saves replace the whole record, and the load and save methods catch and
 * drop storage and stream errors.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.MultiME;

public final class SettingsStore {
	static {
		MultiME.classLoaded("f");
	}

	private static String unsentMsg = "";
	private static String signature = "";
	private static String email = "";
	private static String smtpHost = "";
	private static String smtpLogin = "";
	private static String smtpPass = "";
	public static int maxPhones = 20;
	public static int phonebookSize = 0;
	/**
	 * Parallel to prefixes: entry i holds the index of the profile that prefix i came from, and
	 * only the first prefixCount entries of both arrays are used.
	 */
	public static int[] prefixPriorities;
	public static int prefixCount = 0;
	public static String[] phoneNames;
	public static String[] phoneNumbers;
	/**
	 * Vector of String[13] profiles; field 1 is the '#'-separated prefix list that addPrefixes
	 * splits.
	 */
	public static Vector profiles;
	public static String[] prefixes;
	/**
	 * Cleared once loadOptions has read the options record through to its end.
	 */
	public static boolean ready = true;

	/**
	 * Starts from an empty profiles vector and reads only the first record; if the store cannot be
	 * opened, the settings keep their current values and profiles stays empty.
	 */
	public final static void loadOptions() {
		profiles = new Vector();

		try {
			RecordStore store = MultiME.openRecordStore("OPTIONS", false, "f");

			try {
				RecordEnumeration records = store.enumerateRecords(null, null, false);

				if (records.hasNextElement()) {
					byte[] record = store.getRecord(records.nextRecordId());
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

					// Reads key/value pairs until the end of the record
					while(true) {
						try {
							String key;
							// An unknown key consumes only the key string, and reading goes on
							// with the next string.
							if ((key = in.readUTF()).equals("Signature")) {
								setSignature(in.readUTF());
							} else if (key.equals("MaxPhones")) {
								maxPhones = in.readInt();
							} else if (key.equals("E-Mail")) {
								setEmail(in.readUTF());
							} else if (key.equals("SMTP")) {
								setSmtpHost(in.readUTF());
							} else if (key.equals("SMTPLogin")) {
								setSmtpLogin(in.readUTF());
							} else if (key.equals("SMTPPass")) {
								setSmtpPass(in.readUTF());
							} else if (key.equals("Profiles")) {
								// count profiles follow, each with fieldCount strings; 13 is the
								// count that saveOptions writes.
								int count = in.readInt();
								int fieldCount = in.readInt();

								for(int index = 0; index < count; ++index) {
									// Only profiles stored with 13 fields are read
									if (fieldCount == 13) {
										String[] profile = new String[]{in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()};
										profiles.addElement(profile);
									}
								}

								// After the profiles comes the prefix table: its count, then each
								// prefix with its priority.
								prefixes = new String[count = in.readInt()];
								prefixPriorities = new int[count];

								for(int index = 0; index < count; ++index) {
									prefixes[index] = in.readUTF();
									prefixPriorities[index] = in.readInt();
								}

								prefixCount = count;
							}
						} catch (EOFException e) {
							in.close();
							ready = false;
							break;
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
			}

			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Writes the same keys that loadOptions reads and rebuilds the prefix table from the profiles.
	 * A failure before the delete keeps the old record, and a failure after it leaves none.
	 */
	public final static void saveOptions() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeUTF("Signature");
			out.writeUTF(getSignature());
			out.writeUTF("MaxPhones");
			out.writeInt(maxPhones);
			out.writeUTF("E-Mail");
			out.writeUTF(getEmail());
			out.writeUTF("SMTP");
			out.writeUTF(getSmtpHost());
			out.writeUTF("SMTPLogin");
			out.writeUTF(getSmtpLogin());
			out.writeUTF("SMTPPass");
			out.writeUTF(getSmtpPass());
			out.writeUTF("Profiles");
			int count = profiles.size();
			out.writeInt(count);
			out.writeInt(13);
			// Zero makes the first addPrefixes call replace the arrays, so the table is built only
			// from the current profiles.
			prefixCount = 0;

			String[] profile;
			int index;
			for(index = 0; index < count; ++index) {
				profile = (String[])profiles.elementAt(index);

				for(int field = 0; field < 13; ++field) {
					out.writeUTF(profile[field]);
				}

				// Priority is the profile's position in profiles, so the prefixes of the third
				// profile get 2.
				addPrefixes(profile[1], index);
			}

			if (prefixCount > 0) {
				sortPrefixes(0, prefixCount - 1);
			}

			out.writeInt(prefixCount);

			for(index = 0; index < prefixCount; ++index) {
				out.writeUTF(prefixes[index]);
				out.writeInt(prefixPriorities[index]);
			}

			out.close();
			byte[] bytes = buffer.toByteArray();

			// Deleting first leaves a single record, which is the one the load method reads.
			try {
				MultiME.deleteRecordStore("OPTIONS", "f");
			} catch (RecordStoreException e) {
			}

			try {
				RecordStore store = MultiME.openRecordStore("OPTIONS", true, "f");

				try {
					store.addRecord(bytes, 0, bytes.length);
				} finally {
					store.closeRecordStore();
				}

			} catch (RecordStoreException e) {
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Entries beyond maxPhones are not read, and with no stored record the arrays stay empty.
	 */
	public final static void loadPhonebook() {
		phonebookSize = 0;
		phoneNames = new String[maxPhones];
		phoneNumbers = new String[maxPhones];

		try {
			RecordStore store = MultiME.openRecordStore("PHONEBOOK", false, "f");

			try {
				RecordEnumeration records = store.enumerateRecords(null, null, false);

				if (records.hasNextElement()) {
					byte[] record = store.getRecord(records.nextRecordId());
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

					while(true) {
						try {
							String key;
							if ((key = in.readUTF()).equals("UnsentMsg")) {
								setUnsentMsg(in.readUTF());
							} else if (key.equals("Phonebook")) {
								// Reads name and number pairs until the arrays are full or the
								// data ends.
								while(phonebookSize < maxPhones) {
									phoneNames[phonebookSize] = in.readUTF();
									phoneNumbers[phonebookSize] = in.readUTF();
									++phonebookSize;
								}
							}
						} catch (EOFException e) {
							in.close();
							break;
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
			}

			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Writes the first phonebookSize pairs after the unsent message and replaces the stored record
	 * in the same way as saveOptions.
	 */
	public final static void savePhonebook() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeUTF("UnsentMsg");
			out.writeUTF(getUnsentMsg());
			out.writeUTF("Phonebook");

			for(int index = 0; index < phonebookSize; ++index) {
				out.writeUTF(phoneNames[index]);
				out.writeUTF(phoneNumbers[index]);
			}

			out.close();
			byte[] bytes = buffer.toByteArray();

			try {
				MultiME.deleteRecordStore("PHONEBOOK", "f");
			} catch (RecordStoreException e) {
			}

			try {
				RecordStore store = MultiME.openRecordStore("PHONEBOOK", true, "f");

				try {
					store.addRecord(bytes, 0, bytes.length);
				} finally {
					store.closeRecordStore();
				}

			} catch (RecordStoreException e) {
			}
		} catch (Exception e) {
		}
	}

	public final static String getSignature() {
		return signature;
	}

	/**
	 * Null becomes the empty string, as in the other setters, so a later writeUTF of this value
	 * gets a string.
	 */
	public final static void setSignature(String value) {
		signature = value == null ? "" : value;
	}

	public final static String getUnsentMsg() {
		return unsentMsg;
	}

	public final static void setUnsentMsg(String value) {
		unsentMsg = value == null ? "" : value;
	}

	public final static String getEmail() {
		return email;
	}

	public final static void setEmail(String value) {
		email = value == null ? "" : value;
	}

	public final static String getSmtpHost() {
		return smtpHost;
	}

	public final static void setSmtpHost(String value) {
		smtpHost = value == null ? "" : value;
	}

	public final static String getSmtpLogin() {
		return smtpLogin;
	}

	public final static void setSmtpLogin(String value) {
		smtpLogin = value == null ? "" : value;
	}

	public final static String getSmtpPass() {
		return smtpPass;
	}

	public final static void setSmtpPass(String value) {
		smtpPass = value == null ? "" : value;
	}

	// Quicksort of the prefixes by length, longest first, keeping the priorities aligned
	public static final void sortPrefixes(int low, int high) {
		int left = low;
		int right = high;
		// Hoare partitioning around the length of the middle element; low and high must lie within
		// prefixCount. Equal lengths may change order, and each priority moves together with its
		// prefix.
		String pivot = prefixes[(low + high) / 2];
		int pivotLength = pivot.length();

		do {
			while(prefixes[left].length() > pivotLength) {
				++left;
			}

			while(prefixes[right].length() < pivotLength) {
				--right;
			}

			if (left <= right) {
				String prefix = prefixes[left];
				prefixes[left] = prefixes[right];
				prefixes[right] = prefix;
				int priority = prefixPriorities[left];
				prefixPriorities[left] = prefixPriorities[right];
				prefixPriorities[right] = priority;
				++left;
				--right;
			}
		} while(left <= right);

		// Example: 7917, 790425, 7922 becomes 790425, 7922, 7917 after one swap in this call and
		// one in the call on the right part.
		if (right > low) {
			sortPrefixes(low, right);
		}

		if (left < high) {
			sortPrefixes(left, high);
		}

	}

	// Splits the text at the separator, skipping empty pieces
	public static final String[] split(String text, String separator) {
		Vector parts = new Vector();
		int length = text.length();
		int start = 0;
		int found = 0;

		// start moves one character past each match. Example: "#a##b#" with "#" gives a and b, and
		// an empty text gives an empty array.
		while(start < length && (found = text.indexOf(separator, start)) >= 0) {
			if (start < found) {
				parts.addElement(text.substring(start, found));
			}

			start = found + 1;
		}

		if (start < length) {
			parts.addElement(text.substring(start));
		}

		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// Appends the '#'-separated prefixes of a profile, each with the profile index as priority
	private static void addPrefixes(String prefixList, int priority) {
		String[] added;
		// With no prefixes yet, the arrays are replaced outright, discarding anything left in
		// them.
		if (prefixCount == 0) {
			prefixes = split(prefixList, "#");
			prefixCount = prefixes.length;
			prefixPriorities = new int[prefixCount];

			for(int index = 0; index < prefixCount; ++index) {
				prefixPriorities[index] = priority;
			}

		} else if ((added = split(prefixList, "#")) != null && added.length != 0) {
			// Otherwise both arrays are copied into new ones grown by the added count, for example
			// 3 + 1 = 4, and only the new tail gets this priority.
			int oldCount = prefixCount;
			prefixCount += added.length;
			String[] oldPrefixes = prefixes;
			int[] oldPriorities = prefixPriorities;
			prefixes = new String[prefixCount];
			prefixPriorities = new int[prefixCount];
			System.arraycopy(oldPrefixes, 0, prefixes, 0, oldCount);
			System.arraycopy(added, 0, prefixes, oldCount, added.length);
			System.arraycopy(oldPriorities, 0, prefixPriorities, 0, oldCount);

			for(int index = oldCount; index < prefixCount; ++index) {
				prefixPriorities[index] = priority;
			}

		}
	}

	/**
	 * Appends 8 built-in profiles to profiles, which loadOptions must already have created, and
	 * rebuilds the prefix table from their 21 prefixes, sorted longest first; each priority is an
	 * index into this list.
	 */
	public static final void addDefaultCarriers() {
		String[][] carriers = new String[][]{{"Билайн RU", "7095#7901#7902#7903#7904#7905#7906#7909#7960#7961#7962", "400", "1", ":prefix::phone:@sms.beemail.ru", "", "http://www.beeonline.ru/servlet/send/sms/", "prf=:prefix:&phone=:phone:&message=:text:&number_sms=number_sms_send&termtype=G&translit=off&x=5&y=4", "1", "", "0", "", "0"}, {"Мегафон Поволжье", "7922#7927", "160", "0", ":prefix::phone:@sms.mgsm.ru", "", "", "", "0", "", "0", "", "0"}, {"МТС Башкортостан", "7917", "160", "0", "sms@bmtelecom.ru", ":phone:", "", "", "0", "", "0", "", "0"}, {"СМАРТС Башкортостан", "7908", "160", "0", ":prefix::phone:@sms.samara-gsm.ru", "", "", "", "0", "", "0", "", "0"}, {"БашСЕЛЛ", "790425", "160", "0", ":prefix::phone:@smsline.bashcell.com", "", "", "", "0", "", "0", "", "0"}, {"СОТЕЛ Видео", "7901", "160", "0", ":prefix::phone:@sotel-ccb.ru", "", "", "", "0", "", "0", "", "0"}, {"Мегафон Центр-Юг", "7920", "160", "0", ":nik:@mailsms.mobicomk.ru", "", "", "", "0", "", "0", "", "0"}, {"МТС Волга", "7912#7914#7918", "160", "0", ":prefix::phone:@volgase.mts.ru", "", "", "", "0", "", "0", "", "0"}};
		// Resetting makes the table hold only the prefixes of these profiles.
		prefixCount = 0;

		for(int index = 0; index < carriers.length; ++index) {
			profiles.addElement(carriers[index]);
			addPrefixes(carriers[index][1], index);
		}

		if (prefixCount > 0) {
			sortPrefixes(0, prefixCount - 1);
		}

	}

	/**
	 * Resets the string settings, counters and ready flag to their initial values; the arrays and
	 * profiles are left as they are.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("f");
		unsentMsg = "";
		signature = "";
		email = "";
		smtpHost = "";
		smtpLogin = "";
		smtpPass = "";
		maxPhones = 20;
		phonebookSize = 0;
		prefixCount = 0;
		ready = true;
	}

	/**
	 * Nulls every static reference and zeroes the counters and the ready flag.
	 */
	public static void staticSuperCleaningRoutine() {
		unsentMsg = null;
		signature = null;
		email = null;
		smtpHost = null;
		smtpLogin = null;
		smtpPass = null;
		maxPhones = 0;
		phonebookSize = 0;
		prefixPriorities = null;
		prefixCount = 0;
		phoneNames = null;
		phoneNumbers = null;
		profiles = null;
		prefixes = null;
		ready = false;
	}
}
