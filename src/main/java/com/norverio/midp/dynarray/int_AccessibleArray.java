package com.norverio.midp.dynarray;

/** An int array reached through accessors, so int_ArrayU can fill any implementation. */
public interface int_AccessibleArray
{
	void putInts(int[] src, int srcStart, int destStart, int length);
}
