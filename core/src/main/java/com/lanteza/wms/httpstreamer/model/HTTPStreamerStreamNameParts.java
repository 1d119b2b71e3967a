package com.lanteza.wms.httpstreamer.model;

/** A requested stream name resolved: the name to open, its extension (reader type) and, on an edge, the name to repeat. */
public class HTTPStreamerStreamNameParts
{
	public String resolvedName = null;
	public String streamExt = null;
	public String repeaterName = null;
}
