/*
 * Counts what one write of packets produced: packets by type, whether the end was hit, and the
 * first and last timecodes written. reset restores the zero counts and the -1 timecodes, which
 * PlaylistCursor does each time it hands this object out.
 */
package com.lanteza.wms.stream.file;

public class PlaylistReaderWriteResults
{
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	private boolean hitEnd = false;
	/**
	 * -1 until the first setLastTC after a reset.
	 */
	private long firstTC = -1;
	private long lastTC = -1;
	private int totalSize = 0;

	public void reset()
	{
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		hitEnd = false;
		firstTC = -1;
		lastTC = -1;
		totalSize = 0;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	// the first timecode set after a reset is also the first timecode
	public void setLastTC(long lastTC)
	{
		if (firstTC == -1)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
}
