package com.lanteza.wms.transcoder.model;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.VHostUtils;

// The live transcoder as the start makes it (its licence check refuses). TranscoderSession.init/handlePacket and its
// workers need the LiveStreamTranscoder that only that refusing constructor makes, so they are not driven here. Driven
// without one: the native stand-in through TranscoderSessionNative, the packet sorter, the thumbnail provider, VOD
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

	// exp-Golomb bits of a baseline SPS for w x h (multiples of 16), NAL header 0x67
	static byte[] sps(int w, int h)
	{
		StringBuilder bits = new StringBuilder("01000010" + "11000000" + "00011110");
		for (int v : new int[] {0, 0, 2, 1})
			bits.append(ue(v));
		bits.append("0").append(ue(w / 16 - 1)).append(ue(h / 16 - 1)).append("11001");
		while (bits.length() % 8 != 0)
			bits.append('0');
		byte[] out = new byte[bits.length() / 8 + 1];
		out[0] = 0x67;
		for (int i = 0; i < bits.length(); i++)
			out[1 + i / 8] |= (bits.charAt(i) - '0') << (7 - i % 8);
		return out;
	}

	static String ue(int v)
	{
		String b = Integer.toBinaryString(v + 1);
		return "0".repeat(b.length() - 1) + b;
	}

	static AMFPacket packet(int type, long timecode, byte[]... parts)
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte[] part : parts)
			data.writeBytes(part);
		AMFPacket packet = new AMFPacket(type, 1, data.size());
		packet.addData(data.toByteArray(), 0, data.size());
		packet.setAbsTimecode(timecode);
		return packet;
	}

	static byte[] nal(int... bytes)
	{
		byte[] out = new byte[4 + bytes.length];
		out[3] = (byte)bytes.length;
		for (int i = 0; i < bytes.length; i++)
			out[4 + i] = (byte)bytes[i];
		return out;
	}

	static AMFPacket videoConfig()
	{
		byte[] sps = sps(320, 240);
		byte[] avcc = {1, 66, (byte)0xC0, 30, (byte)0xFF, (byte)0xE1, 0, (byte)sps.length};
		return packet(9, 0, new byte[] {0x17, 0, 0, 0, 0}, avcc, sps, new byte[] {1, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80});
	}

	static AMFPacket videoFrame(long timecode, boolean key)
	{
		return packet(9, timecode, new byte[] {(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0}, key ? nal(0x65, 0x88, 0x84) : nal(0x41, 0x9A, (int)timecode));
	}

	/** The stand-in's frame grab of a provider's pending grab, handed back the way the workers' grab runner does. */
	static TranscoderNativeVideoFrame grab(ITranscoderFrameGrabProvider provider, TranscoderSessionNative nat, long h, long sizeIndex)
	{
		List<TranscoderNativeVideoFrame> grabbed = new ArrayList<TranscoderNativeVideoFrame>();
		provider.grabFrame(grabbed::add);
		for (TranscoderFrameGrabHolder holder : provider.getAndClearPendingFrameGrabs())
		{
			TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
			frame.setWidth(holder.width);
			frame.setHeight(holder.height);
			if (sizeIndex < 0)
				nat.videoDecoderBufferGetVideoFrame(h, 0, frame);
			else
				nat.videoEncoderBufferGetVideoFrame(h, 0, sizeIndex, frame);
			new TranscoderFrameGrabRunner(holder, frame).run();
		}
		return grabbed.get(0);
	}

	@Test
	public void nativeSessionDecodesScalesEncodesAndGrabs() throws Exception
	{
		TranscoderSessionNative nat = new TranscoderSessionNative();
		long h = nat.createInstance();
		assertTrue(h > 0);
		// the calls of the decoder, scaler and encoder workers: a 320x240 H.264 source, one 160x120 H.264 rendition
		assertEquals(0, nat.videoDecoderCreate(h, 7, 0, 0x32315659));
		assertEquals(0, nat.videoDecoderBuffersCreate(h, 1));
		AMFPacket config = videoConfig();
		assertEquals(0, nat.videoDecoderDecodeCodecConfig(h, config.getData(), 5, config.getSize() - 5));
		assertEquals(0, nat.videoEncoderBufferSetsCreate(h, 1));
		TranscoderLongByReference size = new TranscoderLongByReference();
		assertEquals(0, nat.videoEncoderBufferAdd(h, 160, 120, 0, 0x32315659, size));
		TranscoderLongByReference encoder = new TranscoderLongByReference();
		assertEquals(0, nat.videoEncoderAdd(h, 7, 0, encoder));
		assertEquals(0, nat.videoEncoderSetFrameSize(h, encoder.value, 160, 120));
		assertEquals(0, nat.videoEncoderInitialize(h, encoder.value));
		// the rendition's overlay, as the scaler takes it from the destination: a 2x2 opaque red square at the top left
		byte[] red = new byte[16];
		for (int i = 0; i < 4; i++)
		{
			red[i * 4 + 2] = (byte)255;
			red[i * 4 + 3] = (byte)255;
		}
		TranscoderStreamDestinationVideo rendition = new TranscoderStreamDestination().addVideo();
		rendition.addOverlay(0, new TranscoderVideoOverlayFrame(2, 2, red));
		rendition.getAndClearPendingOverlays().forEach((layer, overlay) -> nat.videoEncoderBufferSetOverlayVideoFrame(h, size.value, layer, overlay.getVideoFrame()));

		for (int i = 0; i < 2; i++)
		{
			AMFPacket frame = videoFrame(i * 40, i == 0);
			assertEquals(0, nat.videoDecoderAddFrame(h, frame.getData(), 5, frame.getSize() - 5, i * 40, i == 0 ? 1 : 2));
			TranscoderLongByReference flags = new TranscoderLongByReference();
			nat.videoDecoderDecode(h, 0, flags);
			// done, ready and valid; a key frame also flags 8
			assertEquals(i == 0 ? 15 : 7, flags.value);
			assertEquals(0, nat.videoDecoderTransferFrame(h, 0, 0));
			assertEquals(0, nat.videoEncoderAddFrame(h, encoder.value, 0, size.value, 0));
			List<TranscoderPacket> out = new ArrayList<TranscoderPacket>();
			nat.videoEncoderGetEncodedFrames(h, encoder.value, out);
			assertEquals(1, out.size());
			TranscoderPacket p = out.get(0);
			assertEquals(i * 40, p.timecode);
			assertEquals(i == 0 ? 1 : 2, p.frameType);
			byte[] body = Arrays.copyOfRange(p.buffer, 0, (int)p.len);
			byte[] source = Arrays.copyOfRange(frame.getData(), 5, frame.getSize());
			// the source NAL unit is copied; a key frame carries the rendition's SPS and PPS before it (the size the
			// encoder worker reads back into the rendition's codec configuration), an inter frame nothing else
			assertArrayEquals(source, Arrays.copyOfRange(body, body.length - source.length, body.length));
			if (i == 0)
			{
				H264CodecConfigInfo info = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(H264Utils.extractCodecConfigFromFrame(body, 0, body.length)));
				assertEquals(160, info.width);
				assertEquals(120, info.height);
			}
			else
				assertEquals(source.length, body.length);
		}

		// grabs as the scaler and encoder take them: the source frame at its size (black), the rendition with its overlay
		BufferedImage sourceImage = TranscoderStreamUtils.nativeImageToBufferedImage(grab(new TranscoderStreamSourceVideo(), nat, h, -1));
		assertEquals(320, sourceImage.getWidth());
		assertEquals(240, sourceImage.getHeight());
		assertEquals(0xFF000000, sourceImage.getRGB(0, 0));
		TranscoderNativeVideoFrame renditionGrab = grab(rendition, nat, h, size.value);
		assertEquals(40, renditionGrab.timecode);
		BufferedImage renditionImage = TranscoderStreamUtils.nativeImageToBufferedImage(renditionGrab);
		assertEquals(160, renditionImage.getWidth());
		assertEquals(0xFFFF0000, renditionImage.getRGB(1, 1));
		assertEquals(0xFF000000, renditionImage.getRGB(2, 0));

		assertEquals(0, nat.destroyInstance(h));
		assertEquals(-1, nat.videoDecoderBuffersCreate(h, 1));
	}

	@Test
	public void nativeSessionDecodesAndEncodesAAC() throws Exception
	{
		TranscoderSessionNative nat = new TranscoderSessionNative();
		long h = nat.createInstance();
		// the audio decoder worker's calls: the AAC configuration after the FLV audio header gives 44.1 kHz stereo
		assertEquals(0, nat.audioDecoderCreate(h, 10, 0));
		byte[] config = {(byte)0xAF, 0, 0x12, 0x10};
		assertEquals(0, nat.audioDecoderDecodeCodecConfig(h, config, 2, 2));
		TranscoderLongByReference rate = new TranscoderLongByReference();
		TranscoderLongByReference channels = new TranscoderLongByReference();
		nat.audioDecoderGetSampleRate(h, rate);
		nat.audioDecoderGetChannels(h, channels);
		assertEquals(44100, rate.value);
		assertEquals(2, channels.value);
		byte[] frame = {(byte)0xAF, 1, 0x21, 0x10, 5};
		assertEquals(0, nat.audioDecoderDecodeFrame(h, frame, 2, 3, 1000, 0));
		// the audio encoder worker's: an unknown codec is refused; AAC frames get an ADTS header, timecodes in samples
		TranscoderLongByReference encoder = new TranscoderLongByReference();
		assertEquals(1, nat.audioEncoderAdd(h, 2, 0, encoder));
		assertEquals(0, nat.audioEncoderAdd(h, 10, 0, encoder));
		nat.audioEncoderSetSampleRate(h, encoder.value, rate.value);
		nat.audioEncoderSetChannels(h, encoder.value, channels.value);
		assertEquals(0, nat.audioEncoderInitialize(h, encoder.value));
		List<TranscoderPacket> out = new ArrayList<TranscoderPacket>();
		assertEquals(0, nat.audioEncoderAddSampleBuffer(h, encoder.value, 0, out));
		assertEquals(44100, out.get(0).timecode);
		assertEquals(10, out.get(0).len);
		assertArrayEquals(new byte[] {(byte)0xFF, (byte)0xF1, 0x50, (byte)0x80, 1, 0x5F, (byte)0xFC, 0x21, 0x10, 5}, out.get(0).buffer);
		nat.destroyInstance(h);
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
		Thread.sleep(250);
		sorter.addAudioSubmitTimecode(60);
		sorter.addAudioPacket("160p", new TranscoderPacketSorterHolder(adder, 8, 60));
		sorter.flush();
		List<Long> sent = new ArrayList<Long>();
		adder.holders.forEach(p -> sent.add(p.packetTimecode));
		// audio and video merged by timecode; the packet submitted within the buffer time waits
		assertEquals(List.of(0L, 23L, 40L), sent);
		Thread.sleep(250);
		sorter.flush();
		assertEquals(60, adder.holders.get(3).packetTimecode);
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
