/*
 * Checks that the DVR player from the Cupertino adapter turns one stored video DVR chunk and one
 * stored audio DVR chunk, with their manifest entries, into a single transport stream chunk. The
 * static chunk helper wraps media bytes and sample records in a DvrChunk with a packet holder and
 * codec info. The test registers the Cupertino HTTP streamer on a fresh vhost to get the
 * application context the converter needs. The output is checked by its chunk number, timing and
 * counts, by the PID of each 188-byte packet, and by the SPS inside the key frame.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import static com.lanteza.wms.dvr.DvrChunkTest.sample;
import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrChunkTest;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

// DVR playback: the DVR player the Cupertino adapter makes turns a stored video and audio DVR chunk into one TS chunk
public class DvrPlayerAdapterCupertinoTest
{
	// a stored chunk as the recorder writes it (header and samples), with its codec info
	static DvrChunk chunk(int type, int codec, IMediaCodecInfo info, long dvrStart, List<IMP4MediaPacket> samples, byte[] media)
	{
		// The holder's second time is dvrStart * 90, the millisecond start in 90 kHz ticks: 10000
		// ms gives 900000.
		DvrPacketHolder holder = new DvrPacketHolder(null, type, codec, false, dvrStart, dvrStart * 90);
		holder.setCodecInfo(info);
		DvrChunk chunk = DvrChunkTest.chunk(holder, dvrStart, 2000, samples, media);
		// The class of the codec info, not the type argument, decides whether it is stored as
		// video or audio info.
		if (info instanceof MediaCodecInfoVideo)
			chunk.setMediaInfoVideo((MediaCodecInfoVideo)info);
		else
			chunk.setMediaInfoAudio((MediaCodecInfoAudio)info);
		return chunk;
	}

	@Test
	public void storedChunksBecomeOneTransportStreamChunk() throws Exception
	{
		VHost vhost = new VHost("default", Files.createTempDirectory("dvr").toString());
		Application application = new Application(vhost, "live");
		vhost.addApplication(application);
		vhost.addHTTPStreamer(new HTTPStreamerItem("cupertinostreaming", "com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer", HTTPStreamerApplicationContextCupertinoStreamer.class.getName()));
		// The application context is available once the streamer is registered, and the converter
		// takes it as its first argument.
		IHTTPStreamerApplicationContext appContext = application.getAppInstance(null).getHTTPStreamerApplicationContext("cupertinostreaming", true);

		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setCodecId(7);
		// This configuration record's SPS is what must reappear at the start of the key frame's
		// PES below.
		video.setCodecConfig(new byte[] {1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 4, 0x67, 0x42, (byte)0xC0, 0x1E, 1, 0, 2, 0x68, (byte)0xCE});
		// one key and one inter frame, each one NAL unit with a 4-byte length
		DvrChunk videoChunk = chunk(9, 7, video, 10000, Arrays.asList(sample(9, 100000000L, 0, 1, 7), sample(9, 100400000L, 0, 2, 7)),
				new byte[] {0, 0, 0, 3, 0x65, 1, 2, 0, 0, 0, 3, 0x41, 3, 4});
		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setCodecId(10);
		audio.setAudioSampleFrequency(44100);
		// 1024 samples per frame at 44100 Hz is 1024 / 44100 ≈ 23.2 ms per audio frame.
		audio.setAudioSamplesPerFrame(1024);
		audio.setAudioChannels(2);
		audio.setAudioObjectType(2);
		audio.setCodecConfig(new byte[] {0x12, 0x10});
		DvrChunk audioChunk = chunk(8, 10, audio, 10000, Arrays.asList(sample(8, 100000000L, 0, 0, 2), sample(8, 100000000L, 0, 0, 3), sample(8, 100232200L, 0, 0, 3)),
				new byte[] {0x12, 0x10, 5, 5, 5, 6, 6, 6});

		// Both entries carry index 5 and the range 10000 to 12000 ms, matching the chunk index,
		// start and 2000 ms duration asserted below.
		DvrManifestChunkEntry videoEntry = new DvrManifestChunkEntry(9, 5, 10000, 12000, 0, new DvrChunkArtifact("g0", "g0/c9_5.dvr"), null, 0);
		DvrManifestChunkEntry audioEntry = new DvrManifestChunkEntry(8, 5, 10000, 12000, 0, new DvrChunkArtifact("g0", "g0/c8_5.dvr"), null, 0);
		// The result is cast to the Cupertino chunk type so its counts and TS blocks can be read.
		LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)new DvrPlayerAdapterCupertino().convertDvrChunks(appContext, null, 1, videoEntry, videoChunk, audioEntry, audioChunk, 0);

		assertEquals(5, chunk.getChunkIndex());
		assertEquals(10000, chunk.getStartTimecode());
		assertEquals(2000, chunk.getDuration());
		// The two video frames are counted one by one, while the audio samples form one group and
		// count once.
		assertEquals(2, chunk.getVideoCount());
		assertEquals(1, chunk.getAudioCount());
		// The blocks are joined in list order to rebuild the transport stream bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] ts = out.toByteArray();
		assertEquals(0, ts.length % 188);
		assertEquals(5 * 188, ts.length, "PAT, PMT, one audio and two video packets");
		int[] pids = new int[ts.length / 188];
		for (int i = 0; i < pids.length; i++)
			pids[i] = ((ts[i * 188 + 1] & 0x1F) << 8) | (ts[i * 188 + 2] & 0xFF);
		assertArrayEquals(new int[] {0, CupertinoTSPacketizer.PID_PMT, CupertinoTSPacketizer.PID_VIDEO, CupertinoTSPacketizer.PID_AUDIO, CupertinoTSPacketizer.PID_VIDEO}, pids, "in time order: key frame, the audio group (complete at 23 ms), inter frame");
		// the key frame's PES carries the SPS from the chunk's codec info
		String keyFrame = new String(Arrays.copyOfRange(ts, 2 * 188, 3 * 188), java.nio.charset.StandardCharsets.ISO_8859_1);
		// The bytes searched for are a four-byte start code followed by the first SPS bytes of the
		// configuration record above.
		assertTrue(keyFrame.contains(new String(new byte[] {0, 0, 0, 1, 0x67, 0x42, (byte)0xC0, 0x1E}, java.nio.charset.StandardCharsets.ISO_8859_1)));
	}
}
