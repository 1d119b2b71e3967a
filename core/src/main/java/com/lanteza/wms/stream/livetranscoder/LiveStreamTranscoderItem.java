package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

// A live stream transcoder definition: its name, the class made for each stream and its properties
public class LiveStreamTranscoderItem
{
	private String name = null;
	private String className = null;
	private WMSProperties properties = new WMSProperties();

	public LiveStreamTranscoderItem(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
