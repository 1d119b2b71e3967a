/*
 * Bounds of a requested playlist window plus the time scale they are given in; an end of -1, the
 * default, means open-ended, which is what makes a request live.
 */
package com.lanteza.wms.dvr;

public class DvrPlaylistRequest
{
	private long playlistStart = 0;
	private long playlistEnd = -1;
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;

	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}

	public boolean hasSpecifiedEnd()
	{
		// An end of 0 counts as specified, so only negative ends make a request live.
		return playlistEnd >= 0;
	}

	public boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	@Override
	public String toString()
	{
		return "DvrPlaylistRequest[start=" + playlistStart + ", end=" + playlistEnd + ", scale=" + timeScale + "]";
	}
}
