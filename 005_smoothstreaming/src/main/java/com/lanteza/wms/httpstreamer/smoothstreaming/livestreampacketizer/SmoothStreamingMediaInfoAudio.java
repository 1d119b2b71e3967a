/*
 * Mutable holder for one audio track's description: sampling rate, channels, bits per sample,
 * packet size, bitrate, FourCC, tag, WaveFormatEx bytes and track duration. Every field stays zero
 * or null until it is set. The byte array is stored and returned by reference without copying.
 * Instances travel with pending fragments and repeater holders in this package.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

public class SmoothStreamingMediaInfoAudio
{
	private int audioSamplingRate = 0;
	private int audioChannels = 0;
	private int audioBitsPerSample = 0;
	private int audioPacketSize = 0;
	private int audioBitrate = 0;
	private String audioFourCC = null;
	private String audioTag = null;
	/**
	 * Kept exactly as passed, so later changes the caller makes to the array show up through the
	 * getter.
	 */
	private byte[] audioWaveFormatEx = null;
	/**
	 * Zero until set, which cannot be told apart from a genuinely empty track.
	 */
	private long audioTrackDuration = 0;

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	// 100 ns units
	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	/**
	 * Same units as the getter; for example, 10 seconds is passed as 100,000,000.
	 */
	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}
}
