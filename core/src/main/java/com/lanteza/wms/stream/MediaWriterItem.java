package com.lanteza.wms.stream;

// One row of the vhost's writer table: a file extension and the writer class that writes it.
public class MediaWriterItem
{
	private String fileExtension;
	private String className;

	public MediaWriterItem(String fileExtension, String className)
	{
		this.fileExtension = fileExtension;
		this.className = className;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public String getClassName()
	{
		return className;
	}
}
