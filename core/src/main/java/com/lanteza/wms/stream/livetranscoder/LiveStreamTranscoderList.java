/*
 * Creates and drives the live transcoders for one stream. start reads the application's
 * comma-separated liveStreamTranscoders setting, creates each class by reflection, inits it and
 * stores it under its class name. handlePacket then sends each packet to every stored transcoder,
 * and shutdown stops them all and empties the map. The map is guarded by its own monitor, and
 * callers work on snapshot copies, so transcoder calls run outside the lock.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.VHostUtils;

public class LiveStreamTranscoderList
{
	public static final String SETTING = "liveStreamTranscoders";

	/**
	 * Insertion order is kept, so transcoders get packets in the order they are listed; a repeated
	 * class name replaces the earlier instance under that key.
	 */
	private Map<String, ILiveStreamTranscoder> transcoders = new LinkedHashMap<String, ILiveStreamTranscoder>();

	public void start(IMediaStream stream)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		for (String className : appInstance.getProperties().getPropertyStr(SETTING, "").split(","))
		{
			className = className.trim();
			if (className.length() == 0)
				continue;
			// the transcoder's native library must be loaded before its class first runs
			VHostUtils.loadNativeLibraries(Bootstrap.getNativeLibPath());
			try
			{
				// A constructor that throws arrives wrapped in InvocationTargetException and is
				// logged as a refusal with its cause. A missing class, a wrong type or an
				// exception from init goes to the error branch instead.
				ILiveStreamTranscoder transcoder = (ILiveStreamTranscoder)Class.forName(className).getDeclaredConstructor().newInstance();
				transcoder.init(stream.getName(), stream, appInstance.getApplication().getName(), appInstance, new LiveStreamTranscoderItem());
				// Runs only after init returns, so a transcoder whose init throws is never stored.
				add(className, transcoder);
				WMSLoggerFactory.getLogger(LiveStreamTranscoderList.class).info("Live stream transcoder " + className + " for " + stream.getName() + " (" + appInstance.getContextStr() + ")");
			}
			catch (InvocationTargetException e)
			{
				WMSLoggerFactory.getLogger(LiveStreamTranscoderList.class).warn("Live stream transcoder " + className + " for " + stream.getName() + " refused: " + e.getCause());
			}
			catch (Throwable e)
			{
				WMSLoggerFactory.getLogger(LiveStreamTranscoderList.class).error("Cannot create live stream transcoder " + className + " for " + stream.getName() + ": " + e);
			}
		}
	}

	public void add(String name, ILiveStreamTranscoder transcoder)
	{
		synchronized (transcoders)
		{
			transcoders.put(name, transcoder);
		}
	}

	// an onMetaData goes to the transcoders as metadata, every other packet as media
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		for (ILiveStreamTranscoder transcoder : getTranscoders())
		{
			if (FLVUtils.isOnMetadataPacket(packet))
				transcoder.handleOnMetadata(stream, packet, packet.getAbsTimecode(), false);
			else
				transcoder.handlePacket(stream, packet);
		}
	}

	public void shutdown(IMediaStream stream)
	{
		// Each transcoder is shut down before the map is cleared, and the calls run on a snapshot
		// outside the lock.
		for (ILiveStreamTranscoder transcoder : getTranscoders())
			transcoder.shutdown(stream);
		synchronized (transcoders)
		{
			transcoders.clear();
		}
	}

	public ILiveStreamTranscoder get(String name)
	{
		synchronized (transcoders)
		{
			// A null name gives null without reaching the map.
			return name == null ? null : transcoders.get(name);
		}
	}

	public List<ILiveStreamTranscoder> getTranscoders()
	{
		synchronized (transcoders)
		{
			// This is a copy, so callers can iterate it while other threads add or clear.
			return new ArrayList<ILiveStreamTranscoder>(transcoders.values());
		}
	}
}
