package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/** One chunk of a VOD index: its time span (ms) and the key it is encrypted with. */
public interface IHTTPStreamerCupertinoIndexItem
{
	public long getStartTimecode();

	public long getStopTimecode();

	public CupertinoEncInfo getEncInfo();

	public void setEncInfo(CupertinoEncInfo encInfo);
}
