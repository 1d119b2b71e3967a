/*
 * Holds a saved reading position as audio, video and data sample numbers, where -1 means no
 * position for that track.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

public class H264StreamPosition implements IMediaReaderStreamPosition
{
	private long audioSample = -1;
	private long videoSample = -1;
	private long dataSample = -1;

	public H264StreamPosition()
	{
	}

	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	public boolean isValid()
	{
		// Valid when any track has a non-negative sample; (-1, 120, -1) is valid, while the
		// no-argument constructor gives an invalid position.
		return audioSample >= 0 || videoSample >= 0 || dataSample >= 0;
	}
}
