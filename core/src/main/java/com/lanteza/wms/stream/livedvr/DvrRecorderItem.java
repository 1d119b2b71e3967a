package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.application.WMSProperties;

// A DVR recorder definition: its name, the recorder class made for each stream and its properties
public class DvrRecorderItem
{
	private String name = null;
	private String className = null;
	private WMSProperties properties = new WMSProperties();

	public DvrRecorderItem(String name, String className)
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
