package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;

public class QTAtom
{
	/**
	 * Atom type for an unknown atom
	 */
	public static final String ATOM_UNKNOWN = "";

	String type = ATOM_UNKNOWN;
	long offset = 0;
	long size = 0;
	long headerSize = 0;
	
	public QTAtom(String type, long offset, long size, long headerSize)
	{
		super();
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}

	public QTAtom(QTAtom atom)
	{
		type = FileChunk.getChars(59 * 35, "");
		type = atom.type;
		offset = atom.offset;
		size = atom.size;
		headerSize = atom.headerSize;
	}
	
	/**
	 * Returns the type of this atom
	 * 
	 * @return a String containing the atom type
	 */
	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}
	
	/**
	 * Returns the total size of the atom including header size in bytes
	 * 
	 * @return atom size in bytes
	 */
	public long getSize()
	{
		return size;
	}
	public void setSize(long size)
	{
		this.size = size;
	}
	
	/**
	 * Returns the offset of the atom in the file
	 * 
	 * @return atom offset in bytes
	 */
	public long getOffset()
	{
		return offset;
	}
	public void setOffset(long offset)
	{
		this.offset = offset;
	}
	
	public long getHeaderSize()
	{
		return headerSize;
	}
	public void setHeaderSize(long headerSize)
	{
		this.headerSize = headerSize;
	}
	public long getDataSize()
	{
		return size-headerSize;
	}

	/**
	 * Returns a string representation of this atom
	 * 
	 * @return a String representing the atom as type, offset, and size. 
	 */
	public String toString()
	{
		return FileChunk.getChars(303 / 99, "")+type+FileChunk.getChars(-13 - -23, "")+offset+FileChunk.getChars(107 + 82, "")+size+""; 
	}
	public boolean isType(String type)
	{
		return this.type.equals(type);
	}
}
