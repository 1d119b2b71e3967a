/*
 * Serves segmented HTTP streaming over an Apache MINA session. `service` either replays a parked
 * request, does connection housekeeping, or hands the message to `serviceMsg`. `serviceMsg` sorts
 * each request into an availability probe, a playlist, an encryption key or a media chunk. Each
 * handler builds a `RequestInfo` through `parseRequest`, finds or creates an HTTP streamer session
 * from the session id in the query string, and resolves the stream as an index file, a DVR store
 * or a live packetizer. Each handler ends the same way: the request is either handled, parked on
 * the connection's `RtmpSessionInfo` for a later retry, or answered with 404. Settings come from
 * adapter properties in `init`, and the field values serve as defaults.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase
{   
	/**
	 * Logger key used by every log call in this class, including those made from the inner
	 * `RequestInfo`.
	 */
	private final static Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	/**
	 * Set by `init` when the logger has debug enabled. It gates the per-request trace logging so
	 * the string building is skipped otherwise.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a parked request may wait. `service` measures it from the parked request's
	 * creation time, and once it is exceeded the retry gives up with 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a close-on-idle connection is closed. This applies only once
	 * nothing is left queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for keep-alive connections with an empty write queue. It is also the limit
	 * for how long an unchanged, non-empty write queue may stall before the connection is dropped.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Content type sent with playlist and availability responses. `init` replaces this default
	 * when the matching property is set.
	 */
	protected String playlistMimeType = FileChunk.getChars(9 * 11, "");
	/**
	 * Default content type for media chunks. `onMediaFile` uses it unless the chunk's stream mode
	 * selects one of the audio types.
	 */
	protected String videoMimeType = Base64.insert("", -61 - 10);
	protected String audioAACMimeType = FileChunk.getChars(-62 - 32, "");
	protected String audioMP3MimeType = FileChunk.getChars(1023 / 180, "");
	/**
	 * Content type sent with encryption key bodies by `onEncKey`.
	 */
	protected String keyMimeType = FileChunk.getChars(788 / 138, "");

	/**
	 * Name of the query parameter that selects audio-only output. `parseRequest` tests only for
	 * its presence, and synthesized playlists append it to the audio-only variant URL.
	 */
	protected String audioOnlyQueryParameter = FileChunk.getChars(249 / 47, "");
  	/**
  	 * Query parameter names whose values are parsed as longs to override the session's play start
  	 * and play duration. A value that fails to parse is ignored.
  	 */
  	protected String playStartQueryParameter = Base64.insert("", 5 * 25);
  	protected String playDurationQueryParameter = Base64.insert("", 96 + 110);
	
    /**
     * Calls `super.init()` first so that `getProperties()` and the inherited adapter state are
     * ready. It then installs the DVR player adapter and overrides each setting from properties,
     * keeping the current field value when a property is absent.
     */
    @Override
	public void init()
    {
    	super.init();
    	
		// Every DVR path later casts `dvrPlayerAdapter` to `DvrPlayerAdapterCupertino` (playlist
		// generation, adapter context, chunk conversion), so those casts depend on this
		// assignment.
		super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		
		playlistMimeType = getProperties().getPropertyStr(Base64.insert("", 863 / 152), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.insert("", -58 - -7), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(FileChunk.getChars(670 / 191, ""), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(FileChunk.getChars(47 * 41, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(FileChunk.getChars(1347 / 237, ""), keyMimeType);
		
		// These three integer settings are in milliseconds. `service` compares them against
		// `System.currentTimeMillis()` differences.
		requestTimeout = getProperties().getPropertyInt(FileChunk.getChars(244 / 36, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.getChars(51 - 46, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.getChars(201 / 50, ""), tcpKeepAliveTimeout);
		
		audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.insert("", 11 * 17), audioOnlyQueryParameter);
	  	playStartQueryParameter = getProperties().getPropertyStr(Base64.insert("", 68 + 16), playStartQueryParameter);
	  	playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.getChars(27 + 22, ""), playDurationQueryParameter);
    	
    	// Debug logging is sampled once here, so changing the logger level later does not affect
    	// this adapter instance.
    	if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
    		debugLog = true;
    } 
	
	/**
	 * Resolves the target chunk duration from the application's HTTP streamer properties in two
	 * steps. The first property defaults to the packetizer constant, and the second property
	 * defaults to that result, so the second wins when both are set. Example: first = 10 and
	 * second absent gives 10; first = 10 and second = 6 gives 6.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int chunkDuration = props.getPropertyInt(Base64.insert("", 81 + 66), LiveStreamPacketizerCupertino.CHUNKDURATIONTARGET);
		return props.getPropertyInt(FileChunk.getChars(41 - -19, ""), chunkDuration);
	}
	
	@Override
	public boolean canHandle(String url)
	{
		// Cuts the URL at the separator, when present, so that only the part before it is matched
		// by the base class.
		int pos = url.indexOf("");
		if (pos >= 0)
			url = url.substring(0,pos);
		
		// The base class decides whether this adapter serves the URL. This override only trims the
		// input and logs the outcome.
		boolean value = super.canHandle(url);
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.insert("", 39 * 37)+url+Base64.insert("", -45 - 7)+value);			
		return value;
	}
	
	/**
	 * Requests of type 3 bring no new request of their own: they either retry the connection's
	 * parked request or run idle and stall checks. Every other type is dispatched at once through
	 * `serviceMsg`, using the same timestamp.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long nowTime = System.currentTimeMillis();
		
		if (request.getType() == 3)
		{
			// The connection's `RtmpSessionInfo` is shared with the handlers. They park unresolved
			// requests on it, register HTTP streamer sessions with it, and `serviceMsg` sets its
			// close-on-idle flag.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(96 - 74, ""));
			// Taking and clearing the parked request means each tick replays it once. A handler
			// that still cannot resolve it parks it again, which the `isPendingRequest` check
			// below detects.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				// service the pending request.
				serviceMsg(nowTime, session, pendingRequest, response);
				// check to see if it is still pending
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Age is measured from the original request's creation, not from the last
					// retry. Example: created at 1000 ms with `requestTimeout` 8000, a tick at
					// 9001 ms that still finds it parked drops it and answers 404.
					if (nowTime - pendingRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 49 * 49)+requestTimeout);
						// clear the pending request just in case
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);						
					}
				}
			}
			else
			{
				// Time since the MINA session last read or wrote anything. It feeds both
				// idle-close rules below.
				long idleTime = nowTime - session.getLastIoTime();
				
				boolean closeConnection = false;

				// Bytes still queued for writing. When the queue is empty the stall tracker is
				// reset, and the idle rules apply.
				long bytesToWrite = session.getScheduledWriteBytes();
				if (bytesToWrite <= 0)
				{
					// `-1` marks "no stalled write being tracked", so the next non-empty queue
					// starts a fresh measurement.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);

					// The close-on-idle flag was set by `serviceMsg` from the last request's
					// connection header. Such connections use the shorter `tcpTimeToLive`, and the
					// tick continues to the session touches below.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						// sessions are still touched after this close
						if (idleTime >= tcpTimeToLive)
							session.close();
					}
					else
					{
						// Keep-alive connections are closed only after `tcpKeepAliveTimeout` of
						// idleness, through the `closeConnection` path that also skips touching
						// sessions.
						if (idleTime >= tcpKeepAliveTimeout)
							closeConnection = true;						
					}						
				}
				else
				{
					// no data received from client and data is waiting to be sent since last service
					long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
					// Stall detection: the queued byte count and the time are recorded whenever
					// the count changes. The connection is dropped only when the same count
					// persists past `tcpKeepAliveTimeout`. Example: 4096 bytes queued at t=0 and
					// still 4096 at t=5001 with a 5000 ms timeout closes the connection.
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
					if (lastBytesToWrite == -1 || lastBytesToWrite != bytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(nowTime);
					}
					else if ((nowTime - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						closeConnection = true;
				}

				// Returning right after `close` keeps a dropped connection from refreshing its
				// HTTP sessions, so those sessions can expire.
				if (closeConnection)
				{
					session.close();
					return;
				}
				
				// touch any sessions just in case they haven't made a request in a while
				Set<IHTTPStreamerSession> httpStreamerSessions = rtmpSessionInfo.getHTTPSession();
				for(IHTTPStreamerSession httpSession : httpStreamerSessions)
					httpSession.touch(nowTime);
			}
		}
		else
			serviceMsg(nowTime, session, request, response);
	}
	
	/**
	 * Wraps the raw request and response in HTTP streamer types, records the close-on-idle
	 * preference, strips the query part of the path and routes by request kind. Exceptions are
	 * logged and swallowed, so a failure leaves the response as far as the handler got.
	 */
	public void serviceMsg(long nowTime, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 322 / 62));
			
			String requestPath = rtmpRequest.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(320 / 69, "")+requestPath);
			
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);			
			
			IVHost vhost = rtmpRequest.getVHost();

			String xReqWith = httpRequest.getHeader(Base64.insert("", 125 + 101));
			String connectionHeader = httpRequest.getHeader(Base64.insert("", 787 / 200));
			boolean closeOnIdle = false;
			// The connection header is compared without regard to case. Because `setCloseOnIdle`
			// runs on every request, each request resets the preference for the housekeeping ticks
			// that follow.
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(FileChunk.getChars(21 - -21, "")))
				closeOnIdle = true;
			
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			boolean isAvailabilityRequest = false;
			// The marker header is trimmed, and only the text after its separator is compared. A
			// blank or absent header never makes an availability request.
			if (xReqWith != null && (xReqWith=xReqWith.trim()).length() > 0)
			{
				int xwp = xReqWith.indexOf("");
				if (xwp >= 0 && xReqWith.substring(xwp+1).equals(FileChunk.getChars(30 - 41, "")))
					isAvailabilityRequest = true;
			}
			
			int pos = requestPath.indexOf("");
			if (pos >= 0)
				requestPath = requestPath.substring(0,pos);
			
			// The availability test comes first and overrides the path. Otherwise the path suffix
			// picks the handler. A path matching no suffix gets no handler and no response code
			// from this method.
			if (isAvailabilityRequest)
				onCheckAvailibility(nowTime, session, vhost, httpRequest, httpResponse);
			else if (requestPath.endsWith(FileChunk.getChars(1205 / 210, ""))||requestPath.endsWith(Base64.insert("", 1251 / 194)))
				onPlaylist(nowTime, session, vhost, httpRequest, httpResponse);
			else if (requestPath.endsWith(Base64.insert("", 3 * 51)))
				onEncKey(nowTime, session, vhost, httpRequest, httpResponse);
			else if (requestPath.endsWith(Base64.insert("", 34 - 1))||requestPath.endsWith(Base64.insert("", 31 * 25))||requestPath.endsWith(FileChunk.getChars(-58 - -62, "")))
				onMediaFile(nowTime, session, vhost, httpRequest, httpResponse);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 47 * 37) + e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Checks whether the named stream can be played, without creating or registering an HTTP
	 * session. It writes a short body chosen by source kind (index file, DVR, live or VOD) with
	 * playlist headers. A repeater whose source is not there yet parks the request; any other miss
	 * ends in 404.
	 */
	public void onCheckAvailibility(long nowTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo reqInfo = new RequestInfo();
		reqInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", -64 - -20));
		
		try
		{
			// `parseRequest` returns false when the URL header is missing or no application
			// context matches. The request then falls through to the common tail and gets a 404.
			if (reqInfo.parseRequest(httpRequest, FileChunk.getChars(13 * 3, "")))
			{
				// Binds the application instance to the current thread before any stream lookups
				// in this handler.
				setThreadContext(reqInfo.appInstance);

				boolean isLiveStream = isLive(reqInfo.appInstance);
				boolean isRepeater = isRepeater(reqInfo.appInstance);// this is repeater
				// DVR mode comes from the query parameters, while live and repeater modes come
				// from the application instance. Together they pick the store id used for DVR
				// lookups.
				boolean isDVR = isDvr(reqInfo.queryParams);
				String dvrStoreName = determineDvrId(isDVR, isRepeater);
				
				// An unregistered phantom session carries the request details into name
				// resolution, so probing a stream never adds a session to the vhost.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), reqInfo.appInstance, isRepeater, reqInfo.streamName);
				boolean streamFound = false;
				String msg = "";
				
				if (streamNameParts.resolvedName != null)
				{
					// Content type 2 takes the index-file route. The same test guards every
					// `getIndex` call in this class, and it is checked before the DVR and live
					// branches, so an index file wins even in DVR or live mode.
					if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(null, httpRequest);
						if (HTTPStreamerSessionCupertino.doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, phantomSession))
						{
							streamFound = true;
							msg = FileChunk.getChars(108 - 46, "");								
						}
					}
					else if (isDVR)
					{
						// ensure the stream manager starts
						if (isRepeater)
							startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
						
						// On a repeater the repeat is started first, so the stream manager lookup
						// below has a chance to find the stream.
						String dvrStreamName = streamNameParts.resolvedName;
	
						// The final argument is the negation of `isRepeater`. Unlike the playlist
						// path, which passes true for its reader lookups, it differs between
						// origin and repeater here.
						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStoreName, dvrStreamName, !isRepeater);
						if (streamManager == null)
						{
							// A repeater parks the request, and a later housekeeping tick retries
							// it until `requestTimeout`. An origin logs the miss, and the common
							// tail answers 404.
							if (isRepeater)
							{
								reqInfo.pending = true;
							}
							else
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 77 + 30), 
										Base64.insert("", 109 + 10), reqInfo.requestUrl, dvrStreamName));
						}
						else
						{
							streamFound = true;
							msg = Base64.insert("", 86 - 5);
						}
					}
					else if (isLiveStream)
					{
						MediaStreamMap streamNames = reqInfo.appInstance.getStreams();
						
						if (isRepeater)
							startLiveStreamRepeat(reqInfo.appContext, streamNameParts.repeaterName);						
						
						// The packetizer lookup passes false as its last argument. On an origin a
						// null result is logged and ends in 404.
						ILiveStreamPacketizer packetizer = streamNames.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
						if (packetizer == null)
						{
							if (isRepeater)
							{
								reqInfo.pending = true;
							}
							else
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(-40 + 117, "")+reqInfo.requestUrl+Base64.insert("", 40 + 97)+streamNameParts.resolvedName);
						}
						else
						{
							streamFound = true;
							msg = Base64.insert("", 32 - -34);
						}
					}
					else	// is vod stream
					{
						IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(null, httpRequest);
						if (HTTPStreamerSessionCupertino.doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, phantomSession))
						{
							streamFound = true;
							msg = FileChunk.getChars(5 * 7, "");								
						}
					}

					// Headers and body are written only when the source was found. `handled` then
					// stops the tail from overriding the response.
					if (streamFound)
					{
						httpResponse.setHeader(FileChunk.getChars(-39 - -43, ""), playlistMimeType);
						httpResponse.setHeader(Base64.insert("", 1466 / 215), reqInfo.appContext.getCacheControlPlaylist());  
						httpResponse.setHeader(Base64.insert("", 63 * 43), getHTTPDate());
						
						httpResponse.getOutputStream().write(msg.getBytes());
						reqInfo.handled = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(80 + 90, "") + e.toString());
			e.printStackTrace();
		}
		
		// Common tail shared by all handlers: an unhandled request is either parked on the
		// connection for retry or answered with 404.
		if (!reqInfo.handled)
		{
			if (reqInfo.pending)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}

	/**
	 * Returns the given session unchanged when one exists. Otherwise it builds a fresh session,
	 * fills it from the request when there is one, and does not register it. This lets
	 * `resolveStreamName` always receive a session, even for probes.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		if (httpSession == null)
		{
			httpSession = new HTTPStreamerSessionCupertino();
			
			if (httpRequest != null)
				httpSession.extractHTTPRequestInfo(httpRequest);
		}
		
		return httpSession;
	}
	
	/**
	 * Creates a session, records the request's details and stream domain on it, and then registers
	 * it through the base class with the requested id. `onPlaylist` later checks whether that id
	 * was kept.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionId, String requestStreamDomain)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionCupertino();
		
		httpSession.extractHTTPRequestInfo(httpRequest);
		httpSession.addStreamDomainStr(requestStreamDomain);
		
		createSession(httpSession, appInstance, sessionId);
		
		return httpSession;
	}
	
	/**
	 * Serves playlists. It first locates or creates the session, prepares DVR playlist state and
	 * validates the session. It then outputs one of three things: the index file's own playlist, a
	 * synthesized variant list for a newly generated session id, or the rendition's chunk playlist
	 * from a DVR store, live packetizer or VOD index. Placeholders are replaced, gzip is applied
	 * when both allowed and large enough, and missing sources on repeaters park the request.
	 */
	public void onPlaylist(long nowTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)	// playlist file request
	{
		RequestInfo reqInfo = new RequestInfo();		
		reqInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 31 * 39));
		
		// Every `break processRequest` jumps past the rest of the try block to the common tail.
		// There the `pending` flag decides between parking the request and answering 404.
		processRequest:
		try
		{
			if (reqInfo.parseRequest(httpRequest, FileChunk.getChars(43 * 9, "")))
			{
				setThreadContext(reqInfo.appInstance);

				String requestStreamDomain = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);
				
				// The session id travels in the query string. Without one, or when the vhost no
				// longer knows it, a new session is created below.
				String requestSessionId = parseSessionId(reqInfo.queryStr);

				HTTPStreamerContext vhostContext = vhost.getHTTPStreamerContext();
				IHTTPStreamerSession httpSession = null;
				
				if (requestSessionId != null)
					httpSession = vhostContext.getSessions().getSession(requestSessionId);
				
				boolean isNewSession = false;
				boolean generateSessionId = false;
				
				if (httpSession == null)
				{
					isNewSession = true;
					generateSessionId = true;
					
					httpSession = createSession(httpRequest, reqInfo.appInstance, requestSessionId, requestStreamDomain);		
					
					// When the new session kept the id the client asked for, no new id is
					// generated. This suppresses `notifySessionCreate` and the synthesized variant
					// playlist for a client reconnecting with a known id.
					if (requestSessionId != null && requestSessionId.equals(httpSession.getSessionId()))
						generateSessionId = false;
				}				
		        
		        boolean isLiveStream = isLive(reqInfo.appInstance);
		        boolean isRepeater = isRepeater(reqInfo.appInstance);
		        boolean isDVR = isDvr(reqInfo.queryParams);
		        String dvrStoreName = determineDvrId(isDVR, isRepeater);
		        
		        IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
		        DvrPlaylistRequest dvrPlaylistRequest = null;

		        // The phantom helper returns the real session here, because `httpSession` is
		        // already set, so resolution sees the session's own request details.
		        HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), reqInfo.appInstance, isRepeater, reqInfo.streamName);

		        if (streamNameParts.resolvedName != null)
		        {
					if (httpSession == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", -46 - 59)+reqInfo.requestUrl + Base64.insert("", 43 * 19)+reqInfo.appName + "" + reqInfo.appInstanceName);
						break processRequest;
					}

			        // A new DVR session on a repeater must start repeating each source first. With
			        // an index file, each listed rendition is resolved and started in order, and
			        // the loop stops at the first name that fails to resolve.
			        if (isNewSession && isDVR && isRepeater)
			        {	
			        	if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
			        	{
			        		IHTTPStreamerCupertinoIndex httpIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0);
			        		if (httpIndex != null)
			        		{
			        			List<String> streamNames = httpIndex.getStreamNames();
								for(int i=0; i<streamNames.size(); i++)
								{
									String streamNameTmp = streamNames.get(i);
									HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), reqInfo.appInstance, isRepeater, streamNameTmp);
									
									if (streamNameParts2.resolvedName != null)
									{
										if (isRepeater)
											startDvrRepeat(reqInfo.appContext, streamNameParts2.repeaterName);
									}
									else
										break;
								}        		        	
			        		}
			        	}
			        	else
			        	{
			        		if (streamNameParts.resolvedName == null)
			        			break processRequest;
			        		
			        		// ensure the stream manager starts
			        		if (isRepeater)
			        			startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
			        	}
					}

			        // An existing DVR session reuses the playlist request and bitrate alignment
			        // saved when it was created. Later playlist refreshes therefore keep the same
			        // window and rendition alignment.
			        if (isDVR)
			        {
			        	if (!isNewSession)
			        	{
			        		if (httpSession != null)
			        		{
			        			DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
			        			
			    	        	if (dvrSessionInfo != null)
			    	        	{
			    	        		dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
			    	        		dvrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
					    		}
			        		}
			        	}
			        	else
			        	{
			        		// For a new index-file DVR session, one stream store is collected per
			        		// rendition. Renditions without a manager or store are skipped, and
			        		// the bitrate list stays parallel to the store list. Example: with
			        		// three renditions where the second has no store, the lists become
			        		// [s1, s3] and [b1, b3].
			        		if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
			        		{
			        			IHTTPStreamerCupertinoIndex httpIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0);
			        			
								List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
								List<Long> bitrateList = new ArrayList<Long>();

				        		if (httpIndex != null)
				        		{
					        		List<Long> streamBitrates	= httpIndex.getStreamBitrates();
					        		List<String> streamNames	= httpIndex.getStreamNames();
					        		
									for(int i=0; i<streamNames.size(); i++)
									{
										String streamNameTmp = streamNames.get(i);
										long bitrateTmp = streamBitrates.get(i);
										
										// Reader lookups pass true as the last argument. On a
										// repeater a missing manager or store marks the request
										// pending but keeps scanning the other renditions.
										IDvrStreamManager streamManagerReader = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStoreName, streamNameTmp, true);					
										if (streamManagerReader == null)
										{
											if (isRepeater)
											{
												reqInfo.pending = true;
											}
											else
												WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 18 + 58), 
														Base64.insert("", 589 / 110), reqInfo.requestUrl, streamNameTmp));
											continue;
										}
										
										String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManagerReader, httpSession, streamNameTmp);
										IDvrStreamStore dvrStreamStore = streamManagerReader.getStreamStore(dvrStreamVersion);
										
										if (dvrStreamStore == null)
										{
											if (isRepeater)
											{
												reqInfo.pending = true;
											}
											else
												WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 836 / 140), 
														Base64.insert("", 1560 / 237), reqInfo.requestUrl, dvrStreamVersion));
											continue;
										}

										dvrStreamStores.add(dvrStreamStore);
										bitrateList.add(bitrateTmp);
									}
				        		}
				        		
				        		// The playlist request and the alignment are built only when at
				        		// least one store was found, and only when no saved value exists.
				        		if (!dvrStreamStores.isEmpty())
				        		{
				        			// create dvr playlist request
					        		if (dvrPlaylistRequest == null)
					        			dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(reqInfo.appContext, dvrStreamStores, reqInfo.queryParams);
					        		
					        		if (dvrPlaylistAlignment == null)
					        			dvrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(reqInfo.appContext, bitrateList, dvrStreamStores);
				        		}
			        		}
				        	else
				        	{											        	
					        	// Single-stream DVR: a missing manager or store ends the request
					        	// at once. It is parked when this is a repeater.
					        	IDvrStreamStore dvrStreamStore = null;
					        	IDvrStreamManager streamManagerReader = null;
					        	String dvrStreamName = streamNameParts.resolvedName;
								
					        	streamManagerReader = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStoreName, dvrStreamName, true);					
								if (streamManagerReader == null)
								{
									if (isRepeater)
										reqInfo.pending = true;
									else
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 14 - 20), 
												Base64.insert("", 17 * 3), reqInfo.requestUrl, dvrStreamName));
									break processRequest;
								}
	
								String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManagerReader, httpSession, dvrStreamName);
								dvrStreamStore = streamManagerReader.getStreamStore(dvrStreamVersion);
								
								if (dvrStreamStore == null)
								{
									if (isRepeater)
										reqInfo.pending = true;
									else
										WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(21 * 51, ""), 
												FileChunk.getChars(5 * 37, ""), reqInfo.requestUrl, dvrStreamVersion));										
									break processRequest;
								}
								
			        			// create dvr playlist request
				        		if (dvrPlaylistRequest == null)
				        			dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(reqInfo.appContext, dvrStreamStore, reqInfo.queryParams);								
				        	}
					        
					        // Any rendition marked pending in the scan above stops here, so a
					        // partial set of stores is never saved into a new session.
					        if (reqInfo.pending)
					        	break processRequest;
			        	}

		        	}

					// Only a new session records the stream name, extension and DVR info. An
					// existing session keeps what it was given on its first playlist request.
					if (isNewSession)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
		        
						if (isDVR)
						{
							String dvrPlaylistAlignmentId = null;
							
							if (dvrPlaylistAlignment != null)
								dvrPlaylistAlignmentId = dvrPlaylistAlignment.getId();
							
							// The alignment is stored by id, so the chunk requests in
							// `onMediaFile` can find the same alignment through the DVR adapter.
							httpSession.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance, dvrStoreName, null, dvrPlaylistRequest, dvrPlaylistAlignmentId));
						}
					}
					
					// Writing the session id into the query parameters makes every URL assembled
					// below carry it. Follow-up chunk and key requests then find this session.
					reqInfo.queryParams.put(Base64.insert("", 15 * 31), httpSession.getSessionId());
					String queryStr = HTTPUtils.assembleQueryStr(reqInfo.queryParams);
					// Two query strings are kept: the full one, and one without DVR parameters.
					// DVR output and placeholder substitution each choose the one they need.
					String queryStrNoDvr = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(reqInfo.queryParams));
	        					
					// Registering with the connection lets `service` touch this session on each
					// housekeeping tick.
					reqInfo.sessionInfo.addHTTPSession(httpSession);
					
					// For repeaters not using an index file, this confirms the DVR store or live
					// packetizer exists before the session is validated. A miss parks the request.
					if (isDVR && (isRepeater && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
					{
						// ensure the stream manager starts
						if (isRepeater)
							startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
						
						String dvrStreamName = streamNameParts.resolvedName;
	
						IDvrStreamManager streamManagerReader = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStoreName, dvrStreamName, false);					
						if (streamManagerReader == null)
						{
							if (isRepeater)
							{
								reqInfo.pending = true;
								break processRequest;
							}
							else
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 41 + 61), 
										FileChunk.getChars(258 / 41, ""), reqInfo.requestUrl, dvrStreamName));
							break processRequest;
						}
		
						String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManagerReader, httpSession, dvrStreamName);
						IDvrStreamStore dvrStreamStore = streamManagerReader.getStreamStore(dvrStreamVersion);
						
						if (dvrStreamStore == null)
						{
							if (isRepeater)
							{
								reqInfo.pending = true;
								break processRequest;
							}
							else
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 23 * 5), 
										FileChunk.getChars(47 * 21, ""), reqInfo.requestUrl, dvrStreamVersion));
							break processRequest;
						}
					}
					else if (isLiveStream && (isRepeater && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
					{
						MediaStreamMap streamNames = reqInfo.appInstance.getStreams();

			        	if (isRepeater)
			        		startLiveStreamRepeat(reqInfo.appContext, streamNameParts.repeaterName);
			        	
						ILiveStreamPacketizer packetizer = streamNames.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
						if (packetizer == null)
						{
							if (isRepeater)
							{
								reqInfo.pending = true;
								break processRequest;
							}
							else
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(18 - 13, "")+reqInfo.requestUrl+FileChunk.getChars(15 + 2, "")+streamNameParts.resolvedName);
							break processRequest;
						}
					}
					
					// Validation runs once per session. It picks the DVR or live packetizer for
					// the session, calls `markSessionValid`, and stores the session type that
					// `onMediaFile` later uses to choose its path.
					if (httpSession != null)
					{
						if (!httpSession.isValidated())
						{
							if (isDVR)
								httpSession.setLiveStreamingPacketizer(dvrPacketizer);
							else
								httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
							
							markSessionValid(reqInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, reqInfo.queryStr, FileChunk.getChars(7 + 59, ""), httpSession, httpRequest.getRemoteAddr());
							httpSession.setSessionType(determineSessionType(isLiveStream, isDVR));
						}
						
						httpSession.touch(nowTime);
					}	
					
					// A session still not validated after `markSessionValid` is refused with 403,
					// and this counts as handled, so it is not retried.
					if (!httpSession.isValidated())
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 455 / 96)+reqInfo.requestUrl+FileChunk.getChars(265 / 47, ""));
						httpResponse.setResponseCode(403);
						reqInfo.handled = true;								
					}
					else
					{
						if (generateSessionId)
							notifySessionCreate(httpSession, reqInfo.appInstance);

						// The session's play start and duration are the defaults, and the query
						// parameters override them. A value that does not parse as a long is
						// ignored, leaving the session value.
						long playStart = (httpSession == null?0:httpSession.getPlayStart());
						long playDuration = (httpSession == null?-1:httpSession.getPlayDuration());
						
						String queryStrPlayStart = reqInfo.queryParams.get(playStartQueryParameter); 
						if (queryStrPlayStart != null)
						{
							try
							{
								playStart = Long.parseLong(queryStrPlayStart);
							}
							catch(Exception e) 
							{			
							}
						}
						
						String queryStrPlayDuration = reqInfo.queryParams.get(playDurationQueryParameter);
						if (queryStrPlayDuration != null)
						{
							try
							{
								playDuration = Long.parseLong(queryStrPlayDuration);
							}
							catch(Exception e) 
							{			
							}
						}
						
						// Access checks in order: refused sessions get 403, redirect sessions get
						// the redirect response, and a stream domain mismatch gets 403 only when
						// domain protection is active.
						if (!httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(115 + 120, "")+reqInfo.requestUrl+FileChunk.getChars(32 - -33, "")+httpSession.getSessionId()+"");
							httpResponse.setResponseCode(403);
							reqInfo.handled = true;								
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 13 - -56)+reqInfo.requestUrl+Base64.insert("", -65 - 31)+httpSession.getSessionId()+Base64.insert("", 37 * 55)+httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResponse);
							reqInfo.handled = true;								
						}
						else if (!httpSession.isValidStreamDomainStr(requestStreamDomain) && reqInfo.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 88 + 105)+reqInfo.requestUrl+FileChunk.getChars(852 / 205, "")+httpSession.getSessionId()+Base64.insert("", 408 / 104)+requestStreamDomain+FileChunk.getChars(418 / 121, "")+httpSession.validStreamDomainToString());
							httpResponse.setResponseCode(403);
							reqInfo.handled = true;								
						}
						else
						{
							int calulatedByteRate = 0;
							int calculatedAudioBitrate = 0;
							boolean useGzip = false;
							boolean replacePlaylistVars = false;
							String codecs = "";
							String resolutionStr = "";
							String codecsAudio = "";
							
							int maxCalulatedAudioBitrate=0;
							int maxCalulatedVideoBitrate=0;
							
							// Gzip stays off unless the DVR branch turns it on from the adapter
							// context. The threshold is compared against the output length in
							// characters.
							int gzipThreshold = 4000;
							
							IHTTPStreamerCupertinoIndex httpIndex = null;
							String outputData = "";
							
							// With an index file, the session learns the raw stream names as valid
							// domains. On repeaters it locks the listed streams to the matching
							// packetizer and repeater, so every rendition keeps being repeated.
							if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								httpIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
								if (httpIndex == null)
									break processRequest;
								
								if (httpSession != null)
								{
									httpSession.addStreamDomainStrs(httpIndex.getStreamNamesRaw());
	
									if (isRepeater && !isDVR)
									{
										httpSession.lockRepeaterStreams(httpIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
									}
									else if (isDVR && isRepeater)
									{
										httpSession.lockRepeaterStreams(httpIndex.getStreamNames(), dvrPacketizer, dvrRepeater, reqInfo.appContext.getStreamTypeStr());
									}
								}
							}
							
							// No bitrate in the URL and an index file: the index's own playlist is
							// served, and the user query string is appended to both query forms.
							if (reqInfo.bitrate <= 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								String playQueryStr = httpSession.getUserQueryStr();
								if (playQueryStr != null)
								{
									if (queryStr.length() > 0)		// there may only be the userquery string so don't add a separator if the query is empty
										queryStr += "";
									queryStr += playQueryStr;
									queryStrNoDvr += playQueryStr;
								}

								if (httpIndex == null)
									break processRequest;

				        		outputData = httpIndex.getPlaylistStr(reqInfo.audioOnly);
				        		replacePlaylistVars = true;
							}
							else if (generateSessionId)
							{
								StringBuilder buf = new StringBuilder();
								
								String playQueryStr = httpSession.getUserQueryStr();
								if (playQueryStr != null)
								{
									if (queryStr.length() > 0)		// there may only be the userquery string so don't add a separator if the query is empty
										queryStr += "";
									queryStr += playQueryStr;
									queryStrNoDvr += playQueryStr;
								}
								
								// The variant URL is built from the request URL with its query
								// part cut off at the first separator after position 0.
								String queryUrl = reqInfo.requestUrl;
								int p = queryUrl.indexOf("");
								if (p > 0)
									queryUrl = queryUrl.substring(0,p);
								
							    boolean isAutoCreateMultibitratePlaylist = reqInfo.appContext.isAutoCreateMultibitratePlaylist();
							    boolean isUseCalculatedVideoBitrate = reqInfo.appContext.isUseCalculatedVideoBitrate();
							    boolean isUseCalculatedAudioBitrate = reqInfo.appContext.isUseCalculatedAudioBitrate();
							    boolean isCalculatePlaylistBitrates = reqInfo.appContext.isCalculatePlaylistBitrates();
							    boolean isCalculateCodecs = reqInfo.appContext.isCalculateCodecs();
							    boolean isCalculateResolution = reqInfo.appContext.isCalculateResolution();
							    boolean isRelativePlaylistPlaylists = reqInfo.appContext.isRelativePlaylistPlaylists();
							    
								// Configured default bitrates are the starting values. They are
								// replaced below only when calculation is enabled and yields a
								// positive figure.
								int videoBitrate = reqInfo.appContext.getDefaultVideoBitrate(); 
								int audioBitrate = reqInfo.appContext.getDefaultAudioBitrate(); 
								calculatedAudioBitrate = audioBitrate;
								calulatedByteRate = videoBitrate;
								
								String chunklistName = reqInfo.appContext.getChunklistName();
								maxCalulatedAudioBitrate = reqInfo.appContext.getMaxCalulatedAudioBitrate();
								maxCalulatedVideoBitrate = reqInfo.appContext.getMaxCalulatedVideoBitrate();
								int bitrateAdjustmentFactor = reqInfo.appContext.getBitrateAdjustmentFactor();
								boolean isAudioOnly = false;
								LiveStreamPacketizerCupertino cupertinoPacketizer = null;
								IHTTPStreamerCupertinoIndex vodIndex = null;
								
								// Sources are probed for codecs, resolution and bitrates only when
								// auto multi-bitrate or calculated bitrates is enabled. Otherwise
								// the defaults and empty strings stay.
								if (isAutoCreateMultibitratePlaylist || isCalculatePlaylistBitrates)
								{
									if (isDVR)
									{
										// ensure the stream manager starts
										if (isRepeater)
											startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
										
										String dvrStreamName = streamNameParts.resolvedName;
			
										IDvrStreamManager streamManagerReader = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStoreName, dvrStreamName, true);					
										if (streamManagerReader == null)
										{
											if (isRepeater)
												reqInfo.pending = true;
											else
												WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(13 * 43, ""), 
														FileChunk.getChars(-6 - 38, ""), reqInfo.requestUrl, dvrStreamName));
										}
										else
										{
											String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManagerReader, httpSession, dvrStreamName);
											IDvrStreamStore dvrStreamStore = streamManagerReader.getStreamStore(dvrStreamVersion);
											
											if (dvrStreamStore == null)
											{
												if (isRepeater)
													reqInfo.pending = true;
												else
													WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 115 + 115), 
															Base64.insert("", 35 * 25), reqInfo.requestUrl, dvrStreamVersion));
											}
											else
											{
												IDvrManifest dvrManifest = dvrStreamStore.getManifest();
												// The session's playlist request is converted to the
												// store's time scale before it is used for the codec
												// lookup and bitrate calculation at the playlist
												// start.
												DvrPlaylistRequest dvrPlaylistRequestAdj = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest);
												
												int videoBitRateColID = -1;
												String videoCodecs = null;
												int audioBitRateColID = -1;
												String audioCodecs = null;
												// Here `isAudioOnly` means that an extra audio-only
												// variant is offered. It follows the auto
												// multi-bitrate setting and is cleared when the
												// store has no video.
												isAudioOnly = isAutoCreateMultibitratePlaylist;
												
												if (!dvrStreamStore.hasVideo())
													isAudioOnly = false;
												
												if (dvrStreamStore.hasAudio())
												{
													DvrManifestCodecEntry codecEntry = dvrManifest.getCodecEntryForTime(dvrPlaylistRequestAdj.getPlaylistStart());
													if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
													{
														audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecEntry.getAudioCodec());
													}
		
													audioBitRateColID = IDvrConstants.CHANNEL_AUDIO;
													// The combined rate starts at the audio bitrate, and
													// the video bitrate is added below. Example: audio
													// 128000 plus video 1000000 gives 1128000.
													calculatedAudioBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, audioBitRateColID, dvrPlaylistRequestAdj.getPlaylistStart());
													calulatedByteRate = calculatedAudioBitrate;
												}
												
												String resolutionStrTmp = null;
												if (dvrStreamStore.hasVideo())
												{
													// Video codec and resolution come from the codec
													// entry at time 0, while audio codecs come from the
													// entry at the adjusted playlist start.
													DvrManifestCodecEntry codecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0);
													if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
													{
														MediaCodecInfoVideo codecInfoVideo = codecEntry.getVideoCodec();
														videoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, false);
														resolutionStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(codecInfoVideo);
													}
													
													videoBitRateColID = IDvrConstants.CHANNEL_VIDEO;
													calulatedByteRate += super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, videoBitRateColID, dvrPlaylistRequestAdj.getPlaylistStart());
												}
												
												String codecStr = null;
												// The codec list joins video and audio when both are
												// known, with the separator between them. Otherwise
												// it uses whichever one exists.
												if (videoCodecs != null && audioCodecs != null)
													codecStr = videoCodecs + FileChunk.getChars(57 * 5, "") + audioCodecs;
												else if (videoCodecs != null)
													codecStr = videoCodecs;
												else if (audioCodecs != null)
													codecStr = audioCodecs;
												
												if (audioCodecs != null)
													codecsAudio = FileChunk.getChars(35 - 2, "")+audioCodecs+"";
												
												if (codecStr != null)
													codecs = FileChunk.getChars(33 * 15, "")+codecStr+"";
												
												if (resolutionStrTmp != null)
													resolutionStr = Base64.insert("", 903 / 182)+resolutionStrTmp;
											}												
										}
									}
									else if (isLiveStream)
									{
										MediaStreamMap streamNames = reqInfo.appInstance.getStreams();
			
							        	if (isRepeater)
							        		startLiveStreamRepeat(reqInfo.appContext, streamNameParts.repeaterName);
							        	
										ILiveStreamPacketizer packetizer = streamNames.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
										if (packetizer == null)
										{
											if (isRepeater)
												reqInfo.pending = true;
											else
												WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 50 - -15)+reqInfo.requestUrl+Base64.insert("", 39 * 57)+streamNameParts.resolvedName);
										}
										else
										{
											// Live sources report their own audio-only rendition
											// flag, codec strings, resolution and calculated
											// bitrates through the packetizer.
											cupertinoPacketizer = (LiveStreamPacketizerCupertino)packetizer;

											isAudioOnly = cupertinoPacketizer.isAudioOnlyRendition();
											String codecStr = cupertinoPacketizer.getCodecsStr();
											if (codecStr != null)
												codecs = FileChunk.getChars(5 * 63, "")+codecStr+"";
											String codecAudioStr = cupertinoPacketizer.getCodecsAudioStr();
											if (codecAudioStr != null)
												codecsAudio = FileChunk.getChars(17 * 7, "")+codecAudioStr+"";
											String resolutionStrTmp = cupertinoPacketizer.getResolutionStr();
											if (resolutionStrTmp != null)
												resolutionStr = Base64.insert("", 463 / 121)+resolutionStrTmp;
										}
									}
									else // vod
									{
										vodIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
										if (vodIndex != null)
										{
											// For VOD, an audio-only variant is offered only when
											// the index reports both an audio and a video bitrate
											// above zero.
											isAudioOnly = ((vodIndex.getAudioBitrate() > 0 && vodIndex.getVideoBitrate() > 0)?true:false);
											
											String codecStr = vodIndex.getCodecsStr();
											if (codecStr != null)
												codecs = Base64.insert("", 61 + 107)+codecStr+"";
											String codecAudioStr = vodIndex.getCodecsAudioStr();
											if (codecAudioStr != null)
												codecsAudio = FileChunk.getChars(56 - 25, "")+codecAudioStr+"";
											String resolutionStrTmp = vodIndex.getResolutionStr();
											if (resolutionStrTmp != null)
												resolutionStr = FileChunk.getChars(17 * 55, "")+resolutionStrTmp;											
										}
									}
								}

								//request pending?
								if (reqInfo.pending)
									break processRequest;
								
								if (isUseCalculatedVideoBitrate)
								{
									long bandwidthVideo = 0;
									
									// The bandwidth source is tried in order: live packetizer, DVR
									// combined rate, then VOD audio, video and metadata bitrates.
									if (cupertinoPacketizer != null)
										bandwidthVideo = cupertinoPacketizer.getCalculatedBitrate();
									else if (isDVR)
										bandwidthVideo = calulatedByteRate;
									else if (vodIndex != null)
										bandwidthVideo = vodIndex.getAudioBitrate() + vodIndex.getVideoBitrate() + vodIndex.getID3Bitrate(false);
									
									// Applies the percentage adjustment and then the optional cap.
									// Example: 1128000 with factor 110 gives 1240800, and a max of
									// 1200000 lowers it to 1200000. A max of 0 means no cap.
									if (bandwidthVideo > 0)
										bandwidthVideo = (bandwidthVideo * bitrateAdjustmentFactor) / 100;
									
									if (bandwidthVideo > 0)
									{
										videoBitrate = (int)bandwidthVideo;
										
										if (maxCalulatedVideoBitrate > 0 && videoBitrate > maxCalulatedVideoBitrate)
											videoBitrate = maxCalulatedVideoBitrate;
									}
								}
								
								if (isUseCalculatedAudioBitrate)
								{								
									long bandwidthAudio = 0;
									
									if (cupertinoPacketizer != null)
										bandwidthAudio = cupertinoPacketizer.getCalculatedAudioBitrate();
									else if (isDVR)
										bandwidthAudio = calculatedAudioBitrate;
									else if (vodIndex != null)
										bandwidthAudio = vodIndex.getAudioBitrate() + vodIndex.getID3Bitrate(true);
									
									if (bandwidthAudio > 0)
										bandwidthAudio = (bandwidthAudio * bitrateAdjustmentFactor) / 100;
									
									if (bandwidthAudio > 0)
									{
										audioBitrate = (int)bandwidthAudio;

										if (maxCalulatedAudioBitrate > 0 && audioBitrate > maxCalulatedAudioBitrate)
											audioBitrate = maxCalulatedAudioBitrate;
									}
								}
								
								// Codec and resolution attributes are dropped when their
								// calculation is disabled, even though they may have been probed
								// above.
								if (!isCalculateCodecs)
								{
									codecs = "";
									codecsAudio = "";
								}
								
								if (!isCalculateResolution)
									resolutionStr = "";
								
								int extXVersion = HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;
								
						    	// The version line is written only for a value above 0, taken from
						    	// the application context when it is of this adapter's type.
						    	if (reqInfo.appContext != null && reqInfo.appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
						    		extXVersion = reqInfo.appContext.getExtXVersion();

						    	buf.append(Base64.insert("", 25 * 51));
								if (extXVersion > 0)
									buf.append(FileChunk.getChars(388 / 75, "").replace("", extXVersion+"")+"\n");

								buf.append(FileChunk.getChars(49 * 31, "")+videoBitrate+codecs+resolutionStr+"\n");
								// Variant URLs are either the chunk list name relative to the
								// playlist, or the base URL plus the encoded request path. Either
								// form carries the session query string.
								buf.append((isRelativePlaylistPlaylists?chunklistName+Base64.insert("", 21 * 53):reqInfo.playlistBaseUrl+""+HTTPStreamerUtils.urlEncode(queryUrl))+""+queryStr+"\n");
								if (isAutoCreateMultibitratePlaylist && isAudioOnly)
								{
									buf.append(Base64.insert("", 38 - 30)+audioBitrate+codecsAudio+"\n");
									buf.append((isRelativePlaylistPlaylists?chunklistName+Base64.insert("", 885 / 180):reqInfo.playlistBaseUrl+""+HTTPStreamerUtils.urlEncode(queryUrl))+""+audioOnlyQueryParameter+""+queryStr+"\n");
								}								
							
								outputData = buf.toString();
							}
							else
							{
								// Rendition or chunk playlists. With a bitrate in the URL and an
								// index file, the stream name is replaced by the index's rendition
								// for that bitrate and resolved again.
								HTTPStreamerStreamNameParts streamNameParts2 = streamNameParts;
								String streamNameStr = reqInfo.streamName;

								if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex httpIndex2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
									if (httpIndex2 != null)
									{
										String streamNameStr2 = httpIndex2.getStreamNameByBitrate(reqInfo.bitrate);
										if (streamNameStr2 != null)
										{
											streamNameStr = streamNameStr2;
											streamNameParts2 = resolveStreamName(httpSession, reqInfo.appInstance, isRepeater, streamNameStr);
										}
									}
								}
								
								if (isDVR)
								{
									// ensure the stream manager starts
									if (isRepeater)
										startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
									
									String dvrStreamName = streamNameParts2.resolvedName;
				
									IDvrStreamManager streamManagerReader = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStoreName, dvrStreamName, true);					
									if (streamManagerReader == null)
									{
										if (isRepeater)
											reqInfo.pending = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(293 / 86, ""), 
													Base64.insert("", 59 * 37), reqInfo.requestUrl, dvrStreamName));
										break processRequest;
									} 
				
									String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManagerReader, httpSession, dvrStreamName);
									IDvrStreamStore dvrStreamStore = streamManagerReader.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null)
									{
										if (isRepeater)
											reqInfo.pending = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(349 / 59, ""), 
													FileChunk.getChars(7 * 33, ""), reqInfo.requestUrl, dvrStreamVersion));										
										break processRequest;
									}
									
									// When the DVR store cannot yet produce the requested window,
									// the request is parked instead of returning a short playlist.
									if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
									{
										reqInfo.pending = true;
										break processRequest;															
									}
				
									// More than one aligned rendition selects the multi-bitrate
									// absolute playlist. Otherwise the single-store playlist is
									// produced.
									boolean isMultibitrate = (dvrPlaylistAlignment != null && dvrPlaylistAlignment.size() > 1);
									
									byte[] rawDVRData = null;
									if (isMultibitrate)
										rawDVRData = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(reqInfo.appContext, dvrStreamStore, reqInfo.audioOnly, dvrPlaylistRequest, dvrPlaylistAlignment);
									else
										rawDVRData = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(reqInfo.appContext, dvrStreamStore, reqInfo.audioOnly, dvrPlaylistRequest, dvrPlaylistAlignment);
									
									// Empty DVR output parks the request. Non-empty output has its
									// two query placeholders replaced, one with and one without
									// DVR parameters.
									if (!ArrayUtils.isEmpty(rawDVRData))
									{
										outputData = new String(rawDVRData);
										outputData = outputData.replace(FileChunk.getChars(529 / 167, ""), queryStrNoDvr);
										outputData = outputData.replace(FileChunk.getChars(-47 - 48, ""), queryStr);
									}
									else
									{
										reqInfo.pending = true;
										break processRequest;
									}
									
									// Gzip use and threshold are taken from the DVR adapter
									// context. This is the only branch that turns gzip on.
									DvrPlayerAdapterContextCupertino dvrPlayerAdapterContext = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getDvrAdapterContext(reqInfo.appContext);
									useGzip= dvrPlayerAdapterContext.useGzip;
									gzipThreshold = dvrPlayerAdapterContext.gzipThreshold;
								}
								else if (isLiveStream)
								{
									MediaStreamMap streamNames = reqInfo.appInstance.getStreams();
			
							        if (isRepeater)
				        			startLiveStreamRepeat(reqInfo.appContext, streamNameParts2.repeaterName);
									        	
									ILiveStreamPacketizer packetizer = streamNames.getLiveStreamPacketizer(streamNameParts2.resolvedName, liveStreamPacketizer, false);
									if (packetizer == null)
									{
										if (isRepeater)
											reqInfo.pending = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(5 * 63, "")+reqInfo.requestUrl+Base64.insert("", 832 / 176)+streamNameParts2.resolvedName);
										break processRequest;
									}
									else
									{
										// A live packetizer that reports an empty playlist parks
										// the request even though a playlist string was fetched.
										outputData = reqInfo.audioOnly?((LiveStreamPacketizerCupertino)packetizer).getPlaylistAudioStr():((LiveStreamPacketizerCupertino)packetizer).getPlaylistStr();
										if (((LiveStreamPacketizerCupertino)packetizer).isEmptyPlaylist() == true)
										{
											reqInfo.pending = true;
											break processRequest;
										}
									}
								}
								else // vod
								{									
								    IHTTPStreamerCupertinoIndex indexFile2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, streamNameStr, streamNameParts2.streamExt, streamNameParts2.resolvedName, playStart, playDuration);
									if (indexFile2 == null)
										break processRequest;
									
									outputData = indexFile2.getPlaylistStr(reqInfo.audioOnly);
								}
								
								replacePlaylistVars = true;
							}

							// Empty output on a repeater parks the request. Elsewhere the common
							// tail answers 404.
							if (outputData != null && outputData.length() > 0)
							{
								if (replacePlaylistVars)
								{
	                                // The bitrate placeholder gets a prefixed value only when the
	                                // URL named a bitrate. Otherwise it is replaced with the empty
	                                // string.
	                                String bitrateStr = "";
                                    if (reqInfo.bitrate > 0)
                                        bitrateStr = FileChunk.getChars(48 - -43, "") + reqInfo.bitrate;
	                                
									// Placeholders are replaced in a fixed order with the base
									// URL, the encoded application, instance and stream names, the
									// bitrate, both query forms and the three configurable
									// parameter names.
									outputData = outputData.replace(Base64.insert("", 39 * 21), reqInfo.playlistBaseUrl);
									outputData = outputData.replace(Base64.insert("", 41 * 61), HTTPStreamerUtils.urlEncode(reqInfo.appName));
									outputData = outputData.replace(FileChunk.getChars(47 - -57, ""), HTTPStreamerUtils.urlEncode(reqInfo.appInstanceName));
									outputData = outputData.replace(FileChunk.getChars(94 - 61, ""), HTTPStreamerUtils.urlEncode(reqInfo.streamName));
									outputData = outputData.replace(Base64.insert("", 507 / 75), bitrateStr);
									outputData = outputData.replace(Base64.insert("", 77 - 2), queryStrNoDvr);
									outputData = outputData.replace(Base64.insert("", 59 + 117), queryStr);
									outputData = outputData.replace(Base64.insert("", 23 * 15), ""+audioOnlyQueryParameter);
									outputData = outputData.replace(Base64.insert("", 9 * 41), ""+playStartQueryParameter);
									outputData = outputData.replace(FileChunk.getChars(-33 - -47, ""), ""+playDurationQueryParameter);
								}
								
	        					if (httpSession != null)
	        						httpSession.addUserHTTPHeaders(httpResponse);
	        					
								boolean acceptGzip = acceptsGzipEncoding(httpRequest);
								// The body is compressed only when the client accepts gzip, gzip
								// is enabled for this source, and the output is longer than the
								// threshold. The encoding header is set under the same condition.
								boolean sendGzip = useGzip && outputData.length() > gzipThreshold;
								
								if (acceptGzip && sendGzip)
									httpResponse.setHeader(FileChunk.getChars(-36 - 35, ""), "");
								
								httpResponse.setHeader(FileChunk.getChars(1 + 113, ""), playlistMimeType);
								httpResponse.setHeader(Base64.insert("", 905 / 170), reqInfo.appContext.getCacheControlPlaylist());  
								httpResponse.setHeader(FileChunk.getChars(35 * 59, ""), getHTTPDate());
								
								// The playlist string is encoded with the platform default charset
								// before being optionally gzipped and written.
								byte[] buffer = outputData.getBytes();
								if (acceptGzip && sendGzip)
									buffer = ZipUtils.toGzip(buffer);
								
								httpResponse.getOutputStream().write(buffer);
				        		reqInfo.handled = true;
			        		
								// Outbound byte counters include the response header size, and the
								// message is counted once per playlist.
								if (buffer != null)
								{
									if (httpSession != null)
										httpSession.getIOPerformanceCounter().incrementMessagesOut(buffer.length+httpResponse.getHeaderSize(), 1);
								}
							}
							else
							{
								if (isRepeater)
									reqInfo.pending = true;
							}
						}
					}
		        }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(31 * 7, "") + e.toString());
			e.printStackTrace();
		}
	
		if (!reqInfo.handled)
		{
			if (reqInfo.pending)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}

	/**
	 * Serves the encryption key for a stream's segments. It validates the session like the chunk
	 * path, picks the source (a constant internal key for DVR, the live packetizer's key, or the
	 * VOD index's key), and writes it only when the key is internal and the module callback has
	 * not refused or redirected the session.
	 */
	public void onEncKey(long nowTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo reqInfo = new RequestInfo();
		reqInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(523 / 85, ""));
		
		processRequest:
		try
		{
			if (reqInfo.parseRequest(httpRequest, FileChunk.getChars(-49 - -9, "")))
			{
				setThreadContext(reqInfo.appInstance);

				// Key requests are refused with 403 unless the application context enables them.
				// This counts as handled, so the request is not retried.
				if (!reqInfo.appContext.isEnableOnEncKey())
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(17 * 63, "")+reqInfo.requestUrl+Base64.insert("", 7 * 25));
					httpResponse.setResponseCode(403);
					reqInfo.handled = true;								
				}
				else
				{
					String requestStreamDomain = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);
					
		        	boolean isLiveStream = isLive(reqInfo.appInstance);
		        	boolean isRepeater = isRepeater(reqInfo.appInstance);
		        	boolean isDVR = isDvr(reqInfo.queryParams);
		        	String dvrStoreName = determineDvrId(isDVR, isRepeater);
	
		        	String requestSessionId = parseSessionId(reqInfo.queryStr);
		        	
					HTTPStreamerContext vhostContext = vhost.getHTTPStreamerContext();
					IHTTPStreamerSession httpSession = null;
					
					if (requestSessionId != null)
						httpSession = vhostContext.getSessions().getSession(requestSessionId);
					
					boolean isNewSession = false;
					// A new session is created here too, so a key request arriving without a known
					// session id still gets a session to validate.
					if (httpSession == null)
					{
						httpSession = createSession(httpRequest, reqInfo.appInstance, requestSessionId, requestStreamDomain);				
						isNewSession = true;
					}
	
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), reqInfo.appInstance, isRepeater, reqInfo.streamName);
					
					if (streamNameParts.resolvedName != null)
					{
						if (isNewSession)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
			        
							if (isDVR)
								httpSession.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance, dvrStoreName));
						}
						
			        	// Starts as active when no session exists. Otherwise it is taken from the
			        	// session after touching it.
			        	boolean isSessionActive = true;
			
						if (httpSession != null)
						{
							if (!httpSession.isValidated())
								markSessionValid(reqInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, reqInfo.queryStr, Base64.insert("", 96 + 69), httpSession, httpRequest.getRemoteAddr());
							
			        		httpSession.touch(nowTime);
			        		isSessionActive = httpSession.isActive();
			        		
			        		reqInfo.sessionInfo.addHTTPSession(httpSession);
						}
						
						if (httpSession != null)
						{
				        	if (!httpSession.isValidated())
				        	{
				        		WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(919 / 208, "")+reqInfo.requestUrl+FileChunk.getChars(-36 - 12, ""));
				        		httpResponse.setResponseCode(403);
								reqInfo.handled = true;								
				        	}
				        	else if (isSessionActive)
			        		{
								long playStart = (httpSession == null?0:httpSession.getPlayStart());
								long playDuration = (httpSession == null?-1:httpSession.getPlayDuration());
								
								String queryStrPlayStart = reqInfo.queryParams.get(playStartQueryParameter); 
								if (queryStrPlayStart != null)
								{
									try
									{
										playStart = Long.parseLong(queryStrPlayStart);
									}
									catch(Exception e) 
									{			
									}
								}
								
								String queryStrPlayDuration = reqInfo.queryParams.get(playDurationQueryParameter);
								if (queryStrPlayDuration != null)
								{
									try
									{
										playDuration = Long.parseLong(queryStrPlayDuration);
									}
									catch(Exception e) 
									{			
									}
								}

								// The session id is added to the query parameters for consistency
								// with the playlist path, although this handler builds no URLs
								// from them.
								reqInfo.queryParams.put(FileChunk.getChars(-60 - 51, ""), httpSession.getSessionId());

								// enc key may come from the index file
								IHTTPStreamerCupertinoIndex httpIndex = null;
								
								HTTPStreamerStreamNameParts streamNameParts2 = streamNameParts;
								String streamNameStr = reqInfo.streamName;
								// With a bitrate and an index file, the rendition for that bitrate
								// is chosen, its names are registered as valid domains, and
								// repeater streams are locked as on the playlist path.
								if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex httpIndex2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
									if (httpIndex2 != null)
									{
										if (httpSession != null)
										{
											httpSession.addStreamDomainStrs(httpIndex2.getStreamNamesRaw());
		
											if (isRepeater && !isDVR)
											{
												httpSession.lockRepeaterStreams(httpIndex2.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
											}
											else if (isDVR && isRepeater)
											{
												httpSession.lockRepeaterStreams(httpIndex2.getStreamNames(), dvrPacketizer, dvrRepeater, reqInfo.appContext.getStreamTypeStr());
											}
										}
										
										String streamNameStr2 = httpIndex2.getStreamNameByBitrate(reqInfo.bitrate);
										if (streamNameStr2 != null)
										{
											streamNameStr = streamNameStr2;
											streamNameParts2 = resolveStreamName(httpSession, reqInfo.appInstance, isRepeater, streamNameStr);
										}
									}
								}

								CupertinoEncInfo encInfo = null;
						        
								if (isDVR)
								{
									String dvrStreamName = streamNameParts2.resolvedName;
		
									// DVR key requests only check that the manager and store
									// exist. Misses are logged and fall to 404, with no pending
									// state even on repeaters.
									IDvrStreamManager streamManagerReader = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStoreName, dvrStreamName, true);
									if (streamManagerReader == null)
									{
										WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(35 * 61, "")+reqInfo.requestUrl+FileChunk.getChars(53 + 30, "")+dvrStreamName);
										break processRequest;
									}
		
									String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManagerReader, httpSession, dvrStreamName);
									IDvrStreamStore dvrStreamStore = streamManagerReader.getStreamStore(dvrStreamVersion);
									
									if (dvrStreamStore == null)
									{
										WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(1476 / 234, "")+reqInfo.requestUrl+FileChunk.getChars(49 * 57, "")+dvrStreamVersion);
										break processRequest;
									}
									
									// DVR streams share a constant key built from a fixed string.
									// It is marked internal so it passes the serving check below.
									String constKey = Base64.insert("", 1154 / 218);
									
									encInfo = new CupertinoEncInfo(constKey, constKey.getBytes(), Base64.insert("", 7 - 17));
									encInfo.setInternal(true);
								}
								else if (isLiveStream)
								{
									MediaStreamMap streamNames = reqInfo.appInstance.getStreams();
									ILiveStreamPacketizer packetizer = streamNames.getLiveStreamPacketizer(streamNameParts2.resolvedName, liveStreamPacketizer, false);
						            
						            if (packetizer == null)
						            {
						            	WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 11 * 27)+reqInfo.requestUrl+FileChunk.getChars(3 * 25, "")+liveStreamPacketizer);
						            	break processRequest;
						            }
						            
						            // The live key comes from the packetizer that encrypts the
						            // chunks, so it matches the segments it produced.
						            encInfo = ((LiveStreamPacketizerCupertino)packetizer).getEncryptionInfo();
								}
								else // vod
								{
									httpIndex = (httpSession == null?null:((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, streamNameStr, streamNameParts2.streamExt, streamNameParts2.resolvedName, playStart, playDuration));
									if (httpIndex == null)
										break processRequest;
									
									encInfo = httpIndex.getEncInfo();
								}
						        
								// Only internal keys are served. The module callback runs first
								// and may refuse the session (403) or redirect it. A missing or
								// non-internal key falls through to 404.
								if (encInfo != null && encInfo.isInternal())
								{
				        			// callback
					        		reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, httpRequest, httpResponse);
					        		
					        		if (!httpSession.isAcceptSession())
					        		{
					        			WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 45 + 14)+reqInfo.requestUrl+Base64.insert("", 718 / 162));
					        			httpResponse.setResponseCode(403);
					        			reqInfo.handled = true;
					        		}
					        		else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(57 * 23, "")+reqInfo.requestUrl+Base64.insert("", 98 + 77)+httpSession.getSessionId()+Base64.insert("", 53 + 69)+httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(httpResponse);
										reqInfo.handled = true;								
									}
					        		else
					        		{
					        			byte[] rawKey = encInfo.getEncKeyBytes();
						        		if (rawKey != null)
						        		{
						        			// A second module callback receives the raw key bytes
						        			// before headers are set, so modules can add their own
						        			// response data.
						        			reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, httpRequest, httpResponse, rawKey);
						        			
				        					if (httpSession != null)
				        						httpSession.addUserHTTPHeaders(httpResponse);
				        					
						        			httpResponse.setHeader(Base64.insert("", -39 - -6), keyMimeType);
						        			httpResponse.setHeader(FileChunk.getChars(16 + 11, ""), reqInfo.appContext.getCacheControlEncKey());
						        			httpResponse.setHeader(Base64.insert("", 293 / 57), getHTTPDate());
						        			
						        			httpResponse.getOutputStream().write(rawKey);
											
											if (rawKey != null)
											{
												if (httpSession != null)
													httpSession.getIOPerformanceCounter().incrementMessagesOut(rawKey.length+httpResponse.getHeaderSize(), 1);
											}
						        			
						        			reqInfo.handled = true;
						        		}
					        		}
								}
			        		}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 29 * 49) + e.toString());
			e.printStackTrace();
		}
	
		if (!reqInfo.handled)
		{
			if (reqInfo.pending)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}
	
	/**
	 * Serves one media chunk. It validates the session, chooses a source by session type (DVR
	 * store, VOD index or live packetizer) and fetches the chunk named by the last path segment.
	 * It honours a byte range by trimming the chunk's block list, then writes the blocks and
	 * updates stream and session counters.
	 */
	public void onMediaFile(long nowTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo reqInfo = new RequestInfo();		
		reqInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 411 / 61));

		// Counts block bytes written to the output stream. After the loop it feeds the debug log
		// and both performance counters.
		int totalWritten = 0;

		processRequest:
		try
		{
			if (reqInfo.parseRequest(httpRequest, FileChunk.getChars(25 * 5, "")))
			{
				setThreadContext(reqInfo.appInstance);
				
				String requestStreamDomain = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);
				
		        boolean isLiveStream = isLive(reqInfo.appInstance);
		        boolean isRepeater = isRepeater(reqInfo.appInstance);
		        boolean isDVR = isDvr(reqInfo.queryParams);
		        String dvrStoreName = determineDvrId(isDVR, isRepeater);

		        String requestSessionId = parseSessionId(reqInfo.queryStr);
		        
				HTTPStreamerContext vhostContext = vhost.getHTTPStreamerContext();
				IHTTPStreamerSession httpSession = null;
				
				if (requestSessionId != null)
					httpSession = vhostContext.getSessions().getSession(requestSessionId);

				boolean isNewSession = false;
				if (httpSession == null)
				{
					httpSession = createSession(httpRequest, reqInfo.appInstance, requestSessionId, requestStreamDomain);
					isNewSession = true;
				}

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), reqInfo.appInstance, isRepeater, reqInfo.streamName);
				
				if (streamNameParts.resolvedName != null)
				{
					if (isNewSession)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
		        
						if (isDVR)
							httpSession.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance, dvrStoreName));
					}

		        	// Session type 0 means none is stored yet. It is derived below from live and
		        	// DVR mode before the source is chosen.
		        	int sessionType = 0;
		        	boolean isSessionActive = true;
	
					if (httpSession != null)
					{
						if (!httpSession.isValidated())
							markSessionValid(reqInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, reqInfo.queryStr, Base64.insert("", 33 * 47), httpSession, httpRequest.getRemoteAddr());

						httpSession.touch(nowTime);

	        			isSessionActive = httpSession.isActive();
	        			sessionType = httpSession.getSessionType();
	        			
	        			reqInfo.sessionInfo.addHTTPSession(httpSession);
					}
					
		        	if (!httpSession.isValidated())
		        	{
		        		WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 1009 / 215)+reqInfo.requestUrl+Base64.insert("", 64 + 32));
		        		httpResponse.setResponseCode(403);
						reqInfo.handled = true;								
		        	}
		        	else
		        	{
		        		// A session created by a chunk request is announced here, since no
		        		// playlist request created it.
		        		if (isNewSession)
		        			notifySessionCreate(httpSession, reqInfo.appInstance);
		        		
			        	if (!httpSession.isValidStreamDomainStr(requestStreamDomain) && reqInfo.appContext.isStreamDomainProtectionActive())
		        		{
		        			WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(1448 / 240, "")+reqInfo.requestUrl+FileChunk.getChars(9 - 5, "")+requestStreamDomain+FileChunk.getChars(-5 - -19, "")+httpSession.validStreamDomainToString());
		        			httpResponse.setResponseCode(403);
		        			reqInfo.handled = true;
		        		}
			        	else if (isSessionActive)
		        		{
		        			if (httpSession != null && !httpSession.isAcceptSession())
		        			{
		        				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(-9 - -59, "")+reqInfo.requestUrl+Base64.insert("", 510 / 152));
		        				httpResponse.setResponseCode(403);
		        				reqInfo.handled = true;
		        			}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(25 * 31, "")+reqInfo.requestUrl+Base64.insert("", 751 / 147)+httpSession.getSessionId()+Base64.insert("", -48 - 30)+httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpResponse);
								reqInfo.handled = true;								
							}
		        			else
		        			{
		        				// The chunk file name is the text after the last separator in the
		        				// URL, with any query part removed.
		        				int typeStart = reqInfo.requestUrl.lastIndexOf("");
		        				if (typeStart >= 0)
		        				{
		        					String chunkFilename = reqInfo.requestUrl.substring(typeStart+1);
		        					
		        					int pp = chunkFilename.indexOf("");
		        					if (pp >= 0)
		        						chunkFilename = chunkFilename.substring(0,pp);
		        					
		        					if (sessionType == 0)
		        					{
					        			// determine file type
		        						sessionType = determineSessionType(isLiveStream, isDVR); 
		        					}

									long playStart = (httpSession == null?0:httpSession.getPlayStart());
									long playDuration = (httpSession == null?-1:httpSession.getPlayDuration());
									
									String queryStrPlayStart = reqInfo.queryParams.get(playStartQueryParameter); 
									if (queryStrPlayStart != null)
									{
										try
										{
											playStart = Long.parseLong(queryStrPlayStart);
										}
										catch(Exception e) 
										{			
										}
									}
									
									String queryStrPlayDuration = reqInfo.queryParams.get(playDurationQueryParameter);
									if (queryStrPlayDuration != null)
									{
										try
										{
											playDuration = Long.parseLong(queryStrPlayDuration);
										}
										catch(Exception e) 
										{			
										}
									}
									
		        					LiveStreamPacketizerCupertinoChunk chunk = null;
		        					
		        					HTTPStreamerStreamNameParts streamNameParts2 = streamNameParts;
		        					String streamNameStr = reqInfo.streamName;
		        					// A bitrate in the URL with an index file switches to the
		        					// matching rendition. The session also learns the valid
		        					// domains, and repeater streams are locked, as on the playlist
		        					// path.
		        					if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
		        					{
		        						IHTTPStreamerCupertinoIndex httpIndex2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
		        						if (httpIndex2 != null)
		        						{
											if (httpSession != null)
											{
												httpSession.addStreamDomainStrs(httpIndex2.getStreamNamesRaw());
					
												if (isRepeater && !isDVR)
												{
													httpSession.lockRepeaterStreams(httpIndex2.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
												}
												else if (isDVR && isRepeater)
												{
													httpSession.lockRepeaterStreams(httpIndex2.getStreamNames(), dvrPacketizer, dvrRepeater, reqInfo.appContext.getStreamTypeStr());
												}
											}
											
		        							String streamNameStr2 = httpIndex2.getStreamNameByBitrate(reqInfo.bitrate);
		        							if (streamNameStr2 != null)
		        							{
		        								streamNameStr = streamNameStr2;
		        								streamNameParts2 = resolveStreamName(httpSession, reqInfo.appInstance, isRepeater, streamNameStr);
		        							}
		        						}
		        					}
		        					
		        					// Session type 3 takes the DVR store path, 2 the VOD index
		        					// path, and anything else the live packetizer path.
		        					if (sessionType == 3)
		        					{
		        						// ensure the stream manager starts
		        						if (isRepeater)
		        							startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
		        						
		        						String dvrStreamName = streamNameParts2.resolvedName;
		        						
		        						IDvrStreamManager streamManagerReader = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStoreName, dvrStreamName, true);
		        						if (streamManagerReader == null)
		        						{
		        							WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-53 - 16, ""), 
		        									Base64.insert("", 322 / 61), reqInfo.requestUrl, dvrStreamName));
		        							break processRequest;
		        						}
		        						
		        						String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManagerReader, httpSession, dvrStreamName);
		        			            IDvrStreamStore dvrStreamStore = streamManagerReader.getStreamStore(dvrStreamVersion);        						        						
		        			            if (dvrStreamStore == null)
		        			            {
		        							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 33 - 8), 
		        									Base64.insert("", 7 * 59), reqInfo.requestUrl, dvrStreamVersion));		        			        
		        			            	break processRequest;
		        			            }
	
		        			            // The alignment saved on the session maps the requested
		        			            // chunk index onto the store and index that actually hold
		        			            // it.
		        			            IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
		        			            if (httpSession != null)
		        			            	dvrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
		        			            
		        						chunk = getDvrCupertinoFragments(reqInfo.appContext, dvrStreamStore, chunkFilename, dvrPlaylistAlignment);
		        					}
		        					else if (sessionType == 2)
		        					{
		        				        IHTTPStreamerCupertinoIndex indexFile2 = (httpSession == null?null:((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, streamNameStr, streamNameParts2.streamExt, streamNameParts2.resolvedName, playStart, playDuration));
										if (indexFile2 == null)
											break processRequest;
										
										// VOD and live chunks are logged on the session. A null
										// chunk is passed along too, and the check below decides
										// whether anything is sent.
										chunk = indexFile2.getChunk(chunkFilename, reqInfo.audioOnly);
										((HTTPStreamerSessionCupertino)httpSession).logVODChunk(chunk);
		        					}
		        					else
		        					{
						        		// live stream file request
										MediaStreamMap streamNames = reqInfo.appInstance.getStreams();
										
							        	if (isRepeater)
							        		startLiveStreamRepeat(reqInfo.appContext, streamNameParts2.repeaterName);
							        	
										ILiveStreamPacketizer packetizer = streamNames.getLiveStreamPacketizer(streamNameParts2.resolvedName, liveStreamPacketizer, false);
										if (packetizer == null)
										{
											WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(85 + 66, "")+reqInfo.requestUrl+Base64.insert("", 77 + 69)+streamNameParts2.resolvedName);
											break processRequest;
										}
										else
										{
											chunk = reqInfo.audioOnly?((LiveStreamPacketizerCupertino)packetizer).getChunkAudioByFilename(chunkFilename):((LiveStreamPacketizerCupertino)packetizer).getChunkByFilename(chunkFilename);
											((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(chunk);
										}
		        					}
		        						
		        					if (chunk != null)
		        					{
		        						// The play is logged once per session.
		        						// `checkAndSetPlayLogged` returns true after the first
		        						// chunk.
		        						if (!httpSession.checkAndSetPlayLogged())
		        						{
		        							WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), FileChunk.getChars(-89 + 113, ""), "", 200, httpSession.getStreamName());
		        						}

		        						// Chunks whose stream mode is MP3 or AAC get the audio
		        						// content types. Every other mode uses the video type.
		        						String mimeType = videoMimeType;
		        						
		        						switch(chunk.getStreamMode())
		        						{
		        						case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
		        							mimeType = audioMP3MimeType;
		        							break;
		        						case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
		        							mimeType = audioAACMimeType;
		        							break;
	        						}
		        						
			        					if (httpSession != null)
			        						httpSession.addUserHTTPHeaders(httpResponse);
			        					
		        						httpResponse.setHeader(FileChunk.getChars(348 / 67, ""), mimeType);
			        					// Cacheable chunks get a fixed cache header value. Others
			        					// use the application's media chunk setting.
			        					httpResponse.setHeader(FileChunk.getChars(3 + 27, ""), chunk.isCacheable()?FileChunk.getChars(-26 - -48, ""):reqInfo.appContext.getCacheControlMediaChunk());
			        					httpResponse.setHeader(FileChunk.getChars(103 + 106, ""), getHTTPDate());
			        					
			        					OutputStream os = httpResponse.getOutputStream();
			        					
			        					// When the output stream supports direct block writes,
			        					// blocks are passed through that interface instead of
			        					// plain `OutputStream.write`.
			        					IFasterByteArrayWriteReference fbaw = null;
			        					if (os instanceof IFasterByteArrayWriteReference)
			        						fbaw = (IFasterByteArrayWriteReference)os;
			        					
			        					Iterator<LiveStreamingCupertinoBlock> byteIter = chunk.getBlockList().iterator();
			        					
			        					if (httpRequest instanceof HTTPStreamerRequest)
			        					{
			        						HTTPStreamerByteRange byteRange = ((HTTPStreamerRequest)httpRequest).getByteRange();
			        						if (byteRange != null)
			        						{
			        							List<LiveStreamingCupertinoBlock> blockListRange = new ArrayList<LiveStreamingCupertinoBlock>();
			        							
			        							int ccount = 0;
			        							
			        							// A negative start means a suffix range, so the last
			        							// `posLen` bytes are sent. Example: a 10000-byte
			        							// chunk with start -1 and length 500 starts at 9500.
			        							// With no positive length either, the whole chunk is
			        							// sent. A non-negative start with no length runs to
			        							// the end.
			        							int posStart = (int)byteRange.getRangeStart();
			        							int posLen= (int)byteRange.getRangeLen();
			        							
			        							if (posStart < 0)
			        							{
			        								if (posLen > 0)
			        								{
			        									posStart = chunk.getSize() - posLen;
			        									if (posStart < 0)
			        										posStart = 0;
			        								}
			        								else
			        								{
			        									posStart = 0;
			        									posLen = Integer.MAX_VALUE;
			        								}
			        							}
			        							else
			        							{
			        								if (posLen <= 0)
			        									posLen = Integer.MAX_VALUE;
			        							}
			        							
			        							// Walks the blocks, consuming the start offset from
			        							// whole blocks before trimming the first partial
			        							// one, then takes up to `posLen` bytes. Example:
			        							// blocks of 4000, 4000 and 2000 with start 5000 and
			        							// length 2000 skip the first block, then take 2000
			        							// bytes from offset 1000 of the second.
			        							while (byteIter.hasNext())
			        							{
			        								LiveStreamingCupertinoBlock cupertinoBlock = byteIter.next();
			        								byte buffer[] = cupertinoBlock.getBuffer();
			        								int off = cupertinoBlock.getOffset();
			        								int len = cupertinoBlock.getLen();
		
			        								if (posStart > 0)
			        								{
			        									int startBytes = posStart;
			        									if (startBytes > len)
			        										startBytes = len;
			        									posStart -= startBytes;
			        									off += startBytes;
			        									len -= startBytes;
			        								}
			        								
			        								if (posStart > 0)
			        									continue;
			        								
			        								if (posLen > 0)
			        								{
			        									int rangeBytes = posLen; 
			        									if (rangeBytes > len)
			        										rangeBytes = len;
			        									posLen -= rangeBytes;
			        									ccount += rangeBytes;
			        									blockListRange.add(new LiveStreamingCupertinoBlock(buffer, off, rangeBytes));
			        								}
			        								
			        								if (posLen <= 0)
			        									break;			    		         		
			        							}
			        							
		        								// Only when some bytes fall in the range does the
		        								// response switch to 206 with a content range of
		        								// start, start plus count minus one, and total size,
		        								// and the trimmed block list replaces the iterator.
		        								if (ccount > 0)
		        								{
		        									httpResponse.setResponseCode(206);
		        									httpResponse.setHeader(Base64.insert("", 100 - 84), FileChunk.getChars(333 / 58, "")+byteRange.getRangeStart()+""+(byteRange.getRangeStart()+ccount-1L)+""+chunk.getSize());
			        								byteIter = blockListRange.iterator();
			        							}
			        						}
			        					}
			        					
			        					while (byteIter.hasNext())
			        					{
			        						LiveStreamingCupertinoBlock cupertinoBlock = byteIter.next();
			        						if (fbaw != null)
			        							fbaw.write(cupertinoBlock.getBuffer(), cupertinoBlock.getOffset(), cupertinoBlock.getLen(), true);
			        						else
			        							os.write(cupertinoBlock.getBuffer(), cupertinoBlock.getOffset(), cupertinoBlock.getLen());
			        						
			        						// Each block's full length is added, so for a range
			        						// request the total equals the bytes in the trimmed
			        						// list.
			        						totalWritten += cupertinoBlock.getLen();
			        					}
			        					
			        					if (debugLog)
			        						WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(969 / 151, "")+totalWritten);
			        					
										// Both the media stream's counter and the session's
										// counter are updated. The session figure also includes
										// the response header size.
										if (httpSession != null)
										{
											IMediaStream stream = httpSession.getStream();
											if (stream != null)
												stream.getMediaIOPerformance().incrementMessagesOut(totalWritten, 1);
											
											httpSession.getIOPerformanceCounter().incrementMessagesOut(totalWritten+httpResponse.getHeaderSize(), 1);
										}
			        					
			        					reqInfo.handled = true;
		        					}
		        				}
		        			}
		        		}
			        }
		        }
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", -40 - 17) + e.toString());
			e.printStackTrace();
		}
		
		if (!reqInfo.handled)
		{
			if (reqInfo.pending)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}
	
	/**
	 * Turns a requested chunk file name into a chunk from the DVR store. The name gives the chunk
	 * index and stream mode, and an audio mode suppresses video. When the alignment knows the
	 * index, it redirects the lookup to another store and index and supplies a time delta. Video
	 * and audio entries and chunks are fetched for that index and converted by the DVR adapter. It
	 * returns null when the store is missing or neither channel has a chunk.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, String chunkFilename, IDvrMbrPlaylistAlignment dvrPlaylistAlignment)
	{
        int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
        int streamModeRequest = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(chunkFilename);

        boolean forceAudioOnly = false;
        if (streamModeRequest == LiveStreamPacketizerCupertino.STREAMMODE_AAC || streamModeRequest == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
        	forceAudioOnly = true;
       
		IDvrStreamStore actualDvrStreamStore = dvrStreamStore;
		
		int actualIndex = chunkIndex;
		long timeDeltaAdjustment = 0;
        
        DvrMbrAlignedEntry dvrAlignedEntry = null;
        // Without an alignment, or when it has no entry for the index, the requested store and
        // index are used unchanged with a delta of 0.
        if (dvrPlaylistAlignment != null)
        	dvrAlignedEntry = dvrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, chunkIndex);

        if (dvrAlignedEntry != null)
        {
        	actualDvrStreamStore = dvrAlignedEntry.actualStore;
        	actualIndex = (int)dvrAlignedEntry.actualStoreIndex;
        	timeDeltaAdjustment = dvrAlignedEntry.delta;
        }
        
        DvrChunk dvrChunkVideo = null;
        DvrManifestEntry dvrManifestEntryVideo = null;
        DvrChunk dvrChunkAudio = null;
        DvrManifestEntry dvrManifestEntryAudio = null;
		
        if (actualDvrStreamStore != null)
        {        	
			// Video is read only when the request is not audio-only and the store has video. Audio
			// is read whenever the store has audio, so audio-only requests still get data.
			if (!forceAudioOnly && actualDvrStreamStore.hasVideo())
			{
				dvrManifestEntryVideo = actualDvrStreamStore.getRecordedEntryByIndex(IDvrConstants.CHANNEL_VIDEO, actualIndex);
				dvrChunkVideo = actualDvrStreamStore.getDvrChunkByIndex(IDvrConstants.CHANNEL_VIDEO, actualIndex);
			}
			
			if (actualDvrStreamStore.hasAudio())
			{
	    		dvrManifestEntryAudio = actualDvrStreamStore.getRecordedEntryByIndex(IDvrConstants.CHANNEL_AUDIO, actualIndex);
				dvrChunkAudio = actualDvrStreamStore.getDvrChunkByIndex(IDvrConstants.CHANNEL_AUDIO, actualIndex);
			}

			// If neither channel has a chunk at that index, a warning is logged with both manifest
			// entries and null is returned. `onMediaFile` then finds no chunk and answers 404.
			if (dvrChunkVideo == null && dvrChunkAudio == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(1428 / 237, ""), FileChunk.getChars(416 / 67, ""), actualDvrStreamStore.getContextStr(), Integer.valueOf(actualIndex), dvrManifestEntryAudio, dvrManifestEntryVideo));
				return null;
			}
			
			return (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(appContext, actualDvrStreamStore, streamModeRequest, dvrManifestEntryVideo, dvrChunkVideo, dvrManifestEntryAudio, dvrChunkAudio, timeDeltaAdjustment);
        }
        
		return null;
	}

	/**
	 * Per-request state shared by the handlers. `handled` and `pending` drive the common tail, and
	 * `parseRequest` fills in the URL parts, query parameters, application context and playlist
	 * base URL.
	 */
	class RequestInfo
	{
		boolean handled = false;
		boolean pending = false;
		RtmpSessionInfo sessionInfo = null;

		String requestUrl = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String queryStr = null;
		/**
		 * Rendition bitrate taken from the URL. A value above 0 makes the handlers choose the
		 * matching rendition from an index file.
		 */
		long bitrate = 0;
		Map<String, String> queryParams = null;
		boolean audioOnly = false;
		
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		String playlistBaseUrl = null;
		
		IApplicationInstance appInstance = null;
		
		/**
		 * Returns true only when the URL header is present and an application context of this
		 * adapter's type is found. Otherwise the fields may be partly filled, and the caller
		 * treats the request as unhandled.
		 */
		final boolean parseRequest(IHTTPRequest httpRequest, String action)
		{
			boolean handled = false;
			
			requestUrl = httpRequest.getHeader(FileChunk.getChars(39 * 29, ""));
			if (requestUrl != null)
			{
				// The URL is decoded before parsing, so the stream and application names seen by
				// the handlers are already decoded. The playlist path encodes them again when
				// substituting.
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 895 / 149) + action + Base64.insert("", 3 * 17) + requestUrl);
				
				streamingUrl = new CupertinoStreamingURL(requestUrl, true);
				appName = streamingUrl.getAppName();
				appInstanceName = streamingUrl.getAppInstanceName();
				streamName = streamingUrl.getStreamName();
				queryStr = streamingUrl.getQueryStr();					
				bitrate = streamingUrl.getBitrate();
				queryParams = HTTPUtils.splitQueryStr(queryStr);
				
				// Audio-only mode depends only on the parameter being present, whatever its value.
				if (queryParams.containsKey(audioOnlyQueryParameter))
					audioOnly = true;
				
		        appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
					WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 9 * 33)+action+FileChunk.getChars(3 + 16, "")+requestUrl+Base64.insert("", 114 - 76)+appName+""+appInstanceName);		        
				else
				{
					playlistHostDomain = appContext.getPlaylistHostDomain();
					playlistBaseUrl = httpRequest.getHeader(FileChunk.getChars(591 / 100, ""));
					// The base URL uses the configured host domain when one is set. Otherwise it
					// uses the request's host header. Both are prefixed with the configured
					// protocol, and when neither exists it is the empty string.
					if (playlistHostDomain != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistHostDomain;
					else
					{
						if (playlistBaseUrl != null)
							playlistBaseUrl = appContext.getPlaylistHostProtocol()+playlistBaseUrl;
						else
							playlistBaseUrl = "";
					}

					appInstance = appContext.getAppInstance();
					// `handled` here only reports a successful parse. It is a local variable and
					// does not mark the request itself as handled.
					handled = true;
				}
			}
			
			return handled;
		}
	}
}
