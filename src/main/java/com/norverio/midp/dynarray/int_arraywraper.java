/*
 * Presents a window of an existing int[] as an int_AccessibleArray: indices are shifted by offset
 * and go straight into the caller's array, so writes through putInts are seen by whoever holds
 * that array, and its changes are seen through getInt.
 */
package com.norverio.midp.dynarray;

import multime.MultiME;

public final class int_arraywraper extends int_ArrayU implements int_AccessibleArray
{
	private final int[] data;
	private final int offset,length;
	
	static
	{
		MultiME.classLoaded("com.norverio.midp.dynarray.int_arraywraper");
	}
	
	public int_arraywraper(int[] data)
	{
		// Wraps the whole array, starting at offset 0.
		this(data,0,data.length);
	}
	
	public int_arraywraper(int[] data,int offset,int length)
	{
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	public final int getInt(int index)
	{
		return data[offset+index];
	}

	public final void putInts(int[] src, int srcStart, int destStart, int length)
	{
		System.arraycopy(src,srcStart,data,offset+destStart,length);
	}
	
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("com.norverio.midp.dynarray.int_arraywraper");
	}
	
	public static void staticSuperCleaningRoutine()
	{
	}
}
