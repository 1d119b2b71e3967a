package com.lanteza.wms.mediacaster;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaCasterStream implements Runnable
{
	public static final int POLL_INTERVAL = 50;

	private IApplicationInstance appInstance;
	private MediaCasterItem mediaCasterDef;
	private String streamName;
	private String localName;
	private Set<IMediaStreamPlay> players = new HashSet<IMediaStreamPlay>();
	private IMediaStream stream = null;
	private IMediaStream origin = null;
	private long lastSeq = -1;
	private volatile boolean running = false;
	private Thread worker = null;

	public MediaCasterStream(IApplicationInstance appInstance, MediaCasterItem mediaCasterDef, String streamName, String localName)
	{
		this.appInstance = appInstance;
		this.mediaCasterDef = mediaCasterDef;
		this.streamName = streamName;
		this.localName = localName;
	}

	public synchronized void addPlayer(IMediaStreamPlay player)
	{
		players.add(player);
	}

	public synchronized int removePlayer(IMediaStreamPlay player)
	{
		players.remove(player);
		return players.size();
	}

	// the origin's address: the stream name itself, else the type's originURL with the stream name
	public LiveMediaStreamURL getOriginURL()
	{
		LiveMediaStreamURL[] urls = LiveMediaStreamURL.decodeURL(streamName, true);
		if (urls != null && urls.length > 0)
			return urls[0];
		String originURL = mediaCasterDef.getProperties().getPropertyStr("originURL");
		urls = originURL == null ? null : LiveMediaStreamURL.decodeURL(originURL, false);
		if (urls == null || urls.length == 0)
			return null;
		urls[0].setStreamName(streamName);
		return urls[0];
	}

	public void start()
	{
		MediaStreamMap streams = appInstance.getStreams();
		stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getProperties().getPropertyStr("streamType"));
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setName(localName);
		stream.startPublishing();
		streams.notifyPlayPublish(stream);
		WMSLoggerFactory.getLogger(MediaCasterStream.class).info("Media caster start: " + localName + " from " + getOriginURL());

		running = true;
		worker = new Thread(this, "mediacaster-" + localName);
		worker.setDaemon(true);
		worker.start();
	}

	public void stop()
	{
		running = false;
		if (worker != null && worker != Thread.currentThread())
		{
			worker.interrupt();
			try
			{
				worker.join(3000);
			}
			catch (InterruptedException e)
			{
			}
		}
		MediaStreamMap streams = appInstance.getStreams();
		stream.close();
		streams.notifyPlayUnpublish(stream);
		stream.publish();
		stream.stopPublishing();
		streams.clearStreamName(localName, stream);
		streams.removeStream(stream.getSrc());
		WMSLoggerFactory.getLogger(MediaCasterStream.class).info("Media caster stop: " + localName);
	}

	public void run()
	{
		while (running)
		{
			try
			{
				pull();
				Thread.sleep(POLL_INTERVAL);
			}
			catch (InterruptedException e)
			{
				break;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStream.class).error("Media caster " + localName + ": " + e.toString(), e);
			}
		}
	}

	// copies what the origin received since the last poll; a new origin starts at its last key frame
	protected void pull()
	{
		IMediaStream newOrigin = findOrigin();
		if (newOrigin == null || newOrigin == stream)
			return;
		List<AMFPacket> packets = newOrigin.getPlayPackets();
		if (newOrigin != origin)
		{
			origin = newOrigin;
			AMFPacket keyFrame = origin.getLastKeyFrame();
			if (keyFrame == null)
			{
				origin = null;
				return;
			}
			lastSeq = keyFrame.getSeq() - 1;
			long tc = keyFrame.getAbsTimecode();
			List<AMFPacket> start = new ArrayList<AMFPacket>();
			IMediaStreamMetaDataProvider metaDataProvider = origin.getMetaDataProvider();
			if (metaDataProvider != null)
				metaDataProvider.onStreamStart(start, tc);
			start.add(origin.getVideoCodecConfigPacket(tc));
			start.add(origin.getAudioCodecConfigPacket(tc));
			for (AMFPacket packet : start)
			{
				if (packet != null)
					copyPacket(packet, tc);
			}
		}
		for (AMFPacket packet : packets)
		{
			if (packet.getSeq() <= lastSeq)
				continue;
			copyPacket(packet, packet.getAbsTimecode());
			lastSeq = packet.getSeq();
		}
	}

	protected IMediaStream findOrigin()
	{
		LiveMediaStreamURL url = getOriginURL();
		if (url == null)
			return null;
		IApplication application = appInstance.getVHost().getApplication(url.getApplication());
		if (application == null)
			return null;
		return application.getAppInstance(url.getAppInstance()).getStreams().getStream(url.getStreamName());
	}

	protected void copyPacket(AMFPacket packet, long timecode)
	{
		int size = packet.getSize();
		switch (packet.getType())
		{
		case 8:
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			stream.startAudioPacket();
			stream.addAudioData(packet.getData(), 0, size);
			break;
		case 9:
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
			stream.startVideoPacket();
			stream.addVideoData(packet.getData(), 0, size);
			break;
		case 15:
		case 18:
			stream.setDataType(packet.getType());
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
			stream.startDataPacket();
			stream.addDataData(packet.getData(), 0, size);
			break;
		}
	}
}
