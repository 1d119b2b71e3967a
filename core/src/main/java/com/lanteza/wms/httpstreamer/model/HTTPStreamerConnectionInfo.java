package com.lanteza.wms.httpstreamer.model;

/** The kind of connection an HTTP session stands for (each HTTP streamer sets its own number). */
public class HTTPStreamerConnectionInfo
{
	private int connectionType = 0;

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}
}
