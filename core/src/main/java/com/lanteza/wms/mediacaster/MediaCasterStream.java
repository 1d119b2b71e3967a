package com.lanteza.wms.mediacaster;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ChunkStreamDecoder;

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
	private Client originClient = null;
	private MediaStream originStream = null;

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
		if (isRepeaterEdge())
		{
			playOrigin();
			return;
		}

		running = true;
		worker = new Thread(this, "mediacaster-" + localName);
		worker.setDaemon(true);
		worker.start();
	}

	// a live repeater's edge (as HTTPStreamerAdapterBase.isRepeater tells one) is fed what its origin's live player writes
	protected boolean isRepeaterEdge()
	{
		return stream.getStreamType() != null && stream.getStreamType().startsWith("liverepeater-edge");
	}

	// plays the origin as a client of its application would: the origin stream type's live player writes to the
	// client's connection, and each message it writes reaches the local stream as a pulled packet
	protected void playOrigin()
	{
		LiveMediaStreamURL url = getOriginURL();
		IApplicationInstance originAppInstance = findOriginAppInstance(url);
		if (originAppInstance == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStream.class).error("Media caster " + localName + ": no origin application: " + url);
			return;
		}
		originClient = new Client(originAppInstance, url.toString(), null, new ChunkStreamDecoder()
		{
			protected void onMessage(int type, long timecode, int streamId, byte[] data)
			{
				copyPacket(type, data, data.length, timecode);
			}
		});
		originClient.start();
		originStream = ModuleCore.createStream(originClient);
		ModuleCore.play(originStream, url.getStreamName(), 0, -1, 1);
	}

	public void stop()
	{
		running = false;
		if (originClient != null)
		{
			ModuleCore.closeStream(originClient, originStream);
			originClient.close();
		}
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

	// copies what the origin received since the last poll; a new origin starts at its last key frame, one without video at its last packet
	protected void pull()
	{
		IMediaStream newOrigin = findOrigin();
		if (newOrigin == null || newOrigin == stream)
			return;
		List<AMFPacket> packets = newOrigin.getPlayPackets();
		if (newOrigin != origin)
		{
			origin = newOrigin;
			AMFPacket startPacket = origin.getLastKeyFrame();
			if (startPacket == null && origin.getPublishVideoCodecId() < 0)
				startPacket = origin.getLastPacket();
			if (startPacket == null)
			{
				origin = null;
				return;
			}
			lastSeq = startPacket.getSeq() - 1;
			long tc = startPacket.getAbsTimecode();
			List<AMFPacket> start = new ArrayList<AMFPacket>();
			IMediaStreamMetaDataProvider metaDataProvider = origin.getMetaDataProvider();
			if (metaDataProvider != null)
				metaDataProvider.onStreamStart(start, tc);
			start.add(origin.getVideoCodecConfigPacket(tc));
			start.add(origin.getAudioCodecConfigPacket(tc));
			for (AMFPacket packet : start)
			{
				if (packet != null)
					copyPacket(packet.getType(), packet.getData(), packet.getSize(), tc);
			}
		}
		for (AMFPacket packet : packets)
		{
			if (packet.getSeq() <= lastSeq)
				continue;
			copyPacket(packet.getType(), packet.getData(), packet.getSize(), packet.getAbsTimecode());
			lastSeq = packet.getSeq();
		}
	}

	protected IApplicationInstance findOriginAppInstance(LiveMediaStreamURL url)
	{
		IApplication application = url == null ? null : appInstance.getVHost().getApplication(url.getApplication());
		return application == null ? null : application.getAppInstance(url.getAppInstance());
	}

	protected IMediaStream findOrigin()
	{
		LiveMediaStreamURL url = getOriginURL();
		IApplicationInstance originAppInstance = findOriginAppInstance(url);
		return originAppInstance == null ? null : originAppInstance.getStreams().getStream(url.getStreamName());
	}

	protected void copyPacket(int type, byte[] data, int size, long timecode)
	{
		switch (type)
		{
		case 8:
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			stream.startAudioPacket();
			stream.addAudioData(data, 0, size);
			break;
		case 9:
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
			stream.startVideoPacket();
			stream.addVideoData(data, 0, size);
			break;
		case 15:
		case 18:
			stream.setDataType(type);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
			stream.startDataPacket();
			stream.addDataData(data, 0, size);
			break;
		}
	}
}
