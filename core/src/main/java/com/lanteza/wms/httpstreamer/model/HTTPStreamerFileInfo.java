package com.lanteza.wms.httpstreamer.model;

/**
 * Holds a file name, its byte length and its duration, set once at construction.
 */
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
