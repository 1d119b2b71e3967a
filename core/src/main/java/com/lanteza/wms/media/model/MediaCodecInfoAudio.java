/*
 * Audio codec description: codec id, object type, samples per frame, channel count and sample
 * frequency, on top of the base class's configuration bytes. The base class's serialize and
 * deserialize call serializeFields and deserializeFields for the five ints and then handle the
 * configuration, so both methods must keep the same field order.
 */
package com.lanteza.wms.media.model;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	private int audioObjectType = 0;
	private int audioSamplesPerFrame = 0;
	private int audioChannels = 0;
	private int audioSampleFrequency = 0;

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	/** The RFC 6381 codecs string: mp4a.40.objectType for AAC and MP3; null for other codecs. */
	public String toCodecsStr()
	{
		// Both conditions must hold: codec id 10 or 2, and a positive object type. Example: object
		// type 2 gives "mp4a.40.2", while object type 0 gives null.
		if ((codecId == 10 || codecId == 2) && audioObjectType > 0)
			return "mp4a.40." + audioObjectType;
		return null;
	}

	public int getSerializeSize()
	{
		// Five big-endian ints (20 bytes) from serializeFields plus the 4-byte configuration
		// length the base writes; a 16-byte configuration makes 40.
		return 24 + (codecConfig == null ? 0 : codecConfig.length);
	}

	protected void serializeFields(ByteBuffer out)
	{
		// Changing this order or adding a field also changes what deserializeFields and
		// getSerializeSize must match, and bytes written with the old layout no longer read back.
		out.putInt(codecId).putInt(audioObjectType).putInt(audioSamplesPerFrame).putInt(audioChannels).putInt(audioSampleFrequency);
	}

	protected void deserializeFields(ByteBuffer in)
	{
		codecId = in.getInt();
		audioObjectType = in.getInt();
		audioSamplesPerFrame = in.getInt();
		audioChannels = in.getInt();
		audioSampleFrequency = in.getInt();
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof MediaCodecInfoAudio))
			return false;
		MediaCodecInfoAudio other = (MediaCodecInfoAudio)obj;
		return codecId == other.codecId && audioObjectType == other.audioObjectType && audioSamplesPerFrame == other.audioSamplesPerFrame
				&& audioChannels == other.audioChannels && audioSampleFrequency == other.audioSampleFrequency && Arrays.equals(codecConfig, other.codecConfig);
	}

	public int hashCode()
	{
		// samplesPerFrame and the configuration are left out; equals checks every field used here,
		// so equal objects still hash alike.
		return Arrays.hashCode(new int[] {codecId, audioObjectType, audioChannels, audioSampleFrequency});
	}

	public String toString()
	{
		return "{codec:" + codecId + " objectType:" + audioObjectType + " channels:" + audioChannels + " frequency:" + audioSampleFrequency + " samplesPerFrame:" + audioSamplesPerFrame + "}";
	}
}
