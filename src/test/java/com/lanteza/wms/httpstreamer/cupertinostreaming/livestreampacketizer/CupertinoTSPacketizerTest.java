/*
 * Builds transport stream output with CupertinoTSPacketizer and parses it back by hand to check
 * the MPEG-TS layout. Helpers make FLV-style AVC config and frame packets, read a packet's PID,
 * join the payloads of one PID while recording continuity counters, and decode 33-bit PES
 * timestamps. The video test relies on state kept between calls. The header call and the config
 * ingest come first, so the SPS and PPS are known, and the second frame carries on the first one's
 * counters. The audio test covers raw ADTS output, its wrapping in a PES, and the ID3 tag used for
 * packed audio.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

// Transport stream rules of the chunk writer: 188-byte packets, PAT/PMT, PES with PTS/DTS, continuity counters, ADTS
public class CupertinoTSPacketizerTest
{
	static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x02, (byte)0x80};
	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	/**
	 * Wraps the bytes in an AMF packet of the given type with its absolute timecode set. Type 9 is
	 * used for video and 8 for audio throughout.
	 */
	static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	static AMFPacket avcConfig()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Five bytes of FLV video tag header for a key-frame sequence header with zero composition
		// time come first. A configuration record with one SPS and one PPS follows, each behind a
		// two-byte length.
		out.write(0x17); out.write(0); out.write(0); out.write(0); out.write(0);
		out.write(1); out.write(0x42); out.write(0xC0); out.write(0x1E); out.write(0xFF); out.write(0xE1);
		out.write(0); out.write(SPS.length); out.write(SPS, 0, SPS.length);
		out.write(1); out.write(0); out.write(PPS.length); out.write(PPS, 0, PPS.length);
		return packet(9, 0, out.toByteArray());
	}

	// an FLV AVC frame (4-byte NAL lengths) with one NAL unit of the given size
	static AMFPacket avcFrame(boolean key, int cts, int nalSize)
	{
		// The frame is 5 header bytes, a 4-byte NAL length and the NAL unit: a 1000-byte NAL gives
		// 1009 bytes.
		byte[] data = new byte[5 + 4 + nalSize];
		data[0] = (byte)(key ? 0x17 : 0x27);
		data[1] = 1;
		// The composition offset is stored as 24 bits big-endian, so cts 40 puts the PTS 40 ms
		// after the DTS.
		data[2] = (byte)(cts >> 16); data[3] = (byte)(cts >> 8); data[4] = (byte)cts;
		data[5] = (byte)(nalSize >> 24); data[6] = (byte)(nalSize >> 16); data[7] = (byte)(nalSize >> 8); data[8] = (byte)nalSize;
		// The NAL header byte differs for key and inter frames, and the rest of the NAL is filler
		// taken from each byte's index.
		data[9] = (byte)(key ? 0x65 : 0x41);
		for (int i = 10; i < data.length; i++)
			data[i] = (byte)i;
		return packet(9, 0, data);
	}

	static int pid(byte[] ts, int p)
	{
		// Takes the 13-bit PID from the low five bits of byte 1 and all of byte 2 of the packet at
		// offset p.
		return ((ts[p + 1] & 0x1F) << 8) | (ts[p + 2] & 0xFF);
	}

	// payloads of the packets of one PID, joined
	static byte[] payload(byte[] ts, int pid, List<Integer> counters)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int p = 0; p < ts.length; p += 188)
		{
			if (pid(ts, p) != pid)
				continue;
			// The continuity counter is the low four bits of byte 3.
			counters.add(ts[p + 3] & 0x0F);
			int start = p + 4;
			// Bit 0x20 of byte 3 marks an adaptation field. Its first byte holds its length, so
			// the payload starts that many bytes plus one later.
			if ((ts[p + 3] & 0x20) != 0)
				start += 1 + (ts[start] & 0xFF);
			out.write(ts, start, p + 188 - start);
		}
		return out.toByteArray();
	}

	static long timestamp(byte[] b, int p)
	{
		// Rebuilds a 33-bit timestamp from five bytes split into groups of 3, 15 and 15 bits. Each
		// group is followed by a marker bit, which the masks and shifts drop.
		return (((long)(b[p] & 0x0E)) << 29) | ((b[p + 1] & 0xFF) << 22) | (((b[p + 2] & 0xFE)) << 14) | ((b[p + 3] & 0xFF) << 7) | ((b[p + 4] & 0xFE) >> 1);
	}

	@Test
	public void patAndPmtDescribeTheProgram()
	{
		byte[] header = new CupertinoTSPacketizer().getTSHeader(7, 10);
		// The header is two packets, PAT then PMT, so 2 × 188 = 376 bytes.
		assertEquals(376, header.length);
		assertEquals(0x47, header[0] & 0xFF);
		assertEquals(0x47, header[188] & 0xFF);
		assertEquals(0, pid(header, 0));
		assertEquals(0x40, header[1] & 0x40, "payload unit start");
		// PAT: section with program 1 -> PMT PID, valid CRC
		int sectionLength = ((header[6] & 0x0F) << 8) | (header[7] & 0xFF);
		// A CRC run over the whole section, including its stored CRC, comes out 0 when the stored
		// CRC is right.
		assertEquals(0, CupertinoTSPacketizer.crc32(header, 5, 3 + sectionLength));
		// Bytes 8 to 12 hold the stream id, version and section numbers, so the first program
		// entry starts at byte 13: the program number, then the PMT PID.
		assertEquals(1, ((header[13] & 0xFF) << 8) | (header[14] & 0xFF));
		assertEquals(CupertinoTSPacketizer.PID_PMT, ((header[15] & 0x1F) << 8) | (header[16] & 0xFF));
		// PMT: PCR on the video PID, H.264, AAC and ID3 metadata streams
		assertEquals(CupertinoTSPacketizer.PID_PMT, pid(header, 188));
		int s = 188 + 5;
		// The PMT section starts at byte 5 of the second packet, and table id 2 marks a PMT.
		assertEquals(2, header[s] & 0xFF);
		int pmtLength = ((header[s + 1] & 0x0F) << 8) | (header[s + 2] & 0xFF);
		assertEquals(0, CupertinoTSPacketizer.crc32(header, s, 3 + pmtLength));
		// Bytes 3 to 7 of the section hold the program number, version and section numbers, so
		// bytes 8 and 9 hold the PCR PID.
		assertEquals(CupertinoTSPacketizer.PID_VIDEO, ((header[s + 8] & 0x1F) << 8) | (header[s + 9] & 0xFF));
		int programInfoLength = ((header[s + 10] & 0x0F) << 8) | (header[s + 11] & 0xFF);
		int p = s + 12 + programInfoLength;
		List<String> streams = new ArrayList<String>();
		// Each stream entry is a type byte, a PID and an info length, followed by that many info
		// bytes. The loop stops before the 4-byte CRC at the end of the section.
		while (p < s + 3 + pmtLength - 4)
		{
			streams.add(Integer.toHexString(header[p] & 0xFF) + "@" + Integer.toHexString(((header[p + 1] & 0x1F) << 8) | (header[p + 2] & 0xFF)));
			p += 5 + (((header[p + 3] & 0x0F) << 8) | (header[p + 4] & 0xFF));
		}
		// Each entry is written as its stream type and PID, both in hex.
		assertEquals(Arrays.asList("1b@100", "f@101", "15@102"), streams);
	}

	@Test
	public void videoBecomesAnnexBPesWithPtsDtsInPacketsWithCountersAndStuffing()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		packetizer.getTSHeader(7, 10);
		packetizer.videoCodecConfigIngest(avcConfig());
		// The key frame is at 1000 ms, 90000 in 90 kHz ticks. The next frame is at 1040 ms, which
		// is 93600.
		CupertinoPacketHolder key = new CupertinoPacketHolder(avcFrame(true, 40, 1000), 9, 7, false, 1000, 90000);
		key.setKey(true);
		byte[] ts = packetizer.videoPacketToTS(key);
		// The same packetizer is reused, so the second frame's continuity counters must carry on
		// from the first frame's.
		byte[] ts2 = packetizer.videoPacketToTS(new CupertinoPacketHolder(avcFrame(false, 0, 300), 9, 7, false, 1040, 93600));

		assertEquals(0, ts.length % 188);
		for (int p = 0; p < ts.length; p += 188)
		{
			assertEquals(0x47, ts[p] & 0xFF);
			assertEquals(CupertinoTSPacketizer.PID_VIDEO, pid(ts, p));
		}
		// first packet: unit start, adaptation field with random access and PCR = DTS
		assertEquals(0x40, ts[1] & 0x40);
		assertEquals(0x30, ts[3] & 0x30);
		// Byte 4 is the adaptation field length and byte 5 holds its flags: 0x50 sets random
		// access (0x40) and PCR present (0x10).
		assertEquals(0x50, ts[5] & 0xFF);
		// The 33-bit PCR base spans bytes 6 to 10, its last bit being the top bit of byte 10. It
		// equals the DTS of 90000 ticks.
		long pcrBase = ((long)(ts[6] & 0xFF) << 25) | ((ts[7] & 0xFF) << 17) | ((ts[8] & 0xFF) << 9) | ((ts[9] & 0xFF) << 1) | ((ts[10] & 0x80) >> 7);
		assertEquals(90000, pcrBase);

		List<Integer> counters = new ArrayList<Integer>();
		byte[] joined = new byte[ts.length + ts2.length];
		System.arraycopy(ts, 0, joined, 0, ts.length);
		System.arraycopy(ts2, 0, joined, ts.length, ts2.length);
		byte[] pes = payload(joined, CupertinoTSPacketizer.PID_VIDEO, counters);
		// Counters run 0, 1, 2 and onward across both frames, wrapping from 15 to 0.
		for (int i = 0; i < counters.size(); i++)
			assertEquals(i & 0x0F, counters.get(i).intValue(), "continuity counter");

		// PES: video stream id, PTS (3) and DTS (1) prefixes, PTS = DTS + 40 ms
		assertArrayEquals(new byte[] {0, 0, 1, (byte)0xE0}, Arrays.copyOf(pes, 4));
		// 0xC0 flags both a PTS and a DTS, and the header data length of 10 is 5 bytes for each.
		assertEquals(0xC0, pes[7] & 0xFF);
		assertEquals(10, pes[8]);
		assertEquals(3, (pes[9] & 0xF0) >> 4);
		assertEquals(1, (pes[14] & 0xF0) >> 4);
		// The PTS is the DTS plus the 40 ms composition offset: 90000 + 40 × 90 = 93600.
		assertEquals(93600, timestamp(pes, 9));
		assertEquals(90000, timestamp(pes, 14));
		// Annex B: access unit delimiter, SPS and PPS before the key frame, then the frame's NAL unit
		int es = 19;
		assertArrayEquals(new byte[] {0, 0, 0, 1, 9, (byte)0xF0}, Arrays.copyOfRange(pes, es, es + 6));
		assertArrayEquals(SPS, Arrays.copyOfRange(pes, es + 10, es + 10 + SPS.length));
		// Skips the 6-byte delimiter, a start code and the 7-byte SPS, then a start code and the
		// 4-byte PPS: 19 + 6 + 11 + 8 = 44.
		int frame = es + 6 + 4 + SPS.length + 4 + PPS.length;
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65}, Arrays.copyOfRange(pes, frame, frame + 5));
		// The PES length counts every byte after its own field: through the frame's start code and
		// 1000-byte NAL, less the 6 bytes up to and including the length field, so 44 + 4 + 1000 −
		// 6 = 1042.
		int esLength = frame + 4 + 1000 - 6;
		assertEquals(esLength, ((pes[4] & 0xFF) << 8 | (pes[5] & 0xFF)), "PES length");
		// the last packet of the first PES is stuffed so the PES ends exactly at its end
		int last = ts.length - 188;
		assertEquals(0x30, ts[last + 3] & 0x30);
		// The last byte of that adaptation field must be 0xFF stuffing.
		assertEquals((byte)0xFF, ts[last + 4 + 1 + (ts[last + 4] & 0xFF) - 1]);
		// Total bytes, minus the 4-byte TS headers and all adaptation bytes, must leave exactly
		// the 6 + 1042 PES bytes, so no payload byte is spare.
		assertEquals(6 + esLength, ts.length - (ts.length / 188) * 4 - adaptationBytes(ts));
	}

	static int adaptationBytes(byte[] ts)
	{
		// Adds up every adaptation field together with its length byte across all packets.
		int total = 0;
		for (int p = 0; p < ts.length; p += 188)
		{
			if ((ts[p + 3] & 0x20) != 0)
				total += 1 + (ts[p + 4] & 0xFF);
		}
		return total;
	}

	@Test
	public void aacFramesGetAdtsHeadersFromTheConfig()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		List<CupertinoPacketHolder> holders = new ArrayList<CupertinoPacketHolder>();
		// The first holder carries the two config bytes and makes no frame of its own. Only the
		// three raw frames below produce output.
		holders.add(new CupertinoPacketHolder(packet(8, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}), 8, 10, true, 0, 0));
		for (int i = 0; i < 3; i++)
			holders.add(new CupertinoPacketHolder(packet(8, i * 23, new byte[] {(byte)0xAF, 1, 1, 2, 3, 4, 5}), 8, 10, false, i * 23, i * 2090));
		byte[] adts = packetizer.audioPacketsToAAC(holders);
		// Each ADTS frame is a 7-byte header plus its 5 data bytes, 12 bytes in all, so three
		// frames make 36.
		assertEquals(3 * 12, adts.length);
		for (int f = 0; f < 3; f++)
		{
			int p = f * 12;
			assertEquals(0xFF, adts[p] & 0xFF);
			assertEquals(0xF1, adts[p + 1] & 0xFF);
			// The profile field holds the object type minus one, so object type 2 reads as 1.
			assertEquals(1, (adts[p + 2] & 0xC0) >> 6, "AAC LC");
			assertEquals(4, (adts[p + 2] & 0x3C) >> 2, "44100 Hz");
			assertEquals(2, ((adts[p + 2] & 0x01) << 2) | ((adts[p + 3] & 0xC0) >> 6), "stereo");
			// The 13-bit frame length counts the header too: 7 + 5 = 12.
			assertEquals(12, ((adts[p + 3] & 0x03) << 11) | ((adts[p + 4] & 0xFF) << 3) | ((adts[p + 5] & 0xE0) >> 5), "frame length");
		}
		// as TS: one audio PES with the group's first PTS
		byte[] ts = packetizer.audioPacketsToTS(holders);
		byte[] pes = payload(ts, CupertinoTSPacketizer.PID_AUDIO, new ArrayList<Integer>());
		// pes[3] is the stream id. An audio PES has only a PTS, so its header data is 5 bytes and
		// the ADTS data starts at 9 + 5 = 14.
		assertEquals(0xC0, pes[3] & 0xFF);
		// The whole group shares one PES, whose PTS is the first frame's 0.
		assertEquals(0, timestamp(pes, 9));
		assertArrayEquals(adts, Arrays.copyOfRange(pes, 14, 14 + adts.length));
		// as packed audio: the chunk's ID3 tag carries the first timestamp in a PRIV frame under the owner of RFC 8216, 3.4
		byte[] id3 = packetizer.getAudioID3TagHeader(0);
		// An ID3 header and a frame header of 10 bytes each come before the PRIV owner string and
		// its closing zero, and the 8-byte timestamp follows.
		assertEquals("com.apple.streaming.transportStreamTimestamp\0", new String(id3, 20, id3.length - 20 - 8));
	}
}
