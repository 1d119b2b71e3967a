/*
 * Serves the HTTP requests that arrive over MINA sessions for this streaming adapter. serviceMsg
 * routes each request by its path to onPlaylist (manifest or bootstrap data), onMediaFile (one
 * media fragment) or onCrossdomain (a cached policy file). onPlaylist and onMediaFile resolve the
 * application context, the stream name and the HTTP session, validate or create that session, then
 * read data from DVR stores, live packetizers or a VOD index. When data is not ready yet, the
 * request is parked on the RtmpSessionInfo so a later type-3 call to service retries it until
 * requestTimeout; otherwise it fails with 404. init sets the configuration fields, and the
 * crossdomain fields hold a cache that is shared across requests.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Class key for every logger lookup in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> ownClass = HTTPStreamerAdapterSanJoseStreamer.class;
	
	/**
	 * Set once by init when the class logger has debug enabled; it gates the extra info logging in
	 * the request paths.
	 */
	protected boolean debugLog = false;

	/**
	 * Maximum age in milliseconds of the cached crossdomain text before onCrossdomain reads the
	 * file again.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5 * 1000;
	/**
	 * Milliseconds a parked request may live, counted from its creation time; service drops it
	 * with 404 once a retry still leaves it pending past this age. The default is 8000.
	 */
	protected int requestTimeout = 5 * 1000 + 3000;
	/**
	 * Idle limit in milliseconds, used only when the last request asked to close on idle and no
	 * bytes are queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit used when close-on-idle is off, and also how long a nonzero queued-byte count may
	 * stay unchanged before service closes the connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Default MIME type strings; init replaces each from the adapter properties when the matching
	 * key is set.
	 */
	protected String playlistMimeType = Base64.insert("", 154 / 34);
	protected String videoMimeType = Base64.insert("", 733 / 143);
	protected String audioAACMimeType = Base64.insert("", 113 + 104);
	protected String audioMP3MimeType = FileChunk.getChars(117 - 84, "");
	protected String keyMimeType = Base64.insert("", 1090 / 230);
	/**
	 * Path of the crossdomain file. It may contain variables that getCrossdomainFile expands once
	 * a vhost is known.
	 */
	protected String crossdomainPath = Base64.insert("", 3 * 63);
	/**
	 * Set after the first expansion so the path is expanded at most once.
	 */
	protected boolean crossdomainResolved = false;
    /**
     * Time of the last read attempt that found the file; -1 means none yet.
     */
    protected long lastCrossdomainRead = -1;  
    /**
     * Cached file text; stays null until a read succeeds and keeps the last good text if a later
     * read fails.
     */
    protected String crossdomainStr = null;
	/**
	 * Names of the query parameters that onPlaylist parses into playStart and playDuration; both
	 * can be set from properties.
	 */
	protected String playStartQueryParameter = Base64.insert("", 53 * 41);  
	protected String playDurationQueryParameter = FileChunk.getChars(120 + 40, "");  

	@Override
	public void init()
	{
		super.init();
		
    	// Later code casts super.dvrPlayerAdapter to DvrPlayerAdapterSanJose, so it depends on
    	// this assignment.
    	super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		
		// Only the raw path is read here; variable expansion waits until getCrossdomainFile, when
		// super.vhost is known.
		this.crossdomainPath = super.properties.getPropertyStr(Base64.insert("", 19 * 35), this.crossdomainPath);

		this.playlistMimeType = getProperties().getPropertyStr(Base64.insert("", 45 * 5), this.playlistMimeType);
		this.videoMimeType = getProperties().getPropertyStr(FileChunk.getChars(-52 - -37, ""), this.videoMimeType);
		this.audioAACMimeType = getProperties().getPropertyStr(FileChunk.getChars(20 - -41, ""), this.audioAACMimeType);
		this.audioMP3MimeType = getProperties().getPropertyStr(Base64.insert("", 119 + 84), this.audioMP3MimeType);
		this.keyMimeType = getProperties().getPropertyStr(Base64.insert("", 39 - -26), this.keyMimeType);
		
		this.requestTimeout = getProperties().getPropertyInt(Base64.insert("", -43 - -1), this.requestTimeout);
		this.tcpTimeToLive = getProperties().getPropertyInt(FileChunk.getChars(17 - 6, ""), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.getChars(14 - -64, ""), this.tcpKeepAliveTimeout);
  
		this.playStartQueryParameter = getProperties().getPropertyStr(Base64.insert("", 11 + 111), this.playStartQueryParameter);
		this.playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.getChars(58 - 1, ""), this.playDurationQueryParameter);
		
		// The level is checked only once, so turning on debug logging later does not enable
		// debugLog until init runs again.
		if (WMSLoggerFactory.getLogger(ownClass).isDebugEnabled())
			this.debugLog = true;
	}
	
	@Override
	public boolean canHandle(String uri)
	{
		int quesIdx = uri.indexOf("");
		if (quesIdx >= 0)
			uri = uri.substring(0,quesIdx);
		
		boolean canHandle = super.canHandle(uri);
		if (!canHandle)
		{
			canHandle = uri.indexOf(Base64.insert("", -43 - -26)) >= 0;
		}
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(ownClass).info(Base64.insert("", -38 - 30) + uri + FileChunk.getChars(58 + 75, "") + canHandle);
		}

		return canHandle;
	}
	
	/**
	 * A request of type 3 is treated as a periodic tick, not as HTTP traffic: it retries a parked
	 * request or enforces the idle limits. Every other type goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long timeMillis = System.currentTimeMillis();
		
		if(request.getType() == 3)
		{
			// Handlers store this RtmpSessionInfo under a fixed attribute key and use it to hold
			// the pending request, the close-on-idle flag and the HTTP sessions served on this
			// connection.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(59 * 59, ""));
			// The pending request is taken off the session before it is retried. If serviceMsg
			// still cannot finish it, the handler parks it again, so isPendingRequest being true
			// afterwards means the retry failed.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if(pendingRequest != null)
			{
				serviceMsg(timeMillis, session, pendingRequest, response);
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Age is measured from when the original request was created, not from this
					// retry. For example, a request created at 1000 and checked at 9500 is 8500 ms
					// old, which exceeds the default 8000, so it is dropped and answered with 404.
					if(timeMillis - pendingRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(22 + 12, "") + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}					
				}
			}
			else
			{
				// Milliseconds since any I/O on the connection; used below only when no request is
				// pending.
				long idleTime = timeMillis - session.getLastIoTime();
				
				// Bytes queued on the session that have not yet been written to the socket.
				long bytesToWriteBytes = session.getScheduledWriteBytes();
											
				boolean idleClose = false;
				
				// With nothing queued, the stall tracker is reset to -1. The close-on-idle flag
				// from the last request then picks which idle limit applies.
				if (bytesToWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						// This close does not set idleClose, so the HTTP sessions below are still
						// touched on this tick.
						if (idleTime >= this.tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (idleTime >= this.tcpKeepAliveTimeout)
						{
							session.close();
							idleClose = true;
						}
					}
				}
				else
				{
					// With bytes queued, a stall is detected by comparing the queued count with
					// the count seen on the previous tick.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
					// no bytes were written since the last check
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWriteBytes)
					{
						// For example, 4096 bytes queued and first seen at 10000, still 4096 at
						// 15001: 5001 exceeds the default 5000, so the connection is closed.
						if ((timeMillis-lastBytesToWriteTimecode) > this.tcpKeepAliveTimeout)
						{
							session.close();
							idleClose = true;
						}
					}
					else
					{
						// The count changed, or this is the first observation after a reset, so
						// the count and time are recorded and the stall timer restarts.
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(timeMillis);
					}					
				}
				
				// Touching keeps the linked HTTP sessions alive while the connection lives; it is
				// skipped once the connection was closed for a keep-alive or stall timeout.
				if (!idleClose)
				{
					for(IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
						httpSession.touch(timeMillis);
				}
			}
		}
		else
		{
			serviceMsg(timeMillis, session, request, response);
		}
	}

	/**
	 * Wraps the RTMP message in the HTTP request and response adapters, records the close-on-idle
	 * choice and dispatches on the path suffix. Exceptions are logged and swallowed, so the
	 * response keeps whatever the handler had already set.
	 */
	public void serviceMsg(long timeMillis, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 27 - -41));
			String path = request.getPath();
			// Removes one trailing character when the path ends with the suffix tested here, so
			// that the suffix checks below see the bare name.
			if(path.endsWith(Base64.insert("", 55 * 33)))
				path = path.substring(0, path.length() - 1);
			
			if(debugLog)
				WMSLoggerFactory.getLogger(ownClass).info(FileChunk.getChars(11 * 17, "") + path);
	
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
			IVHost vhost = request.getVHost();

			httpRequest.getHeader(FileChunk.getChars(33 - -7, ""));
			// When this header is present and equals the fixed token ignoring case, the connection
			// is marked to close as soon as it goes idle.
			String connectionHeader = httpRequest.getHeader(Base64.insert("", 852 / 166));
			
			boolean closeOnIdle = false;
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(FileChunk.getChars(-31 - 15, "")))
				closeOnIdle = true;
			
			// Set on every request, so the newest request on the connection decides which idle
			// limit service applies.
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			// Everything from the index found here onward is cut off before the suffix checks.
			int quesIdx = path.indexOf("");
			if (quesIdx >= 0)
				path = path.substring(0,quesIdx);
			
			// Paths that end with neither playlist suffix go to the media or crossdomain handler;
			// a path that matches neither of those gets no response code from this method. For
			// playlists, reqF4M is true only when the path ends with the suffix tested in the
			// call.
			if (!path.endsWith(Base64.insert("", 29 * 7)) && !path.endsWith(Base64.insert("", 848 / 191)))
			{
				if(path.indexOf(Base64.insert("", -7 - -43)) >= 0)	
					onMediaFile(timeMillis, session, vhost, httpRequest, httpResponse);
				else if(path.endsWith(Base64.insert("", 83 + 47)))
					onCrossdomain(timeMillis, session, vhost, httpRequest, httpResponse);
			}
			else
				onPlaylist(timeMillis, session, vhost, httpRequest, httpResponse, path.endsWith(Base64.insert("", 1240 / 207)));
		}
		catch(Exception e)
		{
			// The handlers catch their own exceptions, so this mainly covers failures in the setup
			// above.
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.getChars(35 * 9, "") + e.toString());
			e.printStackTrace();
		}
	}

	// create a session for this request, but do not add it to the app instance
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		// Returns the given session unchanged when it is non-null. Otherwise it builds a new
		// session filled from the request but not registered, so that resolveStreamName always has
		// a session even before the real one exists.
		IHTTPStreamerSession phantomHttpSession = httpSession;
    	if (phantomHttpSession == null)
    	{
    		phantomHttpSession = new HTTPStreamerSessionSanJose();
    		if (httpRequest != null)
    			phantomHttpSession.extractHTTPRequestInfo(httpRequest);
    	}
    	
    	return phantomHttpSession;
	}

	protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSanJose();
		httpSession.extractHTTPRequestInfo(httpRequest);
		httpSession.addStreamDomainStr(streamDomainStr);
		
		createSession(httpSession, appInstance, sessionId);

		return httpSession;
	}
		
	public File getCrossdomainFile()
	{
		if (!this.crossdomainResolved && super.vhost != null)
		{
			Map<String, String> propMap = new HashMap<String, String>();
			propMap.put(Base64.insert("", -24 - 3), super.vhost.getName());
			propMap.put(Base64.insert("", 25 * 49), super.vhost.getHomePath());
			this.crossdomainPath = SystemUtils.expandEnvironmentVariables(this.crossdomainPath, propMap);
			// Marked only after expanding, so later calls reuse the expanded path instead of
			// expanding it again.
			this.crossdomainResolved = true;
		}
		
		File crossdomainFile = new File(this.crossdomainPath);
		return crossdomainFile;
	}

	public void onCrossdomain(long timeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			if (this.crossdomainStr == null || (timeMillis - this.lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)
			{
		    	File crossdomainFile = getCrossdomainFile();
		        // A missing file leaves both the cache and lastCrossdomainRead as they were, so
		        // every request checks the file again until it appears.
		        if(crossdomainFile.exists())
		        {
			        BufferedReader in = null;
					try 
					{
				        StringBuffer xmlStrBuf = new StringBuffer();
				    	in = new BufferedReader(new FileReader(crossdomainFile));
				    	String inputLine = null;
				    	while ((inputLine = in.readLine()) != null) 
				    		xmlStrBuf.append(inputLine + "\n");
				    	
				    	// The cache is replaced only after the whole file was read. An exception,
				    	// which the empty catch below ignores, keeps the previous text.
				    	this.crossdomainStr = xmlStrBuf.toString();
			        } 
					catch (Exception e) 
					{
					}		
					finally
					{
						if (in != null)
							try{in.close();}catch(Exception e){}
					}
					
					// Updated even when the read failed, so the next attempt waits another full
					// period.
					this.lastCrossdomainRead = timeMillis;
		        }
			}
			
			// A null or empty cache means there is no usable file, and the request gets 404.
			boolean crossdomainFileExists = true;
			if (this.crossdomainStr == null)
				crossdomainFileExists = false;
			else if (this.crossdomainStr.length() == 0)
				crossdomainFileExists = false;
			
        	try
        	{
	        	if (crossdomainFileExists)
	    		{
	        		// The headers must be set before the body is written to the output stream.
	        		httpResponse.setHeader(FileChunk.getChars(39 * 5, ""), "");
	        		httpResponse.setHeader(Base64.insert("", 120 + 77), "");
	        		httpResponse.setHeader(FileChunk.getChars(11 * 57, ""), "");
	
	        		// getBytes without a charset uses the platform default encoding.
	        		httpResponse.getOutputStream().write(this.crossdomainStr.getBytes());
	    		}
	    		else
	    		{
	    			httpResponse.setResponseCode(404);
	    		}
        	}
	        catch(Exception e)
	        {
				// Write failures are logged here, so the outer catch below handles only errors
				// from reading the cache.
				WMSLoggerFactory.getLogger(ownClass).error(FileChunk.getChars(51 * 43, "") + e.toString());
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.insert("", 7 + 45) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void onPlaylist(long timeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse, boolean reqF4M)
	{
		boolean requestComplete = false;
		boolean fileNotReady = false;
		
		String sessionId = null;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(23 * 33, ""));
		
		// Stream versions picked during the readiness checks when no session exists yet; they
		// become the new session's DvrSessionInfo.
		HashMap<String, String> dvrStreamVersions  = new HashMap<String, String>();
		// The playlist request and alignment found during the readiness checks are reused when the
		// response is built.
		DvrPlaylistRequest newPlaylistRequest = null;
		IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;

		handleRequest:
		{
		try
		{
			// Without this header nothing below runs, and the request ends with 404.
			String uriHeader = httpRequest.getHeader(FileChunk.getChars(109 - 18, ""));
			if(uriHeader != null)
			{
				// The URL is decoded first, and one trailing character is removed when it matches
				// the suffix, before the URL is parsed.
				String urlStr = HTTPStreamerUtils.urlDecode(uriHeader);
				if (urlStr.endsWith(Base64.insert("", -24 - -18)))
					urlStr = urlStr.substring(0, urlStr.length() - 1);

				// The second argument is 1 here, while onMediaFile passes 2.
				SanJoseStreamingURL streamingURL = new SanJoseStreamingURL(urlStr, 1);
				String appName = streamingURL.getAppName();
				String appInstanceName = streamingURL.getAppInstanceName();
				String streamName = streamingURL.getStreamName();

				httpRequest.getHeader(Base64.insert("", 124 + 91));
				String queryStr = streamingURL.getQueryStr();
				// The query string is split and assembled again, and that result is the base of
				// the query appended to the manifest.
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				String playlistQueryStr = HTTPUtils.assembleQueryStr(queryStrMap);
				
				// name of the stream whose bootstrap data is returned
				String abstStreamName = null;

				// Used only in the warning below.
				String appInstancePath = "" + urlStr + Base64.insert("", 51 - 1) + appName + "" + appInstanceName;
				
				IHTTPStreamerApplicationContext httpStreamerApplicationContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				// Without a context no flag is set, so the request ends with 404.
				if(httpStreamerApplicationContext == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.insert("", 15 + 1) + appInstancePath + FileChunk.getChars(60 - 58, "") + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = httpStreamerApplicationContext.getAppInstance();
					setThreadContext(appInstance);
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					String bitrateStr = null;

					HTTPStreamerContext streamerContext = vhost.getHTTPStreamerContext();
					
					boolean isLive = isLive(appInstance);
					boolean isRepeaterLive = isRepeater(appInstance);
					// DVR mode comes from the query parameters here, while onMediaFile reads it
					// from the URL path.
					boolean isDvr = isDvr(queryStrMap);
					String dvrName = determineDvrId(isDvr, isRepeaterLive);
					
	    			IHTTPStreamerSession httpSession = null;
	    			// Only bootstrap requests carry a fragment id: it gives the session id and,
	    			// when greater than zero, the bitrate string used later to pick a rendition.
	    			if (!reqF4M)
	    			{
						SanJoseFragmentId fragID = SanJoseFragmentId.parseURL(urlStr, false);
						if (fragID != null)
						{
				    		sessionId = fragID.getSessionId();
				    		if (fragID.getBitrate() > 0)
				    			bitrateStr = fragID.getBitrate() + "";
				    		
				    		if (sessionId != null)
				    			httpSession = streamerContext.getSessions().getSession(sessionId);
						}
	    			}

	    			// do we have to wait for the stream
					if (isDvr)
					{
				    	// Readiness checks come first, so that a request for data that is not
				    	// ready can be parked before any session is created. A fresh phantom
				    	// session is used even when httpSession was found.
				    	HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeaterLive, streamName);
				    	if (streamNameParts.resolvedName == null)
				    		break handleRequest;

				    	// Content type 2 sends the name down the index path, where each of the
				    	// index's renditions is checked separately.
				    	if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							// get the index, create one if we have to
							IHTTPStreamerSanJoseIndex index = null;
							if (httpSession != null)
								index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerApplicationContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							else
								index = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerApplicationContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
					    	
							// A missing index or one without bitrates ends with 404, because
							// fileNotReady is still false.
							if (index == null || index.getBitrates().isEmpty())
								break handleRequest;
							
							Iterator<String> bitrateList = index.getStreamNames().iterator();
							
							List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
							
							// Every rendition is visited even after one fails. That way the
							// repeater is started for all of them, and any missing manager or
							// store marks the whole request not ready.
							while(bitrateList.hasNext())
							{
								String bitrateStreamName = bitrateList.next();
								
								if (isRepeaterLive)
									startDvrRepeat(httpStreamerApplicationContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, bitrateStreamName));
								
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrName, bitrateStreamName, true);
								if (dvrStreamManager == null)
								{
									fileNotReady = true;
									continue;
								}

								String storeName = null;
								if (httpSession == null)
								{
									// Without a session, the store version is chosen now and
									// recorded in dvrStreamVersions. With a session, the version
									// and playlist request saved in its DvrSessionInfo are used.
									storeName =determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, bitrateStreamName);
								}
								else
								{
									DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
									storeName = dvrSessionInfo.getStreamVersionName(bitrateStreamName, false);
									newPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
								}

								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(storeName);
								if (dvrStreamStore == null)
								{
									fileNotReady = true;
									continue;
								}
								
								stores.add(dvrStreamStore);
							}
							
							// One rendition without a manager or store parks the whole request.
							if (fileNotReady)
								break handleRequest;
							
							// The playlist request comes from the session when it has one;
							// otherwise it is built from all stores and the query. A null result
							// parks the request.
							if (newPlaylistRequest == null)
								newPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerApplicationContext, stores, queryStrMap);
							if (newPlaylistRequest == null)
							{
								fileNotReady = true;
								break handleRequest;
							}
							
							// The alignment across renditions is looked up once here and later
							// passed to the multi-bitrate builders.
							if (dvrPlaylistAlignment == null)
								dvrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(httpStreamerApplicationContext, index.getBitrates(), stores);
							
							// The request is parked until the player adapter reports that the
							// playlist is ready across all stores.
							fileNotReady = !super.dvrPlayerAdapter.isPlaylistReady(stores, newPlaylistRequest);
							if (fileNotReady)
								break handleRequest;
						}
						else
						{
							// A single stream goes through the same steps as one rendition above,
							// but the first failure ends the check at once.
							if (isRepeaterLive)
								startDvrRepeat(httpStreamerApplicationContext, streamNameParts.repeaterName);

							String resolvedStreamName = streamNameParts.resolvedName;
							
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrName, resolvedStreamName, true);
							if (dvrStreamManager == null)
							{
								fileNotReady = true;
								break handleRequest;
							}

							String storeName = null;
							if (httpSession == null)
							{
								storeName =determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, resolvedStreamName);
							}
							else
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								storeName = dvrSessionInfo.getStreamVersionName(resolvedStreamName, false);
								newPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
							}

					    	IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(storeName);
							if (dvrStreamStore == null)
							{
								fileNotReady = true;
								break handleRequest;
							}
							
							if (newPlaylistRequest == null)
								newPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerApplicationContext, dvrStreamStore, queryStrMap);
							
							fileNotReady = !super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, newPlaylistRequest);
							if (fileNotReady)
								break handleRequest;
						}
					}
					else if (isRepeaterLive && isLive)
					{
						// check for the live stream
						MediaStreamMap mediaStreamMap = appInstance.getStreams();

				    	// This branch covers repeater-fed live streams. The origin repeat is
				    	// started and readiness is checked, with no DVR stores involved.
				    	HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeaterLive, streamName);
				    	if (streamNameParts.resolvedName == null)
				    		break handleRequest;

						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							// get the index, create one if we have to
							IHTTPStreamerSanJoseIndex index = null;
							if (httpSession != null)
								index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerApplicationContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							else
								index = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerApplicationContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
					    	
							// A missing index ends with 404, because no rendition has been checked
							// yet.
							if (index == null)
								break handleRequest;

							Iterator<String> bitrateList = index.getStreamNames().iterator();
							// The repeat is started for every rendition. A missing or not-ready
							// packetizer marks the request not ready and the loop goes on with the
							// next one.
							while(bitrateList.hasNext())
							{
								String bitrateStreamName = bitrateList.next();

								if (isRepeaterLive)
									startLiveStreamRepeat(httpStreamerApplicationContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, bitrateStreamName));

								ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(bitrateStreamName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									fileNotReady = true;
									continue;
								}
								
								if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
									fileNotReady = true;
							}

							if (fileNotReady)
								break handleRequest;
						}
						else
						{
							// The non-index case needs one packetizer that reports its playlist
							// ready; anything else parks the request.
							if (isRepeaterLive)
								startLiveStreamRepeat(httpStreamerApplicationContext, streamNameParts.repeaterName);
							
							// not an index
							ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								fileNotReady = true;
								break handleRequest;
							}

							if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
							{
								fileNotReady = true;
								break handleRequest;
							}
						}
					}
					else if (isLive)
					{
						// check for the live stream
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						
				    	// For plain live streams only non-index names are checked here; index
				    	// names pass through to the build step.
				    	HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeaterLive, streamName);
				    	if (streamNameParts.resolvedName == null)
				    		break handleRequest;

						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
						{
							// Set so the first-request tracking after the response refers to this
							// stream.
							abstStreamName = streamNameParts.resolvedName;
							ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName,super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (isRepeaterLive)
									fileNotReady = true;
								// A missing packetizer leaves the request unfinished; fileNotReady
								// is set only when isRepeaterLive holds. A packetizer whose
								// playlist is not ready parks the request.
								break handleRequest;
							}
							
							if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
							{
								fileNotReady = true;
								break handleRequest;
							}
						}						
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(ownClass).info(FileChunk.getChars(820 / 243, "") + sessionId);
	    			
	    			// Session phase: the session found by id is reused, otherwise one is created
	    			// and registered now.
	    			boolean addSession = false;
	    			
	    			if (httpSession == null)
	    			{
	    				addSession = true;

	    				// sessionId is null when the URL carried no fragment id, including every
	    				// manifest request.
	    				httpSession = createSession(httpRequest, appInstance, sessionId, streamDomainStr);
	    			}
	    			
    				// we have the correct info on the stream, now try to lock the stream name
			    	HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeaterLive, streamName);
			    	// Resolved again with the real session, so the stream name is resolved against
			    	// that session rather than a phantom.
			    	if (streamNameParts.resolvedName != null)
			    	{
		    			if (httpSession == null)
		    			{
		    				WMSLoggerFactory.getLogger(ownClass).warn(Base64.insert("", 72 + 14) + urlStr + FileChunk.getChars(43 * 31, "") + appName + "" + appInstanceName);
		    			}
		    			else
		    			{
		    				// Only a new session gets its stream name, extension and DVR
		    				// information. That information holds the versions and playlist
		    				// request gathered during the readiness checks, plus the alignment id
		    				// when one was found.
		    				if (addSession)
		    				{
		    					httpSession.setStreamExt(streamNameParts.streamExt);
		    					httpSession.setStreamName(streamNameParts.resolvedName);

		    					if (isDvr)
		    					{
		    						String playlistAlignmentId = null;
		    						if (dvrPlaylistAlignment != null)
		    							playlistAlignmentId = dvrPlaylistAlignment.getId();
		    						
		    						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrName, dvrStreamVersions, newPlaylistRequest, playlistAlignmentId));
		    					}
		    				}
		    				
		    				// The session id goes into the query map, which the later
		    				// getDvrPlaylistRequest calls receive.
		    				queryStrMap.put(Base64.insert("", 42 - 13), httpSession.getSessionId());
	    					// Linking the session to the connection lets service touch it on each
	    					// tick.
	    					rtmpSessionInfo.addHTTPSession(httpSession);

	    					// validate the session if it's new
	    	    			if (httpSession != null)
	    	    			{
	    	    				// Validation runs once per session. The packetizer is chosen by
	    	    				// DVR mode, then markSessionValid receives the resolved name,
	    	    				// extension, raw query and remote address, and the session type is
	    	    				// set.
	    	    				if (!httpSession.isValidated())
	    	    				{
	    	    					if (isDvr)
	    	    						httpSession.setLiveStreamingPacketizer(super.dvrPacketizer);
	    	    					else
	    	    						httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);

	    	    					markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.getChars(1002 / 165, ""), httpSession, httpRequest.getRemoteAddr());
	    	    					httpSession.setSessionType(determineSessionType(isLive, isDvr));
	    	    				}
	    	    				
	    	    				httpSession.touch(timeMillis);
	    	    			}
	    				    
			    			// fail if we didn't validate
		    				if (!httpSession.isValidated())
	    					{
		    					WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(53 - -29, ""));
		    					httpResponse.setResponseCode(403);
		    					requestComplete = true;
	    					}
		    				else
		    				{
		    					// Creation is announced only after validation succeeds, and only
		    					// for a session made by this request.
		    					if (addSession)
		    						notifySessionCreate(httpSession, appInstance);
		    				
		    					// The checks run in order: a rejected session gets 403, a
		    					// redirected session gets the redirect response, and a
		    					// stream-domain mismatch gets 403 while domain protection is
		    					// active.
		    					if (!httpSession.isAcceptSession())
		    					{
		    						httpResponse.setResponseCode(403); 
		    						requestComplete = true;
		    					}
		    					// if we're redirecting - finished!
		    					else if(httpSession.isRedirectSession())
		    					{
		    						WMSLoggerFactory.getLogger(ownClass).info(Base64.insert("", 38 + 52) + urlStr + Base64.insert("", 1026 / 181) + httpSession.getSessionId() + FileChunk.getChars(280 / 52, "") + httpSession.getRedirectSessionURL());
		    						httpSession.doSessionRedirect(httpResponse);
		    						requestComplete = true;
		    					}
		    					else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerApplicationContext.isStreamDomainProtectionActive())
		    					{
		    						httpResponse.setResponseCode(403);
		    						requestComplete = true;
		    					}
		    					else
		    					{
			    					// Any user query saved on the session is added to the query
			    					// that goes into the manifest.
			    					String sessionQueryStr = httpSession.getUserQueryStr();
			
			    					if (sessionQueryStr != null)
			    					{
					    				if (playlistQueryStr.length() > 0)
					    					playlistQueryStr += "";
					    				
					    				playlistQueryStr += sessionQueryStr;
			    					}
			
			    					long playStart = 0;									// has to be signed
			    					long playDuration = -1;								// has to be signed
		    						if (httpSession != null)
		    						{
		    							playStart = httpSession.getPlayStart();
		    							playDuration = httpSession.getPlayDuration();
		    						}
		    						
			    					// Query parameters override the session's start and duration.
			    					// A value that does not parse is ignored and the previous
			    					// value kept; for example, a start of abc leaves the session's
			    					// playStart in place.
			    					String playStartStr = queryStrMap.get(this.playStartQueryParameter);
			    					if (playStartStr != null)
			    						try{playStart = Long.parseLong(playStartStr);}catch(Exception e){}
			    					
			    					String playDurationStr = queryStrMap.get(this.playDurationQueryParameter);
			    					if (playDurationStr != null)
			    						try{playDuration = Long.parseLong(playDurationStr);}catch(Exception e){}
			
			    					String playlistStr = null;

			    					// abstData holds the bootstrap bytes. bootstrapVersion -1 and
			    					// a null chunkRange mean the debug headers are not sent.
			    					byte[] abstData = null;
			    					int bootstrapVersion = -1;
			    					long[] chunkRange = null;

			    					int bytesRead = 0;
			
			    					// Build phase: exactly one of playlistStr or abstData is
			    					// filled, from DVR stores, live packetizers or the VOD index.
			    					if (isDvr)
			    					{
										if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											// For an index, each rendition name is added to the
											// session's allowed stream domains, and for repeaters
											// the rendition streams are locked to the session.
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerApplicationContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (index == null)
												break handleRequest;

											if (httpSession != null)
											{
												List<String> bitrates = index.getStreamNames();
												httpSession.addStreamDomainStrs(bitrates);

												if (isRepeaterLive)
													httpSession.lockRepeaterStreams(bitrates, super.dvrPacketizer, super.dvrRepeater, httpStreamerApplicationContext.getStreamTypeStr());
											}
											
											// The manifest needs a store for every rendition.
											// Managers are looked up without creating them. A
											// missing manager or store parks the request for
											// repeaters and is logged otherwise; the loop still
											// visits every rendition before the request is
											// abandoned.
											if (reqF4M)
											{
												DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
												DvrPlaylistRequest playlistRequest = dvrSessionInfo.getPlaylistRequest();
												
												Iterator<String> bitrateList = index.getStreamNames().iterator();
												boolean filesAvailable = true;
												List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
												while(bitrateList.hasNext())
												{
													String bitrateStreamName = bitrateList.next();

													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrName, bitrateStreamName, false);
													if (dvrStreamManager == null)
													{
														filesAvailable = false;
														
														if (isRepeaterLive)
														{
															fileNotReady = true;
														}
														else
														{
															WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.insert("", 51 * 43), FileChunk.getChars(-49 - -10, ""), urlStr, bitrateStreamName));
														}
														
														continue;
													}
													
													String storeName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, bitrateStreamName);
													
													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(storeName);
													if (dvrStreamStore == null)
													{
														filesAvailable = false;
														
														if (isRepeaterLive)
														{
															fileNotReady = true;
														}
														else
														{
															WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.insert("", 36 + 18), Base64.insert("", 80 - 69), urlStr, storeName));
														}
														
														continue;
													}
													
													stores.add(dvrStreamStore);
												}
												
												if (!filesAvailable)
													break handleRequest;
												
												// The session's saved playlist request is reused
												// when present, otherwise one is built from the
												// stores just collected.
												if (playlistRequest == null)
													playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerApplicationContext, stores, queryStrMap);

												boolean playlistReady = super.dvrPlayerAdapter.isPlaylistReady(stores, playlistRequest);

												if (!playlistReady)
												{
													filesAvailable = false;
													fileNotReady = true;
												}
												
												if (!filesAvailable)
													break handleRequest;
												
												// Builds the multi-bitrate manifest from every
												// rendition with the session's alignment; a null
												// result is logged and gives 404.
												playlistStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(httpStreamerApplicationContext, urlStr, appInstance, dvrSessionInfo, streamNameParts.resolvedName, index, playlistRequest, dvrPlaylistAlignment);
												if (playlistStr == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(Base64.insert("", -63 - -58) + urlStr + Base64.insert("", 220 / 39) + streamNameParts.resolvedName);
													break handleRequest;
												}
											}
											else
											{
												// A bootstrap request serves one rendition picked
												// from the bitrate string. An unknown bitrate leaves
												// abstData null, which later parks the request for
												// repeaters and gives 404 otherwise.
												String bitrateStreamName = index.bitrateStrToStreamName(bitrateStr);
												if (bitrateStreamName != null)
												{
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrName, bitrateStreamName, false);
													if (dvrStreamManager == null)
													{
														if (isRepeaterLive)
														{
															fileNotReady = true;
															break handleRequest;
														}

														WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.insert("", 31 * 59), FileChunk.getChars(41 - 45, ""), urlStr, bitrateStreamName));
														break handleRequest;
													}
													
													String storeName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, bitrateStreamName);
													
													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(storeName);
													if (dvrStreamStore == null)
													{
														if (isRepeaterLive)
														{
															fileNotReady = true;
															break handleRequest;
														}
														
														WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.insert("", 757 / 219), Base64.insert("", 20 + 32), urlStr, storeName));
														break handleRequest;
													}
																										
													// Uses newPlaylistRequest from the readiness checks
													// together with the alignment found there.
													abstData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpStreamerApplicationContext, dvrStreamStore, newPlaylistRequest, dvrPlaylistAlignment);					
												}
											}
										}
										else
										{
											// A single DVR stream: its store is found by the
											// version pinned on the session. A missing manager or
											// store parks the request for repeaters and logs and
											// gives 404 otherwise.
											String resolvedStreamName = streamNameParts.resolvedName;
											
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrName, resolvedStreamName, false);
											if (dvrStreamManager == null)
											{
												if (isRepeaterLive)
												{
													fileNotReady = true;
													break handleRequest;
												}

												WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(17 + 63, ""), FileChunk.getChars(60 - -35, ""), urlStr, resolvedStreamName));
												break handleRequest;
											}
											
											String storeName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, resolvedStreamName);
											
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(storeName);
											if (dvrStreamStore == null)
											{
												if (isRepeaterLive)
												{
													fileNotReady = true;
													break handleRequest;
												}

												WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(57 - 56, ""), Base64.insert("", 6 + 88), urlStr, storeName));
												break handleRequest;
											}

											// The playlist request is built from this store only
											// when the readiness checks did not already provide
											// one; a not-ready playlist parks the request.
											if (newPlaylistRequest == null)
												newPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerApplicationContext, dvrStreamStore, queryStrMap);

											boolean playlistReady = super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, newPlaylistRequest);
											if (!playlistReady)
											{
												fileNotReady = true;
												break handleRequest;
											}
											
											// The same store and playlist request yield either the
											// manifest text or the bootstrap bytes; a null result
											// is logged and gives 404.
											if (reqF4M)
											{
												playlistStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(httpStreamerApplicationContext, dvrStreamStore, newPlaylistRequest);
												if (playlistStr == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(Base64.insert("", 56 - 28) + urlStr + Base64.insert("", -14 - 45) + storeName);
													break handleRequest;
												}
											}
											else
											{
												abstData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(httpStreamerApplicationContext, dvrStreamStore, newPlaylistRequest);
												if (abstData == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(Base64.insert("", 94 + 95) + urlStr + FileChunk.getChars(710 / 202, "") + storeName);
													break handleRequest;
												}
											}
										}
				    				}
			    					else if (isLive)
			    					{
		    							MediaStreamMap mediaStreamMap = appInstance.getStreams();
		    							
										if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
		    								// The index path for live streams: each rendition's
		    								// packetizer supplies the manifest, or one rendition's
		    								// packetizer supplies the bootstrap.
		    								IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerApplicationContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
		    								if (index == null)
		    									break handleRequest;
		    								
			    							if (httpSession != null)
			    							{
			    								List<String> bitrates = index.getStreamNames();
			    								httpSession.addStreamDomainStrs(bitrates);
			    								
			    								// add the bitrates as individual streams for repeaters 
			    								if (isRepeaterLive)
				    								httpSession.lockRepeaterStreams(bitrates, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerApplicationContext.getStreamTypeStr());
			    							}

			    							if (reqF4M)
			    							{
				    							// Ready packetizers are collected by name, and their
				    							// names kept in index order, for the static manifest
				    							// builder.
				    							Map<String, LiveStreamPacketizerSanJose> liveStreamPacketizerMap = new HashMap<String, LiveStreamPacketizerSanJose>();
				    							List<String> streamNames = new ArrayList<String>();
				    		
				    							Iterator<String> bitrateList = index.getStreamNames().iterator();
				    							boolean liveReady = true;
												while(bitrateList.hasNext())
												{
													String bitrateStreamName = bitrateList.next();

													ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(bitrateStreamName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														liveReady = false;
					
														if (isRepeaterLive)
														{
															fileNotReady = true;
														}
														else
														{
															WMSLoggerFactory.getLogger(ownClass).warn(Base64.insert("", 43 * 45) + urlStr + Base64.insert("", 734 / 116) + streamNameParts.resolvedName);
														}
														
														continue;
													}
					
													LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
													if (!liveStreamPacketizerSanJose.isPlaylistReady())
													{
														liveReady = false;
														fileNotReady = true;
														continue;
													}
													
													liveStreamPacketizerMap.put(bitrateStreamName, liveStreamPacketizerSanJose); 
													streamNames.add(bitrateStreamName);
												}
												
												// One missing or not-ready rendition abandons the
												// whole manifest; fileNotReady decides whether it is
												// parked.
												if (!liveReady)
													break handleRequest;
												
												playlistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, index, streamNames, liveStreamPacketizerMap);
			    							}
			    							else
			    							{
			    								String bitrateStreamName = index.bitrateStrToStreamName(bitrateStr);
			    								if (bitrateStreamName != null)
			    								{
			    									// The rendition name, not the index name, keys the
			    									// first-request tracking, so each bitrate gets its
			    									// own start data once.
			    									abstStreamName = bitrateStreamName;
			    									
					    							ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(bitrateStreamName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														if (isRepeaterLive)
														{
															fileNotReady = true;
															break handleRequest;
														}

														WMSLoggerFactory.getLogger(ownClass).warn(Base64.insert("", 69 + 62) + urlStr + FileChunk.getChars(-4 - 16, "") + streamNameParts.resolvedName);
														break handleRequest;
													}
					
													LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
													// The bootstrap data and the debug chunk range are
													// read under the packetizer's own lock, so they
													// describe the same packetizer state.
													Object abstBootLock = liveStreamPacketizerSanJose.getLock();
													
													boolean isFirstRequest = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(abstStreamName);
													synchronized(abstBootLock)
													{
														// A stream's first bootstrap request gets the start
														// data and later requests get the full data. The
														// stream counts as requested only after a response
														// is written, below.
														abstData = isFirstRequest ? liveStreamPacketizerSanJose.getABSTStartData() : liveStreamPacketizerSanJose.getABSTFullData();
														// The debug flag on the application context decides
														// whether the chunk range and bootstrap version go
														// out as response headers.
														if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerApplicationContext).isSanjoseDebugFragmentRequestErrors())
														{
															chunkRange = liveStreamPacketizerSanJose.getChunkRange();
															bootstrapVersion = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
														}
													}
			    								}
			    							}
			    						}
			    						else
			    						{
			    							// A single live stream needs a packetizer whose
			    							// playlist is ready, or the request is parked or
			    							// fails.
			    							abstStreamName = streamNameParts.resolvedName;
			    							
			    							// not an index
			    							ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
			    							if (liveStreamPacketizer == null)
			    							{
			    								if (isRepeaterLive)
			    								{
			    									fileNotReady = true;
			    									break handleRequest;
			    								}
			    								
			    								WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(53 * 7, "") + urlStr + Base64.insert("", 611 / 96) + streamNameParts.resolvedName);
			    								break handleRequest;
			    							}
					
			    							LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
			    							if (!liveStreamPacketizerSanJose.isPlaylistReady())
			    							{
			    								fileNotReady = true;
			    								break handleRequest;
			    							}
			    							
			    							if (reqF4M)
			    							{
				    							// The manifest for a single live stream comes
				    							// straight from its packetizer.
				    							playlistStr = liveStreamPacketizerSanJose.getPlaylistStr();
			    							}
			    							else
			    							{
					    						Object liveLock = liveStreamPacketizerSanJose.getLock();
												boolean isFirstRequest = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(abstStreamName);
					    						synchronized(liveLock)
					    						{
													abstData = isFirstRequest ? liveStreamPacketizerSanJose.getABSTStartData() : liveStreamPacketizerSanJose.getABSTFullData();
													if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerApplicationContext).isSanjoseDebugFragmentRequestErrors())
													{
														chunkRange = liveStreamPacketizerSanJose.getChunkRange();
														bootstrapVersion = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
													}
			    								}
			    							}
			    						}
			    					}
			    					else
			    					{
										// VOD: the index is built with the resolved start and
										// duration. It yields the manifest, or the bootstrap for
										// bitrateStr, which stays null when the URL had no
										// positive bitrate.
										IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndex(httpStreamerApplicationContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
										if (index == null)
											break handleRequest;
										
										if (reqF4M)
										{
											// get the f4m for the index
											playlistStr = index.getPlaylistStr();
										}
										else
										{
											// get the abst for the bitrate
											abstData = index.getABSTData(bitrateStr);
										}
										
			    					}
			    					
		    						// The manifest is rewritten by replacing fixed placeholder
		    						// tokens with the query string, with the Base64 form of
		    						// playlistQueryStr (or nothing when it is empty) and with the
		    						// session id.
		    						if (playlistStr != null && requestComplete == false)
		    						{
			    						String oldSessionIdStr = playlistQueryStr.replace("", FileChunk.getChars(39 * 7, ""));
			    						String finalQueryStr = "";
			    						if (oldSessionIdStr.length() > 0)
			    							finalQueryStr = "" + oldSessionIdStr;
			    						
			    						playlistStr = playlistStr.replace(FileChunk.getChars(619 / 139, ""), finalQueryStr);
			    						
										if (playlistQueryStr.length() > 0)
										{
											// Base64.encodeBytes with DONT_BREAK_LINES returns one
											// unbroken line, so the encoded query can be placed
											// inside the manifest text.
											String appInstanceQueryStr = Base64.encodeBytes(playlistQueryStr.getBytes(FileChunk.getChars(61 + 100, "")), Base64.DONT_BREAK_LINES).replace("", "").replace("", "");
											playlistStr = playlistStr.replace(Base64.insert("", 49 * 13), Base64.insert("", 576 / 110) + appInstanceQueryStr);
										}
										else
											playlistStr = playlistStr.replace(FileChunk.getChars(41 - 36, ""), "");

			    						playlistStr = playlistStr.replace(FileChunk.getChars(43 * 53, ""), httpSession.getSessionId());
		    						}

		    						String debugFragmentRequest = "";
		    						
		    						String contentType;
		    						// Get the playlist
	    							if(playlistStr != null)
	    							{
	    								// Manifest text is turned into bytes with the platform
	    								// default charset and sent through the same path as
	    								// bootstrap data, with its own content type.
	    								abstData = playlistStr.getBytes();
	    								contentType = Base64.insert("", 949 / 165);
	    							}
	    							else
	    							{
	    								contentType = FileChunk.getChars(34 - 11, "");
	    							}
				
		    						// Check that the playlist is available
			    					if(abstData == null)
			    					{
			    						// No data: repeater streams park the request and others
			    						// get 404.
			    						if (isRepeaterLive)
			    							fileNotReady = true;
			    					}
			    					else
			    					{
				    					if (debugLog)
				    						WMSLoggerFactory.getLogger(ownClass).info(contentType + FileChunk.getChars(3 * 19, "") + DebugUtils.formatBytes(abstData, 0, 32));

				    					// Session headers go first, then the content type, the
				    					// cache policy from the context and the date. The two
				    					// debug headers are added only when they were filled
				    					// above.
				    					if (httpSession != null)
				    						httpSession.addUserHTTPHeaders(httpResponse);

                                        httpResponse.setHeader(FileChunk.getChars(55 * 15, ""),contentType);
                                        httpResponse.setHeader(Base64.insert("", -10 - 31),((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerApplicationContext).getCacheControlPlaylist());
                                        httpResponse.setHeader(Base64.insert("", 46 - -60), getHTTPDate());
                                        
                                        if (bootstrapVersion >= 0)
                                        	httpResponse.setHeader(FileChunk.getChars(83 + 57, ""), bootstrapVersion + "");

                                        if (chunkRange != null)
                                        	httpResponse.setHeader(Base64.insert("", 30 + 46), chunkRange[0] + "" + chunkRange[1]);

                                        httpResponse.getOutputStream().write(abstData);

                                        // Marked complete before the first-request record, so a
                                        // failure after the write does not also set a 404 code.
                                        requestComplete = true;
                                        
                                        if (!reqF4M && abstStreamName != null)
                                        	((HTTPStreamerSessionSanJose)httpSession).addFirstABSTRequest(abstStreamName); 

				    					// The session counter records the body plus header bytes
				    					// as one outgoing message.
				    					if (abstData != null && httpSession != null)
				    						httpSession.getIOPerformanceCounter().incrementMessagesOut((abstData.length + httpResponse.getHeaderSize()), 1);
			    					}
		    					}
				    		}
			    		}
			    	}
				}
			}		
		}
		catch(Exception e)
		{
			// Flags set before the exception are kept, so a failure after fileNotReady was set
			// still parks the request and any other failure gives 404.
			WMSLoggerFactory.getLogger(ownClass).error(Base64.insert("", -51 - 56) + e.toString());
			e.printStackTrace();
		}
		}
		
		if (!requestComplete)
		{
			if (fileNotReady)
			{
				// The underlying RTMP request is stored on the connection; the next type-3 service
				// call retries it until requestTimeout runs out.
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}
	}
	
	public void onMediaFile(long timeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean requestComplete = false;
		boolean fileNotReady = false;

		IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 212 / 51));

		HashMap<String, String> dvrStreamVersions = new HashMap<String, String>();

		int totalBytesWritten = 0;
		
		handleRequest:
		{
		try
		{
			String uriHeader = httpRequest.getHeader(Base64.insert("", 51 - -20));
			if (uriHeader != null)
			{
				String urlStr = HTTPStreamerUtils.urlDecode(uriHeader);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(ownClass).info(FileChunk.getChars(-18 - -3, "") + urlStr);

				// The second argument is 2 here, while onPlaylist passes 1.
				SanJoseStreamingURL streamingURL = new SanJoseStreamingURL(urlStr, 2);
				String appName = streamingURL.getAppName();
				String appInstanceName = streamingURL.getAppInstanceName();
				String streamName = streamingURL.getStreamName();
				
				String queryStr = streamingURL.getQueryStr();
				
				IHTTPStreamerApplicationContext httpStreamerApplicationContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if(httpStreamerApplicationContext == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(543 / 97, "") + urlStr + Base64.insert("", 1142 / 173) + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = httpStreamerApplicationContext.getAppInstance();
					setThreadContext(appInstance);
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					boolean isLive = isLive(appInstance);
					boolean isRepeaterLive = isRepeater(appInstance);
					// DVR mode is read from the URL path by isDvrRequest, not from the query.
					boolean isDvr = isDvrRequest(urlStr);
					String dvrName = determineDvrId(isDvr, isRepeaterLive);

					// Fragment URLs are parsed with the flag set to true; the result gives the
					// session id, the bitrate, the play window and the fragment number.
					SanJoseFragmentId fragID = SanJoseFragmentId.parseURL(urlStr, true);
					String sessionId = fragID.getSessionId();
					String bitrateStr = "";
		    		if (fragID.getBitrate() > 0)
		    			bitrateStr = fragID.getBitrate() + "";

					// The fragment's own query is added to the URL query, and the result is what
					// markSessionValid receives.
					String fragmentQueryStr = fragID.getQueryStr();
					if (fragmentQueryStr.length() > 0)
					{
	    				if (queryStr.length() > 0)
	    					queryStr += "";
	    				
	    				queryStr += fragmentQueryStr;
					}
					
					HTTPStreamerContext streamerContext = vhost.getHTTPStreamerContext();
	    			
	    			IHTTPStreamerSession httpSession = null;
	    			// An unknown or missing session id leads to a new session registered under
	    			// that id, with addSession recording that it is new.
	    			if (sessionId != null)
	    				httpSession = streamerContext.getSessions().getSession(sessionId);
	    			
	    			boolean addSession = false;
	    			if (httpSession == null)
	    			{
	    				httpSession = createSession(httpRequest, appInstance, sessionId, streamDomainStr);
	    				addSession = true;
	    			}

    				// we have the correct info on the stream, now try to lock the stream name
			    	HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeaterLive, streamName);
			    	if (streamNameParts.resolvedName != null)
			    	{
	    				// A new DVR session starts without stream versions; the DVR branch below
	    				// pins each version on the first fragment it serves.
	    				if (addSession)
	    				{
	    					httpSession.setStreamExt(streamNameParts.streamExt);
	    					httpSession.setStreamName(streamNameParts.resolvedName);
	    					
	    					if (isDvr)
	    						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrName));
	    				}
	    				
	    				boolean isSessionActive = true;
	    				int sessionType = 0;
	    				
    					// validate the session if it's new
    					if (httpSession != null)
    					{
    						// Validation runs once. The session is then touched, its active flag
    						// and type captured, and it is linked to the connection so service
    						// ticks keep it alive.
    						if (!httpSession.isValidated())
    	    					markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.insert("", 1051 / 155), httpSession, httpRequest.getRemoteAddr());
    						
    						httpSession.touch(timeMillis);
    						isSessionActive = httpSession.isActive();
    						sessionType = httpSession.getSessionType();
    						
    					    rtmpSessionInfo.addHTTPSession(httpSession);
    					}
    					
    					// An unvalidated session gets 403.
    					if (!httpSession.isValidated())
    					{
		    				WMSLoggerFactory.getLogger(ownClass).warn(Base64.insert("", 45 * 17));
							httpResponse.setResponseCode(403);
							requestComplete = true;
    					}
    					else
    					{
	    					if (addSession)
	    						notifySessionCreate(httpSession, appInstance);
	    					
    						// Domain protection is checked before the active flag. An inactive
    						// session falls through with requestComplete false and gets 404.
    						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerApplicationContext.isStreamDomainProtectionActive())
	    					{
	    						httpResponse.setResponseCode(403);
	    						requestComplete = true;
	    					}
    						else if(isSessionActive)
    						{
    							if (httpSession != null && !httpSession.isAcceptSession())
    							{
    								httpResponse.setResponseCode(403);
    								requestComplete = true;
    							}
    							else if(httpSession.isRedirectSession())
    							{
				    				WMSLoggerFactory.getLogger(ownClass).info(FileChunk.getChars(867 / 151, "") + urlStr + Base64.insert("", 1286 / 212) + httpSession.getSessionId() + FileChunk.getChars(13 + 51, "") + httpSession.getRedirectSessionURL());
				    				httpSession.doSessionRedirect(httpResponse);
				    				requestComplete = true;
    							}
    							else
    							{
			    					long playStart = fragID.getPlayStart();
			    					long playDuration = fragID.getPlayDuration();
			    					
			    					// get the fragment id
			    					int lastSlashIdx = urlStr.lastIndexOf("");
									if (lastSlashIdx >= 0)
									{
										String fragmentId = urlStr.substring(lastSlashIdx+1);
										int quesIdx = fragmentId.indexOf("");
										if (quesIdx >= 0)
											fragmentId.substring(0, quesIdx);
									
										// make sure the session type is properly set
										if (sessionType == 0)
											sessionType = determineSessionType(isLive, isDvr);
										
										// liveChunk stays null on every failure path below, and
										// then no response body is written. A session type still 0
										// is derived from the live and DVR flags first.
										LiveStreamPacketizerSanJoseChunk liveChunk = null;
										long[] chunkRange = null;
										
										if(sessionType == 3)	// dvr
				    					{
											String dvrStreamName = "";
											
											DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();

				    						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				    						{
				    							// get the index, create one if we have to
				    							IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerApplicationContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
				    							if (index == null)
													break handleRequest;
				    							
				    							// The alignment id comes from the session, or is
				    							// computed from the renditions' stores and saved. If
				    							// the lookup by id finds nothing, the alignment is
				    							// rebuilt from the index and its new id saved on the
				    							// session.
				    							if (dvrSessionInfo != null)
				    							{
		    										String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
		    										if (playlistAlignmentId == null)
		    										{
			    										List<IDvrStreamStore> stores = getDvrStores(appInstance, dvrName, httpSession, index);

			    										playlistAlignmentId = DvrMbrAlignmentManager.determineId(stores);
			    										dvrSessionInfo.setPlaylistAlignmentId(playlistAlignmentId);
		    										}
		    										
		    										dvrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(playlistAlignmentId);
		    										if (dvrPlaylistAlignment == null)
		    										{
			    										List<IDvrStreamStore> stores = getDvrStores(appInstance, dvrName, httpSession, index);
	
		    											dvrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(httpStreamerApplicationContext, index.getBitrates(), stores);
		    											if (dvrPlaylistAlignment != null)
		    												dvrSessionInfo.setPlaylistAlignmentId(dvrPlaylistAlignment.getId());
		    										}
				    							}
				    							
				    							// The rendition comes from the fragment's bitrate. A
				    							// null name skips the store lookup, which gives the
				    							// null-chunk warning and a 404.
				    							dvrStreamName = index.bitrateStrToStreamName(bitrateStr);
				    						}
				    						else
				    						{
				    							dvrStreamName = streamNameParts.resolvedName;
				    						}
				    						
			    							if (dvrStreamName != null)
			    							{
			    								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrName, dvrStreamName, true);
												if (dvrStreamManager == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.insert("", -30 - -27), FileChunk.getChars(-15 - -56, ""), urlStr, dvrStreamName));
													break handleRequest;
												}

												String storeName = null;
												// A rendition's store version is pinned on the
												// session by the first fragment served, so later
												// fragments of that rendition come from the same
												// version.
												if (!dvrSessionInfo.hasStreamVersion(dvrStreamName))
												{
													storeName =determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, dvrStreamName);
													dvrSessionInfo.putStreamVersionMapping(dvrStreamName, storeName);
												}
												else
												{
													storeName = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
												}
												
												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(storeName);
												if (dvrStreamStore == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(682 / 153, ""), Base64.insert("", 725 / 221), urlStr, storeName));
													break handleRequest;
												}

				    							// The fragment number is reduced by one before the
				    							// store lookup: fragment 5 reads store index 4. The
				    							// alignment may redirect the read to another store.
				    							liveChunk = getChunkFromStore(httpStreamerApplicationContext, dvrStreamStore, fragID.getFragmentId()-1L, dvrPlaylistAlignment);
			    							}
			    							
											if (liveChunk == null)
												WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(30 - 10, ""), Base64.insert("", 25 * 55), Long.valueOf(fragID.getFragmentId()-1L), urlStr, dvrStreamName));
				    					}
				    					else if(sessionType == 2)	// vod
				    					{
											IHTTPStreamerSanJoseIndex index = null;
											if (httpSession != null) 
												index = ((HTTPStreamerSessionSanJose)httpSession).getIndex(httpStreamerApplicationContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);

											if (index == null)
												break handleRequest;

											// VOD fragments are looked up by the bitrate and the
											// fragment number as given, without the reduction used
											// for DVR.
											liveChunk = index.getChunk(fragID.getBitrate(), fragID.getFragmentId());
					    					((HTTPStreamerSessionSanJose)httpSession).logVODChunk(liveChunk);
				    					}
				    					else // live
				    					{
				    						// get the live stream packetizer and handle the request
				    						MediaStreamMap mediaStreamMap = appInstance.getStreams();
				    						ILiveStreamPacketizer liveStreamPacketizer = null;
				    						
				    						// handle indexes
				    						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				    						{
				    							IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerApplicationContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
				    			    			// The bitrate string picks the rendition's
				    			    			// packetizer. An unknown bitrate leaves the
				    			    			// packetizer null, so no chunk is found and the
				    			    			// request gets 404.
				    			    			String liveStreamName = index.bitrateStrToStreamName(bitrateStr);
				    			    			if (liveStreamName != null)
				    			    			{
				    			    				liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(liveStreamName, super.liveStreamPacketizer, false);
				    			    				if (liveStreamPacketizer == null)
				    			    				{
				    			    					WMSLoggerFactory.getLogger(ownClass).warn(Base64.insert("", -39 - -18) + urlStr + Base64.insert("", 13 * 3) + streamNameParts.resolvedName);
														break handleRequest;		    										
				    			    				}
				    			    			}
				    			    		}
				    						else
				    						{
				    							liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
				    							if (liveStreamPacketizer == null)
				    							{
				    								WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(71 + 73, "") + urlStr + Base64.insert("", 57 * 49) + streamNameParts.resolvedName);
				    								break handleRequest;		    										
				    							}
				    						}

				    						if (liveStreamPacketizer != null)
				    						{
				    							// The chunk range is read before the lookup, so a
				    							// failed lookup can be logged with the range the
				    							// packetizer holds.
				    							if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerApplicationContext).isSanjoseDebugFragmentRequestErrors())
				    								chunkRange = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkRange();
				    							
		    									// Live packetizers are also asked with the fragment
		    									// number unchanged.
		    									liveChunk = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkByIndex(fragID.getFragmentId());
		    									if (liveChunk != null)
		    									{
		    										((HTTPStreamerSessionSanJose)httpSession).logLiveChunk(liveChunk);
		    									}
		    									else if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerApplicationContext).isSanjoseDebugFragmentRequestErrors() && chunkRange != null)
		    									{
		    										WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.insert("", 94 + 33) + appInstance.getContextStr() + "" + streamName + Base64.insert("", 13 * 13) + fragID.getFragmentId() + FileChunk.getChars(-50 - -23, "") + chunkRange[0] + "" + chunkRange[1]);
		    									}
				    						}
				    					}
				    			       
										if (liveChunk != null)
										{
											// The play is logged once per session, on the first
											// fragment delivered.
											if (httpSession.checkAndSetPlayLogged() == false)
											{
											      WMSLoggerFactory.getLogger(ownClass).info(null, httpSession.getStream(), FileChunk.getChars(-38 - 56, ""), "", 200, httpSession.getStreamName());
											}

											String contentType = FileChunk.getChars(1071 / 229, "");
			    							
			    							if (httpSession != null)
			    								httpSession.addUserHTTPHeaders(httpResponse);
			    							
	                            			httpResponse.setHeader(Base64.insert("", 47 + 40),contentType);
			    							// Chunks that report themselves cacheable get a fixed
			    							// cache policy; the rest get the context's media-chunk
			    							// policy.
			    							httpResponse.setHeader(Base64.insert("", 159 / 33),liveChunk.isCacheable() ? Base64.insert("", 6 - -6) : ((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerApplicationContext).getCacheControlMediaChunk());
			    							httpResponse.setHeader(Base64.insert("", 42 - -6), getHTTPDate());
																						
			                                if (chunkRange != null)
			                                	httpResponse.setHeader(Base64.insert("", 77 + 93), chunkRange[0] + "" + chunkRange[1]);

	                                        List<LiveStreamingSanJoseBlock> blockList = liveChunk.getBlockList();
	                                        
	                                        // When the output stream implements
	                                        // IFasterByteArrayWriteReference, each block goes
	                                        // through its write with the extra true argument;
	                                        // otherwise through the standard OutputStream write.
	                                        OutputStream outputStream = httpResponse.getOutputStream();
	                                        IFasterByteArrayWriteReference fastWriteStream = null;
	                                        if (outputStream instanceof IFasterByteArrayWriteReference)
	                                            fastWriteStream = (IFasterByteArrayWriteReference) outputStream;
	                                        Iterator<LiveStreamingSanJoseBlock> blockIterator = blockList.iterator();
	                                        while (blockIterator.hasNext())
	                                        {
	                                            LiveStreamingSanJoseBlock block = blockIterator.next();
	                                            if (fastWriteStream != null)
	                                                fastWriteStream.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
	                                            else
	                                                outputStream.write(block.getBuffer(), block.getOffset(), block.getLen());
	                                            // totalBytesWritten is an int sum of the block
	                                            // lengths, counting the body only.
	                                            totalBytesWritten += block.getLen();
	                                        }

	                                        if (httpSession != null)
	                                        {
	                                            // The stream counter gets the body bytes, while the
	                                            // session counter also adds the header size; each
	                                            // counts one message.
	                                            IMediaStream stream = httpSession.getStream();
	                                            if (stream != null)
	                                            stream.getMediaIOPerformance().incrementMessagesOut(totalBytesWritten, 1);
	                                            
	                                            httpSession.getIOPerformanceCounter().incrementMessagesOut((totalBytesWritten + httpResponse.getHeaderSize()), 1);
	                                        }

			                                requestComplete = true;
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
			// Exceptions are logged, and the flag check below still runs.
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.getChars(49 * 45, "") + e.toString());
			e.printStackTrace();
		}
		}
		
		if (!requestComplete)
		{
			if (fileNotReady)
			{
				// Same outcome as in onPlaylist: parked requests are retried by service until
				// requestTimeout runs out.
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}
	}
	
	private final LiveStreamPacketizerSanJoseChunk getChunkFromStore(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, long index, IDvrMbrPlaylistAlignment dvrPlaylistAlignment)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.insert("", 451 / 97), FileChunk.getChars(22 - 17, ""), Long.valueOf(index)));

		IDvrStreamStore actualStore = streamStore;
		// The long index is narrowed to int for the store lookups.
		int actualStoreIndex = (int)index;
		long dvrStreamOffset = 0;
		
		if (dvrPlaylistAlignment != null)
		{
			DvrMbrAlignedEntry alignedEntry = dvrPlaylistAlignment.getAlignedEntryByIndex(streamStore, index);
			
			if (alignedEntry != null)
			{
				actualStore = alignedEntry.actualStore;
				actualStoreIndex = (int)alignedEntry.actualStoreIndex;
				dvrStreamOffset = alignedEntry.delta;
			}
		}
		
		DvrChunk videoChunk = null;
		DvrManifestEntry videoManifestEntry = null;
		
		DvrChunk audioChunk = null;
		DvrManifestEntry audioManifestEntry = null;
		
		// Video and audio are read separately, only for the channels the store reports. A missing
		// manifest entry or chunk is logged but still passed on as null.
		if (actualStore != null)
		{
			if (actualStore.hasVideo())
			{
				videoManifestEntry = actualStore.getRecordedEntryByIndex(IDvrConstants.CHANNEL_VIDEO, actualStoreIndex);
				if (videoManifestEntry == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(3 + 36, "") + actualStoreIndex);
				}
			
				videoChunk = actualStore.getDvrChunkByIndex(IDvrConstants.CHANNEL_VIDEO, actualStoreIndex);
				if (videoChunk == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(1102 / 216, "") + actualStoreIndex);
				}
			}
			
			if (actualStore.hasAudio())
			{
				audioManifestEntry = actualStore.getRecordedEntryByIndex(IDvrConstants.CHANNEL_AUDIO, actualStoreIndex);
				if (audioManifestEntry == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.getChars(55 - -59, "") + actualStoreIndex);
				}
			
				audioChunk = actualStore.getDvrChunkByIndex(IDvrConstants.CHANNEL_AUDIO, actualStoreIndex);
				if (audioChunk == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.insert("", 11 * 59) + actualStoreIndex);
				}
			}
		}		
		
		// The requested index, not the aligned store index, is passed to the conversion together
		// with the actual store and the delta.
		return (LiveStreamPacketizerSanJoseChunk) ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).convertDvrChunks(appCtx, actualStore, (int)index, videoManifestEntry, videoChunk, audioManifestEntry, audioChunk, dvrStreamOffset);
	}
	
	// the DVR stores of the index's renditions (each at the version the session plays)
	private final List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String dvrName, IHTTPStreamerSession httpSession, IHTTPStreamerSanJoseIndex index)
	{
		// Managers are created if missing. A rendition without a manager or store is skipped, so
		// the list can hold fewer stores than the index has names.
		List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
		for (String name : index.getStreamNames())
		{
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrName, name, true);
			IDvrStreamStore store = streamManager == null ? null : streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpSession, name));
			if (store != null)
				stores.add(store);
		}
		return stores;
	}

	private final boolean isDvrRequest(String urlPathStr)
	{
		boolean isDvrRequest = false;
		
		int mediaIdx = urlPathStr.lastIndexOf("");
		if (mediaIdx >= 0)
		{
			String baseUrl = urlPathStr.substring(0, mediaIdx);
			String parts[] = baseUrl.split(Base64.insert("", -54 - -29));

			if (parts.length >= 1)
			{
				String tsName = parts[parts.length - 1];
				if (tsName.toUpperCase().startsWith(FileChunk.getChars(53 * 45, "")))
					isDvrRequest = true;
			}
		}
		
		return isDvrRequest;
	}
}
