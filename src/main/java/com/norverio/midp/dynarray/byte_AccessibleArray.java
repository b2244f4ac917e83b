package com.norverio.midp.dynarray;

/** A byte array reached through accessors, so byte_ArrayU can copy between implementations. */
public interface byte_AccessibleArray
{
	void setByte(int index, byte value);

	void putBytes(byte[] src, int srcStart, int destStart, int length);

	void getBytes(int srcStart, byte[] dest, int destStart, int length);

	void copyTo(int srcStart, byte_AccessibleArray dest, int destStart, int length);
}
