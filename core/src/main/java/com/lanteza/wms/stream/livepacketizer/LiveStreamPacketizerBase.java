/*
 * Base for live packetizers. init merges application and item properties and reads the three
 * packetize flags from them. startStream, handlePacket and resetStream record activity where
 * needed and pass the call to the subclass hooks. Each instance takes a process-wide id when it is
 * constructed.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer
{
	/**
	 * Shared by all packetizers. It starts at 1 and each new instance takes the next value, so ids
	 * differ within the process until the int wraps.
	 */
	private static final AtomicInteger nextId = new AtomicInteger(1);

	protected IApplicationInstance appInstance = null;
	protected String streamName = null;
	protected LiveStreamPacketizerItem packetizerItem = null;
	protected WMSProperties properties = new WMSProperties();
	protected boolean repeaterEdge = false;
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;

	private final int liveStreamPacketizerId = nextId.getAndIncrement();
	private volatile long lastTouch = System.currentTimeMillis();

	public void init(String streamName, String instanceName, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		this.streamName = streamName;
		this.appInstance = appInstance;
		this.packetizerItem = item;
		// Application properties may be null and are then skipped; the item's go in after, so they
		// override on shared keys.
		WMSProperties appProperties = appInstance.getLiveStreamPacketizerProperties();
		if (appProperties != null)
			properties.putAll(appProperties);
		if (item != null)
			properties.putAll(item.getProperties());
		// Each flag defaults to true and is read only once both merges are done.
		packetizeAudio = properties.getPropertyBoolean("packetizeAudio", packetizeAudio);
		packetizeVideo = properties.getPropertyBoolean("packetizeVideo", packetizeVideo);
		packetizeData = properties.getPropertyBoolean("packetizeData", packetizeData);
	}

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	public abstract void internalResetStream(IMediaStream stream);

	public void startStream(IMediaStream stream)
	{
		// The touch time is set before the subclass starts, so it is recorded even if
		// internalStartStream throws.
		touch(System.currentTimeMillis());
		internalStartStream(stream);
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		internalHandlePacket(stream, packet);
	}

	public void resetStream(IMediaStream stream)
	{
		internalResetStream(stream);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getLiveStreamPacketizerId()
	{
		return liveStreamPacketizerId;
	}

	public String getContextStr()
	{
		// With an item named p the result is <app context>/<stream>/p; without an item it ends at
		// the stream name.
		String name = packetizerItem == null ? "" : "/" + packetizerItem.getName();
		return appInstance.getContextStr() + "/" + streamName + name;
	}

	public void setRepeaterEdge(boolean repeaterEdge)
	{
		this.repeaterEdge = repeaterEdge;
	}

	public boolean isRepeaterEdge()
	{
		return repeaterEdge;
	}

	public void touch(long now)
	{
		lastTouch = now;
	}

	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}
}
