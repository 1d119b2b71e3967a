/*
 * Defines one configured packetizer: its name, the class to create and its own properties, which
 * the packetizer base merges over the application's. The list fills these from settings.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamPacketizerItem
{
	private String name = null;
	private String className = null;
	private WMSProperties properties = new WMSProperties();

	public LiveStreamPacketizerItem(String name, String className)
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
