/*
 * Static helpers that write an MPEG-4 movie fragment (moof with mfhd, traf, tfhd, trun, sdtp and
 * uuid boxes, then an mdat header) into a caller-sized byte array, and getFragmentSize tells how
 * many bytes to allocate. Each write method takes the current offset and returns the offset after
 * what it wrote. Boxes of known size get it at once; moof, traf and mdat are opened with size 0
 * and patched on close from start offsets stacked in the shared MP4FragmentWriterContext, so
 * closes must come innermost first. writeAtomTRUN records where the sample data offset belongs and
 * writeStopMOOF fills it in.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.List;

public class MP4FragmentWriter
{
	// fragment absolute time and duration (tfxd)
	public static final byte[] DURATION_GUID_BYTES = {(byte)0x6d, (byte)0x1d, (byte)0x9b, (byte)0x05, (byte)0x42, (byte)0xd5, (byte)0x44, (byte)0xe6, (byte)0x80, (byte)0xe2, (byte)0x14, (byte)0x1d, (byte)0xaf, (byte)0xf7, (byte)0x57, (byte)0xb2};
	// start times and durations of the fragments that follow (tfrf)
	public static final byte[] READ_AHEAD_GUID_BYTES = {(byte)0xd4, (byte)0x80, (byte)0x7e, (byte)0xf2, (byte)0xca, (byte)0x39, (byte)0x46, (byte)0x95, (byte)0x8e, (byte)0x54, (byte)0x26, (byte)0xcb, (byte)0x9e, (byte)0x46, (byte)0xa7, (byte)0x9f};
	// per sample initialization vectors and clear/encrypted byte counts (sample encryption box)
	public static final byte[] SAMPLE_ENCRYPTION_GUID_BYTES = {(byte)0xa2, (byte)0x39, (byte)0x4f, (byte)0x52, (byte)0x5a, (byte)0x9b, (byte)0x4f, (byte)0x14, (byte)0xa2, (byte)0x44, (byte)0x6c, (byte)0x42, (byte)0x7c, (byte)0x64, (byte)0x8d, (byte)0xf4};

	public static final int SAMPLE_FLAGS_SYNC = 0x02000000;
	public static final int SAMPLE_FLAGS_NONSYNC = 0x01010000;

	/**
	 * An 8-byte box header, a 16-byte GUID, 4 bytes of version and flags, then two 8-byte times.
	 */
	public static final int DURATION_SIZE = 8 + 16 + 4 + 16;

	// the bytes of the header (and with includeMedia the samples too)
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean includeMedia)
	{
		int count = media.packets.size();
		// moof header 8, mfhd 16, traf header 8, tfhd 16, trun 20 + 16 per sample, sdtp 12 + 1 per
		// sample, the time uuid box, the read-ahead box and the 8-byte mdat header. Example: 3
		// samples, no read-ahead, no PlayReady: 8+16+8+16+68+15+44+0+8 = 183.
		int size = 8 + 16 + 8 + 16 + (20 + 16 * count) + (12 + count) + DURATION_SIZE + getReadAheadSize(media) + 8;
		if (media.playReadySampleData != null)
			size += getPlayReadySize(media.playReadySampleData);
		if (includeMedia)
			size += getMediaSize(media);
		return size;
	}

	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		for (IMP4MediaPacket packet : media.packets)
			size += packet.getSize();
		return size;
	}

	public static int getReadAheadSize(MP4FragmentWriterMedia media)
	{
		if (media.readAheadStartTimes == null || media.readAheadStartTimes.length == 0)
			return 0;
		// An 8-byte header, a 16-byte GUID, 4 bytes of version and flags, a 1-byte count and 16
		// bytes (two longs) per entry; 2 entries give 61.
		return 8 + 16 + 4 + 1 + 16 * media.readAheadStartTimes.length;
	}

	public static int getPlayReadySize(PlayReadySampleData sampleData)
	{
		return 8 + 16 + 4 + sampleData.getData().length;
	}

	protected static int writeBoxHeader(byte[] buf, int offset, String type, int size)
	{
		// The size goes big-endian into the first 4 bytes; type must have at least 4 characters,
		// each written as its low byte.
		BufferUtils.intToByteArray(size, buf, offset, 4);
		for (int i = 0; i < 4; i++)
			buf[offset + 4 + i] = (byte)type.charAt(i);
		return offset + 8;
	}

	// uuid box header, GUID, version and flags
	protected static int writeUUIDHeader(byte[] buf, int offset, byte[] guid, int size, int version, int flags)
	{
		offset = writeBoxHeader(buf, offset, "uuid", size);
		System.arraycopy(guid, 0, buf, offset, 16);
		buf[offset + 16] = (byte)version;
		BufferUtils.intToByteArray(flags, buf, offset + 17, 3);
		return offset + 20;
	}

	protected static int startBox(byte[] buf, int offset, MP4FragmentWriterContext ctx, String type)
	{
		ctx.pushBox(offset);
		return writeBoxHeader(buf, offset, type, 0);
	}

	protected static int stopBox(byte[] buf, int offset, MP4FragmentWriterContext ctx)
	{
		int start = ctx.popBox();
		// The size spans from the box start to the current offset, header included; a traf opened
		// at 24 and closed at 200 gets 176.
		BufferUtils.intToByteArray(offset - start, buf, start, 4);
		return offset;
	}

	protected static boolean isSync(IMP4MediaPacket packet)
	{
		// Only type 9 packets can be non-sync, and they are sync when their frame type is 1.
		return packet.getType() != 9 || packet.getFrameType() == 1;
	}

	protected static int trackId(int type)
	{
		// Type 9 maps to track 1, type 8 to track 2, anything else to track 3.
		return type == 9 ? 1 : (type == 8 ? 2 : 3);
	}

	public static int writeStartMOOF(byte[] buf, int offset, MP4FragmentWriterContext ctx)
	{
		ctx.setMoofStart(offset);
		return startBox(buf, offset, ctx, "moof");
	}

	// closes the moof; the trun's data offset (from the moof start) points past the mdat header that follows it
	public static int writeStopMOOF(byte[] buf, int offset, MP4FragmentWriterContext ctx)
	{
		offset = stopBox(buf, offset, ctx);
		if (ctx.getTrunDataOffsetPos() >= 0)
			BufferUtils.intToByteArray(offset - ctx.getMoofStart() + 8, buf, ctx.getTrunDataOffsetPos(), 4);
		return offset;
	}

	public static int writeStartTRAF(byte[] buf, int offset, MP4FragmentWriterContext ctx)
	{
		return startBox(buf, offset, ctx, "traf");
	}

	public static int writeStopTRAF(byte[] buf, int offset, MP4FragmentWriterContext ctx)
	{
		return stopBox(buf, offset, ctx);
	}

	public static int writeStartMDAT(byte[] buf, int offset, MP4FragmentWriterContext ctx)
	{
		return startBox(buf, offset, ctx, "mdat");
	}

	// the mdat holds mdatSize bytes after its header
	public static int writeStopMDAT(byte[] buf, int offset, MP4FragmentWriterContext ctx, int mdatSize)
	{
		int start = ctx.popBox();
		// The size comes from mdatSize, not from offset, and offset comes back unchanged, so the
		// payload can be placed after this call.
		BufferUtils.intToByteArray(8 + mdatSize, buf, start, 4);
		return offset;
	}

	public static int writeAtomMFHD(byte[] buf, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		offset = writeBoxHeader(buf, offset, "mfhd", 16);
		BufferUtils.intToByteArray(0, buf, offset, 4);
		BufferUtils.intToByteArray(media.sequenceNumber, buf, offset + 4, 4);
		return offset + 8;
	}

	public static int writeAtomTFHD(byte[] buf, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		offset = writeBoxHeader(buf, offset, "tfhd", 16);
		BufferUtils.intToByteArray(0, buf, offset, 4);
		BufferUtils.intToByteArray(trackId(media.packets.isEmpty() ? 9 : media.packets.get(0).getType()), buf, offset + 4, 4);
		return offset + 8;
	}

	// per sample: duration (to the next sample, the last one to lastTimecode), size, flags (sync or not), composition offset
	public static int writeAtomTRUN(byte[] buf, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		List<IMP4MediaPacket> packets = media.packets;
		int count = packets.size();
		offset = writeBoxHeader(buf, offset, "trun", 20 + 16 * count);
		// Version 0 with flags 0x000F01: data offset present plus per-sample duration, size, flags
		// and composition offset, which is why each sample takes 16 bytes.
		BufferUtils.intToByteArray(0x000F01, buf, offset, 4);
		BufferUtils.intToByteArray(count, buf, offset + 4, 4);
		// The 4-byte data offset after the sample count stays unwritten until writeStopMOOF
		// patches it.
		ctx.setTrunDataOffsetPos(offset + 8);
		offset += 12;
		for (int i = 0; i < count; i++)
		{
			IMP4MediaPacket packet = packets.get(i);
			long next = i + 1 < count ? packets.get(i + 1).getTimecode() : media.lastTimecode;
			// Negative gaps clamp to 0. Example: timecodes 0, 400, 800 with lastTimecode 1200 and
			// timescaleAdjust 10 give 40 each; a timescaleAdjust of 0 makes the division throw.
			long duration = Math.max(0, (next - packet.getTimecode()) / media.timescaleAdjust);
			BufferUtils.intToByteArray((int)duration, buf, offset, 4);
			BufferUtils.intToByteArray(packet.getSize(), buf, offset + 4, 4);
			BufferUtils.intToByteArray(isSync(packet) ? SAMPLE_FLAGS_SYNC : SAMPLE_FLAGS_NONSYNC, buf, offset + 8, 4);
			// The getCTTS value is scaled by the same divisor and truncated to int.
			BufferUtils.intToByteArray((int)(packet.getCTTS() / media.timescaleAdjust), buf, offset + 12, 4);
			offset += 16;
		}
		return offset;
	}

	// sample dependency: key samples depend on no other sample
	public static int writeAtomSDTP(byte[] buf, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		offset = writeBoxHeader(buf, offset, "sdtp", 12 + media.packets.size());
		BufferUtils.intToByteArray(0, buf, offset, 4);
		offset += 4;
		for (IMP4MediaPacket packet : media.packets)
			buf[offset++] = (byte)(isSync(packet) ? 0x20 : 0x10);
		return offset;
	}

	// the sample encryption box: flags 2 when the samples carry clear/encrypted byte counts
	public static int writeAtomPlayReadyTrackUUID(byte[] buf, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		PlayReadySampleData sampleData = media.playReadySampleData;
		byte[] data = sampleData.getData();
		// The box size counts the sample data bytes after the 28-byte uuid header; the data is
		// copied unchanged.
		offset = writeUUIDHeader(buf, offset, SAMPLE_ENCRYPTION_GUID_BYTES, getPlayReadySize(sampleData), 0, sampleData.hasSubSamples() ? 2 : 0);
		System.arraycopy(data, 0, buf, offset, data.length);
		return offset + data.length;
	}

	// the fragment time box, then the read-ahead box when the following fragments are known
	public static int writeAtomUUID(byte[] buf, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		offset = writeUUIDHeader(buf, offset, DURATION_GUID_BYTES, DURATION_SIZE, 1, 0);
		BufferUtils.longToByteArray(media.startTimecode / media.timescaleAdjust, buf, offset, 8);
		BufferUtils.longToByteArray(media.duration / media.timescaleAdjust, buf, offset + 8, 8);
		offset += 16;
		if (getReadAheadSize(media) > 0)
			offset = writeAtomUUIDReadAhead(buf, offset, ctx, media);
		return offset;
	}

	public static int writeAtomUUIDReadAhead(byte[] buf, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		int count = media.readAheadStartTimes.length;
		offset = writeUUIDHeader(buf, offset, READ_AHEAD_GUID_BYTES, 8 + 16 + 4 + 1 + 16 * count, 1, 0);
		// The entry count takes one byte, so only its low 8 bits are written; readAheadDurations
		// must hold at least as many entries as readAheadStartTimes.
		buf[offset++] = (byte)count;
		for (int i = 0; i < count; i++)
		{
			BufferUtils.longToByteArray(media.readAheadStartTimes[i] / media.timescaleAdjust, buf, offset, 8);
			BufferUtils.longToByteArray(media.readAheadDurations[i] / media.timescaleAdjust, buf, offset + 8, 8);
			offset += 16;
		}
		return offset;
	}
}
