/*
 * Builds DVR chunks the way the chunk creator writes them, a header sized by getFragmentSize
 * followed by the raw sample bytes, and reads them back with the chunk parser. sample and chunk
 * are public helpers that other DVR tests reuse. The tests cover three cases: a video chunk turned
 * into FLV-style packets with codec header and composition offset, an audio chunk whose leading
 * config sample is stripped, and manifest entries with their text form and time queries.
 */
package com.lanteza.wms.dvr;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

// DVR chunks as DvrChunkCreator writes them (moof + mdat) read back by DvrChunkToAMFPacketParser
public class DvrChunkTest
{
	// one sample as the recorder hands it to the chunk writer (100 ns units)
	public static IMP4MediaPacket sample(final int type, final long time, final int ctts, final int frameType, final int size)
	{
		// The fragment list holds size zero bytes. The bytes the parser reads come from the media
		// array that chunk appends after the header.
		return new IMP4MediaPacket()
		{
			public int getType() { return type; }
			public long getTimecode() { return time; }
			public int getCTTS() { return ctts; }
			public int getFrameType() { return frameType; }
			public int getSize() { return size; }
			public com.lanteza.util.PacketFragmentList getFragmentList() { com.lanteza.util.PacketFragmentList l = new com.lanteza.util.PacketFragmentList(); l.addPacketFragment(new com.lanteza.util.PacketFragment(new byte[size])); return l; }
		};
	}

	// header written the way the packet converter does it, then the sample bytes (also used by other DVR tests)
	public static DvrChunk chunk(DvrPacketHolder holder, long dvrStart, int durationMs, List<IMP4MediaPacket> packets, byte[] media)
	{
		MP4FragmentWriterMedia m = new MP4FragmentWriterMedia();
		m.packets = packets;
		// Milliseconds times 10000 give 100 ns units, so 80 ms is 800000.
		m.lastTimecode = packets.get(0).getTimecode() + durationMs * 10000L;
		m.sequenceNumber = 7;
		m.startTimecode = dvrStart * 10000L;
		m.duration = durationMs * 10000L;
		int size = DvrChunkCreator.getFragmentSize(m, holder, false);
		byte[] b = new byte[size];
		int o = DvrChunkCreator.writeChunkHeader(b, m, holder, dvrStart, durationMs, 800000);
		// The size getFragmentSize reports must equal the end offset writeChunkHeader returns, so
		// the header fills its array exactly before the media follows.
		assertEquals(size, o);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(b, 0, b.length);
		out.write(media, 0, media.length);
		DvrChunk chunk = new DvrChunk();
		chunk.setBytes(out.toByteArray());
		return chunk;
	}

	@Test
	public void videoChunkReadsBackAsFlvPacketsOnTheDvrTimeLine()
	{
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		info.setCodecId(7);
		info.setCodecConfig(new byte[] {1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF});
		DvrPacketHolder holder = new DvrPacketHolder(null, 9, 7, false, 5000, 450000);
		holder.setCodecInfo(info);
		// The first sample at 5 s (50000000) carries a 40 ms composition offset (400000) and the
		// second comes 40 ms later. Sizes 3 and 2 split the five media bytes.
		List<IMP4MediaPacket> packets = Arrays.asList(sample(9, 50000000L, 400000, 1, 3), sample(9, 50400000L, 0, 2, 2));
		DvrChunk chunk = chunk(holder, 12000, 80, packets, new byte[] {1, 2, 3, 4, 5});

		assertEquals(12000, new DvrChunkToAMFPacketParser().extractHeaderInfo(chunk).dvrStart);
		assertEquals(450000, new DvrChunkToAMFPacketParser().extractHeaderInfo(chunk).packetStart90);
		// With dvrStart 12000 and 100 passed here, the frames land at 12100 and 12140, 40 ms apart
		// like their sample times.
		List<AMFPacket> out = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(chunk, 100);
		assertEquals(3, out.size());
		// AVC sequence header from the chunk's codec info, then the frames: key with 40 ms composition offset, then inter
		assertArrayEquals(new byte[] {0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF}, Arrays.copyOf(out.get(0).getData(), out.get(0).getSize()));
		// The 24-bit composition time 0, 0, 40 is the 400000 × 100 ns offset expressed in
		// milliseconds; bytes 1, 2, 3 are the first sample.
		assertArrayEquals(new byte[] {0x17, 1, 0, 0, 40, 1, 2, 3}, Arrays.copyOf(out.get(1).getData(), out.get(1).getSize()));
		assertArrayEquals(new byte[] {0x27, 1, 0, 0, 0, 4, 5}, Arrays.copyOf(out.get(2).getData(), out.get(2).getSize()));
		assertEquals(12100, out.get(1).getAbsTimecode());
		assertEquals(12140, out.get(2).getAbsTimecode());
	}

	@Test
	public void audioConfigSamplesAreStripped()
	{
		MediaCodecInfoAudio info = new MediaCodecInfoAudio();
		info.setCodecId(10);
		info.setCodecConfig(new byte[] {0x12, 0x10});
		DvrPacketHolder holder = new DvrPacketHolder(null, 8, 10, false, 0, 0);
		holder.setCodecInfo(info);
		// the recorder keeps the AAC config packet as the group's first sample
		List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>(Arrays.asList(sample(8, 0, 0, 0, 2), sample(8, 0, 0, 0, 3), sample(8, 232200, 0, 0, 3)));
		// The media opens with the 2-byte config 0x12 0x10, followed by the two 3-byte frames.
		DvrChunk chunk = chunk(holder, 0, 46, packets, new byte[] {0x12, 0x10, 7, 7, 7, 8, 8, 8});

		List<AMFPacket> out = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(chunk, 0);
		assertEquals(3, out.size(), "config packet + 2 frames");
		assertArrayEquals(new byte[] {(byte)0xAF, 0, 0x12, 0x10}, Arrays.copyOf(out.get(0).getData(), 4));
		assertArrayEquals(new byte[] {(byte)0xAF, 1, 8, 8, 8}, Arrays.copyOf(out.get(2).getData(), 5));
		// The third sample at 232200 × 100 ns is 23.22 ms, cut to 23.
		assertEquals(23, out.get(2).getAbsTimecode());

		assertEquals(3, DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk).size());
		// Strips in place: three raw samples become two, with the 7, 7, 7 frame now first, and the
		// header's dvrStart stays 0.
		DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
		List<byte[]> raw = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk);
		assertEquals(2, raw.size());
		assertArrayEquals(new byte[] {7, 7, 7}, raw.get(0));
		assertEquals(0, new DvrChunkToAMFPacketParser().extractHeaderInfo(chunk).dvrStart);
	}

	@Test
	public void manifestEntriesSurviveTheirTextForm()
	{
		// The entry's artifact path, bitrate and stop time must survive its manifest line.
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(9, 4, 8000, 10000, 1700000000000L, new DvrChunkArtifact("g0", "g0/c9_4.dvr"), null, 512000);
		DvrManifestEntry back = DvrManifestEntry.fromManifestRepresentation(entry.getManifestRepresentation());
		assertTrue(back instanceof DvrManifestChunkEntry);
		assertEquals("g0/c9_4.dvr", ((DvrManifestChunkEntry)back).getDvrArtifact().getPath());
		assertEquals(512000, ((DvrManifestChunkEntry)back).getBitrate());
		assertEquals(10000, back.getStopTimecode());

		DvrChannelManifest channel = new DvrChannelManifest();
		channel.addEntry(new DvrManifestEntry(9, 0, 0, 2000, 0));
		channel.addEntry(new DvrManifestEntry(9, 1, 2000, 4000, 0));
		channel.addEntry(new DvrManifestEntry(9, 2, 4000, 6000, 0));
		// 3999 lies in index 1's span from 2000 to 4000.
		assertEquals(1, channel.getEntryForTime(3999).getIndex());
		// Both index 1 and index 2 overlap the range 2500 to 5000.
		assertEquals(2, channel.getEntries(2500, 5000).size());
		// Only index 0, ending at 2000, is removed. What remains spans 2000 to 6000, a recorded
		// duration of 4000.
		assertEquals(1, channel.removeEntriesBefore(2000).size());
		assertEquals(4000, channel.getRecordedDuration());
	}
}
