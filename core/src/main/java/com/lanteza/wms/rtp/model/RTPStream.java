/*
 * Holds a video track and an audio track; both start null, and the class only reads them.
 */
package com.lanteza.wms.rtp.model;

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
