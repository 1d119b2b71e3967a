/*
 * Keeps an application instance's streams by index and its published streams by name, and routes
 * live packets. createStream and getStreamClientless build and register streams. notifyPlayPublish
 * claims a name and starts the configured packetizers and DVR recorders. handleLiveStreamPacket
 * feeds each packet to them and to the stream's transcoders, and notifyPlayUnpublish frees the
 * name, resets the packetizers and stops the recorders. The stream tables use this map's monitor,
 * while the packetizer, recorder and name-group tables each lock on themselves.
 */
package com.lanteza.wms.stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamMap
{
	private IApplicationInstance appInstance;
	/**
	 * All streams by index, with or without a client.
	 */
	private Map<Integer, IMediaStream> streams = new HashMap<Integer, IMediaStream>();
	/**
	 * One stream per name: a later publish under the same name replaces the entry.
	 */
	private Map<String, IMediaStream> publishedStreams = new HashMap<String, IMediaStream>();
	/**
	 * Starts at 1 and is shared by createStream and getNextStreamIndex, so the two never hand out
	 * the same number.
	 */
	private int nextSrc = 1;
	private Map<String, MediaStreamMapGroup> nameGroups = new HashMap<String, MediaStreamMapGroup>();
	/**
	 * The recorders started for each published stream, dropped on unpublish.
	 */
	private Map<IMediaStream, List<LiveStreamDvrRecorderBase>> dvrRecorders = new HashMap<IMediaStream, List<LiveStreamDvrRecorderBase>>();
	/**
	 * Keyed packetizerName/streamName; kept in insertion order, so a stream's packetizers are fed
	 * in the order they were made.
	 */
	private Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new LinkedHashMap<String, ILiveStreamPacketizer>();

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
		// A new table filled from the instance's properties, so putting into the stream's table
		// leaves the instance's table unchanged.
		WMSProperties properties = new WMSProperties();
		properties.putAll(appInstance.getProperties());
		MediaStream stream = new MediaStream();
		// init runs before registration, so the chunk objects exist before another caller can find
		// the stream.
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
		// For example, a type with both classes gives the VOD player for cam1 until cam1 is
		// published. With neither class set, the result is null.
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
		// src comes from the caller, for example from getNextStreamIndex; a stream already stored
		// at that index is replaced.
		StreamItem streamDef = getVHost().getStreamTypes().getStreamDef(streamType);
		WMSProperties properties = new WMSProperties();
		properties.putAll(appInstance.getStreamProperties());
		MediaStream stream = null;
		try
		{
			if (streamDef == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).warn("No stream type: " + streamType + " (" + appInstance.getContextStr() + ")");
				// Without a definition, the stream gets no stream type and no live receiver.
				stream = new MediaStream();
			}
			else
			{
				// The type's properties go in after the instance's, so on a shared key the type's
				// value wins.
				properties.putAll(streamDef.getProperties());
				// Any failure to load or build the stream or receiver class returns null and
				// registers nothing.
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

	// the stream published under this name, null when none is
	public synchronized IMediaStream getStream(String name)
	{
		return publishedStreams.get(name);
	}

	// a stream starts publishing under its name; the application's live stream packetizers (its setting
	// liveStreamPacketizers, comma separated names of the vhost's definitions) are made for it, reset and started
	public void notifyPlayPublish(IMediaStream stream)
	{
		synchronized (this)
		{
			// Only the name claim holds the map's lock; packetizer and recorder setup runs after
			// it is released.
			publishedStreams.put(stream.getName(), stream);
		}
		WMSLoggerFactory.getLogger(MediaStreamMap.class).info("Publish: " + stream.getName() + " (" + appInstance.getContextStr() + ")");
		// For example, "a, ,b" gives packetizers a and b; blank entries are skipped.
		for (String packetizerName : appInstance.getProperties().getPropertyStr("liveStreamPacketizers", "").split(","))
		{
			if (packetizerName.trim().length() == 0)
				continue;
			ILiveStreamPacketizer packetizer = getLiveStreamPacketizer(stream.getName(), packetizerName.trim(), true);
			if (packetizer != null)
			{
				// A packetizer kept from an earlier publish of this name is reset before it starts
				// again.
				packetizer.resetStream(stream);
				packetizer.startStream(stream);
			}
		}
		startDvrRecorders(stream);
	}

	// the DVR recorders the application's dvrRecorders setting lists (class names) are made for the published stream and started
	private void startDvrRecorders(IMediaStream stream)
	{
		List<LiveStreamDvrRecorderBase> recorders = new ArrayList<LiveStreamDvrRecorderBase>();
		// A recorder that fails to load, init or start is logged and skipped, and the rest still
		// start. Throwable is caught, so class loading errors are skipped too.
		for (String className : appInstance.getProperties().getPropertyStr("dvrRecorders", "").split(","))
		{
			className = className.trim();
			if (className.length() == 0)
				continue;
			try
			{
				LiveStreamDvrRecorderBase recorder = (LiveStreamDvrRecorderBase)Class.forName(className).getDeclaredConstructor().newInstance();
				recorder.init(stream.getName(), null, appInstance, new DvrRecorderItem(className));
				recorder.start(stream);
				recorders.add(recorder);
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info("DVR recorder " + className + " for " + stream.getName() + " (" + appInstance.getContextStr() + ")");
			}
			catch (Throwable e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).error("Cannot start DVR recorder " + className + " for " + stream.getName() + ": " + e.toString());
			}
		}
		synchronized (dvrRecorders)
		{
			// Replaces any list held for this stream object; the list holds only the recorders
			// that started.
			dvrRecorders.put(stream, recorders);
		}
	}

	public List<LiveStreamDvrRecorderBase> getDvrRecorders(IMediaStream stream)
	{
		synchronized (dvrRecorders)
		{
			List<LiveStreamDvrRecorderBase> recorders = dvrRecorders.get(stream);
			return recorders == null ? new ArrayList<LiveStreamDvrRecorderBase>() : recorders;
		}
	}

	// the packetizer of that definition for the named stream; with create, it is made by class name and set up when missing
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		// For example, packetizer p and stream cam1 give the key p/cam1.
		String key = packetizerName + "/" + streamName;
		synchronized (liveStreamPacketizers)
		{
			// Lookup and creation run under one lock, so two callers cannot build two packetizers
			// for the same key.
			ILiveStreamPacketizer packetizer = liveStreamPacketizers.get(key);
			if (packetizer != null || !create)
				return packetizer;
			LiveStreamPacketizerItem item = getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
			// A missing definition or a failed construction is not stored, so a later call tries
			// again.
			if (item == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).warn("No live stream packetizer: " + packetizerName + " (" + appInstance.getContextStr() + ")");
				return null;
			}
			try
			{
				packetizer = (ILiveStreamPacketizer)Class.forName(item.getClassName()).getDeclaredConstructor().newInstance();
				packetizer.init(streamName, appInstance.getName(), appInstance, item);
			}
			catch (Throwable e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).error("Cannot create live stream packetizer " + packetizerName + " for " + streamName + ": " + e.toString());
				return null;
			}
			liveStreamPacketizers.put(key, packetizer);
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info("Live stream packetizer " + packetizerName + " (" + item.getClassName() + ") for " + streamName + " (" + appInstance.getContextStr() + ")");
			return packetizer;
		}
	}

	// the lock the packetizer table is changed under (a repeater edge replaces a stream's packetizer under it)
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}

	// forgets the packetizer of that definition for the named stream (the next getLiveStreamPacketizer with create makes a new one)
	public void removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		synchronized (liveStreamPacketizers)
		{
			liveStreamPacketizers.remove(packetizerName + "/" + streamName);
		}
	}

	// a whole packet a published stream received goes to the stream's packetizers
	public void handleLiveStreamPacket(IMediaStream stream, AMFPacket packet)
	{
		// Packetizers first, then DVR recorders, then the stream's transcoders, all on the
		// caller's thread.
		for (ILiveStreamPacketizer packetizer : getLiveStreamPacketizers(stream.getName()))
			packetizer.handlePacket(stream, packet);
		for (LiveStreamDvrRecorderBase recorder : getDvrRecorders(stream))
			recorder.handlePacket(stream, packet);
		stream.getLiveStreamTranscoders().handlePacket(stream, packet);
	}

	private List<ILiveStreamPacketizer> getLiveStreamPacketizers(String streamName)
	{
		// The matches are copied under the lock, so handlePacket runs outside it.
		List<ILiveStreamPacketizer> list = new ArrayList<ILiveStreamPacketizer>();
		synchronized (liveStreamPacketizers)
		{
			for (Map.Entry<String, ILiveStreamPacketizer> entry : liveStreamPacketizers.entrySet())
			{
				// For example, key p/live/a ends with /a, but its first slash is at 1, not
				// 8-1-1=6, so stream a does not take live/a's packetizer; key p/a matches.
				if (entry.getKey().endsWith("/" + streamName) && entry.getKey().indexOf('/') == entry.getKey().length() - streamName.length() - 1)
					list.add(entry.getValue());
			}
		}
		return list;
	}

	// a stream stops publishing: its name is free again
	public synchronized void notifyPlayUnpublish(IMediaStream stream)
	{
		// The name is removed only if this stream still holds it, so a newer publisher under the
		// same name stays.
		clearStreamName(stream.getName(), stream);
		// Packetizers are reset but kept in the table, so a republish of the name reuses them.
		for (ILiveStreamPacketizer packetizer : getLiveStreamPacketizers(stream.getName()))
			packetizer.resetStream(stream);
		// Recorders are stopped and forgotten; a republish starts new ones.
		for (LiveStreamDvrRecorderBase recorder : getDvrRecorders(stream))
			recorder.stop();
		synchronized (dvrRecorders)
		{
			dvrRecorders.remove(stream);
		}
		WMSLoggerFactory.getLogger(MediaStreamMap.class).info("Unpublish: " + stream.getName() + " (" + appInstance.getContextStr() + ")");
	}

	public synchronized void clearStreamName(String name, IMediaStream stream)
	{
		if (name != null && publishedStreams.get(name) == stream)
			publishedStreams.remove(name);
	}

	public synchronized void removeStream(int src)
	{
		// An unknown index does nothing; a known stream also gives up its published name, if it
		// still holds it.
		IMediaStream stream = streams.remove(src);
		if (stream != null)
			clearStreamName(stream.getName(), stream);
	}

	// the named groups of live streams (a transcoder's renditions), by name
	public void addNameGroup(MediaStreamMapGroup group)
	{
		synchronized (nameGroups)
		{
			// A later group with the same name replaces the earlier one.
			nameGroups.put(group.getName(), group);
		}
	}

	public void removeNameGroup(MediaStreamMapGroup group)
	{
		synchronized (nameGroups)
		{
			// Removes the entry only if it is still this group object, so removing a replaced
			// group leaves its successor.
			if (nameGroups.get(group.getName()) == group)
				nameGroups.remove(group.getName());
		}
	}

	// licence accounting: a licensed use of kind licenseType by a stream or packetizer; this server holds no licence, so it is only noted in the log
	public void addLicense(Object licensee, int licenseType)
	{
		WMSLoggerFactory.getLogger(MediaStreamMap.class).debug("Licence use " + licenseType + " not counted (no licence): " + licensee + " (" + appInstance.getContextStr() + ")");
	}
}
