package com.lanteza.wms.rtp.model;

// A track of a stream that comes in over RTP: its bitrate and timescale as its session description gives them
public class RTPTrack
{
	private int bitrate = 0;
	private int timescale = 0;

	public int getBitrate()
	{
		return bitrate;
	}

	public int getTimescale()
	{
		return timescale;
	}
}
