/*
 * Plain holder for a resolved stream name, its extension and its repeater name.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerStreamNameParts
{
	public String resolvedName = null;
	public String streamExt = null;
	public String repeaterName = null;
}
