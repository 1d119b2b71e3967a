/*
 * Header state kept per id, with flags for whether it is new and whether the absolute timecode was
 * last sent; isNew starts true until setNew(false).
 */
package com.lanteza.wms.amf;

public class AMFObj extends AMFMessageHeader
{
	/**
	 * Static and mutable, so one setting applies to every instance.
	 */
	public static boolean AMFDEBUGHEADERSIZE = false;

	private int id;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;

	public AMFObj(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return this.id;
	}

	public boolean isNew()
	{
		return this.isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public boolean isLastSentAbsTimecode()
	{
		return this.lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}
}
