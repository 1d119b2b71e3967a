/*
 * Start and stop timecodes that bound one fragment; the H.264 reader stores them in ms.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public interface IHTTPStreamerSanJoseIndexItem
{
	public long getStartTimecode();

	public long getStopTimecode();
}
