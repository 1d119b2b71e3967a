package com.lanteza.wms.stream;

// Fast (trick) play of a VOD stream: where the fast play starts on the item and on the playlist.
public class FastPlaySettings
{
	private long startTC = 0;
	private long startTCOffset = 0;

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
