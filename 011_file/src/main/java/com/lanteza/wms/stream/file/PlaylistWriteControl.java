/*
 * Settings a reader follows while writing packets: a chunk size, a maximum timecode, a bit mask of
 * which video frame types pass, and two audio flags. reset restores the defaults but keeps the
 * chunk size.
 */
package com.lanteza.wms.stream.file;

public class PlaylistWriteControl
{
	private int chunkSize = 128;
	private long maxTC = 0;
	/**
	 * 7 sets all three filter bits, so every frame type passes.
	 */
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;

	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	// whether the video filter lets a frame of this FLV video tag first byte (frame type in the high nibble) through
	public boolean testVideoFrame(int firstByte)
	{
		// Types 1, 2 and 3 test bits 1, 2 and 4; e.g. first byte 0x27 has type 2 and passes only
		// when bit 2 is set, and any other type always passes.
		switch ((firstByte >> 4) & 0x0F)
		{
			case 1: return (videoFilter & 1) != 0;
			case 2: return (videoFilter & 2) != 0;
			case 3: return (videoFilter & 4) != 0;
			default: return true;
		}
	}
}
