package com.lanteza.wms.stream;

// One row of the vhost's writer table: a file extension and the writer class that writes it.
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
