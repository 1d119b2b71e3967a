package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

// Smooth live packetizing: a stream published on an application whose settings list the packetizer (H.264 at
// 25 fps with a key frame every 2 s, AAC at 44.1 kHz) becomes fragmented MP4 fragments and a manifest
public class LiveStreamPacketizerSmoothStreamingTest
{
	static final byte[] SPS = {0x67, 0x64, 0x00, 0x0b, (byte)0xac, (byte)0xd9, 0x43, 0x44, 0x7e, 0x5c, 0x38, 0x40, 0x00, 0x00, 0x03, 0x00,
		0x40, 0x00, 0x00, 0x0c, (byte)0xa3, (byte)0xc5, 0x0a, 0x65, (byte)0x80};
	static final byte[] PPS = {0x68, (byte)0xeb, (byte)0xe1, 0x12, (byte)0xc8, (byte)0xb0};

	// the decoder configuration record as the publisher sends it (FLV video tag body)
	static byte[] avcc()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {0x17, 0, 0, 0, 0, 1, SPS[1], SPS[2], SPS[3], (byte)0xFF, (byte)0xE1, 0, (byte)SPS.length});
		out.writeBytes(SPS);
		out.writeBytes(new byte[] {1, 0, (byte)PPS.length});
		out.writeBytes(PPS);
		return out.toByteArray();
	}

	static void video(MediaStream stream, long tc, byte[] data)
	{
		stream.setVideoTC(tc, true);
		stream.setVideoSize(data.length);
		stream.startVideoPacket();
		stream.addVideoData(data, 0, data.length);
	}

	static void audio(MediaStream stream, long tc, byte[] data)
	{
		stream.setAudioTC(tc, true);
		stream.setAudioSize(data.length);
		stream.startAudioPacket();
		stream.addAudioData(data, 0, data.length);
	}

	@Test
	public void publishedStreamBecomesFragmentsAndManifest() throws Exception
	{
		VHost vhost = new VHost("default", Files.createTempDirectory("smooth").toString());
		vhost.addHTTPStreamer(new HTTPStreamerItem("smoothstreaming", HTTPStreamerAdapterSmoothStreamer.class.getName(), HTTPStreamerApplicationContextSmoothStreamer.class.getName()));
		vhost.getLiveStreamPacketizerList().addLiveStreamPacketizerDef(new LiveStreamPacketizerItem("smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class.getName()));
		Application application = new Application(vhost, "live");
		application.getProperties().setProperty("liveStreamPacketizers", "smoothstreamingpacketizer");
		vhost.addApplication(application);
		IApplicationInstance appInstance = application.getAppInstance(null);

		MediaStream stream = appInstance.getStreams().createStream(null);
		stream.setName("myStream");
		stream.setLiveReceiver(new LiveReceiver());
		stream.startPublishing();
		appInstance.getStreams().notifyPlayPublish(stream);

		video(stream, 0, avcc());
		audio(stream, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10});
		long audioSamples = 0;
		for (long tc = 0; tc < 12000; tc += 40)
		{
			for (; audioSamples * 1000 / 44100 <= tc; audioSamples += 1024)
				audio(stream, audioSamples * 1000 / 44100, new byte[] {(byte)0xAF, 1, 0x21, 0x10, 0x04, 0x60});
			byte[] frame = new byte[5 + 4 + 100];
			frame[0] = (byte)(tc % 2000 == 0 ? 0x17 : 0x27);
			frame[1] = 1;
			frame[8] = 100;
			frame[9] = (byte)(tc % 2000 == 0 ? 0x65 : 0x41);
			video(stream, tc, frame);
		}

		LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)appInstance.getStreams().getLiveStreamPacketizer("myStream", "smoothstreamingpacketizer", false);
		// a fragment is written once the 2 after it are known (read ahead): of the 6 video and 6 audio fragments begun, 3 each are done
		assertEquals(3, packetizer.videoFragments.size());
		assertEquals(3, packetizer.audioFragments.size());
		assertEquals(104 * 8 * 25, packetizer.getVideoBitrate());
		assertEquals(6060, packetizer.getPlaylistDuration());

		// the video fragment at 2 s: moof (mfhd, traf: tfhd, trun, sdtp, fragment time, read ahead), mdat with the 50 frames
		PacketFragmentList fragment = packetizer.getVideoPacket(20000000L, false);
		byte[] bytes = fragment.toByteArray();
		assertEquals(51, fragment.getFragments().size());
		int moofSize = BufferUtils.byteArrayToInt(bytes, 0, 4);
		assertEquals("moof", type(bytes, 0));
		assertEquals("mdat", type(bytes, moofSize));
		assertEquals(8 + 50 * 104, BufferUtils.byteArrayToInt(bytes, moofSize, 4));
		assertEquals(moofSize + 8 + 50 * 104, bytes.length);
		int traf = 8 + 16;
		assertEquals("mfhd", type(bytes, 8));
		assertEquals("traf", type(bytes, traf));
		assertEquals("tfhd", type(bytes, traf + 8));
		assertEquals(1, BufferUtils.byteArrayToInt(bytes, traf + 8 + 12, 4));
		int trun = traf + 8 + 16;
		assertEquals("trun", type(bytes, trun));
		assertEquals(50, BufferUtils.byteArrayToInt(bytes, trun + 12, 4));
		assertEquals(moofSize + 8, BufferUtils.byteArrayToInt(bytes, trun + 16, 4));
		for (int i = 0; i < 50; i++)
		{
			assertEquals(400000, BufferUtils.byteArrayToInt(bytes, trun + 20 + 16 * i, 4));
			assertEquals(104, BufferUtils.byteArrayToInt(bytes, trun + 24 + 16 * i, 4));
			assertEquals(i == 0 ? 0x02000000 : 0x01010000, BufferUtils.byteArrayToInt(bytes, trun + 28 + 16 * i, 4));
		}
		int sdtp = trun + 20 + 16 * 50;
		assertEquals("sdtp", type(bytes, sdtp));
		int time = sdtp + 12 + 50;
		assertEquals("uuid", type(bytes, time));
		assertEquals(20000000L, BufferUtils.byteArrayToLong(bytes, time + 28, 8));
		assertEquals(20000000L, BufferUtils.byteArrayToLong(bytes, time + 36, 8));
		int readAhead = time + 44;
		assertEquals(2, bytes[readAhead + 28]);
		assertEquals(40000000L, BufferUtils.byteArrayToLong(bytes, readAhead + 29, 8));
		assertEquals(60000000L, BufferUtils.byteArrayToLong(bytes, readAhead + 45, 8));
		assertEquals(moofSize, readAhead + 29 + 32);
		assertEquals(0x65, bytes[moofSize + 8 + 4]);
		// the fragment info: its moof alone; no fragment starts at 1 s
		assertEquals(moofSize, packetizer.getVideoPacket(20000000L, true).size());
		assertNull(packetizer.getVideoPacket(10000000L, false));

		// audio fragments start where a frame is more than 2 s after the fragment start: 0, 2.02 s, 4.04 s
		PacketFragmentList audio = packetizer.getAudioPacket(20200000L, false);
		assertEquals(1 + 87, audio.getFragments().size());
		assertEquals(2, BufferUtils.byteArrayToInt(audio.toByteArray(), traf + 8 + 12, 4));

		// the manifest: its words are hidden strings (they come back empty), so what is left is the version and read
		// ahead count, the audio quality level (rate, channels, bits, packet size, WAVEFORMATEX), the audio fragment
		// times (the last with its duration), the video size and display size, the video quality level (size, the
		// parameter sets after start codes) and the video fragment times
		String manifest = "212\n"
			+ "\n" + "441002164" + "ff00020044ac000010b102000400100002001210" + "\n" + "0\n" + "20200000\n" + "40400000" + "20200000\n"
			+ "208120277120\n" + "208120" + "00000001" + BufferUtils.encodeHexString(SPS) + "00000001" + BufferUtils.encodeHexString(PPS) + "\n"
			+ "0\n" + "20000000\n" + "40000000" + "20000000\n";
		assertEquals(manifest, packetizer.getXMLISMC());

		// a data track's text (data events are switched on by a hidden setting: called as the packet handler does):
		// the fragment of the first, once the 2 after it are known, ends with all of the text's bytes as its mdat
		packetizer.setDataTrackHandler(new IHTTPStreamerSmoothLivePacketizerDataTrackHandler()
		{
			public String getTrackData(long timecode)
			{
				return "caf\u00e9";
			}

			public com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack getTrackInfo()
			{
				return null;
			}
		});
		for (long tc = 0; tc <= 4000; tc += 2000)
			packetizer.packetHandler.performDataTrackCallbacks(tc);
		byte[] data = packetizer.getDataPacket(0, false);
		byte[] text = "caf\u00e9".getBytes();
		assertEquals(8 + text.length, BufferUtils.byteArrayToInt(data, data.length - text.length - 8, 4));
		assertArrayEquals(text, java.util.Arrays.copyOfRange(data, data.length - text.length, data.length));
	}

	static String type(byte[] bytes, int box)
	{
		return new String(bytes, box + 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
