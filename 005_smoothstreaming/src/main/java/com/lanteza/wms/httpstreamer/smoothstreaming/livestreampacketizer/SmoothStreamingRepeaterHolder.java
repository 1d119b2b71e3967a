/*
 * One event held in a SmoothStreamingRepeaterList, made of a repeater type, a sequence number, a
 * fragment id, start and end times, and optionally a media packet, fragment header, and audio or
 * video media info. The list assigns the sequence when the item is added. trim reads only
 * repeaterType, startTime and sequence.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

public class SmoothStreamingRepeaterHolder
{
	private int type = 9;
	/**
	 * trim treats items with repeater type 1 as fragment starts and cuts the list at them.
	 */
	private int repeaterType = 0;
	/**
	 * Stays -1 until addRepeaterItem gives it the next number; changing it afterwards breaks the
	 * list's assumption that items are sorted by sequence.
	 */
	private long sequence = -1;
	private long fragmentId = -1;
	/**
	 * trim compares this against a window start measured in 100 ns units, so it must use the same
	 * units as lastFragmentStart.
	 */
	private long startTime = -1;
	private long endTime = -1;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
}
