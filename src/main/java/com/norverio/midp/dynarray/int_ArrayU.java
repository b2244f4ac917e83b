/*
 * Static helper that hands int writes to an int_AccessibleArray's putInts, with the class name
 * passed to MultiME.classLoaded at class init and from staticClinitSuperClone.
 */
package com.norverio.midp.dynarray;

import multime.MultiME;

public class int_ArrayU
{
	static
	{
		MultiME.classLoaded("com.norverio.midp.dynarray.int_ArrayU");
	}
	
	public static void putInts(int[] src, int srcStart, int_AccessibleArray dest, int destStart, int length)
	{
		dest.putInts(src,srcStart,destStart,length);
	}
	
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("com.norverio.midp.dynarray.int_ArrayU");
	}
	
	public static void staticSuperCleaningRoutine()
	{
	}
}
