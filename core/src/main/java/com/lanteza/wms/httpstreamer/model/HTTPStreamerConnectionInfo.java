package com.lanteza.wms.httpstreamer.model;

/**
 * Holds a connection type code, which only a setter changes.
 */
public class HTTPStreamerConnectionInfo
{
	private int connectionType = 0;

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}
}
