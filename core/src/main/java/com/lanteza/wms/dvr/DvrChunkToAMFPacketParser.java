/*
 * Reads DVR chunks in the DvrChunkCreator layout and turns them into stream packets or raw sample
 * bytes, or rewrites them without codec configuration samples. parse walks the top-level boxes and
 * descends into moof and traf. It fills a ParsedChunk from the DVR header, codec info and duration
 * uuid boxes and from the trun sample table, then lays the samples end to end over the data area
 * and gives each a time. Every public method parses the bytes again, and samples point into the
 * chunk's own array instead of holding copies.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	/**
	 * One trun entry; time, offset, bytes and type are set afterwards by parse, not read from the
	 * trun.
	 */
	static class Sample implements IMP4MediaPacket
	{
		int type = 0;
		long time = 0;
		int duration = 0;
		int size = 0;
		int flags = 0;
		int cts = 0;
		int offset = 0;
		byte[] bytes = null;

		public int getType()
		{
			return type;
		}

		public long getTimecode()
		{
			return time;
		}

		public int getCTTS()
		{
			return cts;
		}

		public int getFrameType()
		{
			// The flags must equal SAMPLE_FLAGS_SYNC exactly to give 1; any other value, including
			// 0 when the trun has no sample flags, gives 2.
			return flags == DvrChunkCreator.SAMPLE_FLAGS_SYNC ? 1 : 2;
		}

		public int getSize()
		{
			return size;
		}

		public PacketFragmentList getFragmentList()
		{
			PacketFragmentList list = new PacketFragmentList();
			list.addPacketFragment(new PacketFragment(bytes, offset, size));
			return list;
		}
	}

	static class ParsedChunk
	{
		UUIDDvrHeaderData header = null;
		IMediaCodecInfo codecInfo = null;
		int sequenceNumber = 0;
		long fragmentTime = 0;
		long fragmentDuration = 0;
		/**
		 * Stays -1 until a trun carries a data offset, as mdatStart stays -1 until an mdat box is
		 * seen.
		 */
		int dataOffset = -1;
		int moofStart = 0;
		int mdatStart = -1;
		List<Sample> samples = new ArrayList<Sample>();
	}

	static ParsedChunk parse(byte[] bytes)
	{
		ParsedChunk chunk = new ParsedChunk();
		if (bytes == null)
			return chunk;
		int pos = 0;
		while (pos + 8 <= bytes.length)
		{
			int size = BufferUtils.byteArrayToInt(bytes, pos, 4);
			String type = boxType(bytes, pos);
			// Sizes below 8, including 0 and 1, end the walk; a size running past the array ends
			// it once that box is handled.
			if (size < 8)
				break;
			if (type.equals("moof"))
			{
				chunk.moofStart = pos;
				// The moof body is parsed only up to the array end even if its size claims more.
				parseContainer(bytes, pos + 8, Math.min(pos + size, bytes.length), chunk);
			}
			else if (type.equals("mdat"))
				chunk.mdatStart = pos + 8;
			pos += size;
		}
		// A trun data offset counts from the moof start, otherwise samples begin after the mdat
		// header; a moof at 0 with offset 436 and sample sizes 100 and 120 puts them at 436 and
		// 536, with times counted from fragmentTime by each duration.
		int dataPos = chunk.dataOffset >= 0 ? chunk.moofStart + chunk.dataOffset : chunk.mdatStart;
		long time = chunk.fragmentTime;
		for (Sample sample : chunk.samples)
		{
			sample.offset = dataPos;
			sample.bytes = bytes;
			sample.time = time;
			// Every sample takes the media type from the DVR header, or 0 without one.
			sample.type = chunk.header == null ? 0 : chunk.header.type;
			dataPos += sample.size;
			time += sample.duration;
		}
		return chunk;
	}

	private static String boxType(byte[] bytes, int pos)
	{
		// ISO_8859_1 maps each byte to one char, so the four type bytes become a four-character
		// type.
		return new String(bytes, pos + 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	private static boolean isGuid(byte[] bytes, int pos, byte[] guid)
	{
		// Compares the 16 bytes after the 8-byte box header, and is false when the array is too
		// short to hold them.
		return pos + 24 <= bytes.length && Arrays.equals(Arrays.copyOfRange(bytes, pos + 8, pos + 24), guid);
	}

	private static void parseContainer(byte[] bytes, int pos, int end, ParsedChunk chunk)
	{
		while (pos + 8 <= end)
		{
			int size = BufferUtils.byteArrayToInt(bytes, pos, 4);
			// A child box that is too small or runs past its parent ends the parse of that
			// container.
			if (size < 8 || pos + size > end)
				break;
			String type = boxType(bytes, pos);
			int body = pos + 8;
			if (type.equals("traf"))
				parseContainer(bytes, body, pos + size, chunk);
			else if (type.equals("mfhd"))
				chunk.sequenceNumber = BufferUtils.byteArrayToInt(bytes, body + 4, 4);
			else if (type.equals("trun"))
			{
				// The flag bytes follow the version byte; each set bit adds a field: 0x01 a data
				// offset, which is kept, 0x04 a first-sample flags value, which is skipped, and
				// per sample 0x100 duration, 0x200 size, 0x400 flags and 0x800 composition offset,
				// in that order. Absent fields stay 0.
				int flags = BufferUtils.byteArrayToInt(bytes, body + 1, 3);
				int count = BufferUtils.byteArrayToInt(bytes, body + 4, 4);
				int p = body + 8;
				if ((flags & 0x01) != 0)
				{
					// With several truns the last data offset wins, while their samples are
					// appended in order.
					chunk.dataOffset = BufferUtils.byteArrayToInt(bytes, p, 4);
					p += 4;
				}
				if ((flags & 0x04) != 0)
					p += 4;
				for (int i = 0; i < count; i++)
				{
					Sample sample = new Sample();
					if ((flags & 0x100) != 0)
					{
						sample.duration = BufferUtils.byteArrayToInt(bytes, p, 4);
						p += 4;
					}
					if ((flags & 0x200) != 0)
					{
						sample.size = BufferUtils.byteArrayToInt(bytes, p, 4);
						p += 4;
					}
					if ((flags & 0x400) != 0)
					{
						sample.flags = BufferUtils.byteArrayToInt(bytes, p, 4);
						p += 4;
					}
					if ((flags & 0x800) != 0)
					{
						sample.cts = BufferUtils.byteArrayToInt(bytes, p, 4);
						p += 4;
					}
					chunk.samples.add(sample);
				}
			}
			else if (type.equals("uuid"))
			{
				// The payload starts after the 16-byte GUID and 4 bytes of version and flags,
				// matching where DvrChunkCreator writes it.
				int p = body + 16 + 4;
				if (isGuid(bytes, pos, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
				{
					UUIDDvrHeaderData header = new UUIDDvrHeaderData();
					header.version = bytes[body + 16] & 0xFF;
					header.dvrStart = BufferUtils.byteArrayToLong(bytes, p, 8);
					header.duration = BufferUtils.byteArrayToInt(bytes, p + 8, 4);
					header.bitrate = BufferUtils.byteArrayToInt(bytes, p + 12, 4);
					header.packetStart = BufferUtils.byteArrayToLong(bytes, p + 16, 8);
					header.packetStart90 = BufferUtils.byteArrayToLong(bytes, p + 24, 8);
					header.utcStart = BufferUtils.byteArrayToLong(bytes, p + 32, 8);
					header.type = bytes[p + 40] & 0xFF;
					header.codec = bytes[p + 41];
					chunk.header = header;
				}
				else if (isGuid(bytes, pos, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
				{
					int mediaType = bytes[p] & 0xFF;
					// The codec byte at p + 1 is not read; a size of 0 leaves codecInfo null.
					int infoSize = BufferUtils.byteArrayToInt(bytes, p + 2, 4);
					if (infoSize > 0)
					{
						// Type 9 gets MediaCodecInfoVideo, any other type MediaCodecInfoAudio.
						IMediaCodecInfo info = mediaType == 9 ? new MediaCodecInfoVideo() : new MediaCodecInfoAudio();
						info.deserialize(bytes, p + 6, infoSize);
						chunk.codecInfo = info;
					}
				}
				else if (isGuid(bytes, pos, DvrChunkCreator.DURATION_GUID_BYTES))
				{
					// Two 8-byte values: the fragment start, which seeds the sample times, and the
					// fragment duration.
					chunk.fragmentTime = BufferUtils.byteArrayToLong(bytes, p, 8);
					chunk.fragmentDuration = BufferUtils.byteArrayToLong(bytes, p + 8, 8);
				}
			}
			pos += size;
		}
	}

	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk chunk)
	{
		// Null when the chunk has no bytes or no DVR header box.
		return parse(chunk.getBytes()).header;
	}

	// sets the chunk's audio or video codec info from its codec info box
	public static void applyCodecInfo(DvrChunk dvrChunk)
	{
		// A chunk with no codec info box is left unchanged.
		IMediaCodecInfo info = parse(dvrChunk.getBytes()).codecInfo;
		if (info instanceof MediaCodecInfoVideo)
			dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo)info);
		else if (info instanceof MediaCodecInfoAudio)
			dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)info);
	}

	private static IMediaCodecInfo codecInfo(DvrChunk dvrChunk, ParsedChunk chunk)
	{
		// The chunk's own box wins; otherwise the info stored on the DvrChunk, video for type 9
		// and audio for anything else.
		if (chunk.codecInfo != null)
			return chunk.codecInfo;
		if (chunk.header != null && chunk.header.type == 9)
			return dvrChunk.getMediaInfoVideo();
		return dvrChunk.getMediaInfoAudio();
	}

	// an audio sample that is the codec configuration itself (kept in the chunk by the recorder)
	private static boolean isCodecConfigSample(byte[] bytes, Sample sample, IMediaCodecInfo codecInfo)
	{
		if (sample.type != 8 || codecInfo == null || codecInfo.getCodecConfig() == null)
			return false;
		byte[] config = codecInfo.getCodecConfig();
		// Sizes are compared first, so only same-length samples are copied and compared byte by
		// byte.
		return sample.size == config.length && Arrays.equals(Arrays.copyOfRange(bytes, sample.offset, sample.offset + sample.size), config);
	}

	// the chunk as stream packets: codec configuration first, then each sample, on the DVR time line shifted by offset (ms)
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk dvrChunk, long offset)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		byte[] bytes = dvrChunk.getBytes();
		ParsedChunk chunk = parse(bytes);
		// Without a DVR header nothing is produced.
		if (chunk.header == null)
			return packets;
		int type = chunk.header.type;
		int codec = chunk.header.codec;
		IMediaCodecInfo codecInfo = codecInfo(dvrChunk, chunk);
		// Times are divided by 10000 to get milliseconds: a fragment time of 50000000 with offset
		// 1000 puts the configuration packet at 6000.
		long start = chunk.fragmentTime / 10000L;
		byte[] config = codecInfo == null ? null : codecInfo.getCodecConfig();

		// At most one configuration packet goes first: type 9 with codec config, type 8 codec 10
		// with codec config, or, for type 8 codec 2, a one-byte header with no payload.
		if (type == 9 && config != null)
			packets.add(packet(9, new byte[] {0x17, 0, 0, 0, 0}, config, 0, config.length, start + offset));
		else if (type == 8 && codec == 10 && config != null)
			packets.add(packet(8, new byte[] {(byte)0xAF, 0}, config, 0, config.length, start + offset));
		else if (type == 8 && codec == 2)
			packets.add(packet(8, new byte[] {(byte)0x2F}, bytes, 0, 0, start + offset));

		for (Sample sample : chunk.samples)
		{
			// Samples that repeat the codec configuration are dropped so it is not sent twice.
			if (isCodecConfigSample(bytes, sample, codecInfo))
				continue;
			long timecode = sample.time / 10000L + offset;
			// Type 9 samples get a 5-byte header, type 8 codec 10 a 2-byte one, other type 8
			// codecs one byte with the codec in the high four bits (codec 2 gives 0x2F), and other
			// types none.
			byte[] header = null;
			if (type == 9)
			{
				// The composition offset is divided by 10000 too and written as three bytes, high
				// to low: 800000 gives 80, so 0, 0, 80.
				int cts = sample.cts / 10000;
				header = new byte[] {(byte)(sample.flags == DvrChunkCreator.SAMPLE_FLAGS_SYNC ? 0x17 : 0x27), 1, (byte)(cts >> 16), (byte)(cts >> 8), (byte)cts};
			}
			else if (type == 8)
				header = codec == 10 ? new byte[] {(byte)0xAF, 1} : new byte[] {(byte)((codec << 4) | 0x0F)};
			else
				header = new byte[0];
			packets.add(packet(type, header, bytes, sample.offset, sample.size, timecode));
		}
		return packets;
	}

	private static AMFPacket packet(int type, byte[] header, byte[] data, int offset, int len, long timecode)
	{
		// Sized for header and payload together; both timecodes get the same value.
		AMFPacket packet = new AMFPacket(type, 0, header.length + len);
		packet.addData(header, 0, header.length);
		packet.addData(data, offset, len);
		packet.setAbsTimecode(timecode);
		packet.setTimecode(timecode);
		return packet;
	}

	// the sample bytes of the chunk
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk dvrChunk)
	{
		List<byte[]> result = new ArrayList<byte[]>();
		byte[] bytes = dvrChunk.getBytes();
		// Unlike the packet conversion, no DVR header is needed and configuration samples are
		// kept; each entry is a copy.
		for (Sample sample : parse(bytes).samples)
			result.add(Arrays.copyOfRange(bytes, sample.offset, sample.offset + sample.size));
		return result;
	}

	// rewrites the chunk without the samples that are codec configuration
	public static void stripCodecConfigPackets(DvrChunk dvrChunk)
	{
		byte[] bytes = dvrChunk.getBytes();
		ParsedChunk chunk = parse(bytes);
		if (chunk.header == null)
			return;
		IMediaCodecInfo codecInfo = codecInfo(dvrChunk, chunk);
		List<IMP4MediaPacket> kept = new ArrayList<IMP4MediaPacket>();
		long lastTimecode = chunk.fragmentTime;
		for (Sample sample : chunk.samples)
		{
			// Follows every sample, dropped ones included, so the rewritten chunk keeps the
			// original end time.
			lastTimecode = sample.time + sample.duration;
			if (!isCodecConfigSample(bytes, sample, codecInfo))
				kept.add(sample);
		}
		// Nothing dropped means the bytes are left as they are.
		if (kept.size() == chunk.samples.size())
			return;

		UUIDDvrHeaderData h = chunk.header;
		DvrPacketHolder holder = new DvrPacketHolder(null, h.type, h.codec, false, h.packetStart, h.packetStart90);
		holder.setUtcTimecode(h.utcStart);
		// Only codec info from the chunk's own box is carried over; without one the rewrite gets
		// an empty codec info box.
		holder.setCodecInfo(chunk.codecInfo);
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.packets = kept;
		media.lastTimecode = lastTimecode;
		media.sequenceNumber = chunk.sequenceNumber;
		media.startTimecode = chunk.fragmentTime;
		media.duration = chunk.fragmentDuration;

		// Header size plus kept sample bytes; writeChunkHeader returns where the first kept sample
		// goes.
		byte[] out = new byte[DvrChunkCreator.getFragmentSize(media, holder, false) + DvrChunkCreator.getMediaSize(media)];
		int offset = DvrChunkCreator.writeChunkHeader(out, media, holder, h.dvrStart, h.duration, h.bitrate);
		for (IMP4MediaPacket packet : kept)
		{
			// kept holds only Sample objects, so the cast holds, and each still has its offset
			// into the old bytes.
			Sample sample = (Sample)packet;
			System.arraycopy(bytes, sample.offset, out, offset, sample.size);
			offset += sample.size;
		}
		dvrChunk.setBytes(out);
	}
}
