/*
 * Represents one running instance of an application. The constructor copies the application's
 * settings, loads the modules they list and tells those modules the instance has started. Most
 * getters then read that copy, falling back to folders under the vhost's home. The HTTP streamer,
 * packetizer and DVR getters return fresh maps of the settings under a prefix, with the prefix cut
 * off. HTTP streamer contexts are created on demand and cached per streamer. The media reader and
 * writer notifications only log, and shutdown passes the stop event to the modules.
 */
package com.lanteza.wms.application;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamList;

public class ApplicationInstance implements IApplicationInstance
{
	private IApplication application;
	private String name;
	/**
	 * A snapshot of the application's settings taken in the constructor. Later changes to the
	 * application's map are not seen here, except by getStreamStoragePath, which reads the
	 * application directly.
	 */
	private WMSProperties properties = new WMSProperties();
	private ModuleFunctions modFunctions = new ModuleFunctions();
	private WMSProperties streamProperties = new WMSProperties();
	private MediaCasterStreamMap mediaCasterStreams = new MediaCasterStreamMap(this);
	private List<Object> publishers = new ArrayList<Object>();
	private MediaStreamMap streams = new MediaStreamMap(this);
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();

	public ApplicationInstance(IApplication application, String name)
	{
		this.application = application;
		this.name = name;
		this.properties.putAll(application.getProperties());
		// The modules setting is a comma-separated list of class names, loaded in list order. For
		// example, "a.B, ,c.D" loads a.B and then c.D; blank entries are skipped and names are
		// trimmed.
		for (String className : properties.getPropertyStr("modules", "").split(","))
		{
			if (className.trim().length() == 0)
				continue;
			try
			{
				// Each module needs an accessible no-argument constructor. Any failure is logged
				// and that module is skipped, so the instance still starts with the rest.
				modFunctions.addModule(Class.forName(className.trim()).getDeclaredConstructor().newInstance());
			}
			catch (InvocationTargetException e)
			{
				// A throwing constructor arrives wrapped, so logging the cause shows the module's
				// own error rather than the wrapper.
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(getContextStr() + ": module " + className.trim() + " not loaded: " + e.getCause());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(getContextStr() + ": module " + className.trim() + " not loaded: " + e);
			}
		}
		// Runs once, after every listed module has been tried, so all loaded modules receive the
		// start event together.
		modFunctions.onAppStart(this);
	}

	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	/** The instance stops: its modules are told. */
	public void shutdown()
	{
		modFunctions.onAppStop(this);
	}

	public String getName()
	{
		return name;
	}

	public IApplication getApplication()
	{
		return application;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public IVHost getVHost()
	{
		return application.getVHost();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextStr()
	{
		// The result reads vhost/application/instance, for example "default/live/main", and
		// prefixes this class's log lines.
		return getVHost().getName() + "/" + application.getName() + "/" + name;
	}

	/** The content folder: the application's storage dir, else the vhost's content folder. */
	public String getStreamStoragePath()
	{
		// Read from the application's live settings rather than the instance copy, so a storageDir
		// set after construction still applies.
		String path = application.getProperties().getPropertyStr("storageDir", null);
		// Example: with no storageDir or contentPath and a vhost home of /srv/wms on Unix, the
		// result is /srv/wms/content.
		if (path == null)
			path = getVHost().getProperties().getPropertyStr("contentPath", getVHost().getHomePath() + File.separator + "content");
		return path;
	}

	/** A media writer is about to write onMetaData: extraMetadata holds the extra entries it will add. */
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> extraMetadata)
	{
		// Only the keys are logged; the map is not changed here.
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug(getContextStr() + ": onMetaData extra entries for " + stream.getName() + ": " + extraMetadata.keySet());
	}

	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info(getContextStr() + ": recording of " + stream.getName() + " written to " + file.getPath());
	}

	/** A media reader was set up for a file (stream may be null). */
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		// The stream is not used, so a null stream is accepted, but mediaReader must not be null.
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug(getContextStr() + ": media reader init: " + mediaReader.getClass().getSimpleName());
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug(getContextStr() + ": media reader open: " + mediaReader.getPath());
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug(getContextStr() + ": media reader metadata: " + mediaReader.getPath() + " duration " + mediaReader.getDuration() + "ms");
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug(getContextStr() + ": media reader close: " + mediaReader.getClass().getSimpleName());
	}

	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	public String getRepeaterOriginUrl()
	{
		return properties.getPropertyStr("repeaterOriginUrl", null);
	}

	public synchronized void addPublisher(Object publisher)
	{
		publishers.add(publisher);
	}

	public synchronized void removePublisher(Object publisher)
	{
		publishers.remove(publisher);
	}

	/** A stream name as its alias resolves (no aliases are set up: the name itself). */
	public String internalResolveStreamAlias(String name)
	{
		return name;
	}

	public String getStreamType()
	{
		return properties.getPropertyStr("streamType", StreamList.DEFAULT_STREAM_TYPE);
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		WMSProperties httpStreamerProperties = new WMSProperties();
		for (Map.Entry<String, Object> entry : properties.entrySet())
		{
			// 13 is the length of "httpStreamer.", so "httpStreamer.foo" comes back as "foo". The
			// result is a new map on each call, and changes to it are not written back.
			if (entry.getKey().startsWith("httpStreamer."))
				httpStreamerProperties.setProperty(entry.getKey().substring(13), entry.getValue());
		}
		return httpStreamerProperties;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		// A new context is built on every call. The default folder is the vhost home plus
		// "/templates/".
		return new LiveStreamTranscoderApplicationContext(properties.getPropertyStr("liveStreamTranscoder.templateName", "template.xml"),
				properties.getPropertyStr("liveStreamTranscoder.templateDir", getVHost().getHomePath() + "/templates/"));
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return prefixedProperties("liveStreamPacketizer.");
	}

	public WMSProperties getDvrProperties()
	{
		return prefixedProperties("dvr.");
	}

	private WMSProperties prefixedProperties(String prefix)
	{
		// Shared by the packetizer and DVR getters: "dvr.window" comes back as "window", and a key
		// equal to the bare prefix comes back as an empty name.
		WMSProperties result = new WMSProperties();
		for (Map.Entry<String, Object> entry : properties.entrySet())
		{
			if (entry.getKey().startsWith(prefix))
				result.setProperty(entry.getKey().substring(prefix.length()), entry.getValue());
		}
		return result;
	}

	/**
	 * Synchronized so that two callers with create set cannot both build a context for the same
	 * streamer.
	 */
	public synchronized IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create)
	{
		HTTPStreamerItem item = getVHost().getHTTPStreamerItem(name);
		// A streamer the vhost does not know yields null, whatever create says.
		if (item == null)
			return null;
		IHTTPStreamerApplicationContext context = httpStreamerContexts.get(item.getName());
		// Without create, or when the item names no context class, a streamer with no cached
		// context yields null.
		if (context == null && create && item.getAppContextClass() != null)
		{
			try
			{
				context = (IHTTPStreamerApplicationContext)Class.forName(item.getAppContextClass()).getDeclaredConstructor().newInstance();
				// init runs before the put, so a context whose creation or init throws is never
				// cached, and the next call with create tries again.
				context.init(this, item);
				httpStreamerContexts.put(item.getName(), context);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error("Cannot create HTTP streamer context " + item.getAppContextClass() + ": " + e.toString());
				context = null;
			}
		}
		return context;
	}

	public int getMediaReaderContentType(String streamExt)
	{
		return MediaListUtils.getMediaReaderContentType(this, streamExt);
	}

	/** A play name as its alias resolves (no aliases are set up: the name itself). */
	public String internalResolvePlayAlias(String name)
	{
		return name;
	}

	public String internalResolvePlayAlias(String name, IHTTPStreamerSession httpSession)
	{
		return internalResolvePlayAlias(name);
	}

	public String getStreamKeyPath()
	{
		// An unset streamKeyDir gives the vhost home plus "keys", for example /srv/wms/keys.
		return properties.getPropertyStr("streamKeyDir", getVHost().getHomePath() + File.separator + "keys");
	}

	public boolean containsLiveStreamPacketizer(String packetizerName)
	{
		for (String name : properties.getPropertyStr("liveStreamPacketizers", "").split(","))
		{
			// Entries are trimmed and compared case-sensitively, so "a, b" contains "b" but not
			// "B". A null packetizerName never matches.
			if (name.trim().equals(packetizerName))
				return true;
		}
		return false;
	}
}
