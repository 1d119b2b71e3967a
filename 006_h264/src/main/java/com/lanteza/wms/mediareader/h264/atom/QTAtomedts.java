package com.lanteza.wms.mediareader.h264.atom;

/**
 * The edit list container atom of a track.
 */
public class QTAtomedts extends QTAtom
{
	public QTAtomedts(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
}
