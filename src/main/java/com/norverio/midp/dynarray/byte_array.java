/*
 * A fixed-length byte array held in 512-byte chunks that are allocated only on first write, so
 * untouched regions use no memory and read as zero. The high bits of an index (>> 9) pick the
 * chunk and the low 9 bits the slot. setByte allocates missing chunks; putBytes and copyTo work
 * element by element through setByte and getByte, while getBytes copies whole in-chunk runs with
 * System.arraycopy.
 */
package com.norverio.midp.dynarray;

import java.util.Vector;

import multime.MultiME;

public final class byte_array extends byte_ArrayU implements byte_AccessibleArray
{
	private int length;
	private final byte[][] chunks;
	private final int chunkCount,lastChunkSize;
	
	//number of elements allocated in chunks so far
	private int allocatedSize;
	
	static
	{
		MultiME.classLoaded("com.norverio.midp.dynarray.byte_array");
	}
	
	public byte_array(int length)
	{
		this.length = length;
		
		if(length >= 0)
		{
			int div = this.length/512;
			// For length 1300: div is 2, lastChunkSize is 276 and chunkCount is 3, two full chunks
			// plus one of 276.
			this.lastChunkSize = this.length - div*512;
			chunkCount = lastChunkSize > 0 ? div + 1 : div;
			chunks = new byte[chunkCount][];
		}
		else
		{
			chunks = null;
			chunkCount = 0;
			lastChunkSize = 0;
		}
	}
	
	public final void setByte(int index,byte value)
	{
		int chunkIndex = index >> 9;
		if( chunks[chunkIndex] == null )
		{
			int chunk_i = index >> 9;
			int chunk_size;
			if( chunkIndex == (chunks.length-1) && (lastChunkSize > 0) )
				chunk_size = lastChunkSize;
			else
				chunk_size = 512;
			
			chunks[chunkIndex] = new byte[chunk_size];
			allocatedSize += chunk_size;
		}
		chunks[index >> 9][index & 0x1ff] = value;
	}
	
	public final byte getByte(int index)
	{
		int chunkIndex = index >> 9;
		int offset = index & 0x1ff;
		if( chunks[chunkIndex] == null )
			return 0;
		return chunks[chunkIndex][offset];
	}

	public final void putBytes(byte[] src, int srcStart, int destStart, int length)
	{
		for(int i=0;i<length;i++)
			setByte(destStart+i,src[srcStart+i]);
	}

	public final void getBytes(int srcStart, byte[] dest, int destStart, int length)
	{
		Vector borders = new Vector();
		int offset = destStart - srcStart;
		int lastIndex = srcStart + length;
		// Borders split [srcStart, lastIndex) at each multiple of 512 so every run lies inside one
		// chunk; srcStart 500 with length 30 gives borders 500, 512, 530, copying 12 bytes from
		// chunk 0 at offset 500, then 18 from chunk 1 at offset 0.
		int firstChunkBorder = ((srcStart / 512) * 512) + 512; 
		borders.addElement(new Integer(srcStart)); 
		for(int i=firstChunkBorder;i<lastIndex;i+=512)
			if(indexAt(borders.size()-1,borders) < i)
				borders.addElement(new Integer(i));
		borders.addElement(new Integer(lastIndex));
		
		for(int i=0;i<borders.size()-1;i++)
		{
			int left = indexAt(i,borders);
			int right= indexAt(i+1,borders)-1;
			int n = (right - left) + 1;
			int chunkIndex = left/512;
			int inChunkIndex = left%512;
			int myOffset = left + offset;
			// A chunk never written yields zeros in dest through clear, matching what getByte
			// returns.
			if(chunks[chunkIndex] != null)
			{
				System.arraycopy(chunks[chunkIndex], inChunkIndex, dest, myOffset, n);
			}
			else 
				clear(dest,myOffset,n);
		}
	}
	
	public final void copyTo(int srcStart, byte_AccessibleArray dest, int destStart, int length)
	{
		for(int i=0;i<length;i++)
			dest.setByte(destStart+i,getByte(srcStart+i));
	}
	
	private final static void clear(byte[] data,int from,int length)
	{
		// Zeroes data from `from` for length bytes, clamped to data's end, by copying a fresh zero
		// buffer of up to 50 bytes block by block.
		byte[] tmpData = new byte[Math.min(50,data.length)];
		int end = Math.min(from+length,data.length);
		int quantity = length / tmpData.length;
		for(int i=0;i<quantity+1;i++)
		{
			int offset = from+i*tmpData.length;
			if(offset >= 0 && offset < end)
				System.arraycopy(tmpData,0,data,offset,Math.min(tmpData.length,end-offset));
		}
	}

	private final static int indexAt(int i,Vector borders)
	{
		return((Integer)borders.elementAt(i)).intValue();
	}
	
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("com.norverio.midp.dynarray.byte_array");
	}
	
	public static void staticSuperCleaningRoutine()
	{
	}
}
