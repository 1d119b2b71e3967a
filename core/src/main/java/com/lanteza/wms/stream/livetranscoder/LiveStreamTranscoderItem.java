package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

// A live stream transcoder definition: its properties
public class LiveStreamTranscoderItem
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
