/*
 * Gives the file formats one common interface for reading, and writing where a format allows it.
 * open picks the implementation by testing the path for a resource, PalmDoc, TCR or zip-entry name
 * in that order; any other path is opened as a memory-card file. Subclasses supply positioning,
 * readByte and the bulk reads, and the base class builds little-endian integers, booleans, strings
 * and lines on top of read and write. write throws by default, so a subclass that does not
 * override it refuses every write helper.
 */
package unnamed;

import multime.MultiME;

//base class for the different file types:
//sequential reads and writes, seeking and little-endian helpers.
public abstract class TMyFile
{
	public int size;
	
	public String path;
	
	/**
	 * A four-byte buffer reused by every integer, boolean and byte helper, so each helper
	 * overwrites it.
	 */
	protected byte[] scratch=new byte[4]; 

	static
	{
		MultiME.classLoaded("TMyFile");
	}
	
	protected TMyFile(String path) throws Exception
	{
		this.path=path;
	}

	/**
	 * The first test that matches wins, so a path that would match two tests opens with the
	 * earlier one.
	 */
	public static TMyFile open(String path) throws Exception
	{
		if(TMyResourceFile.isResourceName(path)) 
			return TMyResourceFile.open(path);
		if(TMyPalmDocFile.isPalmDoc(path)) 
			return TMyPalmDocFile.open(path);	
		if(TMyTcrFile.isTcrFile(path))
			return TMyTcrFile.open(path);
		if(TMyZipFile.isZipEntryName(path))
			return TMyZipFile.open(path);
		return TMyMMCFile.open(path);
	}
	
	public boolean isStreamable()
	{
		return false;
	}
	
	public void flush(){}
	
	/**
	 * Sums each character times its index and keeps 12 bits, giving 0 to 4095; for "ab" it is
	 * 0*97+1*98=98.
	 */
	private static final int hash(String name)
	{
		int index=0;
		for(int i=0;i<name.length();++i)
			index+=i*name.charAt(i);
		return index&0xFFF;
	}
	//builds a flat name for the index file of the given path
	public static final String toIndexFileName(String path)
	{
		// Zip entry names have ',', '.' and '/' changed to '_' and lose their first 8 characters;
		// resource names lose their first 13.
		if(TMyZipFile.isZipEntryName(path)) 
			path=path.replace(',', '_').replace('.', '_').replace('/', '_').substring(8);
		if(TMyResourceFile.isResourceName(path)) 
			path=path.substring(13);
		int dot=path.lastIndexOf('.');
		// Only a dot after the last backslash counts as an extension, so "b.txt" becomes "b_txt".
		if(dot>path.lastIndexOf('\\')) path=path.substring(0,dot)+"_"+path.substring(dot+1);
		int len=path.length(); 
		// Keeps the first 20 characters and replaces the rest, except the final character, by the
		// decimal hash, so a long name ends up with at most 24 characters before ".idx".
		if(len>24) 
		{//is too long, cut and replace the rest by a hash
			String tmp=path.substring(20, len-1);
			int suffix=hash(tmp);
			path=path.substring(0, 20)+suffix;
		}
		return path+".idx";
	}	

	public abstract void close();
	
	public abstract int getPosition();
	
	public abstract void seek(int pos);

	public int getProgress(){return -1;}
	
	public void reset(){}
	
	public void cancel(){}
	
	//--------------------------
	//=========READ methods
	public abstract int read(byte[] buffer, int off, int len);

	public abstract boolean readInto(byte[] buffer, int index);

	public abstract boolean readPrevious(byte[] buffer, int index);
	
	public int readInt() throws Exception
	{
		//read in Intel endian order
		scratch[0]=0;scratch[1]=0;scratch[2]=0;scratch[3]=0;
		read(scratch, 0, 4);
		return (scratch[0]&0xFF)+
			  ((scratch[1]&0xFF)<<8)+
			  ((scratch[2]&0xFF)<<16)+
			  ((scratch[3]&0xFF)<<24);
	}

	public int readShort() throws Exception
	{
		//read in Intel endian order
		scratch[0]=0;scratch[1]=0;
		read(scratch, 0, 2);
		// Unsigned, so the result lies between 0 and 65535.
		return (scratch[0]&0xFF)+
			  ((scratch[1]&0xFF)<<8);
	}
	
	public boolean readBoolean() throws Exception
	{
		return readByte()!=0;	
	}

	public abstract byte readByte() throws Exception;
	
	//============WRITE methods
	public int write(byte[] buffer, int off, int len) throws Exception
	{
		throw new Exception();
	}

	public void writeInt(int value)  throws Exception
	{
		//write in Intel endian order
		scratch[0]=(byte)(value&0xFF);
		scratch[1]=(byte)((value>>8)&0xFF);
		scratch[2]=(byte)((value>>16)&0xFF);
		scratch[3]=(byte)((value>>24)&0xFF);
		write(scratch, 0, 4);
	}
	
	public void writeBoolean(boolean value)  throws Exception
	{
		if(value) scratch[0]=1;
		else 	  scratch[0]=0;
		write(scratch, 0, 1);
	}
	
	public void writeByte(byte value)  throws Exception
	{
		scratch[0]=value;
		write(scratch, 0, 1);
	}
	
	// Writes the characters as bytes, with no line end added.
	public void writeString(String text)  throws Exception
	{
		byte[] b=hxshared.toBytes(text);
		write(b, 0, b.length);
	}
	
	public void writeLine(String line)  throws Exception
	{
		// Uses the platform's default encoding, unlike writeString, and appends CR and LF.
		byte[] lb=line.getBytes();
		int s=lb.length;
		byte[] b=new byte[s+2];
		System.arraycopy(lb,0,b,0,s);
		b[s++]=0xD;b[s++]=0xA;
		write(b, 0, s);
	}
	
	/**
	 * True once the position reaches size; a file of size 0 is at its end at position 0.
	 */
	public boolean isAtEnd(){return getPosition()>(size-1);} 

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("TMyFile");
	}

	public static void staticSuperCleaningRoutine(){}
}
