/*
 * Holds the type, source, size and timecodes shared by message headers; subclasses add the setters
 * for source, size and absolute timecode that this base lacks.
 */
package com.lanteza.wms.amf;

public abstract class AMFMessageHeader
{
	protected int type = 0;
	protected int src = 0;
	protected int size = 0;
	protected long timecode = 0;
	protected long absTimecode = 0;

	public int getType()
	{
		return this.type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return this.src;
	}

	public int getSize()
	{
		return this.size;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return this.absTimecode;
	}
}
