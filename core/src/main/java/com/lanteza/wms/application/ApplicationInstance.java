package com.lanteza.wms.application;

import java.io.File;

import com.lanteza.wms.vhost.IVHost;

public class ApplicationInstance implements IApplicationInstance
{
	private IApplication application;
	private String name;
	private WMSProperties properties = new WMSProperties();
	private com.lanteza.wms.module.ModuleFunctions modFunctions = new com.lanteza.wms.module.ModuleFunctions();
	private WMSProperties streamProperties = new WMSProperties();
	private com.lanteza.wms.mediacaster.MediaCasterStreamMap mediaCasterStreams = new com.lanteza.wms.mediacaster.MediaCasterStreamMap(this);
	private java.util.List<Object> publishers = new java.util.ArrayList<Object>();
	private com.lanteza.wms.stream.MediaStreamMap streams = new com.lanteza.wms.stream.MediaStreamMap(this);
	private java.util.Map<String, com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext> httpStreamerContexts = new java.util.HashMap<String, com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext>();

	public ApplicationInstance(IApplication application, String name)
	{
		this.application = application;
		this.name = name;
		this.properties.putAll(application.getProperties());
		for (String className : properties.getPropertyStr("modules", "").split(","))
		{
			if (className.trim().length() == 0)
				continue;
			try
			{
				modFunctions.addModule(Class.forName(className.trim()).getDeclaredConstructor().newInstance());
			}
			catch (java.lang.reflect.InvocationTargetException e)
			{
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(getContextStr() + ": module " + className.trim() + " not loaded: " + e.getCause());
			}
			catch (Exception e)
			{
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(getContextStr() + ": module " + className.trim() + " not loaded: " + e);
			}
		}
		modFunctions.onAppStart(this);
	}

	public com.lanteza.wms.module.ModuleFunctions getModFunctions()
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

	public com.lanteza.wms.stream.MediaStreamMap getStreams()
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
		return getVHost().getName() + "/" + application.getName() + "/" + name;
	}

	/** The content folder: the application's storage dir, else the vhost's content folder. */
	public String getStreamStoragePath()
	{
		String path = application.getProperties().getPropertyStr("storageDir", null);
		if (path == null)
			path = getVHost().getProperties().getPropertyStr("contentPath", getVHost().getHomePath() + File.separator + "content");
		return path;
	}

	/** A media writer is about to write onMetaData: extraMetadata holds the extra entries it will add. */
	public void notifyMediaWriterOnFLVAddMetadata(com.lanteza.wms.stream.IMediaStream stream, java.util.Map<String, Object> extraMetadata)
	{
		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationInstance.class).debug(getContextStr() + ": onMetaData extra entries for " + stream.getName() + ": " + extraMetadata.keySet());
	}

	/** A media writer has finished a recording file. */
	public void notifyMediaWriterOnWriteComplete(com.lanteza.wms.stream.IMediaStream stream, File file)
	{
		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationInstance.class).info(getContextStr() + ": recording of " + stream.getName() + " written to " + file.getPath());
	}

	/** A media reader was set up for a file (stream may be null). */
	public void notifyMediaReaderInit(com.lanteza.wms.stream.IMediaReader mediaReader, com.lanteza.wms.stream.IMediaStream stream)
	{
		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationInstance.class).debug(getContextStr() + ": media reader init: " + mediaReader.getClass().getSimpleName());
	}

	/** A media reader opened its file. */
	public void notifyMediaReaderOpen(com.lanteza.wms.stream.IMediaReader mediaReader, com.lanteza.wms.stream.IMediaStream stream)
	{
		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationInstance.class).debug(getContextStr() + ": media reader open: " + mediaReader.getPath());
	}

	/** A media reader has read its file's metadata. */
	public void notifyMediaReaderExtractMetaData(com.lanteza.wms.stream.IMediaReader mediaReader, com.lanteza.wms.stream.IMediaStream stream)
	{
		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationInstance.class).debug(getContextStr() + ": media reader metadata: " + mediaReader.getPath() + " duration " + mediaReader.getDuration() + "ms");
	}

	/** A media reader closed its file. */
	public void notifyMediaReaderClose(com.lanteza.wms.stream.IMediaReader mediaReader, com.lanteza.wms.stream.IMediaStream stream)
	{
		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationInstance.class).debug(getContextStr() + ": media reader close: " + mediaReader.getClass().getSimpleName());
	}

	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public com.lanteza.wms.mediacaster.MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	/** The application's repeaterOriginUrl setting. */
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
		return properties.getPropertyStr("streamType", com.lanteza.wms.vhost.StreamList.DEFAULT_STREAM_TYPE);
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		WMSProperties httpStreamerProperties = new WMSProperties();
		for (java.util.Map.Entry<String, Object> entry : properties.entrySet())
		{
			if (entry.getKey().startsWith("httpStreamer."))
				httpStreamerProperties.setProperty(entry.getKey().substring(13), entry.getValue());
		}
		return httpStreamerProperties;
	}

	public com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return new com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext(properties.getPropertyStr("liveStreamTranscoder.templateName", "transcode.xml"),
				properties.getPropertyStr("liveStreamTranscoder.templateDir", getVHost().getHomePath() + "/transcoder/templates/"));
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
		WMSProperties result = new WMSProperties();
		for (java.util.Map.Entry<String, Object> entry : properties.entrySet())
		{
			if (entry.getKey().startsWith(prefix))
				result.setProperty(entry.getKey().substring(prefix.length()), entry.getValue());
		}
		return result;
	}

	public synchronized com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create)
	{
		com.lanteza.wms.httpstreamer.model.HTTPStreamerItem item = getVHost().getHTTPStreamerItem(name);
		if (item == null)
			return null;
		com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext context = httpStreamerContexts.get(item.getName());
		if (context == null && create && item.getAppContextClass() != null)
		{
			try
			{
				context = (com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext)Class.forName(item.getAppContextClass()).getDeclaredConstructor().newInstance();
				context.init(this, item);
				httpStreamerContexts.put(item.getName(), context);
			}
			catch (Exception e)
			{
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ApplicationInstance.class).error("Cannot create HTTP streamer context " + item.getAppContextClass() + ": " + e.toString());
				context = null;
			}
		}
		return context;
	}

	public int getMediaReaderContentType(String streamExt)
	{
		return com.lanteza.wms.util.MediaListUtils.getMediaReaderContentType(this, streamExt);
	}

	/** A play name as its alias resolves (no aliases are set up: the name itself). */
	public String internalResolvePlayAlias(String name)
	{
		return name;
	}

	public String internalResolvePlayAlias(String name, com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession httpSession)
	{
		return internalResolvePlayAlias(name);
	}

	public String getStreamKeyPath()
	{
		return properties.getPropertyStr("streamKeyDir", getVHost().getHomePath() + File.separator + "keys");
	}

	public boolean containsLiveStreamPacketizer(String packetizerName)
	{
		for (String name : properties.getPropertyStr("liveStreamPacketizers", "").split(","))
		{
			if (name.trim().equals(packetizerName))
				return true;
		}
		return false;
	}
}
