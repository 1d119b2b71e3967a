/*
 * Describes one playlist item: the stream name, extension, query, requested start and length, and
 * the reset flags given to setName. It also carries the timecodes where the item actually started
 * and stopped playing. The start and stop timecodes each have a valid flag that is set by its
 * setter and never cleared. Defaults are a length of -1, reset 1, and a stop timecode of -1 that
 * is not yet valid.
 */
package com.lanteza.wms.stream.file;

public class PlaylistNode
{
	private String name = null;
	private String streamExt = null;
	private String queryStr = "";
	private double playStart = 0;
	private double playLen = -1;
	private int playReset = 1;
	private long startTC = 0;
	private boolean startTCValid = false;
	private long stopTC = -1;
	private boolean stopTCValid = false;
	private boolean sentStreamNotFound = false;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	// the played length once both ends are known, else 0
	public long getDuration()
	{
		return (startTCValid && stopTCValid) ? Math.max(stopTC - startTC, 0) : 0;
	}

	public boolean isStartTCValid()
	{
		return startTCValid;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
		this.startTCValid = true;
	}

	public boolean isStopTCValid()
	{
		return stopTCValid;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
		this.stopTCValid = true;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
