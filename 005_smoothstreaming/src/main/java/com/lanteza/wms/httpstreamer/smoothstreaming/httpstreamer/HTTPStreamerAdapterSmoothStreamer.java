/*
 * Serves the adapter's HTTP traffic: service either replays a parked request on a timer tick or
 * passes a live request to serviceMsg. serviceMsg picks one handler by the path's ending:
 * onManifest, onISMVData, onISMDData, onClientAccessPolicy or onPublish. Each media handler parses
 * the URL with SmoothStreamingURL and looks up the application context. It then resolves the
 * stream name and finds or creates an IHTTPStreamerSession. It ends by writing a body, setting 403
 * or 404, or parking the raw request on the connection's RtmpSessionInfo. A parked request is
 * retried on later ticks until it is answered or older than requestTimeout. init must run first:
 * it reads the timeouts and installs the DvrPlayerAdapterSmoothStreaming that the DVR branches
 * cast super.dvrPlayerAdapter to.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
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
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * This is the main class for Smooth Streaming. This class inherits from HTTPStreamerAdapterBase.
 * 
 * @see com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase
{

	/**
	 * Set to true to enable debug level output for the Smooth Streaming adapter
	 */
	public static boolean doDebug = false;	

	/**
	 * Class handed to WMSLoggerFactory for every log line this adapter writes.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> logClass = HTTPStreamerAdapterSmoothStreamer.class;
	/**
	 * Minimum age in milliseconds of the cached policy text before onClientAccessPolicy reads the
	 * file again; it is compared against differences of System.currentTimeMillis values taken in
	 * service.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	/**
	 * Path template of the client access policy file. init may replace it from a property, and
	 * getClientAccessPolicyFile expands its variables once, in place.
	 */
	protected String clientAccessPolicyPath = FileChunk.getChars(16 + 21, "");
	/**
	 * Becomes true after the path template has been expanded, so the expansion is not applied a
	 * second time to an already expanded path.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Timecode of the last read of an existing policy file; stays -1 until the file is first
	 * found.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy file text; null until the file is read, and a null or empty value makes
	 * onClientAccessPolicy answer 404.
	 */
	protected String clientAccessPolicyStr = null;
	/**
	 * Milliseconds a parked request may wait; on a tick, a request older than this is dropped and
	 * answered 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle milliseconds after which a connection flagged close-on-idle, with nothing left to
	 * write, is closed on a tick.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for other connections with nothing to write. It is also how long a
	 * non-zero queued write size may stay unchanged before the connection is closed as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Debug record of one client session id, holding its unanswered fragment requests keyed by
	 * timecode string.
	 */
	class DebugSession
	{
		String sessionId;
		Map<String, DebugRequest> requests;

		public DebugSession()
		{
			this.sessionId = null;
			this.requests = new HashMap<String, DebugRequest>();
		}
	}

	/**
	 * Debug record of one fragment request: its fragment type and start timecode as text.
	 */
	class DebugRequest
	{
		int fragmentType;
		String timecode;

		public DebugRequest()
		{
			this.fragmentType = 0;
			this.timecode = null;
		}
	}

	/**
	 * Background thread that prints the outstanding debug requests of its adapter once a second,
	 * forever. An exception is printed and the loop goes on.
	 */
	class DebugThread extends Thread {	
		HTTPStreamerAdapterSmoothStreamer adapter;
		@Override
		public void run() {
			System.out.println(Base64.insert("", 63 - -6));
			while (true) {
				try {
					adapter.dumpDebugRequests();
					Thread.sleep(1000);
				} catch (Exception e) {
					System.out.println(Base64.insert("", -66 - -23) + e.toString());
				}
			}
		}
	}
		
	/**
	 * When not null, onISMVData and onISMDData add each fragment request here and remove it once
	 * data has been written, so what dumpDebugRequests prints are requests still unanswered. All
	 * access is synchronized on the map itself.
	 */
	private Map<String, DebugSession> debugSessions = null;
	private DebugThread debugThread = null;	
	/**
	 * Name of the query parameter that overrides the play start. onManifest removes it from the
	 * forwarded query string and also writes this name into the manifest template.
	 */
	protected String playStartQueryParameter = Base64.insert("", -45 - 4);
	/**
	 * Name of the query parameter that overrides the play duration, handled the same way as
	 * playStartQueryParameter.
	 */
	protected String playDurationQueryParameter = FileChunk.getChars(-36 - 41, "");

	public HTTPStreamerAdapterSmoothStreamer()
	{
		// The debug thread is started only when debug tracking is enabled through a non-null
		// debugSessions map.
		if(debugSessions != null)
			debugThread.start();
	}	
	
	/**
	 * Initializes the adapter, sets the DvrPlayerAdapter this adapter will use and reads the adapter properties.
	 * 
	 * @see com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase
	 */
	@Override
	public void init()
	{
		// The base init runs first so that super.properties and getProperties() hold the adapter's
		// properties before they are read below.
		super.init();
		// Every DVR branch in this class casts super.dvrPlayerAdapter to
		// DvrPlayerAdapterSmoothStreaming, so that is the type installed here.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		// Each property lookup passes the field's current value as the default, so an absent
		// property keeps the initializer value, for example 12000 for requestTimeout.
		this.clientAccessPolicyPath = super.properties.getPropertyStr(Base64.insert("", -16 - -28), this.clientAccessPolicyPath);
		this.requestTimeout = this.getProperties().getPropertyInt(Base64.insert("", 23 * 61), this.requestTimeout);
		this.tcpTimeToLive = this.getProperties().getPropertyInt(FileChunk.getChars(94 + 58, ""), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout = this.getProperties().getPropertyInt(FileChunk.getChars(1563 / 237, ""), this.tcpKeepAliveTimeout);
		this.playStartQueryParameter = this.getProperties().getPropertyStr(FileChunk.getChars(129 / 40, ""),this.playStartQueryParameter);
		this.playDurationQueryParameter = this.getProperties().getPropertyStr(Base64.insert("", 119 - 23),this.playDurationQueryParameter);
	}

	/**
	 * This function is called by the server to let the adapter decide if it will handle responding to the HTTP request.
	 * 
	 * @param path - a string representing the path from the URL
	 * 
	 * @return true if this function will take care of formulating a response to the HTTP request
	 * 
	 * @see com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase
	 */
	@Override
	public boolean canHandle(String path)
	{
		int q = path.indexOf("");
		if (q >= 0)
		{
			path = path.substring(0, q);
		}

		// The base class decides the match; this override only adds debug logging of the path and
		// the answer.
		boolean ret = super.canHandle(path);

		if (HTTPStreamerAdapterSmoothStreamer.doDebug)
			WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 47 - -64) + path + Base64.insert("", 347 / 51) + ret);

		return ret;
	}
	
	/**
	 * Builds one text line per unanswered request, with session id, timecode and fragment type,
	 * across all debug sessions. It prints the result only when the buffer is not empty.
	 */
	public void dumpDebugRequests() {
		StringBuffer s = new StringBuffer();

		s.append(Base64.insert("", 360 / 75));
		// The fragment handlers add and remove entries from other threads, so the walk holds the
		// same lock they use.
		synchronized(this.debugSessions) {
			for (String sessionId : this.debugSessions.keySet())
			{
				DebugSession session = this.debugSessions.get(sessionId);
				// A session id mapped to null is skipped instead of failing the dump.
				if (session == null)
					continue;

				for (String timecode : session.requests.keySet()) {
					DebugRequest d = session.requests.get(timecode);
					s.append(Base64.insert("", 33 * 7) + sessionId + "" + timecode + "" + d.fragmentType + "\n");
				}
			}
		}
		if (s.length() > 0) {
			System.out.println(s.toString());
		}
	}

	/**
	 * This function services incoming HTTP requests, including pending requests and idle connection handling.
	 * 
	 * @param session - the IoSession representing the connection.
	 * @param rtmpRequest - the RtmpRequestMessage for the HTTP request.
	 * @param rtmpResponse - the RtmpResponseMessage that will be used to respond to the HTTP request.
	 * 
	 * @see com.lanteza.wms.server.RtmpRequestMessage
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		// One clock reading per message is used for every age, idle and touch calculation below,
		// so all of them agree.
		long timecode = System.currentTimeMillis();

		// A tick is a timer message, not a client request. It retries a parked request, or else
		// does idle and stall bookkeeping for the connection.
		if (rtmpRequest.getType() == RtmpRequestMessage.TYPE_TICK)
		{
			// The RtmpSessionInfo attribute is the per-connection state shared with the handlers:
			// the parked request, the close-on-idle flag, write-progress tracking and linked HTTP
			// sessions.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(1313 / 190, ""));

			// The parked request is taken off before replay, so a handler that still cannot answer
			// parks it again instead of leaving a stale copy.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				// Replay runs the full handler path again with the original request and the
				// current timecode.
				serviceMsg(timecode, session, pendingRequest, rtmpResponse);

				// Being parked again means still not ready. For example, a request created at 1000
				// and retried at 14000 is 13000 ms old, which is over the default 12000, so it is
				// dropped and answered 404.
				if (sessionInfo.isPendingRequest())
				{
					if ((timecode - pendingRequest.getCreateTime()) > this.requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 114 - 20) + requestTimeout);
						// Removing it here stops further replays of the expired request.
						sessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				boolean wasClosed = false;
				// Milliseconds since the connection last read or wrote anything.
				long idleTime = timecode - session.getLastIoTime();
				long writeBytes = session.getScheduledWriteBytes();
				// Nothing is queued for writing, so only idleness matters. Close-on-idle
				// connections use tcpTimeToLive (default 500), others use tcpKeepAliveTimeout
				// (default 5000).
				if (writeBytes <= 0)
				{
					// -1 tells the stall check below that no queued write size is being tracked.
					sessionInfo.setLastBytesToWriteBytes(-1);
					if (sessionInfo.isCloseOnIdle())
					{
						if (idleTime >= this.tcpTimeToLive)
							session.close();
					}
					else if (idleTime >= this.tcpKeepAliveTimeout)
					{
						session.close();
						wasClosed = true;
					}
				}
				else
				{
					// Data is queued, so the check is whether the queued amount moves. A new or
					// changed amount restarts the timer. The same amount for longer than
					// tcpKeepAliveTimeout closes the connection; for example, 4096 bytes at t=0
					// and still 4096 at t=5001.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != writeBytes)
					{
						sessionInfo.setLastBytesToWriteBytes(writeBytes);
						sessionInfo.setLastBytesToWriteTimecode(timecode);
					}
					else if (timecode - lastBytesToWriteTimecode > this.tcpKeepAliveTimeout)
					{
						session.close();
						wasClosed = true;
					}
				}
				// For a connection still open, every HTTP session linked to it is touched, so
				// these sessions stay active as long as the connection is alive.
				if (wasClosed == false)
				{
					Set<IHTTPStreamerSession> httpSessions = sessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessions)
					{
						httpSession.touch(timecode);
					}
				}
			}
		}
		else
		{
			// A real client request is handled at once with this message's timecode.
			serviceMsg(timecode, session, rtmpRequest, rtmpResponse);
		}
	}

	/**
	 * This function is called from the service function to parse requests
	 * 
	 * @param timecode - the current timestamp
	 * @param session - the IoSession representing the connection.
	 * @param rtmpRequest - the RtmpRequestMessage for the HTTP request.
	 * @param rtmpResponse - the RtmpResponseMessage that will be used to respond to the HTTP request.
	 * 
	 * @see com.lanteza.wms.server.RtmpRequestMessage
	 */
	public void serviceMsg(long timecode, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			// The same per-connection attribute that service reads on ticks; handlers park
			// requests on it.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(30 - 24, ""));
			
			String path = rtmpRequest.getPath();
			int q = path.indexOf("");
			if (q >= 0)
			{
				path = path.substring(0, q);
			}

			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(rtmpResponse);

			IVHost vhost = rtmpRequest.getVHost();
			// One request header decides the close-on-idle flag. A case-insensitive match against
			// one fixed value flags the connection, which makes service use tcpTimeToLive instead
			// of tcpKeepAliveTimeout.
			String connection = httpStreamerRequest.getHeader(FileChunk.getChars(63 * 13, ""));
			boolean isCloseOnIdle = false;
			if (connection != null)
			{
				if (connection.equalsIgnoreCase(Base64.insert("", 26 - -1)))
					isCloseOnIdle = true;
			}
			// Set on every request, so the flag follows the most recent request on the connection.
			sessionInfo.setCloseOnIdle(isCloseOnIdle);

			// Suffixes are tested in this order and the first match wins. A path matching none of
			// them gets no handler and no response code from this method.
			if (path.endsWith(FileChunk.getChars(44 + 36, "")))
			{
				onManifest(timecode, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (path.endsWith(Base64.insert("", 35 - -16)) || path.endsWith(Base64.insert("", 148 / 45)))
			{
				onISMVData(timecode, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (path.endsWith(Base64.insert("", 45 * 21)))
			{
				onISMDData(timecode, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (path.endsWith(FileChunk.getChars(683 / 203, "")))
			{
				onClientAccessPolicy(timecode, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (path.endsWith(Base64.insert("", 33 * 51)))
			{
				onPublish(timecode, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(805 / 218, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * This function is allows an override of the location of the clientaccesspolicy file.
	 *     
	 * @return File object representing the clientaccesspolicy file
	 *      
	 */	
	public File getClientAccessPolicyFile()
	{
		// Expansion needs the vhost name and home path. Until super.vhost is set, the raw template
		// is returned and expansion is tried again on the next call.
		if (clientAccessPolicyResolved == false && super.vhost != null)
		{
			Map<String, String> ctxMap = new HashMap<String, String>();
			ctxMap.put(FileChunk.getChars(577 / 168, ""), super.vhost.getName());
			ctxMap.put(Base64.insert("", 45 * 47), super.vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, ctxMap);
			clientAccessPolicyResolved = true;
		}

		// A new File object is built on every call from the current, possibly expanded, path.
		return new File(clientAccessPolicyPath);
	}	

	/**
	 * This function is called from the service function to respond with the client access policy
	 * 
	 * @param timecode - the current timecode
	 * @param ioSession - the IoSession representing the connection.
	 * @param vhost - the vhost this request is coming from
	 * @param request - an IHTTPRequest object related to the Smooth Streaming request being made
	 * @param response - an IHTTPResponse object that will be used to respond to the HTTP request.
	 * 
	 * @see com.lanteza.wms.http.IHTTPRequest
	 * @see com.lanteza.wms.http.IHTTPResponse
	 */
	public void onClientAccessPolicy(long timecode, IoSession ioSession, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		try
		{
			// The file is read when nothing is cached or the cache is older than
			// CLIENTACCESSPOLICY_READ_FREQUENCY. For example, last read at 10000: a request at
			// 14000 (4000 ms later) gets the cache, one at 15001 triggers a reread.
			if (clientAccessPolicyStr == null || (timecode - lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File clientAccessPolicyFile = getClientAccessPolicyFile();
				BufferedReader bufferedReader = null;
				// If the file is missing, the previous cache, if any, is still served and the
				// timestamp is not advanced, so the file is checked again on every following
				// request.
				if (clientAccessPolicyFile.exists())
				{
					try
					{
						StringBuffer clientAccessPolicyBuffer = new StringBuffer();
						bufferedReader = new BufferedReader(new FileReader(clientAccessPolicyFile));
						String s = null;
						// readLine drops line terminators, so each line is given back a single
						// newline and every line ending in the cached text is a newline.
						while ((s = bufferedReader.readLine()) != null)
						{
							clientAccessPolicyBuffer.append(s + "\n");
						}
						// The cache is swapped only after the whole file is read; a read failure
						// keeps the earlier text.
						clientAccessPolicyStr = clientAccessPolicyBuffer.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						// The reader is closed even when reading failed, and a failure to close is
						// ignored.
						if (bufferedReader != null)
						{
							try
							{
								bufferedReader.close();
							}
							catch (Exception e)
							{
							}
						}
					}

					// The timestamp advances whenever the file exists, even after a failed read,
					// so a failing file is retried no sooner than the read frequency.
					lastClientAccessPolicyRead = timecode;
				}
			}

			// Whether a body can be sent depends only on the cached text, not on whether the file
			// exists right now.
			boolean exists = true;
			if (clientAccessPolicyStr == null)
				exists = false;
			else if (clientAccessPolicyStr.length() == 0)
				exists = false;
			
			try
			{
				if (exists)
				{
					// Three response headers are set, then the cached text is written as bytes in
					// the platform default charset.
					response.setHeader(Base64.insert("", 3 * 61), "");
					response.setHeader(FileChunk.getChars(63 - -62, ""), "");
					response.setHeader(FileChunk.getChars(617 / 96, ""), "");
					
					OutputStream outputStream = response.getOutputStream();
					outputStream.write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					// No usable policy text, so the client gets 404.
					response.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 29 * 53) + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 85 + 23) + e.toString());
			e.printStackTrace();
		}
	}

	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest request)
	{
		// A phantom session is only used to resolve stream names when
		// no real session is available.
		if(httpSession == null) {
			// The new session is not registered through createSession, so it is not added to the
			// vhost's session store; it only carries request details for name resolution.
			httpSession = new HTTPStreamerSessionSmoothStreamer();
			if(request != null)
				httpSession.extractHTTPRequestInfo(request);
		}
		return httpSession;
	}
	
	/**
	 * This function creates and returns an HTTPStreamerSessionSmoothStreamer that will be used to track an incoming request
	 * 
	 * @param request - an HTTPRequest object related to the Smooth Streaming request being made
	 * @param appInstance - the IApplicationInstance this request is associated with
	 * @param sessionId - the String value of the sessionId found in the URL
	 * @param streamDomainStr - the String representing the streamDomain for this session to protect against
	 * 
	 * @return IHTTPStreamerSession
	 * 
	 */	
	protected IHTTPStreamerSession createSession(IHTTPRequest request, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		// Builds a session object, copies the client details from the request, and records the
		// stream domain string later checked by isValidStreamDomainStr. The base-class overload
		// then registers it under sessionId.
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSmoothStreamer();
		httpSession.extractHTTPRequestInfo(request);
		httpSession.addStreamDomainStr(streamDomainStr);
		createSession(httpSession, appInstance, sessionId);
		return httpSession;
	}

	/**
	 * This function is called from the service function to respond with the manifest for a session
	 * 
	 * @param timecode - the current timestamp
	 * @param ioSession - the IoSession representing the connection.
	 * @param vhost - the vhost this request is coming from
	 * @param request - an IHTTPRequest object related to the Smooth Streaming request being made
	 * @param response - an IHTTPResponse object that will be used to respond to the HTTP request.
	 * 
	 * @see com.lanteza.wms.http.IHTTPRequest
	 * @see com.lanteza.wms.http.IHTTPResponse
	 */
	public void onManifest(long timecode, IoSession ioSession, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// These two flags decide the ending after the labelled block. processed means a response
		// was written; pending means the request is parked for tick replay; neither means 404.
		boolean processed = false;
		boolean pending = false;
		
		// Connection state that receives the parked request and the link to the HTTP session
		// created below.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.getChars(107 + 43, ""));
		
		// Every early exit uses break process to reach the ending. An exception also reaches it,
		// with the flags as they stood when the exception was thrown.
		process:
		{
		try
		{
			// A missing path header skips all work, so the request ends with 404.
			String requestPath = request.getHeader(Base64.insert("", 25 * 21));
			if (requestPath != null)
			{
				requestPath = HTTPStreamerUtils.urlDecode(requestPath);
				if (doDebug)
				{
					System.out.println(FileChunk.getChars(29 - -62, "") + requestPath);
				}
				
				// SmoothStreamingURL splits the decoded path into application, instance, stream
				// name and query string; the query string is then split into a mutable map.
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(requestPath, true);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				Map queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				// No application context means no stream can be served; the request is logged and
				// ends with 404.
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(25 + 46, "") + requestPath + Base64.insert("", 78 - 16) + appName + "" + appInstanceName);
				}
				else
				{
					// appContext is null when the context is not the adapter's own subclass; here
					// it is used only to read the minimum playlist start duration.
					HTTPStreamerApplicationContextSmoothStreamer appContext = (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)appCtx : null;
					IApplicationInstance appInstance = appCtx.getAppInstance();
					setThreadContext(appInstance);
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					// Live and repeater mode come from the application instance; DVR mode comes
					// from the request's query string.
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(queryStrMap);

					String dvrId = null;
					Map dvrVersions = new HashMap();
					DvrPlaylistRequest playlistRequest = null;
					IDvrMbrPlaylistAlignment playlistAlignment  = null;
					dvrId = determineDvrId(isDvr, isRepeater);
					HTTPStreamerStreamNameParts streamNameParts = null;
					
					// No HTTP session exists yet, so a throwaway session built from the request
					// supplies the details that name resolution uses.
					streamNameParts = this.resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isRepeater, streamName);					
					if (streamNameParts.resolvedName != null)
					{
						ILiveStreamPacketizer liveStreamPacketizer = null;
						SmoothStreamingLivePlaylist livePlaylist = null;
						boolean isMBR = false;
						// DVR branch: before any manifest is built, every rendition must have a
						// DVR stream manager, a stream store and a ready playlist.
						if (isDvr)
						{
							// A media reader content type of 2 is what this code treats as a
							// multi-bitrate playlist, with one stream per bitrate.
							isMBR = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) ? true : false;
							if (isMBR)
							{
								// The playlist file maps each bitrate to its stream name; without
								// it nothing can be served.
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appCtx, streamNameParts.resolvedName, streamNameParts.streamExt,createPhantomSessionIfNeeded(null, request));
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 17 * 19) + requestPath);
									break process;
								}
								
								boolean playlistEntryMissing = false;
								List<String> orderedBitrates = livePlaylist.getBitrates();
								// The bitrates are also converted to numbers for the alignment
								// manager below.
								List<Long> orderedLongBitrates = bitratesToLongs(orderedBitrates);
								Iterator<String> iterator = orderedBitrates.iterator();
								List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
								// The loop keeps going after a missing rendition, so a repeater
								// starts pulling every rendition in one pass. A name that does not
								// resolve ends the loop without setting playlistEntryMissing, so
								// later renditions are left out of stores.
								while (iterator.hasNext())
								{
									String bitrate = iterator.next();
									SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
									HTTPStreamerStreamNameParts streamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isRepeater, playlistEntry.getStreamName());					
									if (streamNameParts2.resolvedName == null)
										break;
									
									if (isRepeater)
										startDvrRepeat(appCtx, streamNameParts2.repeaterName);
									
									String streamName2 = streamNameParts2.resolvedName;
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
									if (streamManager == null)
									{
										// On a repeater the DVR stream may still be on its way, so
										// the request waits; on an origin a missing manager is
										// only logged and leads to 404.
										if (isRepeater)
											pending = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(1571 / 235, ""), Base64.insert("", 1170 / 244), requestPath, streamName2));
										playlistEntryMissing = true;
										continue;
									}
									
									// The chosen version is tracked in dvrVersions, the same map
									// later stored in the session's DvrSessionInfo, so later
									// fragment requests can use the same versions.
									String dvrStreamVersion = determineDvrStreamVersion(dvrVersions, streamManager, streamName2);
									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);

									if (dvrStreamStore == null)
									{
										if (isRepeater)
											pending = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", -42 - 9), Base64.insert("", 98 + 120), requestPath, dvrStreamVersion));
										playlistEntryMissing = true;
										continue;
									}
									stores.add(dvrStreamStore);
								}
								
								if(playlistEntryMissing) {
									// A playlist entry was missing. Abort manifest response.
									break process;
								}
								
								// One playlist request is built from all stores and the query map;
								// a non-null value is kept as is.
								if(playlistRequest == null)
									playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, stores, queryStrMap);

								// Not enough recorded content yet, so the request waits and is
								// replayed on the next tick.
								if(!super.dvrPlayerAdapter.isPlaylistReady(stores, playlistRequest)) 
								{
									pending = true;
									playlistEntryMissing = true;
								}								

								if(playlistEntryMissing) {
									// A playlist entry was missing. Abort manifest response.
									break process;
								}

								// The alignment ties fragment boundaries together across the
								// ordered bitrates; its id goes into the session's DvrSessionInfo.
								if(playlistAlignment == null)
									playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(appCtx, orderedLongBitrates, stores);	
							}
							else
							{
								// Single-bitrate DVR follows the same steps for one stream. Each
								// failure either parks the request on a repeater or ends with 404.
								if (streamNameParts.resolvedName == null)
									break process;
									
								if (isRepeater)
									startDvrRepeat(appCtx, streamNameParts.repeaterName);
	
								String streamName2 = streamNameParts.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
								if (streamManager == null)
								{
									if (isRepeater)
									{
										pending = true;
										break process;
									}
									WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(847 / 129, ""), Base64.insert("", 95 + 23), requestPath, streamName2));
									break process;
								}

								String dvrStreamVersion = determineDvrStreamVersion(dvrVersions, streamManager, streamName2);
								IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null)
								{
									if (isRepeater)
									{
										pending = true;
										break process;
									}
									WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", -5 - -36), FileChunk.getChars(36 + 101, ""), requestPath, dvrStreamVersion));
									break process;
								}
								
								if(playlistRequest == null)
									playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrStreamStore, queryStrMap);

								if(!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest)) 
								{
									pending = true;
									break process;
								}
							}
						}
						else if (isLive)
						{
							MediaStreamMap mediaStreams = appInstance.getStreams();
							isMBR = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) ? true : false;
							// The class default applies unless the application context is the
							// adapter's own subclass.
							int minPlaylistStartDuration = HTTPStreamerApplicationContextSmoothStreamer.DEFAULT_MINPLAUYLISTSTARTDURATION;
							if (appContext != null)
								minPlaylistStartDuration = appContext.getMinPlaylistStartDuration();
							
							if (isMBR)
							{
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appCtx, streamNameParts.resolvedName, streamNameParts.streamExt,createPhantomSessionIfNeeded(null, request));
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 175 / 47) + requestPath);
									break process;
								}

								boolean playlistEntryMissing = false;
								List<String> orderedBitrates = livePlaylist.getBitrates();
								Iterator<String> iterator = orderedBitrates.iterator();
								// Same walk as the DVR loop, but it checks live packetizers. A
								// packetizer whose playlist is still too short parks the request
								// without stopping the loop.
								while (iterator.hasNext())
								{
									String bitrate = iterator.next();
									SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
									HTTPStreamerStreamNameParts streamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isRepeater, playlistEntry.getStreamName());					
									if (streamNameParts2.resolvedName == null)
										break;
									
									if (isRepeater)
										startLiveStreamRepeat(appCtx, streamNameParts2.repeaterName);
									
									// The packetizer is looked up by resolved stream name and the
									// adapter's packetizer name; the false argument is passed as
									// given.
									ILiveStreamPacketizer liveStreamPacketizer2 = mediaStreams.getLiveStreamPacketizer(streamNameParts2.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer2 == null)
									{
										if (isRepeater)
											pending = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(52 + 101, "") + streamNameParts2.resolvedName + FileChunk.getChars(21 * 45, "") + super.liveStreamPacketizer);
										playlistEntryMissing = true;
										continue;
									}
									if (((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer2).testPlaylistDuration(minPlaylistStartDuration) == false)
									{
										pending = true;
										playlistEntryMissing = true;
									}
								}
								
								if(playlistEntryMissing) {
									// A playlist entry was missing. Abort manifest response.
									break process;
								}
							}
							else
							{
								if (streamNameParts.resolvedName == null)
									break process;

								if (isRepeater)
									startLiveStreamRepeat(appCtx, streamNameParts.repeaterName);

								// The packetizer found here is reused below to build the
								// single-bitrate manifest.
								liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isRepeater)
									{
										pending = true;
										break process;
									}
									WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(14 + 80, "") + requestPath + Base64.insert("", 5 + 22) + super.liveStreamPacketizer);
									break process;
								}
								
								// The request is answered only once the packetizer holds at least
								// minPlaylistStartDuration; until then it is parked.
								if (((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).testPlaylistDuration(minPlaylistStartDuration) == false)
								{
									pending = true;
									break process;
								}
							}
						}
						
						// httpSession is null at this point, so every manifest request that gets
						// here creates a new session through createSession with a null id.
						boolean isNewSession = false;
						IHTTPStreamerSession httpSession = null;
						if (httpSession == null)
						{
							isNewSession = true;
							httpSession = createSession(request, appInstance, null, streamDomainStr);
						}
						if(isNewSession) {
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
							if(isDvr) {
								String dvrMbrPlaylistAlignmentId = null;
								if (playlistAlignment != null) {
									dvrMbrPlaylistAlignmentId = playlistAlignment.getId();
								}
								// The DVR versions, playlist request and alignment id chosen above
								// are stored with the session, so fragment requests on this
								// session use the same DVR data.
								DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId, dvrVersions, playlistRequest, dvrMbrPlaylistAlignmentId);
								httpSession.setDvrSessionInfo(dvrSessionInfo);
							}
						}

						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 627 / 105) + requestPath + FileChunk.getChars(41 * 7, "") + appName + "" + appInstanceName);
						}
						else
						{
							// Linking the session to the connection makes ticks on this connection
							// touch it.
							sessionInfo.addHTTPSession(httpSession);
	
							// First validation picks the DVR or live packetizer name for the
							// session, runs markSessionValid with the client address, and sets the
							// session type.
							if (httpSession.isValidated() == false)
							{
								if(isDvr) {
									httpSession.setLiveStreamingPacketizer(super.dvrPacketizer);
								} else {
									httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
								}
								markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.getChars(14 - -59, ""), httpSession, request.getRemoteAddr());
								httpSession.setSessionType(determineSessionType(isLive, isDvr));
							}
	
							if (isNewSession)
							{
								notifySessionCreate(httpSession, appInstance);
							}
	
							// Checks run in order: a rejected session gets 403, a redirect session
							// is redirected, and a domain mismatch gets 403 only when stream
							// domain protection is on.
							if (httpSession.isAcceptSession() == false)
							{
								response.setResponseCode(403);
								processed = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 1684 / 245) + requestPath + FileChunk.getChars(88 + 62, "") + httpSession.getSessionId() + FileChunk.getChars(4 - 27, "") + httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(response);
								processed = true;
							}
							else if (httpSession.isValidStreamDomainStr(streamDomainStr) == false && appCtx.isStreamDomainProtectionActive())
							{
								response.setResponseCode(403);
								processed = true;
							}
							else
							{
								httpSession.touch(timecode);
								
								// The parsed playlist is stored on the session, so multi-bitrate
								// fragment requests can map a bitrate back to its stream.
								if (isMBR)
								{
									((HTTPStreamerSessionSmoothStreamer) httpSession).setLivePlaylist(livePlaylist);
								}
	
								if (httpSession.isActive())
								{
									// Start and duration default to the session's values. The two
									// query parameters override them; a value that does not parse
									// as a long, such as "abc", keeps the default.
									long playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
									long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
		
									// look for playstart and playduration in query parameters
									
									String playStartStr = (String) queryStrMap.remove(this.playStartQueryParameter);
									if(playStartStr != null) {
										try {
											playStart = Long.parseLong(playStartStr);
										} catch(Exception e) { }
									}
									String playDurationStr = (String) queryStrMap.remove(this.playDurationQueryParameter);
									if(playDurationStr != null) {
										try {
											playDuration = Long.parseLong(playDurationStr);
										} catch(Exception e) { }
									}
									
									// The remaining parameters are reassembled, and the session's
									// user query string is appended after them.
									String qsp = HTTPUtils.assembleQueryStr(queryStrMap);
									
									String userQsp = httpSession.getUserQueryStr();
									if (userQsp != null)
									{
										if (qsp.length() > 0)
											qsp += "";
										qsp += userQsp;
									}

									String playlistStr = "";
									boolean postProcess = true;

									// On-demand content: the session's index builds the manifest,
									// and its stream names become allowed domain strings.
									if (!isLive && !isDvr)
									{
										IHTTPStreamerSmoothStreamerIndex httpIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, appCtx, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
										if (httpIndex == null)
											break process;

										httpSession.addStreamDomainStrs(httpIndex.getStreamNames());
										playlistStr = httpIndex.getPlaylistStr();
									}
									else if (isDvr)
									{
										// Single-bitrate DVR: the manifest is the absolute
										// playlist from the DVR player adapter; an empty result
										// ends with 404.
										if (!isMBR)
										{
											String streamName2 = streamNameParts.resolvedName;
											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
											if (streamManager == null)
												break process;

											IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName2));
											if (dvrStreamStore == null)
												break process;

											if(playlistRequest == null)
												playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrStreamStore, queryStrMap);

											byte[] absolutePlaylist = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getAbsolutePlaylist(appCtx, dvrStreamStore, playlistRequest);
											if (ArrayUtils.isEmpty(absolutePlaylist))
												break process;

											playlistStr = new String(absolutePlaylist);
										}
										else if (livePlaylist != null)
										{
											DvrSessionInfo sessionInfo2 = httpSession.getDvrSessionInfo();
											DvrPlaylistRequest dvrSessionPlaylistRequest = sessionInfo2.getPlaylistRequest();
											long dvrPlaylistTimeScaleMillis = 0L;
											Map<String, String> remappedBitrates = new HashMap<String, String>();
											boolean noBitrateConflict = true;
											
											boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).isSmoothStreamingUseSMILBitrates();
											
											List<String> orderedBitrates = livePlaylist.getBitrates();
											Iterator<String> iterator = orderedBitrates.iterator();
											while (iterator.hasNext())
											{
												String bitrate = iterator.next();
												SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
												HTTPStreamerStreamNameParts streamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isRepeater, playlistEntry.getStreamName());					
												if (streamNameParts2.resolvedName == null)
													break;
												
												String streamName2 = streamNameParts2.resolvedName;
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
												if (streamManager == null)
													continue;

												String dvrStreamVersion2 = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName2);
												IDvrStreamStore dvrStreamStore2 = streamManager.getStreamStore(dvrStreamVersion2);
												if (dvrStreamStore2 == null)
													continue;
													
												// if there is entry bitrate available, set it in playlist entry bitrate
												// else use bitrate from bitrate tag 
												String entryBitrate = (playlistEntry.getEntryBitrateVideo() > 0) ? playlistEntry.getEntryBitrateVideo() + "" : bitrate;
													
												if(dvrSessionPlaylistRequest != null) {
													DvrPlaylistRequest normalizedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore2, dvrSessionPlaylistRequest);
													if(normalizedPlaylistRequest != null)
														dvrPlaylistTimeScaleMillis = normalizedPlaylistRequest.getPlaylistStart();
												}

												String remappedBitrate = useSMILBitrates ? entryBitrate : super.dvrPlayerAdapter.calcBitrate(dvrStreamStore2, IDvrConstants.CHANNEL_VIDEO, dvrPlaylistTimeScaleMillis) + "";
												
												// A duplicate label cancels all remapping. For
												// example, keys 500000 and 800000 both measured at
												// 750000: the second finds the value taken, and the
												// original keys stay in the manifest.
												if (remappedBitrates.containsValue(remappedBitrate) == false)
												{
													remappedBitrates.put(bitrate, remappedBitrate);
												}
												else
												{
													noBitrateConflict = false;
												}
											}
											
											if(noBitrateConflict) {
												// If no bitrates were resolved to the same value, then we can remap the bitrate names in the playlist.
												livePlaylist.remapBitrates(remappedBitrates);
											}
											
											// The last boolean passed is the opposite of
											// useSMILBitrates, together with the session's
											// playlist request and the bitrate alignment.
											playlistStr = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getMultibitratePlaylist(appCtx, queryStrMap, appInstance, sessionInfo2, streamNameParts.resolvedName, useSMILBitrates ? false : true, livePlaylist, dvrSessionPlaylistRequest, playlistAlignment);

											if (httpSession != null)
											{
												List<String> streamNames = livePlaylist.getStreamNames();
												httpSession.addStreamDomainStrs(streamNames);
												
												if (isRepeater)
												{
													// On a repeater, all of the playlist's streams are
													// locked for this session through the DVR packetizer
													// and repeater.
													httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, appCtx.getStreamTypeStr());
												}
											}
										}
									}
									else if (isLive)
									{									
										// Multi-bitrate live: the manifest XML is put together
										// from pieces supplied by each rendition's packetizer.
										if (isMBR)
										{
											if (livePlaylist != null) {
												String smoothStreamingMediaXml = "";
												boolean videoProcessed = false;
												String streamIndexVideoXml = "";
												String qualityLevelVideoXml = "";
												String fragmentVideoXml = "";
												boolean audioProcessed = false;
												boolean dataProcessed = false;
												boolean protectionProcessed = false;
												
												String streamIndexAudioXml = "";
												String qualityLevelAudioXml = "";
												String fragmentAudioXml = "";
												String dataXml = "";
												String protectionXml = "";
												
												MediaStreamMap mediaStreams = appInstance.getStreams();
												
												Map<String, String> remappedBitrates = new HashMap<String, String>();
												boolean noBitrateConflict = true;
												
												boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).isSmoothStreamingUseSMILBitrates();
												String videoStreamName = null;
												String audioStreamName = livePlaylist.getAudioStreamName();
												String firstStreamName = null;
												List<String> orderedBitrates = livePlaylist.getBitrates();
												Iterator<String> iterator = orderedBitrates.iterator();
												// First pass: compute bitrate remapping like the DVR
												// branch, and pick the primary stream. The primary
												// is the rendition whose name equals the playlist's
												// audio stream name, otherwise the first rendition
												// with a packetizer.
												while (iterator.hasNext())
												{
													String bitrate = iterator.next();
													SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
													HTTPStreamerStreamNameParts streamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isRepeater, playlistEntry.getStreamName());					
													if (streamNameParts2.resolvedName == null)
														break;
													
													ILiveStreamPacketizer liveStreamPacketizer2 = mediaStreams.getLiveStreamPacketizer(streamNameParts2.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer2 == null)
														continue;
														
													LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreamer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer2;
													
													if(firstStreamName == null)
														firstStreamName = streamNameParts2.resolvedName;
													
													if(streamNameParts2.resolvedName.equals(audioStreamName)) {
														videoStreamName = streamNameParts2.resolvedName;
													}
													
													// if there is entry bitrate available, set it in playlist entry bitrate
													// else use bitrate from bitrate tag 
													String entryBitrate = (playlistEntry.getEntryBitrateVideo() > 0) ? playlistEntry.getEntryBitrateVideo() + "" : bitrate;
													String remappedBitrate = useSMILBitrates ? entryBitrate : liveStreamPacketizerSmoothStreamer.getVideoBitrate() + "";
													
													if (remappedBitrates.containsValue(remappedBitrate) == false)
													{
														remappedBitrates.put(bitrate, remappedBitrate);
													}
													else
													{
														noBitrateConflict = false;
													}
												}
												
												if(noBitrateConflict) {
													// If no bitrates were resolved to the same value, then we can remap the bitrate names in the playlist.
													livePlaylist.remapBitrates(remappedBitrates);
												}

												if(videoStreamName == null) {
													videoStreamName = firstStreamName;
												}

												// Second pass, after remapping. Each rendition's
												// video quality level gets its bitrate key and a
												// running index written into its placeholders;
												// renditions without a packetizer get no index.
												orderedBitrates = livePlaylist.getBitrates();
												iterator = orderedBitrates.iterator();
												int qualityLevelIndex = 0;
												
												while (iterator.hasNext())
												{
													String bitrate = iterator.next();
													SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
													HTTPStreamerStreamNameParts streamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isRepeater, playlistEntry.getStreamName());					
													if (streamNameParts2.resolvedName == null)
														break;
													
													ILiveStreamPacketizer liveStreamPacketizer2 = mediaStreams.getLiveStreamPacketizer(streamNameParts2.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer2 == null)
														continue;
														
													LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreamer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer2;
													
													// set the bitrate to the one from playlist
													String qualityLevelVideoXmlTmp = liveStreamPacketizerSmoothStreamer.getXMLQualityLevelVideo().replace(Base64.insert("", 377 / 85), bitrate);
													
													// With three renditions found, the indexes are 0, 1
													// and 2, and qualityLevelIndex ends at 3; that count
													// is later written into the video stream index
													// header.
													qualityLevelVideoXmlTmp = qualityLevelVideoXmlTmp.replace(FileChunk.getChars(904 / 148, ""), Base64.insert("", 7 * 49) + qualityLevelIndex + "");
													qualityLevelIndex++;
													
													// Only the primary stream supplies the media header,
													// the stream index and fragment lists, the data and
													// protection sections, and the flags saying which
													// sections exist.
													if (streamNameParts2.resolvedName.equals(videoStreamName))
													{
														videoProcessed = liveStreamPacketizerSmoothStreamer.isXMLIsVideo();
														audioProcessed = liveStreamPacketizerSmoothStreamer.isXMLIsAudio();
														dataProcessed = liveStreamPacketizerSmoothStreamer.isXMLIsData();
														protectionProcessed = liveStreamPacketizerSmoothStreamer.isXMLIsProtection();

														// if there is entry bitrate available, set it in playlist entry bitrate
														// else use bitrate from bitrate tag 
														String qualityLevelAudioXmlTmp = liveStreamPacketizerSmoothStreamer.getXMLQualityLevelAudio();
														int audioBitrate = liveStreamPacketizerSmoothStreamer.getAudioBitrate();
														String audioBitrateStr = audioBitrate+"";
														String entryBitrate = null;
														if(livePlaylist.getEntryBitrateAudio()>0) {
															entryBitrate = livePlaylist.getEntryBitrateAudio()+"";
														} else if(livePlaylist.getAudioBitrate() != null) {
															entryBitrate = livePlaylist.getAudioBitrate();
														}
														
														if(useSMILBitrates && entryBitrate != null) {
															audioBitrateStr = entryBitrate;
														}
														qualityLevelAudioXmlTmp = qualityLevelAudioXmlTmp.replace(Base64.insert("", 13 * 33), audioBitrateStr);
														
														smoothStreamingMediaXml = liveStreamPacketizerSmoothStreamer.getXMLSmoothStreamingMedia();
														streamIndexVideoXml = liveStreamPacketizerSmoothStreamer.getXMLStreamIndexVideo();
														qualityLevelVideoXml = qualityLevelVideoXmlTmp;
														fragmentVideoXml = liveStreamPacketizerSmoothStreamer.getXMLSamplesVideo();
														streamIndexAudioXml = liveStreamPacketizerSmoothStreamer.getXMLStreamIndexAudio();
														qualityLevelAudioXml = qualityLevelAudioXmlTmp;
														fragmentAudioXml = liveStreamPacketizerSmoothStreamer.getXMLSamplesAudio();
														dataXml = liveStreamPacketizerSmoothStreamer.getXMLData();
														protectionXml = liveStreamPacketizerSmoothStreamer.getXMLProtection();
													}
													else
													{
														// Non-primary renditions add only their video
														// quality level to the list.
														qualityLevelVideoXml += qualityLevelVideoXmlTmp;
													}
												}

												// Order of output: a fixed prefix, the media header,
												// the audio block, the video block with its
												// quality-level count, then data and protection when
												// present, then a fixed closing tag.
												StringBuffer tmpSMThdr = new StringBuffer();

												tmpSMThdr.append(FileChunk.getChars(1470 / 212, ""));
												tmpSMThdr.append(smoothStreamingMediaXml);

												if (audioProcessed)
												{
													tmpSMThdr.append(streamIndexAudioXml);
													tmpSMThdr.append(qualityLevelAudioXml);
													tmpSMThdr.append(fragmentAudioXml);
													tmpSMThdr.append(Base64.insert("", 57 * 55));
												}
												if (videoProcessed)
												{
													tmpSMThdr.append(streamIndexVideoXml.replace(Base64.insert("", 111 + 66), qualityLevelIndex + ""));
													tmpSMThdr.append(qualityLevelVideoXml);
													tmpSMThdr.append(fragmentVideoXml);
													tmpSMThdr.append(Base64.insert("", 25 * 9));
												}
												if (dataProcessed)
												{
													tmpSMThdr.append(dataXml);
												}
												if (protectionProcessed)
												{
													tmpSMThdr.append(protectionXml);
												}
												tmpSMThdr.append(Base64.insert("", 17 * 37));
												playlistStr = tmpSMThdr.toString();
											}
											
											// The playlist's stream names become allowed domain
											// strings; on a repeater they are locked with the live
											// packetizer and repeater.
											if (httpSession != null)
											{
												List<String> streamNames = livePlaylist.getStreamNames();
												httpSession.addStreamDomainStrs(streamNames);
												
												if (isRepeater)
												{
													httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appCtx.getStreamTypeStr());
												}
											}
										}
										else
										{
											// Single-bitrate live: the packetizer's manifest
											// template has two placeholders, filled with its
											// current video and audio bitrates.
											if (liveStreamPacketizer == null)
												break process;

											String playlistTemplateStr = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getXMLISMC();
											int primaryVideoBitrate = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getVideoBitrate();
											int primaryAudioBitrate = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getAudioBitrate();
											
											playlistStr = playlistTemplateStr.replace(Base64.insert("", 1018 / 162), primaryVideoBitrate + "").replace(FileChunk.getChars(15 * 15, ""), primaryAudioBitrate + "");
										}
									}
									
									httpSession.touch(timecode);
									
									// Placeholders in the manifest are replaced with the
									// configured query parameter names, the assembled query string
									// (in two forms) and this session's id.
									if (postProcess)
									{
										String qsp1 = qsp.replace("", Base64.insert("", 700 / 122));
										
										playlistStr = playlistStr.replace(FileChunk.getChars(61 + 61, ""), this.playStartQueryParameter).replace(Base64.insert("", -36 - 23), this.playDurationQueryParameter).replace(FileChunk.getChars(123 + 125, ""), qsp1.length() > 0 ? "" + qsp1 : "").replace(Base64.insert("", 641 / 111), qsp1.length() > 0 ? "" + qsp1 + Base64.insert("", 70 - 34) : "").replace(FileChunk.getChars(116 + 59, ""), httpSession.getSessionId());
									}
									
									if (doDebug)
									{
										System.out.println(Base64.insert("", 295 / 85) + playlistStr);
									}
									
									// add custom user headers to the response
									if (httpSession != null)
									{
										httpSession.addUserHTTPHeaders(response);
									}
									
									// Cache control comes from the application context's playlist
									// setting, and the date header from getHTTPDate.
									response.setHeader(FileChunk.getChars(785 / 200, ""), "");
									response.setHeader(FileChunk.getChars(118 - 78, ""), "");
									response.setHeader(Base64.insert("", 63 * 31), ((HTTPStreamerApplicationContextSmoothStreamer) appCtx).getCacheControlPlaylist());
									response.setHeader(FileChunk.getChars(678 / 104, ""), getHTTPDate());
									
									// Encoded with the platform default charset; the byte count
									// plus header size feeds the session's I/O counter.
									byte[] content = playlistStr.getBytes();
									OutputStream outputStream = response.getOutputStream();
									outputStream.write(content);
									processed = true;
									
									httpSession.touch(timecode);
									if (content != null) {
										if (httpSession != null)
											httpSession.getIOPerformanceCounter().incrementMessagesOut(content.length+response.getHeaderSize(), 1);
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
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(25 * 17, "") + e.toString());
			e.printStackTrace();
		}
		}

		// A parked request is the original RTMP message, which service replays on a later tick.
		if (processed == false)
		{
			if (pending)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}

	/**
	 * This function is called from the service function to respond with stream segment data for audio or video
	 * 
	 * @param timecode - the current timestamp
	 * @param ioSession - the IoSession representing the connection.
	 * @param vhost - the vhost this request is coming from
	 * @param request - an IHTTPRequest object related to the Smooth Streaming request being made
	 * @param response - an IHTTPResponse object that will be used to respond to the HTTP request.
	 * 
	 * @see com.lanteza.wms.http.IHTTPRequest
	 * @see com.lanteza.wms.http.IHTTPResponse
	 */
	public void onISMVData(long timecode, IoSession ioSession, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// Same ending rules as onManifest: processed, parked for replay, or 404.
		boolean processed = false;
		boolean pending = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.getChars(234 / 43, ""));
		
		process:
		{
		try
		{
			// A missing path header leads straight to 404.
			String requestPath = request.getHeader(Base64.insert("", 25 * 43));
			if (requestPath != null)
			{
				requestPath = HTTPStreamerUtils.urlDecode(requestPath);
				
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(requestPath, true);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				Map queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				// The application context is looked up the same way as for the manifest; if it is
				// missing, the request is logged and ends with 404.
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 227 / 57) + requestPath + FileChunk.getChars(57 + 114, "") + appName + "" + appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContext = (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)appCtx : null;
					IApplicationInstance appInstance = appCtx.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(queryStrMap);
					String dvrId = determineDvrId(isDvr, isRepeater);
					HTTPStreamerStreamNameParts streamNameParts = null;
					// The fragment URL carries the session id, fragment type, bitrate, start
					// timecode, optional chunk index and an info flag; a URL that cannot be parsed
					// is logged and gets 404.
					SmoothStreamerFragmentId requestId = SmoothStreamerFragmentId.parseURL(requestPath);
					if (requestId == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(9 + 44, "") + requestPath + "");
					}
					else
					{
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						// Debug tracking records the request under its session id until data is
						// written for it.
						if(debugSessions != null) {
							synchronized(this.debugSessions) {
								debugSession = this.debugSessions.get(requestId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = requestId.getSessionId();
									this.debugSessions.put(debugSession.sessionId, debugSession);
								}
								debugRequest = debugSession.requests.get(requestId.getChunkId()+"");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = requestId.getFragmentType();
									debugRequest.timecode = requestId.getStartTimecode()+"";
									debugSession.requests.put(debugRequest.timecode, debugRequest);
								}
							}
						}

						// The session comes from the id in the URL. An unknown id creates and
						// registers a session under that id. A URL with no id leaves httpSession
						// null, and the request ends with 404 after name resolution.
						String sessionId = requestId.getSessionId();
						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
						IHTTPStreamerSession httpSession = null;
						boolean sessionCreated = false;
						if(sessionId != null) {
							httpSession = httpStreamerContext.getSessions().getSession(sessionId);
							if (httpSession == null)
							{
								httpSession = createSession(request, appInstance, sessionId, streamDomainStr);
								sessionCreated = true;
							}
						}
						
						streamNameParts = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isRepeater, streamName);					
						if (streamNameParts.resolvedName != null)
						{
							// Only a session created here gets stream details set; a session found
							// by id already has them from its manifest request.
							if(sessionCreated) {
								// If this is the first request for this session, set details. If session was passed in request, details are set from playlist file request.
								httpSession.setStreamExt(streamNameParts.streamExt);
								httpSession.setStreamName(streamNameParts.resolvedName);
								
								if(isDvr) {
									// A session created from a fragment request gets DVR info
									// without versions, playlist request or alignment.
									DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId);
									httpSession.setDvrSessionInfo(dvrSessionInfo);
								}
							}
							
							boolean isPlaying = true;
							if (httpSession != null)
							{
								if (httpSession.isValidated() == false)
								{
									markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.getChars(17 * 63, ""), httpSession, request.getRemoteAddr());
								}
	
								// Touching the session and linking it to the connection keeps it
								// alive while fragments are fetched.
								httpSession.touch(timecode);
								isPlaying = httpSession.isActive();
								httpSession.getSessionType();
	
								sessionInfo.addHTTPSession(httpSession);
		
								if (isPlaying)
								{
									// Listeners hear about the session only after it exists and is
									// active.
									if (sessionCreated)
									{
										notifySessionCreate(httpSession, appInstance);
									}
		
									// The same three checks as for the manifest, in the same
									// order: 403 on rejection, a redirect, then 403 on a protected
									// domain mismatch.
									if (httpSession.isAcceptSession() == false)
									{
										response.setResponseCode(403);
										processed = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 63 * 19) + requestPath + FileChunk.getChars(-65 - -22, "") + httpSession.getSessionId() + FileChunk.getChars(1 + 10, "") + httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(response);
										processed = true;
									}
									else if (httpSession.isValidStreamDomainStr(streamDomainStr) == false && appCtx.isStreamDomainProtectionActive())
									{
										response.setResponseCode(403);
										processed = true;
									}
									else
									{
										// Unlike onManifest, the parameters are only read here and
										// stay in the query map.
										long playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
										long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();

										// look for playstart and playduration in query parameters
										
										String playStartStr = (String) queryStrMap.get(this.playStartQueryParameter);
										if(playStartStr != null) {
											try {
												playStart = Long.parseLong(playStartStr);
											} catch(Exception e) { }
										}
										String playDurationStr = (String) queryStrMap.get(this.playDurationQueryParameter);
										if(playDurationStr != null) {
											try {
												playDuration = Long.parseLong(playDurationStr);
											} catch(Exception e) { }
										}					

										PacketFragmentList data = null;
										
										if (isDvr)
										{
											// The same content type 2 test as in onManifest picks
											// the multi-bitrate DVR path.
											boolean isMBR = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) ? true : false;
											
											int type = requestId.getFragmentType();
											// DVR fragments are answered only for types 9 and 8,
											// which the live branch serves as video and audio; any
											// other type gets 404.
											if (type != 9 && type != 8)
												break process;
											
											// The URL timecode is divided by 10000 for time-based
											// DVR lookups; for example, 20000000 becomes 2000.
											long requestTimecode = requestId.getStartTimecode() / 10000;

											// Multi-bitrate DVR needs the playlist stored by the
											// manifest request; without it the request gets 404.
											if (isMBR)
											{
												SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpSession).getLivePlaylist();
												if(livePlaylist == null)
													break process;
												
												SmoothStreamingLivePlaylistEntry playlistEntry = null;
												HTTPStreamerStreamNameParts streamNameParts2 = null;
												
												// Audio always comes from the first playlist entry;
												// video uses the entry keyed by the requested
												// bitrate, or the first entry when that key is
												// unknown.
												if (type == 8)
												{
													playlistEntry = livePlaylist.get(0);
													streamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isRepeater, playlistEntry.getStreamName());
													if (streamNameParts2.resolvedName == null)
														break process;
												}
												else if (type == 9)
												{
													playlistEntry = livePlaylist.get(requestId.getBitrate() + "");
													if (playlistEntry == null)
														playlistEntry = livePlaylist.get(0);
													streamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isRepeater, playlistEntry.getStreamName());
													if (streamNameParts2.resolvedName == null)
														break process;
												}
												
												if (isRepeater)
													startDvrRepeat(appContext, streamNameParts2.repeaterName);
												
												String streamName2 = streamNameParts2.resolvedName;
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
												if (streamManager == null)
													break process;
												
												String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName2);
												IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
												if (dvrStreamStore == null)
													break process;

												// With a chunk index, the fragment is found by
												// position, shifted by the session's first chunk
												// index. For example, chunk 5 with first index 120
												// asks for 125. Without one, it is found by time.
												if(requestId.hasChunksSection()) {
													long requestIndex = requestId.getChunkId();
													long sessionIndexOffset = getFirstChunkIndex(httpSession);
                                                    IDvrMbrPlaylistAlignment playlistAlignment  = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
													data = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appCtx, dvrStreamStore, type, requestIndex + sessionIndexOffset, playlistAlignment);
												}
												else {
													data = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appCtx, dvrStreamStore, type, requestTimecode);
												}
												
												// A video request with no data on any entry but the
												// first is retried once against the first entry's
												// stream, using the same index or time lookup.
												if (type == 9)
												{
													if (data == null && playlistEntry.getIndex() > 0)
													{
														playlistEntry = livePlaylist.get(0);
														streamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isRepeater, playlistEntry.getStreamName());
														if (streamNameParts2.resolvedName == null)
															break process;
														
														streamName2 = streamNameParts2.resolvedName;
														streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
														if (streamManager == null)
															break process;
														
														dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName2);
														dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
														if (dvrStreamStore == null)
															break process;
														
														if(requestId.hasChunksSection()) {
															long requestIndex = requestId.getChunkId();
															long sessionIndexOffset = getFirstChunkIndex(httpSession);
                                                            IDvrMbrPlaylistAlignment playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
															data = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appCtx, dvrStreamStore, type, requestIndex + sessionIndexOffset, playlistAlignment);
														}
														else {
															data = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appCtx, dvrStreamStore, type, requestTimecode);
														}
													}
												}
											}
											else
											{
												// Single-bitrate DVR looks fragments up only by
												// time, using the same divided timecode.
												if (isRepeater)
													startDvrRepeat(appContext, streamNameParts.repeaterName);

												String streamName2 = streamNameParts.resolvedName;
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
												if (streamManager == null)
												{
													WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 48 - 11), Base64.insert("", 17 - -1), requestPath, streamName2));
													break process;
												}
												String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName2);
												
												IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
												if (dvrStreamStore == null)
												{
													WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-19 - -64, ""), FileChunk.getChars(37 * 27, ""), requestPath, dvrStreamVersion));
													break process;
												}
											
												data = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appCtx, dvrStreamStore, type, requestTimecode);
											}
										}
										else if (!isLive)
										{
											// On-demand fragments come from the session's index by
											// type, bitrate, chunk id and info flag; each result,
											// even null, is logged on the session.
											IHTTPStreamerSmoothStreamerIndex httpIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, appCtx, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
											if (httpIndex == null)
												break process;

											data = httpIndex.getFragment(requestId.getFragmentType(), requestId.getBitrate(), requestId.getChunkId(), requestId.isInfo());
											((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(requestId, data);
										}
										else
										{
											boolean isMBR = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) ? true : false;
											MediaStreamMap mediaStreams = appInstance.getStreams();
											// The keyframe alignment tolerance is passed to every
											// live video packet lookup; live lookups use the URL
											// timecode without division.
											int errorTolerance = appContext.getKeyFrameAlignmentTolerance();
											long requestTimecode = requestId.getStartTimecode();
											
											if (isMBR)
											{
												SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpSession).getLivePlaylist();
												if(livePlaylist == null)
													break process;
												
												SmoothStreamingLivePlaylistEntry playlistEntry = null;
												HTTPStreamerStreamNameParts streamNameParts2 = null;
												ILiveStreamPacketizer liveStreamPacketizer2 = null;
												// Multi-bitrate live: audio comes from the first
												// playlist entry's packetizer; video from the
												// packetizer for the requested bitrate.
												if (requestId.getFragmentType() == 8)
												{
													playlistEntry = livePlaylist.get(0);
													streamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isRepeater, playlistEntry.getStreamName());
													if (streamNameParts2.resolvedName == null)
														break process;

													liveStreamPacketizer2 = mediaStreams.getLiveStreamPacketizer(streamNameParts2.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer2 == null)
														break process;
													
													data = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer2).getAudioPacket(requestId.getStartTimecode(), requestId.isInfo());
												}
												else if (requestId.getFragmentType() == 9)
												{
													playlistEntry = livePlaylist.get(requestId.getBitrate() + "");
													if (playlistEntry == null)
														playlistEntry = livePlaylist.get(0);
													streamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isRepeater, playlistEntry.getStreamName());
													if (streamNameParts2.resolvedName == null)
														break process;
													
													liveStreamPacketizer2 = mediaStreams.getLiveStreamPacketizer(streamNameParts2.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer2 == null)
														break process;
													
													data = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer2).getVideoPacket(requestId.getStartTimecode(), requestId.isInfo(), errorTolerance);
													
													// A missing video packet on any entry but the first
													// is retried once against the first entry's
													// packetizer.
													if (data == null && playlistEntry.getIndex() > 0)
													{
														playlistEntry = livePlaylist.get(0);
														streamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isRepeater, playlistEntry.getStreamName());
														if (streamNameParts2.resolvedName == null)
															break process;
														
														liveStreamPacketizer2 = mediaStreams.getLiveStreamPacketizer(streamNameParts2.resolvedName, super.liveStreamPacketizer, false);
														if (liveStreamPacketizer2 == null)
															break process;
														
														data = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer2).getVideoPacket(requestId.getStartTimecode(), requestId.isInfo(), errorTolerance);
													}
												}
											}
											else
											{
												// Single-bitrate live picks the video or audio
												// packet by fragment type; other types leave data
												// null and the request is parked.
												ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(61 * 63, "") + requestPath + FileChunk.getChars(64 - 1, "") + super.liveStreamPacketizer);
													break process;
												}
												if (requestId.getFragmentType() == 9)
												{
													data = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getVideoPacket(requestTimecode, requestId.isInfo(), errorTolerance);
												}
												else if (requestId.getFragmentType() == 8)
												{
													data = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getAudioPacket(requestTimecode, requestId.isInfo());
												}
											}
											((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(requestId, data);
										}
		
										if (data != null)
										{
											// The play is logged once per session;
											// checkAndSetPlayLogged reports whether it had already
											// been logged.
											if (!httpSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), Base64.insert("", 96 - 73), "", 200, httpSession.getStreamName());
											
											// add custom user headers to the response
											if (httpSession != null)
											{
												httpSession.addUserHTTPHeaders(response);
											}
											
											// Headers are set before the body; cache control comes
											// from the application context's media chunk setting.
											response.setHeader(Base64.insert("", 820 / 191), "");
											response.setHeader(FileChunk.getChars(47 * 5, ""), "");
											response.setHeader(Base64.insert("", -47 - 35), ((HTTPStreamerApplicationContextSmoothStreamer) appCtx).getCacheControlMediaChunk());
											response.setHeader(Base64.insert("", 47 * 37), getHTTPDate());
		
											OutputStream outputStream = response.getOutputStream();
											IFasterByteArrayWriteReference byteArrayWriteReference = null;
											
											// An output stream that offers
											// IFasterByteArrayWriteReference receives each
											// fragment through that interface with the extra true
											// flag; others get a plain write of the same slice.
											if (outputStream instanceof IFasterByteArrayWriteReference)
											{
												byteArrayWriteReference = (IFasterByteArrayWriteReference) outputStream;
											}
											
											int totalBytesWritten = 0;
											List<IPacketFragment> fragments = data.getFragments();
											int fragmentCount = fragments.size();
											for (int i = 0; i < fragmentCount; i++)
											{
												IPacketFragment fragment = fragments.get(i);
												
												if (byteArrayWriteReference != null)
												{
													byteArrayWriteReference.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);
												}
												else
												{
													outputStream.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
												}
												
												// Only fragment lengths are summed here; the session
												// counter later adds the response header size on
												// top.
												totalBytesWritten += fragment.getLen();
											}
											
											if (httpSession != null) {
												IMediaStream stream = httpSession.getStream();
												if(stream != null) {
													stream.getMediaIOPerformance().incrementMessagesOut(totalBytesWritten, 1);												
												}
												httpSession.getIOPerformanceCounter().incrementMessagesOut(totalBytesWritten+response.getHeaderSize(), 1);
											}
		
											if (doDebug)
											{
												System.out.println(Base64.insert("", -23 - 47) + requestPath + FileChunk.getChars(5 + 14, "") + totalBytesWritten);
											}
											processed = true;
											// The debug entry is removed by its start timecode,
											// the key it was stored under.
											if(debugSessions != null) {
												synchronized(this.debugSessions) {
													if (debugRequest != null) {
														debugSession.requests.remove(requestId.getStartTimecode()+"");
													}
												}
											}
										}
										else
										{
											if (doDebug)
											{
												System.out.println(Base64.insert("", 1027 / 158) + requestPath + "");
											}
											
											// No data yet, most likely because the fragment has
											// not been packetized, so the request is parked and
											// replayed on each tick until data appears or
											// requestTimeout expires.
											pending = true;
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
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 27 * 19) + e.toString());
			e.printStackTrace();
		}
		}

		// Fragment requests end the same way as manifest requests.
		if (processed == false)
		{
			if (pending)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}
	
	/**
	 * First chunk index recorded in the session's DVR info, or 0 when there is no session or no
	 * DVR info; onISMVData adds it to chunk indexes from the URL.
	 */
	private final long getFirstChunkIndex(IHTTPStreamerSession session) 
	{
        long result = 0L;
        if(session != null)
        {
            DvrSessionInfo sessionInfo = session.getDvrSessionInfo();
            if(sessionInfo != null)
            {
                result = sessionInfo.getFirstChunkIndex();
            }
        }
        return result;
    }


	/**
	 * This function is called from the service function to respond with stream data segment for metadata
	 * 
	 * @param timecode - the current timestamp
	 * @param ioSession - the IoSession representing the connection.
	 * @param vhost - the vhost this request is coming from
	 * @param request - an IHTTPRequest object related to the Smooth Streaming request being made
	 * @param response - an IHTTPResponse object that will be used to respond to the HTTP request.
	 * 
	 * @see com.lanteza.wms.http.IHTTPRequest
	 * @see com.lanteza.wms.http.IHTTPResponse
	 */
	public void onISMDData(long timecode, IoSession ioSession, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// No labelled block here: every branch runs to the ending, where anything not processed or
		// parked gets 404.
		boolean processed = false;
		boolean pending = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.getChars(51 * 27, ""));
		
		try
		{
			// The same path and context steps as onISMVData; a missing path header or application
			// context leads to 404.
			String requestPath = request.getHeader(FileChunk.getChars(11 * 47, ""));
			if (requestPath != null)
			{
				requestPath = HTTPStreamerUtils.urlDecode(requestPath);
				
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(requestPath, true);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				Map queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 1174 / 173) + requestPath + FileChunk.getChars(335 / 85, "") + appName + "" + appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContext = (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)appCtx : null;
					IApplicationInstance appInstance = appCtx.getAppInstance();
					setThreadContext(appInstance);
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(queryStrMap);
					String dvrId = determineDvrId(isDvr, isRepeater);
					HTTPStreamerStreamNameParts streamNameParts = null;

					// Data fragment URLs use the same fragment id format as audio and video; an
					// unparsable URL is logged and gets 404.
					SmoothStreamerFragmentId requestId = SmoothStreamerFragmentId.parseURL(requestPath);
					if (requestId == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 1432 / 215) + requestPath + "");
					}
					else
					{
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						// Same debug bookkeeping as in onISMVData, keyed by start timecode.
						if(debugSessions != null) {
							synchronized(this.debugSessions) {
								debugSession = this.debugSessions.get(requestId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = requestId.getSessionId();
									this.debugSessions.put(debugSession.sessionId, debugSession);
								}
								debugRequest = debugSession.requests.get(requestId.getChunkId()+"");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = requestId.getFragmentType();
									debugRequest.timecode = requestId.getStartTimecode()+"";
									debugSession.requests.put(debugRequest.timecode, debugRequest);
								}
							}
						}
						
						// Session lookup and creation follow onISMVData: found by the URL's id,
						// created if unknown, absent if the URL has no id.
						String sessionId = requestId.getSessionId();
						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
						IHTTPStreamerSession httpSession = null;
						boolean sessionCreated = false;
						if(sessionId != null) {
							httpSession = httpStreamerContext.getSessions().getSession(sessionId);
							if (httpSession == null)
							{
								httpSession = createSession(request, appInstance, sessionId, streamDomainStr);
								sessionCreated = true;
							}
						}

						streamNameParts = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isRepeater, streamName);					
						if (streamNameParts.resolvedName != null)
						{
							if(sessionCreated) {
								httpSession.setStreamExt(streamNameParts.streamExt);
								httpSession.setStreamName(streamNameParts.resolvedName);

								if(isDvr) {
									DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId);
									httpSession.setDvrSessionInfo(dvrSessionInfo);																
								}
							}
							
							boolean isPlaying = true;
							// With no session, nothing below runs, so the request ends with 404.
							if (httpSession != null)
							{
								if (httpSession.isValidated() == false)
								{
									markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.getChars(63 - 5, ""), httpSession, request.getRemoteAddr());
								}
	
								httpSession.touch(timecode);
								isPlaying = httpSession.isActive();
								httpSession.getSessionType();
								
								sessionInfo.addHTTPSession(httpSession);
		
								if (isPlaying)
								{
									if (sessionCreated)
									{
										notifySessionCreate(httpSession, appInstance);
									}
		
									// The same acceptance, redirect and stream domain checks as
									// the other media handlers.
									if (httpSession.isAcceptSession() == false)
									{
										response.setResponseCode(403);
										processed = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 126 - 84) + requestPath + Base64.insert("", 59 * 3) + httpSession.getSessionId() + FileChunk.getChars(61 * 33, "") + httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(response);
										processed = true;
									}
									else if (httpSession.isValidStreamDomainStr(streamDomainStr) == false && appCtx.isStreamDomainProtectionActive())
									{
										response.setResponseCode(403);
										processed = true;
									}
									else
									{
										byte[] dataPacket = null;
										
										// Data packets are served only for live, non-DVR streams;
										// DVR and on-demand requests reach the ending with neither
										// flag set and get 404.
										if (!isDvr && isLive)
										{
											/*
											 * Single packetizer for Smooth Streaming data so just pull the data from the packetizer.
											 */
											ILiveStreamPacketizer liveStreamPacketizer = appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 17 + 59) + requestPath + FileChunk.getChars(-19 - 47, "") + super.liveStreamPacketizer);
											}
											else
											{
												// The packet is fetched by the URL's undivided start
												// timecode and info flag.
												dataPacket = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getDataPacket(requestId.getStartTimecode(), requestId.isInfo());
												if (dataPacket == null)
												{
													if (doDebug)
													{
														System.out.println(Base64.insert("", 15 - -61) + requestPath + "");
													}
													
													// No data packet yet, so the request is parked for
													// tick replay.
													pending = true;
												}
												else
												{
													if (httpSession.checkAndSetPlayLogged() == false)
													{
														WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), Base64.insert("", 21 + 79), "", 200, httpSession.getStreamName());
													}
																		
													if (httpSession != null)
													{
														httpSession.addUserHTTPHeaders(response);
													}
													
													if (httpSession.checkAndSetPlayLogged() == false)
													{
														WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), FileChunk.getChars(49 * 41, ""), "", 200, httpSession.getStreamName());
													}
													
													// add custom user headers to the response
													if (httpSession != null)
													{
														httpSession.addUserHTTPHeaders(response);
													}
	
													response.setHeader(Base64.insert("", -2 - -32), "");
													response.setHeader(Base64.insert("", 442 / 135), "");
													// Cache control for data packets uses the
													// application context's data chunk setting.
													response.setHeader(FileChunk.getChars(-31 - 51, ""), ((HTTPStreamerApplicationContextSmoothStreamer) appCtx).getCacheControlDataChunk());
													response.setHeader(FileChunk.getChars(41 - 22, ""), getHTTPDate());
	
													OutputStream outputStream = response.getOutputStream();
													// The packet bytes are written as one block.
													outputStream.write(dataPacket);
													processed = true;
	
													if (doDebug)
													{
														System.out.println(Base64.insert("", 557 / 81) + requestPath + Base64.insert("", 280 / 54) + dataPacket.length);
													}
													processed = true;
													if(debugSessions != null) {
														synchronized(this.debugSessions) {
															if (debugRequest != null) {
																debugSession.requests.remove(requestId.getStartTimecode()+"");
															}
														}
													}
												}
											}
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
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(38 - 58, "") + e.toString());
			e.printStackTrace();
		}

		if (processed == false)
		{
			if (pending)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}	
	
	/**
	 * This function is called from the service function for publish requests; a resolved request is left pending
	 * 
	 * @param timecode - the current timestamp
	 * @param ioSession - the IoSession representing the connection.
	 * @param vhost - the vhost this request is coming from
	 * @param request - an IHTTPRequest object related to the Smooth Streaming request being made
	 * @param response - an IHTTPResponse object that will be used to respond to the HTTP request.
	 * 
	 * @see com.lanteza.wms.http.IHTTPRequest
	 * @see com.lanteza.wms.http.IHTTPResponse
	 */
	public void onPublish(long timecode, IoSession ioSession, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean processed = false;
		boolean pending = false;
		
		// Same connection attribute the other handlers use to park requests.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.insert("", 119 - 4));
		
		try
		{
			// A missing path header or unknown application leads to 404.
			String requestPath = request.getHeader(FileChunk.getChars(107 - 17, ""));
			if(requestPath != null)
			{
				requestPath = HTTPStreamerUtils.urlDecode(requestPath);
				if (doDebug)
				{
					System.out.println(FileChunk.getChars(5 + 78, "") + requestPath);
				}

				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(requestPath, true);
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				Map queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(59 * 47, "") + requestPath + Base64.insert("", 33 * 3) + appName + "" + appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContext = (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)appCtx : null;
					IApplicationInstance appInstance = appCtx.getAppInstance();
					setThreadContext(appInstance);

                    String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(queryStrMap);
					
					// The request's declared content length is read and printed to standard
					// output.
					long contentLength = request.getContentLength();
					System.out.println(Base64.insert("", 9 - 16) + contentLength);

					// A request that reaches this point is always parked, so service replays it on
					// each tick until requestTimeout passes and it is answered 404.
					pending = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 8 - 45) + e.toString());
			e.printStackTrace();
		}
		
		// The ending matches the other handlers, but only the pending or 404 outcomes can happen
		// here, since nothing sets processed.
		if (processed == false)
		{
			if (pending)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}
	
}
