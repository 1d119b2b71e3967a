/*
 * Decoded AAC parameters, filled in by AACUtils through the package-private fields. sampleCount
 * defaults to 1024 samples per frame. size and headerSize are set only from ADTS headers, so
 * toString prints them only when size is above 0.
 */
package com.lanteza.wms.media.aac;

public class AACFrame
{
	int profileObjectType = 0;
	int sampleRateIndex = 0;
	int sampleRate = 0;
	int channels = 0;
	int sampleCount = 1024;
	int size = 0;
	int headerSize = 0;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public String toString()
	{
		return "{AACFrame: profile:" + AACUtils.profileObjectTypeToString(profileObjectType) + " sampleRate:" + sampleRate + " channels:" + channels
			+ " sampleCount:" + sampleCount + (size > 0 ? " size:" + size + " headerSize:" + headerSize : "") + "}";
	}
}
