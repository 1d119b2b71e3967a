/*
 * Names a DVR recorder and carries its own properties, which the recorder base merges over the
 * application's DVR properties.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.application.WMSProperties;

public class DvrRecorderItem
{
	private String name = null;
	private WMSProperties properties = new WMSProperties();

	public DvrRecorderItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
