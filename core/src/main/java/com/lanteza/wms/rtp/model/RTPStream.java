package com.lanteza.wms.rtp.model;

// A stream that comes in over RTP: its video and audio tracks (null when absent)
public class RTPStream
{
	private RTPTrack videoTrack = null;
	private RTPTrack audioTrack = null;

	public RTPTrack getVideoTrack()
	{
		return videoTrack;
	}

	public RTPTrack getAudioTrack()
	{
		return audioTrack;
	}
}
