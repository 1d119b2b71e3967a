package com.lanteza.wms.httpstreamer.smoothstreaming.model;

// One quality level of a data track: its FourCC and bitrate as the manifest shows them
public class SmoothStreamingDataTrackQualityLevel
{
	private String fourCC = null;
	private String bitrate = null;

	public String getFourCC()
	{
		return fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}
}
