/*
 * Implements IVHost as an in-memory holder. The owner registers applications, HTTP streamers and
 * HTTP providers through the add methods, and lookups read them back under the object's lock. The
 * reader, writer, MP3 tag and stream type tables are handed out as the host's own objects for
 * callers to fill and read, while the application and streamer lists come back as copies. Two
 * pools of four daemon threads each serve I/O read-ahead and background handler work.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class VHost implements IVHost
{
	private String name;
	private String homePath;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Insertion-ordered; a second application with the same name replaces the first.
	 */
	private Map<String, IApplication> applications = new LinkedHashMap<String, IApplication>();
	private StreamList streamTypes = new StreamList();
	private Map<String, MediaWriterItem> mediaWriters = new HashMap<String, MediaWriterItem>();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private WMSReadWriteLock applicationLock = new WMSReadWriteLock();
	private Map<String, Map<String, String>> mp3TagMap = new HashMap<String, Map<String, String>>();
	private Map<String, MediaReaderItem> mediaReaders = new HashMap<String, MediaReaderItem>();
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext();
	private List<HTTPStreamerItem> httpStreamers = new ArrayList<HTTPStreamerItem>();
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();

	/**
	 * Four threads each; a fixed pool starts its threads only as tasks arrive.
	 */
	private ThreadPool ioScheduler = new ThreadPool("vhost-io", 4);
	private ThreadPool handlerThreadPool = new ThreadPool("vhost-handler", 4);
	/**
	 * Insertion order decides which prefix wins when several match a path.
	 */
	private Map<String, HTTProvider2Base> httpProviders = new LinkedHashMap<String, HTTProvider2Base>();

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
		// A copy taken under the lock, so callers can iterate it while applications are added.
		return new ArrayList<IApplication>(applications.values());
	}

	public Map<String, Map<String, String>> getMp3TagMap()
	{
		return mp3TagMap;
	}

	public Map<String, MediaReaderItem> getMediaReaders()
	{
		return mediaReaders;
	}

	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public Map<String, MediaWriterItem> getMediaWriters()
	{
		return mediaWriters;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public synchronized void addHTTPStreamer(HTTPStreamerItem item)
	{
		httpStreamers.add(item);
	}

	public synchronized List<HTTPStreamerItem> getHTTPStreamerList()
	{
		// A copy taken under the lock, so it doesn't change under the caller.
		return new ArrayList<HTTPStreamerItem>(httpStreamers);
	}

	public synchronized HTTPStreamerItem getHTTPStreamerItem(String name)
	{
		for (HTTPStreamerItem item : httpStreamers)
		{
			// The first item whose name equals the argument is returned; with no such item the
			// result is null.
			if (item.getName().equals(name))
				return item;
		}
		return null;
	}

	public LiveStreamPacketizerList getLiveStreamPacketizerList()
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
		// The class must have an accessible no-argument constructor and be an HTTProvider2Base; a
		// missing class, a failing constructor or a wrong type throws, and then nothing is added.
		HTTProvider2Base provider = (HTTProvider2Base)Class.forName(className).getDeclaredConstructor().newInstance();
		provider.setProperties(providerProperties);
		// The same prefix again replaces the earlier provider but keeps its place in the order.
		httpProviders.put(pathPrefix, provider);
	}

	public synchronized HTTProvider2Base getHTTPProvider(String path)
	{
		for (Map.Entry<String, HTTProvider2Base> entry : httpProviders.entrySet())
		{
			// The first registered prefix that matches wins, not the longest: with "/" added
			// before "/live", "/live/x" goes to the "/" provider. A null path throws once any
			// provider is registered.
			if (path.startsWith(entry.getKey()))
				return entry.getValue();
		}
		return null;
	}
}
