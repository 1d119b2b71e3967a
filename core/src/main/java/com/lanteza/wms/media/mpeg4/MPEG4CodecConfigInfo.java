package com.lanteza.wms.media.mpeg4;

public class MPEG4CodecConfigInfo
{
	public int profile = 0;
	public int level = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0.0;

	public String toString()
	{
		return "{MPEG4CodecConfigInfo: profile:" + profile + " level:" + level + " frame:" + frameWidth + "x" + frameHeight + " display:" + displayWidth + "x" + displayHeight + " frameRate:" + frameRate + "}";
	}
}
