/*
 * Video codec description: codec id, profile, level, coded and display dimensions and frame rate,
 * on top of the base class's configuration bytes. serializeFields and deserializeFields must keep
 * the same order of seven ints and one double, which is the 40 bytes getSerializeSize counts.
 */
package com.lanteza.wms.media.model;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class MediaCodecInfoVideo extends MediaCodecInfoBase
{
	private int videoProfile = 0;
	private int videoLevel = 0;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private double frameRate = 0;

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

	public boolean isVideo()
	{
		return true;
	}

	/** The RFC 6381 codecs string: avc1.PPCCLL (profile, constraint flags from the configuration, level) for H.264; null otherwise. */
	public String toCodecsStr()
	{
		if (codecId != 7 || videoProfile <= 0)
			return null;
		// The third configuration byte supplies the middle two hex digits; a configuration of two
		// bytes or fewer gives 00. Example: profile 100, constraint byte 0, level 40 give
		// "avc1.640028"; values above 255 print more than two digits.
		int constraints = codecConfig != null && codecConfig.length > 2 ? codecConfig[2] & 0xff : 0;
		return String.format("avc1.%02x%02x%02x", videoProfile, constraints, videoLevel);
	}

	public int getSerializeSize()
	{
		// Seven ints (28 bytes), one 8-byte double and the 4-byte configuration length make 40,
		// plus the configuration bytes.
		return 40 + (codecConfig == null ? 0 : codecConfig.length);
	}

	protected void serializeFields(ByteBuffer out)
	{
		out.putInt(codecId).putInt(videoProfile).putInt(videoLevel).putInt(videoWidth).putInt(videoHeight).putInt(displayWidth).putInt(displayHeight);
		// The double follows the ints, so deserializeFields must read it last.
		out.putDouble(frameRate);
	}

	protected void deserializeFields(ByteBuffer in)
	{
		codecId = in.getInt();
		videoProfile = in.getInt();
		videoLevel = in.getInt();
		videoWidth = in.getInt();
		videoHeight = in.getInt();
		displayWidth = in.getInt();
		displayHeight = in.getInt();
		frameRate = in.getDouble();
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof MediaCodecInfoVideo))
			return false;
		MediaCodecInfoVideo other = (MediaCodecInfoVideo)obj;
		// frameRate is not compared, so two descriptions differing only in frame rate are equal.
		return codecId == other.codecId && videoProfile == other.videoProfile && videoLevel == other.videoLevel && videoWidth == other.videoWidth
				&& videoHeight == other.videoHeight && displayWidth == other.displayWidth && displayHeight == other.displayHeight
				&& Arrays.equals(codecConfig, other.codecConfig);
	}

	public int hashCode()
	{
		// Covers a subset of the fields equals compares, so equal objects hash alike.
		return Arrays.hashCode(new int[] {codecId, videoProfile, videoLevel, videoWidth, videoHeight});
	}

	public String toString()
	{
		return "{codec:" + codecId + " profile:" + videoProfile + " level:" + videoLevel + " size:" + videoWidth + "x" + videoHeight
				+ " display:" + displayWidth + "x" + displayHeight + " frameRate:" + frameRate + "}";
	}
}
