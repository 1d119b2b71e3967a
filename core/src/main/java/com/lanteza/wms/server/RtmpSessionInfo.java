/*
 * Holds per-connection state shared by HTTPListener and its streamers: the request awaiting an
 * answer, a close-on-idle flag, two byte-count values and the set of HTTP streamer sessions. The
 * pending-request and session-set methods synchronize on the instance. HTTPListener holds that
 * same monitor while it services the connection, so a call from another thread waits until the
 * servicing ends.
 */
package com.lanteza.wms.server;

import java.util.HashSet;
import java.util.Set;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public class RtmpSessionInfo
{
	private RtmpRequestMessage pendingRequest = null;
	private boolean closeOnIdle = false;
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;
	/**
	 * A set, so adding the same session twice keeps one entry, as judged by its equals.
	 */
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();

	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		// Reads and clears in one locked step, so two callers never both receive the same request.
		RtmpRequestMessage request = pendingRequest;
		pendingRequest = null;
		return request;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	/** A copy of the connection's HTTP sessions. */
	public synchronized Set<IHTTPStreamerSession> getHTTPSession()
	{
		return new HashSet<IHTTPStreamerSession>(httpSessions);
	}

	public synchronized void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		httpSessions.add(httpSession);
	}
}
