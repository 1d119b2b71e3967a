/*
 * Exposes a track's bitrate and timescale through getters; both start at 0.
 */
package com.lanteza.wms.rtp.model;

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
