package com.lanteza.wms.media.model;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A video codec (FLV codec id: 7 H.264) with its profile, level, coded and display size, frame rate and
 * decoder configuration (the AVCDecoderConfigurationRecord).
 */
public class MediaCodecInfoVideo implements IMediaCodecInfo
{
	private int codecId = -1;
	private int videoProfile = 0;
	private int videoLevel = 0;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private double frameRate = 0;
	private byte[] codecConfig = null;

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isVideo()
	{
		return true;
	}

	public boolean isAudio()
	{
		return false;
	}

	/** The RFC 6381 codecs string: avc1.PPCCLL (profile, constraint flags from the configuration, level) for H.264; null otherwise. */
	public String toCodecsStr()
	{
		if (codecId != 7 || videoProfile <= 0)
			return null;
		int constraints = codecConfig != null && codecConfig.length > 2 ? codecConfig[2] & 0xff : 0;
		return String.format("avc1.%02x%02x%02x", videoProfile, constraints, videoLevel);
	}

	public int getSerializeSize()
	{
		return 40 + (codecConfig == null ? 0 : codecConfig.length);
	}

	/** Writes the codec info at offset; returns the bytes written. */
	public int serialize(byte[] buffer, int offset)
	{
		ByteBuffer out = ByteBuffer.wrap(buffer, offset, getSerializeSize());
		out.putInt(codecId).putInt(videoProfile).putInt(videoLevel).putInt(videoWidth).putInt(videoHeight).putInt(displayWidth).putInt(displayHeight);
		out.putDouble(frameRate);
		out.putInt(codecConfig == null ? -1 : codecConfig.length);
		if (codecConfig != null)
			out.put(codecConfig);
		return getSerializeSize();
	}

	public void deserialize(byte[] buffer, int offset, int len)
	{
		ByteBuffer in = ByteBuffer.wrap(buffer, offset, len);
		codecId = in.getInt();
		videoProfile = in.getInt();
		videoLevel = in.getInt();
		videoWidth = in.getInt();
		videoHeight = in.getInt();
		displayWidth = in.getInt();
		displayHeight = in.getInt();
		frameRate = in.getDouble();
		int configLen = in.getInt();
		codecConfig = null;
		if (configLen >= 0)
		{
			codecConfig = new byte[configLen];
			in.get(codecConfig);
		}
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof MediaCodecInfoVideo))
			return false;
		MediaCodecInfoVideo other = (MediaCodecInfoVideo)obj;
		return codecId == other.codecId && videoProfile == other.videoProfile && videoLevel == other.videoLevel && videoWidth == other.videoWidth
				&& videoHeight == other.videoHeight && displayWidth == other.displayWidth && displayHeight == other.displayHeight
				&& Arrays.equals(codecConfig, other.codecConfig);
	}

	public int hashCode()
	{
		return Arrays.hashCode(new int[] {codecId, videoProfile, videoLevel, videoWidth, videoHeight});
	}

	public String toString()
	{
		return "{codec:" + codecId + " profile:" + videoProfile + " level:" + videoLevel + " size:" + videoWidth + "x" + videoHeight
				+ " display:" + displayWidth + "x" + displayHeight + " frameRate:" + frameRate + "}";
	}
}
