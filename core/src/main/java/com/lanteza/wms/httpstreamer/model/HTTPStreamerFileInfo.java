package com.lanteza.wms.httpstreamer.model;

/** What a session learned about a served file: name, length in bytes and duration in seconds. */
public class HTTPStreamerFileInfo
{
	private String name;
	private long length;
	private double duration;

	public HTTPStreamerFileInfo(String name, long length, double duration)
	{
		this.name = name;
		this.length = length;
		this.duration = duration;
	}
}
