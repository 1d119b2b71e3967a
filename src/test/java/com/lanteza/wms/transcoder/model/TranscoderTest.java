package com.lanteza.wms.transcoder.model;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.VHostUtils;

// The live transcoder as the start makes it (its licence check refuses). TranscoderSession.init/handlePacket and its
// workers need the LiveStreamTranscoder that only that refusing constructor makes, so they are not driven here. Driven
// without one: the packet sorter, the thumbnail provider, VOD
public class TranscoderTest
{
	static final String TRANSCODER = "com.lanteza.wms.transcoder.model.LiveStreamTranscoder";
	static final String LIVE_TYPE = "streamType.live=com.lanteza.wms.stream.MediaStream,com.lanteza.wms.stream.live.MediaStreamLivePlay,,com.lanteza.wms.stream.live.LiveReceiver\n";

	@TempDir
	Path home;

	/** The folder of the native stand-in: the build's lib-native, else compiled here with gcc. */
	static File nativeLibDir() throws Exception
	{
		File built = new File("lib-native/libtranscodernative.so");
		if (built.exists())
			return built.getAbsoluteFile().getParentFile();
		File dir = Files.createTempDirectory("native").toFile();
		String jdk = System.getProperty("java.home");
		Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-O2", "-I" + jdk + "/include", "-I" + jdk + "/include/linux", "-o",
				new File(dir, "libtranscodernative.so").getPath(), "stubs/src/main/c/transcoder_native.c", "-lpthread").inheritIO().start();
		assertEquals(0, gcc.waitFor());
		return dir;
	}

	@BeforeAll
	static void loadNative() throws Exception
	{
		VHostUtils.loadNativeLibraries(nativeLibDir().getPath());
	}

	Bootstrap start(String settings) throws Exception
	{
		Bootstrap bootstrap = new Bootstrap(BootstrapTest.writeConf(home, "nativeLibPath=" + nativeLibDir().getPath() + "\n" + LIVE_TYPE + "applications=live\napplication.live.streamType=live\n" + settings));
		bootstrap.start();
		return bootstrap;
	}

	static IMediaStream publish(IApplicationInstance appInstance, String name)
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.createStream();
		publisher.publish(name);
		return publisher.getStream();
	}

	@Test
	public void licenceRefusesTranscoderAndStreamPublishes() throws Exception
	{
		Bootstrap bootstrap = start("application.live.liveStreamTranscoders=" + TRANSCODER + "\n");
		try
		{
			IApplicationInstance appInstance = bootstrap.getVHost().getApplication("live").getAppInstance(null);
			IMediaStream stream = publish(appInstance, "cam");
			assertSame(stream, appInstance.getStreams().getStream("cam"));
			assertNull(stream.getLiveStreamTranscoder(""));
			// the refusal's message is the licence text number 0, undecoded
			LicensingException refusal = assertThrows(LicensingException.class, () -> new LiveStreamTranscoder());
			assertEquals("0", refusal.getMessage());
		}
		finally
		{
			bootstrap.stop();
		}
	}

	/** Flushes the sorter until the adder holds count packets, or a deadline passes. */
	static void flushUntilSent(TranscoderPacketSorterSession sorter, TranscoderWorkerSortAdder adder, int count) throws Exception
	{
		long deadline = System.currentTimeMillis() + 5000;
		sorter.flush();
		while (adder.holders.size() < count && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(10);
			sorter.flush();
		}
	}

	@Test
	public void packetSorterSendsPacketsInTimecodeOrderAfterItsBuffer() throws Exception
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(new TranscoderSession());
		sorter.setBufferSize(200);
		TranscoderWorkerSortAdder adder = new TranscoderWorkerSortAdder();
		// encoded packets are held from the time their source packet was submitted
		sorter.addVideoSubmitTimecode(0);
		sorter.addAudioSubmitTimecode(23);
		sorter.addVideoSubmitTimecode(40);
		sorter.addVideoPacket("160p", new TranscoderPacketSorterHolder(adder, 9, 0));
		sorter.addVideoPacket("160p", new TranscoderPacketSorterHolder(adder, 9, 40));
		sorter.addAudioPacket("160p", new TranscoderPacketSorterHolder(adder, 8, 23));
		flushUntilSent(sorter, adder, 3);
		sorter.addAudioSubmitTimecode(60);
		sorter.addAudioPacket("160p", new TranscoderPacketSorterHolder(adder, 8, 60));
		sorter.flush();
		List<Long> sent = new ArrayList<Long>();
		adder.holders.forEach(p -> sent.add(p.packetTimecode));
		// audio and video merged by timecode; the packet submitted within the buffer time waits
		assertEquals(List.of(0L, 23L, 40L), sent);
		flushUntilSent(sorter, adder, 4);
		assertEquals(60, adder.holders.get(3).packetTimecode);
	}

	@Test
	public void packetSorterHoldsPacketWithoutExactSubmitTimecode() throws Exception
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(new TranscoderSession());
		sorter.setBufferSize(60000);
		TranscoderWorkerSortAdder adder = new TranscoderWorkerSortAdder();
		// the encoded packet's timecode lies between two submitted ones: it is held from the nearer one's submit time
		sorter.addVideoSubmitTimecode(0);
		sorter.addVideoSubmitTimecode(40);
		sorter.addVideoPacket("160p", new TranscoderPacketSorterHolder(adder, 9, 33));
		sorter.flush();
		assertEquals(0, adder.holders.size());
	}

	static int httpStatus(Bootstrap bootstrap, String path) throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", bootstrap.getHTTPPort()))
		{
			OutputStream out = socket.getOutputStream();
			out.write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			InputStream in = socket.getInputStream();
			return Integer.parseInt(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).substring(9, 12));
		}
	}

	@Test
	public void thumbnailProviderFindsNoTranscoder() throws Exception
	{
		Bootstrap bootstrap = start("application.live.liveStreamTranscoders=" + TRANSCODER + "\n");
		try
		{
			bootstrap.getVHost().addHTTPProvider("/transcoderthumbnail", "com.lanteza.wms.transcoder.httpprovider.HTTPTranscoderThumbnail", new WMSProperties());
			publish(bootstrap.getVHost().getApplication("live").getAppInstance(null), "live");
			// the parameters are read under a hidden key: a plain request names no stream
			assertEquals(404, httpStatus(bootstrap, "/transcoderthumbnail?stream=live&application=live"));
		}
		finally
		{
			bootstrap.stop();
		}
	}

	@Test
	public void vodRenditionWithoutSettingsHasNoSession() throws Exception
	{
		MediaList mediaList = new MediaList();
		MediaListSegment segment = new MediaListSegment();
		MediaListRendition rendition = new MediaListRendition();
		rendition.setBitrateTotal(800000);
		segment.addRendition(rendition);
		mediaList.addSegment(segment);
		// the transcoder settings are read under a hidden key: a rendition without them has no session
		assertNull(TranscoderVODSession.getTranscoderSession(mediaList, "vod/default/sample.mp4"));
	}
}
