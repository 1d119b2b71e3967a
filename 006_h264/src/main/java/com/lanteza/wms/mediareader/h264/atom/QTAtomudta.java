/*
 * Holds what was read from a user-data atom: a payload type and string, a name, and hinting
 * entries keyed by name. The constructor copies the type, offset, size and header size of an atom
 * that has already been parsed.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

public class QTAtomudta extends QTAtom
{
	private int paytType = 0;
	private String paytStr = null;
	private String name = null;
	private Map<String, byte[]> hinfData = new HashMap<String, byte[]>();

	public QTAtomudta(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String key, byte[] value)
	{
		// A repeated key replaces the earlier bytes.
		hinfData.put(key, value);
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
