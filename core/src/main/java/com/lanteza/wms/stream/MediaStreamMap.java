package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

// The streams of an application instance, by stream id; the published (live) ones also by name.
public class MediaStreamMap
{
	private IApplicationInstance appInstance;
	private Map<Integer, IMediaStream> streams = new HashMap<Integer, IMediaStream>();
	private Map<String, IMediaStream> publishedStreams = new HashMap<String, IMediaStream>();
	private int nextSrc = 1;

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	// a client's play stream of the instance's stream type; it starts with the application instance's settings as its properties
	public synchronized MediaStream createStream(IClient client)
	{
		WMSProperties properties = new WMSProperties();
		properties.putAll(appInstance.getProperties());
		MediaStream stream = new MediaStream();
		stream.init(this, nextSrc++, properties);
		stream.setClient(client);
		stream.setStreamType(appInstance.getStreamType());
		streams.put(stream.getSrc(), stream);
		return stream;
	}

	// the player a client play of name runs: the stream type's live player when a stream is published under
	// the name (or the type has no file player), else its file player; defaultClassName without stream types
	public String getPlayerClassName(String streamType, String name, String defaultClassName)
	{
		StreamItem streamDef = getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef == null)
			return defaultClassName;
		if (streamDef.getLivePlayClassName() != null && (getStream(name) != null || streamDef.getVODPlayClassName() == null))
			return streamDef.getLivePlayClassName();
		return streamDef.getVODPlayClassName();
	}

	public synchronized int getNextStreamIndex()
	{
		return nextSrc++;
	}

	// a stream without a client (a server-side publish) of the given stream type: its class and live receiver
	// come from the type, its properties are the instance's stream properties and the type's
	public synchronized IMediaStream getStreamClientless(int src, String streamType)
	{
		StreamItem streamDef = getVHost().getStreamTypes().getStreamDef(streamType);
		WMSProperties properties = new WMSProperties();
		properties.putAll(appInstance.getStreamProperties());
		MediaStream stream = null;
		try
		{
			if (streamDef == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).warn("No stream type: " + streamType + " (" + appInstance.getContextStr() + ")");
				stream = new MediaStream();
			}
			else
			{
				properties.putAll(streamDef.getProperties());
				stream = (MediaStream)Class.forName(streamDef.getStreamClassName()).getDeclaredConstructor().newInstance();
				stream.setStreamType(streamDef.getName());
				if (streamDef.getLiveReceiverClassName() != null)
					stream.setLiveReceiver((IMediaStreamLiveReceiver)Class.forName(streamDef.getLiveReceiverClassName()).getDeclaredConstructor().newInstance());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).error("Cannot create stream of type " + streamType + ": " + e.toString());
			return null;
		}
		stream.init(this, src, properties);
		streams.put(src, stream);
		return stream;
	}

	public synchronized IMediaStream getStream(int src)
	{
		return streams.get(src);
	}

	// the stream published under this name, null when none is
	public synchronized IMediaStream getStream(String name)
	{
		return publishedStreams.get(name);
	}

	// a stream starts publishing under its name
	public synchronized void notifyPlayPublish(IMediaStream stream)
	{
		publishedStreams.put(stream.getName(), stream);
		WMSLoggerFactory.getLogger(MediaStreamMap.class).info("Publish: " + stream.getName() + " (" + appInstance.getContextStr() + ")");
	}

	// a stream stops publishing: its name is free again
	public synchronized void notifyPlayUnpublish(IMediaStream stream)
	{
		clearStreamName(stream.getName(), stream);
		WMSLoggerFactory.getLogger(MediaStreamMap.class).info("Unpublish: " + stream.getName() + " (" + appInstance.getContextStr() + ")");
	}

	public synchronized void clearStreamName(String name, IMediaStream stream)
	{
		if (name != null && publishedStreams.get(name) == stream)
			publishedStreams.remove(name);
	}

	public synchronized void removeStream(int src)
	{
		IMediaStream stream = streams.remove(src);
		if (stream != null)
			clearStreamName(stream.getName(), stream);
	}
}
