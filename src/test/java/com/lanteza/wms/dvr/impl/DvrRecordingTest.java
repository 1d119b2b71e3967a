package com.lanteza.wms.dvr.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

// DVR recording of a published stream: the recorder the application lists is made and started with the publish and
// refuses every packet by its licence check; behind the check the same packets become chunk files of a store on disk
public class DvrRecordingTest
{
	static final byte[] SPS = {0x67, 0x64, 0x00, 0x0b, (byte)0xac, (byte)0xd9, 0x43, 0x44, 0x7e, 0x5c, 0x38, 0x40, 0x00, 0x00, 0x03, 0x00,
		0x40, 0x00, 0x00, 0x0c, (byte)0xa3, (byte)0xc5, 0x0a, 0x65, (byte)0x80};
	static final byte[] PPS = {0x68, (byte)0xeb, (byte)0xe1, 0x12, (byte)0xc8, (byte)0xb0};

	// its timecode is the time since the stream's last packet of its type
	static AMFPacket packet(int type, long timecode, long last, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		packet.setTimecode(timecode - last);
		return packet;
	}

	// H.264 at 25 fps with a key frame every second and AAC (44.1 kHz), as FLV-style packets in time order
	public static List<AMFPacket> packets(long durationMs)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		ByteArrayOutputStream avcc = new ByteArrayOutputStream();
		avcc.write(0x17); avcc.write(0); avcc.write(0); avcc.write(0); avcc.write(0);
		avcc.write(1); avcc.write(SPS[1]); avcc.write(SPS[2]); avcc.write(SPS[3]); avcc.write(0xFF); avcc.write(0xE1);
		avcc.write(0); avcc.write(SPS.length); avcc.write(SPS, 0, SPS.length);
		avcc.write(1); avcc.write(0); avcc.write(PPS.length); avcc.write(PPS, 0, PPS.length);
		packets.add(packet(9, 0, 0, avcc.toByteArray()));
		packets.add(packet(8, 0, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}));
		long video = 0;
		long audioSamples = 0;
		while (video < durationMs)
		{
			long audio = audioSamples * 1000 / 44100;
			if (audio <= video)
			{
				packets.add(packet(8, audio, Math.max(0, (audioSamples - 1024) * 1000 / 44100), new byte[] {(byte)0xAF, 1, 0x21, 0x10, 0x04, 0x60, (byte)0x8C, 0x1C}));
				audioSamples += 1024;
				continue;
			}
			boolean key = video % 1000 == 0;
			byte[] frame = new byte[5 + 4 + 20];
			frame[0] = (byte)(key ? 0x17 : 0x27);
			frame[1] = 1;
			frame[8] = (byte)20;
			frame[9] = (byte)(key ? 0x65 : 0x41);
			packets.add(packet(9, video, Math.max(0, video - 40), frame));
			video += 40;
		}
		return packets;
	}

	public static IApplicationInstance application(File home, File dvrDir, String... settings) throws Exception
	{
		VHost vhost = new VHost("default", home.getPath());
		Application application = new Application(vhost, "live");
		application.getProperties().setProperty("dvrRecorders", LiveStreamDvrRecorder.class.getName());
		application.getProperties().setProperty("dvr.storageDir", dvrDir.getPath());
		for (int i = 0; i < settings.length; i += 2)
			application.getProperties().setProperty(settings[i], settings[i + 1]);
		vhost.addApplication(application);
		return application.getAppInstance(null);
	}

	// the stream publishes: its name is taken, the application's recorders start, and each packet arrives as its chunks do
	public static MediaStream publish(IApplicationInstance appInstance, List<AMFPacket> packets)
	{
		MediaStream stream = appInstance.getStreams().createStream(null);
		stream.setName("myStream");
		stream.setLiveReceiver(new LiveReceiver());
		stream.startPublishing();
		appInstance.getStreams().notifyPlayPublish(stream);
		for (AMFPacket packet : packets)
		{
			byte[] data = Arrays.copyOf(packet.getData(), packet.getSize());
			if (packet.getType() == 9)
			{
				stream.setVideoSize(data.length);
				stream.setVideoTC(packet.getAbsTimecode(), true);
				stream.startVideoPacket();
				stream.addVideoData(data, 0, data.length);
			}
			else
			{
				stream.setAudioSize(data.length);
				stream.setAudioTC(packet.getAbsTimecode(), true);
				stream.startAudioPacket();
				stream.addAudioData(data, 0, data.length);
			}
		}
		return stream;
	}

	public static LiveStreamDvrRecorder recorder(IApplicationInstance appInstance, MediaStream stream)
	{
		List<LiveStreamDvrRecorderBase> recorders = appInstance.getStreams().getDvrRecorders(stream);
		assertEquals(1, recorders.size());
		return (LiveStreamDvrRecorder)recorders.get(0);
	}

	@Test
	public void publishedStreamRecorderRefusesEveryPacket() throws Exception
	{
		File home = Files.createTempDirectory("dvr").toFile();
		File dvrDir = new File(home, "dvr");
		IApplicationInstance appInstance = application(home, dvrDir);
		MediaStream stream = publish(appInstance, packets(5000));

		LiveStreamDvrRecorder recorder = recorder(appInstance, stream);
		assertFalse(recorder.getLicenseHolder().isValid());
		assertEquals(7, stream.getPublishVideoCodecId());
		assertEquals(10, stream.getPublishAudioCodecId());
		IDvrStreamStore store = recorder.getDvrManager().getRecordingStore();
		assertTrue(store instanceof DvrRecordableStreamStore);
		assertTrue(store.isRecording());
		assertEquals(0, store.getManifest().getManifestChannel(9).size());
		assertEquals(0, store.getManifest().getManifestChannel(8).size());
		// the store's main manifest has a hidden name (""): it is written over the new, empty stream directory itself
		File streamPath = new File(dvrDir, "default/live/default/myStream");
		assertTrue(streamPath.isFile());
		assertEquals(0, streamPath.length());

		appInstance.getStreams().notifyPlayUnpublish(stream);
		assertFalse(store.isRecording());
		assertTrue(appInstance.getStreams().getDvrRecorders(stream).isEmpty());
	}

	@Test
	public void behindTheCheckPacketsBecomeChunkFilesThatArePurged() throws Exception
	{
		File home = Files.createTempDirectory("dvr").toFile();
		File dvrDir = new File(home, "dvr");
		// an earlier recording of the stream: container g0 with its manifest of one 2 s video chunk
		File streamDir = new File(dvrDir, "default/live/default/myStream");
		new File(streamDir, "g0").mkdirs();
		DvrManifestChunkEntry old = new DvrManifestChunkEntry(9, 0, 0, 2000, 1000, new DvrChunkArtifact("g0", "g0/c9_0.dvr"), null, 0);
		Files.write(new File(streamDir, "g0/g0.manifest").toPath(), (old.getManifestRepresentation() + "\n").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(streamDir, "g0/c9_0.dvr").toPath(), new byte[] {1, 2, 3});

		IApplicationInstance appInstance = application(home, dvrDir, "dvr.chunkGroupDuration", "4000", "dvr.windowDuration", "6", "dvr.purgeInterval", "0");
		List<AMFPacket> packets = packets(12000);
		MediaStream stream = publish(appInstance, packets);
		LiveStreamDvrRecorder recorder = recorder(appInstance, stream);
		IDvrStreamStore store = recorder.getDvrManager().getRecordingStore();
		// the recordings loader read the earlier chunk; the stream directory was not empty, so the main manifest
		// (hidden name) could not replace it; the refused packets added nothing
		assertTrue(streamDir.isDirectory());
		assertEquals(1, store.getManifest().getManifestChannel(9).size());

		// behind the check: the packet handler cuts the same packets into chunks and hands them to the recorder
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(recorder);
		handler.initCapabilities(true, true, true);
		handler.startStream(stream);
		for (AMFPacket packet : packets)
			handler.handlePacket(stream, new DvrAMFPacket(packet, 1700000000000L + packet.getAbsTimecode()));

		// the chunks go on from the end of the loaded recording (2 s) in 4 s containers; with a 6 s window, at 12 s all that
		// ends before 6 s is purged: chunk files, and container g0 with its manifest and the earlier chunk
		List<DvrManifestEntry> video = store.getManifest().getManifestChannel(9).getEntries(0, -1);
		assertEquals(3, video.size());
		assertEquals(3, video.get(0).getIndex());
		assertEquals(6030, video.get(0).getStartTimecode());
		assertEquals(12040, video.get(2).getStopTimecode());
		assertEquals(3, store.getManifest().getManifestChannel(8).size());
		assertFalse(new File(streamDir, "g0").exists());
		assertFalse(new File(streamDir, "g1/c9_2.dvr").exists());
		assertTrue(new File(streamDir, "g1/c9_3.dvr").isFile());
		// a container's manifest keeps a line per chunk stored in it, purged ones too
		List<String> lines = Files.readAllLines(new File(streamDir, "g1/g1.manifest").toPath());
		assertEquals(4, lines.size());
		assertEquals(video.get(0).getManifestRepresentation(), lines.get(2));
		// a stored chunk reads back: the video codec configuration and 2 s of frames at 25 fps
		DvrChunk chunk = store.getDvrChunkByIndex(9, 5);
		assertEquals(10040, chunk.getDvrStart());
		assertEquals(2000, chunk.getDuration());
		assertEquals(51, DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(chunk, 0).size());

		// the playlist window of the live store: its query parameter names are hidden (""), so named ones are not seen
		DvrBasePlaylistRequestDelegate delegate = DvrPlaylistRequestDelegateFactory.createInstance(DvrStartDurationPlaylistRequestDelegate.class.getName());
		Map<String, String> query = new HashMap<String, String>();
		query.put("start", "8040");
		query.put("duration", "2000");
		DvrPlaylistRequest request = delegate.getDvrPlaylistRequest(null, store, query);
		assertEquals(6030, request.getPlaylistStart());
		assertFalse(request.hasSpecifiedEnd());

		// a player's manager for the stored stream loads it through the recordings loader from the container manifests
		IDvrStreamManager loaded = DvrStreamManagerUtils.getStreamManager(appInstance, "dvr", "myStream", true);
		List<DvrManifestEntry> loadedVideo = loaded.getRecordingStore().getManifest().getManifestChannel(9).getEntries(0, -1);
		assertEquals(4, loadedVideo.size());
		assertEquals(4000, loadedVideo.get(0).getStartTimecode());
		assertNull(loaded.getRecordingStore().getDvrChunkByIndex(9, 2));
		assertNotNull(loaded.getRecordingStore().getDvrChunkByIndex(9, 3));
	}

	@Test
	public void dataPacketsAfterAStreamResetAreKept() throws Exception
	{
		List<Long> kept = new ArrayList<Long>();
		DvrPacketHandler handler = new DvrPacketHandler()
		{
			public void handleHolder(DvrPacketHolder holder)
			{
				kept.add(holder.getPacketTimecode());
			}
		};
		handler.initCapabilities(false, false, true);
		handler.startStream(null);
		handler.handlePacket(null, new DvrAMFPacket(packet(18, 5000, 0, new byte[] {5}), 0));
		// the publisher restarts: timecodes begin again from zero
		handler.resetStream(null);
		handler.handlePacket(null, new DvrAMFPacket(packet(18, 100, 0, new byte[] {5}), 0));
		assertEquals(Arrays.asList(5000L, 100L), kept);
	}

	@Test
	public void resetBetweenAChunksStartAndEndDropsTheChunk() throws Exception
	{
		File home = Files.createTempDirectory("dvr").toFile();
		IApplicationInstance appInstance = application(home, new File(home, "dvr"));
		LiveStreamDvrRecorder recorder = recorder(appInstance, publish(appInstance, new ArrayList<AMFPacket>()));
		recorder.startChunk(0, 7, 10, 0, 0);
		// the stream resets on another thread: the chunk's holders are cleared before its packets and its end come
		recorder.resetStream();
		DvrPacketHolder audio = new DvrPacketHolder();
		audio.setType(8);
		recorder.addToChunk(audio);
		recorder.endChunk(40, 40);
		assertEquals(0, recorder.getDvrManager().getRecordingStore().getManifest().getManifestChannel(8).size());
	}

	@Test
	public void repeatedStreamHasAStoreWithoutStorage() throws Exception
	{
		File home = Files.createTempDirectory("dvr").toFile();
		File dvrDir = new File(home, "dvr");
		IApplicationInstance appInstance = application(home, dvrDir);
		DvrLiveStreamManager manager = new DvrLiveStreamManager();
		manager.init("myStream", "liverepeater", appInstance, null);
		IDvrStreamStore store = manager.getStreamStore(null);
		assertTrue(store instanceof DvrRepeaterStreamStore);
		assertNull(manager.getRecordingStore());
		assertFalse(store.startRecording());
		assertEquals(-1, manager.storeChunks(2000, new DvrPacketHolder(), -1, null, -1, null));
		assertNull(store.getDvrChunkByIndex(9, 0));
		assertFalse(dvrDir.exists());
	}
}
