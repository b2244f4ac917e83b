/*
 * Static helpers that hand byte copies to a byte_AccessibleArray's own copyTo, putBytes or
 * getBytes, so callers use one call shape whatever array holds the data; the class name goes to
 * MultiME.classLoaded at class init and again from staticClinitSuperClone.
 */
package com.norverio.midp.dynarray;

import multime.MultiME;

public class byte_ArrayU
{
	static
	{
		MultiME.classLoaded("com.norverio.midp.dynarray.byte_ArrayU");
	}
	
	public static void copyTo(byte_AccessibleArray src, int srcStart, byte_AccessibleArray dest, int destStart, int length)
	{
		// A zero-length copy returns before src is touched, so src may even be null then.
		if(length == 0)
			return;
		src.copyTo(srcStart, dest, destStart, length);
	}
	
	public static void putBytes(byte[] src, int srcStart, byte_AccessibleArray dest, int destStart, int length)
	{
		dest.putBytes(src,srcStart,destStart,length);
	}
	
	public static final void getBytes(byte_AccessibleArray src,int srcStart,byte[] dest,int destStart,int length)
	{
		src.getBytes(srcStart,dest,destStart,length);
	}
	
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("com.norverio.midp.dynarray.byte_ArrayU");
	}
	
	public static void staticSuperCleaningRoutine()
	{
	}
}
