/*
 * Common base of HTTP streamers. createInstance builds a subclass by class name from a configured
 * item, and each subclass handles requests in service with the helpers here. The helpers resolve
 * the streamer's application context and classify a request as live, DVR, VOD or edge repeater.
 * They also pick the DVR store and version, resolve names through the play alias, and register and
 * validate sessions in the virtual host's shared session table. On an edge, pulls are started once
 * per application instance, stream and packetizer: repeatedStreams records them and repeatLock
 * holds them.
 */
package com.lanteza.wms.httpstreamer.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.mina.common.IoSession;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

public abstract class HTTPStreamerAdapterBase
{
	/**
	 * Query parameter whose value is the session id.
	 */
	public static final String SESSIONID_PARAM = "sessionid";
	/**
	 * Only the presence of this query parameter marks a DVR request; its value is never read.
	 */
	public static final String DVR_PARAM = "dvr";

	protected HTTPStreamerItem httpStreamerItem = null;
	protected WMSProperties properties = new WMSProperties();
	protected IVHost vhost = null;
	protected DvrPlayerAdapterBase dvrPlayerAdapter = null;
	/**
	 * Packetizer and repeater names copied from the item by createInstance; the repeaters name
	 * media caster types looked up on an edge.
	 */
	protected String liveStreamPacketizer = null;
	protected String dvrPacketizer = null;
	protected String liveStreamRepeater = null;
	protected String dvrRepeater = null;

	/**
	 * One lock per adapter, so the holds it takes belong to this streamer.
	 */
	private HTTPStreamerMediaCasterStreamLock repeatLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Keys of the form context/stream/packetizer whose pull has already been locked, so a stream
	 * is held only once per adapter.
	 */
	private Set<String> repeatedStreams = new HashSet<String>();

	/** Makes the streamer of an item: its class by name, fields from the item, then init(). */
	public static HTTPStreamerAdapterBase createInstance(IVHost vhost, HTTPStreamerItem item) throws Exception
	{
		// Needs an accessible no-argument constructor. A reflection failure, or a class that does
		// not extend this one, is thrown to the caller.
		HTTPStreamerAdapterBase adapter = (HTTPStreamerAdapterBase)Class.forName(item.getAdapterClass()).getDeclaredConstructor().newInstance();
		adapter.httpStreamerItem = item;
		adapter.vhost = vhost;
		adapter.properties.putAll(item.getProperties());
		adapter.liveStreamPacketizer = item.getLiveStreamPacketizer();
		adapter.dvrPacketizer = item.getDvrPacketizer();
		adapter.liveStreamRepeater = item.getLiveStreamRepeater();
		adapter.dvrRepeater = item.getDvrRepeater();
		// init runs last, so a subclass's init sees the item, host, properties and names already
		// set.
		adapter.init();
		return adapter;
	}

	public void init()
	{
	}

	public abstract void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getAdapterName()
	{
		return httpStreamerItem.getName();
	}

	/** True if the path ends with one of the streamer's path suffixes; a streamer that names none serves every path. */
	public boolean canHandle(String path)
	{
		List<String> suffixes = httpStreamerItem.getPathSuffixes();
		if (suffixes.isEmpty())
			return true;
		for (String suffix : suffixes)
		{
			// Case-sensitive suffix test; with suffix ".m3u8", "live/s1/playlist.m3u8" matches.
			if (path.endsWith(suffix))
				return true;
		}
		return false;
	}

	/** The streamer's context in an application instance; null if the application does not exist. */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String adapterName, boolean create)
	{
		IApplication application = vhost.getApplication(appName);
		// A missing application or a missing instance both give null; create is passed on to the
		// instance to decide whether a missing context is made.
		if (application == null)
			return null;
		IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
		if (appInstance == null)
			return null;
		return appInstance.getHTTPStreamerApplicationContext(adapterName, create);
	}

	/** Names the application instance in the log context of the thread's work. */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		WMSLoggerFactory.putGlobalLogValue("app", appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue("appInstance", appInstance.getName());
	}

	/** The stream domain a request belongs to: application, instance and stream name. */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// Application live, instance inst1 and stream s1 give "live/inst1/s1".
		return appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + streamName;
	}

	/** The session id a query string carries, or null. */
	public String parseSessionId(String queryStr)
	{
		return HTTPUtils.splitQueryStr(queryStr).get(SESSIONID_PARAM);
	}

	/** An application of a stream type named live... serves live streams. */
	public boolean isLive(IApplicationInstance appInstance)
	{
		// Every stream type starting with liverepeater-edge also starts with live, so edges count
		// as live too.
		return appInstance.getStreamType().startsWith("live");
	}

	/** An application of a live repeater edge stream type (liverepeater-edge...) pulls its streams from an origin. */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.getStreamType().startsWith("liverepeater-edge");
	}

	public boolean isDvr(Map<String, String> queryParams)
	{
		// A null map means not DVR; "dvr" with any value, even empty, means DVR.
		return queryParams != null && queryParams.containsKey(DVR_PARAM);
	}

	/** The query parameters without the DVR parameter. */
	public Map<String, String> getQueryMapNoDvr(Map<String, String> queryParams)
	{
		// Works on a copy in the source's order, so the caller's map still holds the DVR
		// parameter.
		Map<String, String> map = new LinkedHashMap<String, String>(queryParams);
		map.remove(DVR_PARAM);
		return map;
	}

	/** The DVR store a request reads: the repeater's on an edge, else the DVR packetizer's; null if not a DVR request. */
	public String determineDvrId(boolean isDvr, boolean isRepeater)
	{
		if (!isDvr)
			return null;
		// An edge without a DVR repeater falls back to the DVR packetizer's store.
		return isRepeater && dvrRepeater != null ? dvrRepeater : dvrPacketizer;
	}

	/** The DVR store version to play for a stream: the one in the versions map, else the manager's current one (then kept in the map). */
	public String determineDvrStreamVersion(Map<String, String> dvrStreamVersions, IDvrStreamManager streamManager, String streamName)
	{
		// Without a map every call asks the manager again and nothing is remembered; a null
		// current version is returned but not stored.
		String version = dvrStreamVersions == null ? null : dvrStreamVersions.get(streamName);
		if (version == null)
		{
			version = streamManager.getCurrentVersion();
			if (dvrStreamVersions != null && version != null)
				dvrStreamVersions.put(streamName, version);
		}
		return version;
	}

	/** The DVR store version a session plays for a stream: the one it played before, else the manager's current one (then kept). */
	public String getOrDetermineDvrStreamVersion(IDvrStreamManager streamManager, IHTTPStreamerSession httpSession, String streamName)
	{
		// Pinning the version keeps one session on the same store even when the manager's current
		// version moves on; a null session or one without DVR info is not pinned.
		DvrSessionInfo dvrSessionInfo = httpSession == null ? null : httpSession.getDvrSessionInfo();
		if (dvrSessionInfo != null && dvrSessionInfo.hasStreamVersion(streamName))
			return dvrSessionInfo.getStreamVersionName(streamName, false);
		String version = streamManager.getCurrentVersion();
		if (dvrSessionInfo != null && version != null)
			dvrSessionInfo.putStreamVersionMapping(streamName, version);
		return version;
	}

	/** 3 DVR, 1 live, 2 VOD. */
	public int determineSessionType(boolean isLive, boolean isDvr)
	{
		// DVR takes precedence, so a DVR request to a live application is type 3.
		if (isDvr)
			return 3;
		return isLive ? 1 : 2;
	}

	/** The requested name through the application's play alias, split into name and extension (reader type). */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isRepeater, String streamName)
	{
		HTTPStreamerStreamNameParts parts = new HTTPStreamerStreamNameParts();
		// appInstance must be an ApplicationInstance for this cast; an alias that resolves to null
		// returns the parts as freshly made.
		String aliasName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpSession);
		if (aliasName == null)
			return parts;
		// ModuleUtils yields the name at index 0 and the extension at index 1, given the default
		// extension to fall back on.
		String[] nameParts = ModuleUtils.decodeStreamExtension(aliasName, ModuleCore.DEFAULT_STREAM_EXT);
		parts.resolvedName = nameParts[0];
		parts.streamExt = nameParts[1];
		if (isRepeater)
		{
			// an edge plays the local stream it pulls the requested one into
			parts.repeaterName = parts.resolvedName;
			// The local name is always built from the live packetizer and live repeater names,
			// whatever the request type.
			parts.resolvedName = MediaCasterItem.getIdString(parts.resolvedName, liveStreamPacketizer, liveStreamRepeater);
		}
		return parts;
	}

	/** On an edge, starts pulling the stream for the live packetizer; the edge keeps pulling it from then on. */
	public void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext, String streamName)
	{
		startRepeat(appContext, streamName, liveStreamPacketizer, liveStreamRepeater);
	}

	/** On an edge, starts pulling the stream for the DVR packetizer; the edge keeps pulling it from then on. */
	public void startDvrRepeat(IHTTPStreamerApplicationContext appContext, String streamName)
	{
		startRepeat(appContext, streamName, dvrPacketizer, dvrRepeater);
	}

	private void startRepeat(IHTTPStreamerApplicationContext appContext, String streamName, String packetizerName, String repeaterName)
	{
		// A null stream name starts nothing.
		if (streamName == null)
			return;
		IApplicationInstance appInstance = appContext.getAppInstance();
		// Instance context, stream and packetizer, e.g. "live/inst1/s1/p", so live and DVR pulls
		// of one stream are kept apart.
		String key = appInstance.getContextStr() + "/" + streamName + "/" + packetizerName;
		// The check and the lock happen under one monitor, so two concurrent requests cannot both
		// start the same pull.
		synchronized (repeatedStreams)
		{
			if (repeatedStreams.contains(key))
				return;
			// Only a successful lock is recorded; after a failure, such as an unknown media caster
			// type, the next request tries again.
			if (repeatLock.lockRepeaterStreams(streamName, appInstance, packetizerName, repeaterName, getAdapterName()))
				repeatedStreams.add(key);
		}
	}

	/** Registers a new session: its application instance, this streamer and its id (a new one if none is given or taken). */
	public void createSession(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, String sessionId)
	{
		// The session table is locked while an id is picked and the session added, so two sessions
		// never end up with the same id.
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();
		synchronized (sessions)
		{
			// A given id is kept only while no session holds it; otherwise a random one replaces
			// it.
			if (sessionId == null || sessions.getSession(sessionId) != null)
			{
				do
				{
					// Draws 10-character random strings until one is unused.
					sessionId = HTTPStreamerUtils.getRandomString(10);
				}
				while (sessions.getSession(sessionId) != null);
			}
			// The session must be an HTTPStreamerSessionBase for this cast.
			HTTPStreamerSessionBase session = (HTTPStreamerSessionBase)httpSession;
			session.setSessionId(sessionId);
			session.setAppInstance(appInstance);
			session.setHTTPStreamerAdapter(this);
			sessions.addSession(httpSession);
		}
	}

	/** The session plays the named stream: it gets its stream and is accepted. */
	public void markSessionValid(IApplicationInstance appInstance, String streamName, String streamExt, String queryStr, String action, IHTTPStreamerSession httpSession, String remoteAddr)
	{
		HTTPStreamerSessionBase session = (HTTPStreamerSessionBase)httpSession;
		// The session gets a disconnected stream object, named after the played stream and
		// registered with the instance's streams, which ties the session to that stream.
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, queryStr, 0, -1, 1);
		stream.setHTTPStreamerSession(httpSession);
		session.setStream(stream);
		// The session is marked validated only after its stream is set.
		session.setValidated(true);
		WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).info(getAdapterName() + " " + action + ": " + appInstance.getContextStr() + "/" + streamName + " session " + session.getSessionId() + " from " + remoteAddr);
	}

	public void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).info(getAdapterName() + " session create: " + httpSession.getSessionId() + " (" + appInstance.getContextStr() + ")");
	}

	public boolean acceptsGzipEncoding(IHTTPRequest httpRequest)
	{
		String acceptEncoding = httpRequest.getHeader("Accept-Encoding");
		// Case-insensitive substring test on the Accept-Encoding header; a missing header means no
		// gzip.
		return acceptEncoding != null && acceptEncoding.toLowerCase().contains("gzip");
	}

	/** Now as an HTTP date. */
	public String getHTTPDate()
	{
		// Formatted in GMT with US month and day names; a new formatter per call because
		// SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}

	public List<Long> bitratesToLongs(List<String> bitrates)
	{
		List<Long> values = new ArrayList<Long>();
		// Keeps the list order; a value that is not a plain integer, even with spaces around it,
		// throws NumberFormatException.
		for (String bitrate : bitrates)
			values.add(Long.parseLong(bitrate));
		return values;
	}
}
