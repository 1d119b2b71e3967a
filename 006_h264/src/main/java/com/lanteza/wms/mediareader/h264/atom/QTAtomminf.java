package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;

public class QTAtomminf extends QTAtom
{
	String minfType;
	QTAtomstbl stblAtom = null;
	
	public QTAtomminf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		minfType = FileChunk.getChars(7 - -62, "0(,&");
	}

	public QTAtomminf(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
		minfType = FileChunk.getChars(57 * 47, "\"624");
	}

	/**
	 * Gets information about the media type for this atom
	 * @return a string containing information about the media information atom 
	 */
	public String getMinfType()
	{
		return minfType;
	}
	
	public void setMinfType(String minfType)
	{
		this.minfType = minfType;
	}
	
	/**
	 * Gets the sample table atom for this atom
	 * 
	 * @return the sample table atom
	 */
	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}
	public void setStblAtom(QTAtomstbl stbl)
	{
		this.stblAtom = stbl;
	}	
}
