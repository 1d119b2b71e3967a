/*
 * Holds the writer class name that the writer factory builds by reflection.
 */
package com.lanteza.wms.stream;

public class MediaWriterItem
{
	private String className;

	public MediaWriterItem(String fileExtension, String className)
	{
		this.className = className;
	}

	public String getClassName()
	{
		return className;
	}
}
