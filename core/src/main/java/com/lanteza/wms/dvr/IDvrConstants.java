/*
 * Channel numbers used as manifest channel keys and in chunk file names, plus the two time scales
 * a playlist request can use.
 */
package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public static final int CHANNEL_AUDIO = 8;
	public static final int CHANNEL_VIDEO = 9;
	public static final int CHANNEL_DATA = 18;
	public static final int CHANNEL_ONMETADATA = 998;
	public static final int CHANNEL_CODEC = 999;

	// DVR_TIME: milliseconds on the store's continuous recording time line; UTC_TIME: wall clock milliseconds
	public enum DvrTimeScale
	{
		DVR_TIME, UTC_TIME
	}
}
