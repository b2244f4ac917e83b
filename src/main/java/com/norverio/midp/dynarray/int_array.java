/*
 * An int array of fixed length kept in 512-element chunks that setInt allocates on first write;
 * getInt returns 0 from a chunk not yet allocated, and putInts fills element by element through
 * setInt. Index bits above the low 9 select the chunk, the low 9 bits the slot.
 */
package com.norverio.midp.dynarray;

import multime.MultiME;

public final class int_array extends int_ArrayU implements int_AccessibleArray
{
	private int length;
	private final int[][] chunks;
	private final int chunkCount,lastChunkSize;
	
	//number of elements allocated in chunks so far
	private int allocatedSize;
	
	static
	{
		MultiME.classLoaded("com.norverio.midp.dynarray.int_array");
	}
	
	public int_array(int length)
	{
		this.length = length;
		
		if(length >= 0)
		{
			int div = this.length/512;
			this.lastChunkSize = this.length - div*512;
			// A partial tail counts as an extra chunk: length 1024 gives 2 chunks with
			// lastChunkSize 0, while length 1025 gives 3 with a last chunk of 1.
			chunkCount = lastChunkSize > 0 ? div + 1 : div;
			chunks = new int[chunkCount][];
		}
		else
		{
			chunks = null;
			chunkCount = 0;
			lastChunkSize = 0;
		}
	}
	
	public final void setInt(int index,int value)
	{
		int chunkIndex = index >> 9;
		if( chunks[chunkIndex] == null )
		{
			int chunk_offset = index & 0x1ff;
			int chunk_size;
			if( chunkIndex == (chunks.length-1) && (lastChunkSize > 0) )
				chunk_size = lastChunkSize;
			else
				chunk_size = 512;
			
			chunks[chunkIndex] = new int[chunk_size];
			allocatedSize += chunk_size;
		}
		chunks[index >> 9][index & 0x1ff] = value;
	}
	
	public final int getInt(int index)
	{
		int chunkIndex = index >> 9;
		int offset = index & 0x1ff;
		if( chunks[chunkIndex] == null )
			return 0;
		return chunks[chunkIndex][offset];
	}

	public final void putInts(int[] src, int srcStart, int destStart, int length)
	{
		for(int i=0;i<length;i++)
			setInt(destStart+i,src[srcStart+i]);
	}
	
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("com.norverio.midp.dynarray.int_array");
	}
	
	public static void staticSuperCleaningRoutine()
	{
	}
}
