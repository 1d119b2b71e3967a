package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.WMSProperties;

/**
 * The server's virtual host, built by the start from the settings.
 */
public class VHost implements IVHost
{
	private String name;
	private String homePath;
	private WMSProperties properties = new WMSProperties();
	private Map<String, IApplication> applications = new LinkedHashMap<String, IApplication>();
	private StreamList streamTypes = new StreamList();
	private Map<String, com.lanteza.wms.stream.MediaWriterItem> mediaWriters = new HashMap<String, com.lanteza.wms.stream.MediaWriterItem>();
	private com.lanteza.wms.mediacaster.MediaCasterList mediaCasterList = new com.lanteza.wms.mediacaster.MediaCasterList();
	private edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock applicationLock = new edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock();
	private Map<String, Map<String, String>> mp3TagMap = new HashMap<String, Map<String, String>>();
	private Map<String, com.lanteza.wms.stream.MediaReaderItem> mediaReaders = new HashMap<String, com.lanteza.wms.stream.MediaReaderItem>();
	private com.lanteza.wms.httpstreamer.model.HTTPStreamerContext httpStreamerContext = new com.lanteza.wms.httpstreamer.model.HTTPStreamerContext();
	private List<com.lanteza.wms.httpstreamer.model.HTTPStreamerItem> httpStreamers = new ArrayList<com.lanteza.wms.httpstreamer.model.HTTPStreamerItem>();
	private com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList liveStreamPacketizerList = new com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList();

	private ThreadPool ioScheduler = new ThreadPool("vhost-io", 4);
	private ThreadPool handlerThreadPool = new ThreadPool("vhost-handler", 4);
	private Map<String, com.lanteza.wms.http.HTTProvider2Base> httpProviders = new LinkedHashMap<String, com.lanteza.wms.http.HTTProvider2Base>();

	public VHost(String name, String homePath)
	{
		this.name = name;
		this.homePath = homePath;
	}

	public String getName()
	{
		return name;
	}

	public String getHomePath()
	{
		return homePath;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public synchronized void addApplication(IApplication application)
	{
		applications.put(application.getName(), application);
	}

	public synchronized IApplication getApplication(String name)
	{
		return applications.get(name);
	}

	public synchronized List<IApplication> getApplications()
	{
		return new ArrayList<IApplication>(applications.values());
	}

	public Map<String, Map<String, String>> getMp3TagMap()
	{
		return mp3TagMap;
	}

	public Map<String, com.lanteza.wms.stream.MediaReaderItem> getMediaReaders()
	{
		return mediaReaders;
	}

	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public Map<String, com.lanteza.wms.stream.MediaWriterItem> getMediaWriters()
	{
		return mediaWriters;
	}

	public com.lanteza.wms.mediacaster.MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public com.lanteza.wms.httpstreamer.model.HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public synchronized void addHTTPStreamer(com.lanteza.wms.httpstreamer.model.HTTPStreamerItem item)
	{
		httpStreamers.add(item);
	}

	public synchronized List<com.lanteza.wms.httpstreamer.model.HTTPStreamerItem> getHTTPStreamerList()
	{
		return new ArrayList<com.lanteza.wms.httpstreamer.model.HTTPStreamerItem>(httpStreamers);
	}

	public synchronized com.lanteza.wms.httpstreamer.model.HTTPStreamerItem getHTTPStreamerItem(String name)
	{
		for (com.lanteza.wms.httpstreamer.model.HTTPStreamerItem item : httpStreamers)
		{
			if (item.getName().equals(name))
				return item;
		}
		return httpStreamers.isEmpty() ? null : httpStreamers.get(0);
	}

	public com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public ThreadPool getIOScheduler()
	{
		return ioScheduler;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	/** An HTTP provider made by class name and given its properties, for the requests whose path starts with pathPrefix. */
	public synchronized void addHTTPProvider(String pathPrefix, String className, WMSProperties providerProperties) throws Exception
	{
		com.lanteza.wms.http.HTTProvider2Base provider = (com.lanteza.wms.http.HTTProvider2Base)Class.forName(className).getDeclaredConstructor().newInstance();
		provider.setProperties(providerProperties);
		httpProviders.put(pathPrefix, provider);
	}

	public synchronized com.lanteza.wms.http.HTTProvider2Base getHTTPProvider(String path)
	{
		for (Map.Entry<String, com.lanteza.wms.http.HTTProvider2Base> entry : httpProviders.entrySet())
		{
			if (path.startsWith(entry.getKey()))
				return entry.getValue();
		}
		return null;
	}
}
