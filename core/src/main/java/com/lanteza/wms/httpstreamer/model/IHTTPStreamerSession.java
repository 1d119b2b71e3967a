/*
 * Contract for one HTTP streaming session, implemented by HTTPStreamerSessionBase. The registry
 * uses getSessionId, the touch and timeout timing, isActive and shutdown. Request handlers use the
 * rest for stream choice, domain checks, redirects, repeater locks and play logging.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.List;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IOPerformanceCounter;

public interface IHTTPStreamerSession
{
	public String getSessionId();

	public void extractHTTPRequestInfo(IHTTPRequest httpRequest);

	/**
	 * The time is in milliseconds, on the same clock as the reaper's System.currentTimeMillis.
	 */
	public void touch(long now);

	public long getLastTouch();

	/**
	 * Milliseconds of idle time allowed after getLastTouch before the registry expires the
	 * session.
	 */
	public int getSessionTimeout();

	public boolean isActive();

	public boolean isValidated();

	/**
	 * The reaper also calls this for sessions already inactive, so an implementation must tolerate
	 * a second call.
	 */
	public void shutdown();

	public void addStreamDomainStr(String streamDomainStr);

	public void addStreamDomainStrs(List<String> streamDomainStrs);

	public boolean isValidStreamDomainStr(String streamDomainStr);

	public String validStreamDomainToString();

	public DvrSessionInfo getDvrSessionInfo();

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);

	public void setStreamName(String streamName);

	public String getStreamName();

	public void setStreamExt(String streamExt);

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer);

	public int getSessionType();

	public void setSessionType(int sessionType);

	public IMediaStream getStream();

	public long getPlayStart();

	public long getPlayDuration();

	public boolean isAcceptSession();

	public boolean isRedirectSession();

	public String getRedirectSessionURL();

	public void doSessionRedirect(IHTTPResponse httpResponse);

	public void lockRepeaterStreams(List<String> streamNames, String packetizerName, String repeaterName, String streamTypeStr);

	public String getUserQueryStr();

	public void addUserHTTPHeaders(IHTTPResponse httpResponse);

	public IOPerformanceCounter getIOPerformanceCounter();

	/**
	 * Returns false only to the first caller, so a play is logged once.
	 */
	public boolean checkAndSetPlayLogged();

	public void putFileInfo(String name, HTTPStreamerFileInfo fileInfo);
}
