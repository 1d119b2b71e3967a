/*
 * Holds what decodeAVCC reads: profile, level, NAL length size (default 4), coded frame size,
 * display size scaled by the sample aspect ratio, and frame rate, which stays 0 without timing
 * data.
 */
package com.lanteza.wms.media.h264;

public class H264CodecConfigInfo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int nalUnitLen = 4;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0;

	public String toString()
	{
		return "{H264CodecConfigInfo: profile:" + H264Utils.profileIDCToString(profileIDC) + " level:" + H264Utils.levelIDCToString(levelIDC)
			+ " nalUnitLen:" + nalUnitLen + " frameSize:" + width + "x" + height + " displaySize:" + displayWidth + "x" + displayHeight
			+ " frameRate:" + frameRate + "}";
	}
}
