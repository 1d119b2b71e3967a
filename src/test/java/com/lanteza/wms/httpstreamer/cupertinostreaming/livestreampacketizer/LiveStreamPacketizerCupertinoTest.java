/*
 * Builds a synthetic published stream as FLV-style packets and drives the Cupertino packet handler
 * and packetizer with it, checking the TS chunks, playlist text and repeater records they produce.
 * stream() yields one AVC configuration packet, one AAC configuration packet, then AAC frames and
 * 40 ms video frames interleaved by time. stream() and bytes() are public and static, so other
 * tests can feed the same packets and compare chunk bytes. The packetizer test needs init() before
 * startStream(), and startStream() before any handlePacket() call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

// The live packetizing job: the packetizer made by class name from its definition, started with a stream and handed
// its packets (H.264 at 25 fps with a key frame every 2 s, AAC), cuts 10 s TS chunks and keeps the playlist of the last 3
public class LiveStreamPacketizerCupertinoTest
{
	static final byte[] SPS = {0x67, 0x64, 0x00, 0x0b, (byte)0xac, (byte)0xd9, 0x43, 0x44, 0x7e, 0x5c, 0x38, 0x40, 0x00, 0x00, 0x03, 0x00,
		0x40, 0x00, 0x00, 0x0c, (byte)0xa3, (byte)0xc5, 0x0a, 0x65, (byte)0x80};
	static final byte[] PPS = {0x68, (byte)0xeb, (byte)0xe1, 0x12, (byte)0xc8, (byte)0xb0};

	/**
	 * The relative timecode is set to the absolute one, so each packet reads as measured from the
	 * start of the stream.
	 */
	static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		packet.setTimecode(timecode);
		return packet;
	}

	// 35 s of a published stream as FLV-style packets, in time order
	public static List<AMFPacket> stream()
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		ByteArrayOutputStream avcc = new ByteArrayOutputStream();
		// These are the FLV video tag header bytes: 0x17 is a key frame of codec 7 (AVC), the next
		// 0 marks a sequence header, and three zero bytes give the composition time.
		avcc.write(0x17); avcc.write(0); avcc.write(0); avcc.write(0); avcc.write(0);
		// This is a decoder configuration record: version 1, three bytes copied from the SPS, 0xFF
		// for 4-byte NAL lengths, and 0xE1 for one SPS.
		avcc.write(1); avcc.write(SPS[1]); avcc.write(SPS[2]); avcc.write(SPS[3]); avcc.write(0xFF); avcc.write(0xE1);
		avcc.write(0); avcc.write(SPS.length); avcc.write(SPS, 0, SPS.length);
		avcc.write(1); avcc.write(0); avcc.write(PPS.length); avcc.write(PPS, 0, PPS.length);
		packets.add(packet(9, 0, avcc.toByteArray()));
		// 0xAF then 0 is the FLV header of an AAC sequence header; the two bytes after it are
		// passed through as they are.
		packets.add(packet(8, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}));
		long video = 0;
		long audioSamples = 0;
		while (video < 35000)
		{
			// Each AAC frame holds 1024 samples at 44100 Hz, so frame n starts at
			// n*1024*1000/44100 ms, truncated; frame 1 starts at 1024000/44100 = 23 ms.
			long audio = audioSamples * 1000 / 44100;
			// An audio frame is emitted whenever it is not later than the next video frame, which
			// keeps the list in time order; continue re-checks before any video is added.
			if (audio <= video)
			{
				packets.add(packet(8, audio, new byte[] {(byte)0xAF, 1, 0x21, 0x10, 0x04, 0x60, (byte)0x8C, 0x1C}));
				audioSamples += 1024;
				continue;
			}
			// With 40 ms frames, a key frame every 2000 ms means one key frame in 50 frames.
			boolean key = video % 2000 == 0;
			// Each frame is 209 bytes: a 5-byte FLV header, a 4-byte NAL length with only its low
			// byte set (200), then a 200-byte NAL whose header byte is 0x65 (IDR) or 0x41
			// (non-IDR).
			byte[] frame = new byte[5 + 4 + 200];
			frame[0] = (byte)(key ? 0x17 : 0x27);
			frame[1] = 1;
			frame[8] = (byte)200;
			frame[9] = (byte)(key ? 0x65 : 0x41);
			packets.add(packet(9, video, frame));
			video += 40;
		}
		return packets;
	}

	/**
	 * The blocks are concatenated in list order, so the result should match chunk.getSize(), as
	 * the chunk test asserts.
	 */
	public static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	@Test
	public void dataPacketsAfterAStreamResetAreKept()
	{
		List<Long> kept = new ArrayList<Long>();
		CupertinoPacketHandler handler = new CupertinoPacketHandler()
		{
			public void handleHolder(CupertinoPacketHolder holder)
			{
				kept.add(holder.getTimecode());
			}
		};
		MediaStream stream = new MediaStream();
		// Type 18 is a data packet; the test expects both it and the lower timecode after the
		// reset to reach handleHolder, in order.
		handler.handlePacket(stream, packet(18, 5000, new byte[] {5}), false);
		// the publisher restarts: timecodes begin again from zero
		handler.resetStream(stream);
		handler.handlePacket(stream, packet(18, 100, new byte[] {5}), false);
		assertEquals(Arrays.asList(5000L, 100L), kept);
	}

	@Test
	public void videoConfigIsReadWhenThePublisherNamesNoCodec() throws Exception
	{
		VHost vhost = new VHost("default", Files.createTempDirectory("cupertino").toString());
		Application application = new Application(vhost, "live");
		vhost.addApplication(application);
		// a stream with no receiver reports no video codec: the H.264 config packet itself has to name it
		MediaStream stream = application.getAppInstance(null).getStreams().createStream(null);
		stream.setName("myStream");
		List<CupertinoPacketHolder> holders = new ArrayList<CupertinoPacketHolder>();
		CupertinoPacketHandler handler = new CupertinoPacketHandler()
		{
			public void handleHolder(CupertinoPacketHolder holder)
			{
				holders.add(holder);
			}
		};
		// Index 0 of stream() is the AVC configuration packet.
		handler.handlePacket(stream, stream().get(0), false);
		assertEquals(-1, stream.getPublishVideoCodecId());
		assertNotNull(holders.get(0).getCodecInfo());
	}

	@Test
	public void publishedStreamBecomesChunksAndPlaylist() throws Exception
	{
		File home = Files.createTempDirectory("cupertino").toFile();
		VHost vhost = new VHost("default", home.getPath());
		Application application = new Application(vhost, "live");
		vhost.addApplication(application);
		IApplicationInstance appInstance = application.getAppInstance(null);
		LiveStreamPacketizerItem item = new LiveStreamPacketizerItem("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class.getName());
		vhost.getLiveStreamPacketizerList().addLiveStreamPacketizerDef(item);

		MediaStream stream = appInstance.getStreams().createStream(null);
		stream.setName("myStream");
		// In FLV numbering, 7 is AVC and 10 is AAC.
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);
		ILiveStreamPacketizer packetizer = (ILiveStreamPacketizer)Class.forName(item.getClassName()).getDeclaredConstructor().newInstance();
		packetizer.init("myStream", appInstance.getName(), appInstance, item);
		packetizer.startStream(stream);
		LiveStreamPacketizerCupertino cupertino = (LiveStreamPacketizerCupertino)packetizer;
		assertTrue(cupertino.isEmptyPlaylist());
		for (AMFPacket packet : stream())
			packetizer.handlePacket(stream, packet);

		// chunks 1..3 are complete (10 s each); chunk 4 is still open
		assertNotNull(cupertino.getChunkByFilename("media_3.ts"));
		assertNull(cupertino.getChunkByFilename("media_4.ts"));
		LiveStreamPacketizerCupertinoChunk chunk = cupertino.getChunkByFilename("media_2.ts");
		// Chunk 2 spans 10 s to 20 s: 10000/40 = 250 frames, with key frames at 10, 12, 14, 16 and
		// 18 s, which makes 5.
		assertEquals(10000, chunk.getStartTimecode());
		assertEquals(10000, chunk.getDuration());
		assertEquals(250, chunk.getVideoCount());
		assertEquals(5, chunk.getVideoKeyCount());
		byte[] ts = bytes(chunk);
		assertEquals(chunk.getSize(), ts.length);
		// A TS stream is a run of 188-byte packets, each starting with sync byte 0x47.
		assertEquals(0, ts.length % 188);
		for (int p = 0; p < ts.length; p += 188)
			assertEquals(0x47, ts[p] & 0xFF);
		// PAT, then PMT, then media on the video and audio PIDs
		assertEquals(0, ((ts[1] & 0x1F) << 8) | (ts[2] & 0xFF));
		assertEquals(CupertinoTSPacketizer.PID_PMT, ((ts[189] & 0x1F) << 8) | (ts[190] & 0xFF));
		int audioPackets = 0;
		// Starting at 376 skips the PAT and PMT packets.
		for (int p = 376; p < ts.length; p += 188)
		{
			if ((((ts[p + 1] & 0x1F) << 8) | (ts[p + 2] & 0xFF)) == CupertinoTSPacketizer.PID_AUDIO)
				audioPackets++;
		}
		assertTrue(audioPackets > 0 && audioPackets == chunk.getAudioCount(), "one TS packet per group of 3 AAC frames");

		// the playlist text is made of hidden strings (they come back empty): what is left are the version, the target
		// duration, the first sequence number and, per chunk, its duration and index
		assertFalse(cupertino.isEmptyPlaylist());
		// Three chunks of 10 s remain, so sequence numbering starts at 1 and the chunks are listed
		// as 1, 2 and 3.
		assertEquals("3\n\n10\n1\n10\n1\n10\n2\n10\n3\n", cupertino.getPlaylistStr());
		assertTrue(cupertino.getCalculatedBitrate() > 0);

		// the repeater records of the kept chunks survive their serialized form (what the edge replays)
		List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
		cupertino.getRepeaterItems(items, -1);
		int checked = 0;
		for (CupertinoRepeaterHolder record : items)
		{
			CupertinoRepeaterHolderSerialized serialized = record.serialize();
			assertEquals(9, serialized.getType());
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			message.write(serialized.getHeader(), serialized.getHoffset(), serialized.getHlen());
			// A record may carry only a header and no data, so the message is then the header
			// alone.
			if (serialized.getData() != null)
				message.write(serialized.getData(), serialized.getDoffset(), serialized.getDlen());
			byte[] bytes = message.toByteArray();
			CupertinoRepeaterHolder back = CupertinoRepeaterHolder.deserialize(bytes, 0, bytes.length);
			assertEquals(record.getRepeaterType(), back.getRepeaterType());
			assertEquals(record.getSequence(), back.getSequence());
			assertEquals(record.getChunkId(), back.getChunkId());
			// Only type 3 records carry a holder; for these the length, timecode and first payload
			// byte must survive the round trip.
			if (record.getRepeaterType() == 3)
			{
				assertEquals(record.getHolder().getLen(), back.getHolder().getLen());
				assertEquals(record.getHolder().getTimecode90(), back.getHolder().getTimecode90());
				assertEquals(record.getHolder().getBlock()[record.getHolder().getOffset()], back.getHolder().getBlock()[back.getHolder().getOffset()]);
				checked++;
			}
		}
		// More than 100 holder records must have been compared, so a near-empty list cannot pass.
		assertTrue(checked > 100);
	}
}
