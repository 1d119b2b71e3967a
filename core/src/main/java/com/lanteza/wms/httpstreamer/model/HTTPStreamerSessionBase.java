/*
 * Holds the state of one HTTP streaming session: its identity, request details, chosen stream,
 * validation and redirect state, allowed stream domains, and the repeater stream locks it keeps
 * alive. A registry reaps the session by comparing getLastTouch with getSessionTimeout, so request
 * handlers call touch on every request, and shutdown ends the session and releases its locks.
 * Fields that several threads reach (last touch, domains, locks, headers, file infos, the
 * play-logged flag, stream position) go through the lock object; the plain setters and getters do
 * not synchronize. updateLoggingValues and clearLoggingValues bracket the work done for the
 * session on one thread.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IOPerformanceCounter;

public class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	/**
	 * Guards the collections, lastTouch, streamPosition and playLogged; it is protected, so
	 * subclasses can hold the same lock.
	 */
	protected Object lock = new Object();
	protected HTTPStreamerConnectionInfo connectionHolder = new HTTPStreamerConnectionInfo();
	protected IApplicationInstance appInstance = null;
	protected HTTPStreamerAdapterBase httpStreamerAdapter = null;
	protected IMediaStream stream = null;

	private String sessionId = null;
	private int sessionProtocol = 0;
	/**
	 * Idle limit in milliseconds, compared with now minus lastTouch. With 20000, a session last
	 * touched at 1000 expires at a check made at 21001 or later.
	 */
	private int sessionTimeout = 20000;
	/**
	 * Starts at construction time, so a new session gets its full timeout before its first touch.
	 */
	private long lastTouch = System.currentTimeMillis();
	private boolean active = true;
	private boolean validated = false;
	private boolean playLogged = false;
	private boolean acceptSession = true;		// modules may refuse or redirect a session
	private String redirectSessionURL = null;
	private int sessionType = 0;
	private String streamName = null;
	private String streamExt = null;
	private String liveStreamingPacketizer = null;
	private long streamPosition = 0;
	private long playStart = 0;
	private long playDuration = -1;
	private String remoteAddr = null;
	private String userAgent = null;
	private String referrer = null;
	private String userQueryStr = null;
	private DvrSessionInfo dvrSessionInfo = null;
	/**
	 * Insertion-ordered set: duplicates collapse into one entry, and validStreamDomainToString
	 * lists the domains in the order they were added.
	 */
	private Set<String> streamDomains = new LinkedHashSet<String>();
	/**
	 * Kept in insertion order, so addUserHTTPHeaders writes the headers to the response in that
	 * order.
	 */
	private Map<String, String> userHTTPHeaders = new LinkedHashMap<String, String>();
	private Map<String, HTTPStreamerFileInfo> fileInfos = new HashMap<String, HTTPStreamerFileInfo>();
	/**
	 * Holds only the locks that succeeded. Each entry is released once, by the shutdown that takes
	 * it out of the list.
	 */
	private List<HTTPStreamerMediaCasterStreamLock> streamLocks = new ArrayList<HTTPStreamerMediaCasterStreamLock>();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public HTTPStreamerAdapterBase getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(HTTPStreamerAdapterBase httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public int getSessionTimeout()
	{
		return sessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		this.sessionTimeout = sessionTimeout;
	}

	/** The player's address, user agent, referrer and query string. */
	public void extractHTTPRequestInfo(IHTTPRequest httpRequest)
	{
		remoteAddr = httpRequest.getRemoteAddr();
		userAgent = httpRequest.getHeader("User-Agent");
		referrer = httpRequest.getHeader("Referer");
		userQueryStr = httpRequest.getQueryString();
	}

	/**
	 * Written under the lock because the reaper thread reads the same value through getLastTouch.
	 */
	public void touch(long now)
	{
		synchronized (lock)
		{
			lastTouch = now;
		}
	}

	public long getLastTouch()
	{
		synchronized (lock)
		{
			return lastTouch;
		}
	}

	public boolean isActive()
	{
		return active;
	}

	public boolean isValidated()
	{
		return validated;
	}

	public void setValidated(boolean validated)
	{
		this.validated = validated;
	}

	/** Ends the session: releases the repeater streams it locked. */
	public void shutdown()
	{
		// Set first, so isActive turns false and the next reaper pass drops the session even if it
		// is still registered.
		active = false;
		List<HTTPStreamerMediaCasterStreamLock> locks;
		// Copies and clears the list under the lock, then unlocks outside it. The unlock calls
		// into the application instance without holding the session lock, and a second shutdown
		// finds the list empty and releases nothing twice.
		synchronized (lock)
		{
			locks = new ArrayList<HTTPStreamerMediaCasterStreamLock>(streamLocks);
			streamLocks.clear();
		}
		for (HTTPStreamerMediaCasterStreamLock streamLock : locks)
			streamLock.unlockRepeaterStreams(appInstance);
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized (lock)
		{
			// Null strings are skipped, so a null can never match in isValidStreamDomainStr.
			if (streamDomainStr != null)
				streamDomains.add(streamDomainStr);
		}
	}

	/**
	 * Takes the lock once per entry rather than once for the whole list; a null list throws.
	 */
	public void addStreamDomainStrs(List<String> streamDomainStrs)
	{
		for (String streamDomainStr : streamDomainStrs)
			addStreamDomainStr(streamDomainStr);
	}

	/**
	 * Needs an exact string match with an added domain; an empty set rejects every domain.
	 */
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized (lock)
		{
			return streamDomains.contains(streamDomainStr);
		}
	}

	public String validStreamDomainToString()
	{
		synchronized (lock)
		{
			return streamDomains.toString();
		}
	}

	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	/** 1 live, 2 VOD, 3 DVR. */
	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Under the lock because a long write is not guaranteed atomic in Java without it.
	 */
	public void setStreamPosition(long streamPosition)
	{
		synchronized (lock)
		{
			this.streamPosition = streamPosition;
		}
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public boolean isRedirectSession()
	{
		return redirectSessionURL != null;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	/**
	 * Answers with a 302 whose Location is the stored URL. isRedirectSession tells whether a URL
	 * is set, so callers check it first.
	 */
	public void doSessionRedirect(IHTTPResponse httpResponse)
	{
		httpResponse.setHeader("Location", redirectSessionURL);
		httpResponse.setResponseCode(302);
	}

	/** Locks the repeater (edge) streams the session plays, so they stay pulled while it lives. */
	public void lockRepeaterStreams(List<String> streamNames, String packetizerName, String repeaterName, String streamTypeStr)
	{
		// Locks are taken one stream name at a time, outside the session lock, because each
		// attempt reaches the application instance. A name whose lock fails is left out: three
		// names with one failure add two locks.
		List<HTTPStreamerMediaCasterStreamLock> newLocks = new ArrayList<HTTPStreamerMediaCasterStreamLock>();
		for (String name : streamNames)
		{
			HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
			if (streamLock.lockRepeaterStreams(name, appInstance, packetizerName, repeaterName, streamTypeStr))
				newLocks.add(streamLock);
		}
		// All of this call's locks are appended in one step, so shutdown sees either all of them
		// or none.
		synchronized (lock)
		{
			streamLocks.addAll(newLocks);
		}
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	/**
	 * Copies every stored header onto the response while holding the lock; with none stored, the
	 * response is left unchanged.
	 */
	public void addUserHTTPHeaders(IHTTPResponse httpResponse)
	{
		synchronized (lock)
		{
			for (Map.Entry<String, String> header : userHTTPHeaders.entrySet())
				httpResponse.setHeader(header.getKey(), header.getValue());
		}
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/** True if the play was logged already; marks it logged. */
	public boolean checkAndSetPlayLogged()
	{
		// The read and the set happen under one lock, so only the first caller ever gets false and
		// a play is logged once per session.
		synchronized (lock)
		{
			boolean ret = playLogged;
			playLogged = true;
			return ret;
		}
	}

	/**
	 * A second info under the same name replaces the first.
	 */
	public void putFileInfo(String name, HTTPStreamerFileInfo fileInfo)
	{
		synchronized (lock)
		{
			fileInfos.put(name, fileInfo);
		}
	}

	/** Puts the session's values into the log context. */
	public void updateLoggingValues()
	{
		// The values go into the calling thread's log context only, because WMSLoggerFactory keeps
		// them per thread. sessionId is put even when null; the other values only when known.
		WMSLoggerFactory.putGlobalLogValue("sessionId", sessionId);
		if (remoteAddr != null)
			WMSLoggerFactory.putGlobalLogValue("clientIP", remoteAddr);
		if (userAgent != null)
			WMSLoggerFactory.putGlobalLogValue("userAgent", userAgent);
		if (referrer != null)
			WMSLoggerFactory.putGlobalLogValue("referrer", referrer);
		if (streamName != null)
			WMSLoggerFactory.putGlobalLogValue("streamName", streamName);
	}

	/**
	 * Removes all five names on the calling thread, including any that updateLoggingValues
	 * skipped, so a reused thread carries no values from an earlier session.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue("sessionId");
		WMSLoggerFactory.removeGlobalLogValue("clientIP");
		WMSLoggerFactory.removeGlobalLogValue("userAgent");
		WMSLoggerFactory.removeGlobalLogValue("referrer");
		WMSLoggerFactory.removeGlobalLogValue("streamName");
	}
}
