package com.lanteza.wms.amf;

// The state of one outgoing RTMP chunk stream: the last header sent on it (message size, type, stream id, timecodes).
public class AMFObj
{
	public static boolean AMFDEBUGHEADERSIZE = false;

	private int id;
	private boolean isNew = true;
	private int src = 0;
	private int size = 0;
	private int type = 0;
	private long timecode = 0;
	private long absTimecode = 0;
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

	public int getSrc()
	{
		return this.src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return this.size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return this.type;
	}

	public void setType(int type)
	{
		this.type = type;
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
