/*
 * Holds one media reader's setup: the file extension it serves, the class name the factory loads,
 * and the properties each new reader receives. All three are set once, by the constructor.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

public class MediaReaderItem
{
	private String fileExtension;
	private String className;
	private WMSProperties properties;

	public MediaReaderItem(String fileExtension, String className, WMSProperties properties)
	{
		this.fileExtension = fileExtension;
		this.className = className;
		this.properties = properties;
	}

	public String getFileExtension()
	{
		return fileExtension;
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
