package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.List;

// Writes the header of a DVR chunk, a fragmented MP4 fragment: moof (DVR header box, codec info box, mfhd,
// traf with tfhd, trun, sdtp and the fragment time box) and the mdat header; the samples follow it
public class DvrChunkCreator
{
	public static final int VERSION = 3;

	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = {(byte)0x5a, (byte)0x3c, (byte)0x71, (byte)0x0e, (byte)0x9b, (byte)0x42, (byte)0x4d, (byte)0x1f, (byte)0x8a, (byte)0x57, (byte)0x2c, (byte)0xd3, (byte)0x60, (byte)0xe4, (byte)0x19, (byte)0xa8};
	public static final byte[] CODEC_INFO_GUID_BYTES = {(byte)0x2b, (byte)0x8e, (byte)0x04, (byte)0xd6, (byte)0x37, (byte)0xc1, (byte)0x48, (byte)0xa2, (byte)0x91, (byte)0x6f, (byte)0x5d, (byte)0x0b, (byte)0xe8, (byte)0x73, (byte)0x2a, (byte)0xc4};
	// fragment absolute time and duration box of fragmented streaming
	public static final byte[] FRAGMENT_TIME_GUID_BYTES = {(byte)0x6d, (byte)0x1d, (byte)0x9b, (byte)0x05, (byte)0x42, (byte)0xd5, (byte)0x44, (byte)0xe6, (byte)0x80, (byte)0xe2, (byte)0x14, (byte)0x1d, (byte)0xaf, (byte)0xf7, (byte)0x57, (byte)0xb2};

	public static final int SAMPLE_FLAGS_SYNC = 0x02000000;
	public static final int SAMPLE_FLAGS_NONSYNC = 0x01010000;

	static final int DVR_HEADER_SIZE = 8 + 16 + 4 + 42;

	public static int getFragmentSize(MP4FragmentWriterMedia media, DvrPacketHolder packetHolder, boolean isEncrypted)
	{
		int count = media.packets.size();
		IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
		int codecInfoSize = 8 + 16 + 4 + 6 + (codecInfo == null ? 0 : codecInfo.getSerializeSize());
		return 8 + DVR_HEADER_SIZE + codecInfoSize + 16 + 8 + 16 + (20 + 16 * count) + (12 + count) + 44 + 8;
	}

	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		for (IMP4MediaPacket packet : media.packets)
			size += packet.getSize();
		return size;
	}

	static int writeBoxHeader(byte[] buf, int offset, String type, int size)
	{
		BufferUtils.intToByteArray(size, buf, offset, 4);
		for (int i = 0; i < 4; i++)
			buf[offset + 4 + i] = (byte)type.charAt(i);
		return offset + 8;
	}

	static int writeUUIDHeader(byte[] buf, int offset, byte[] guid, int size)
	{
		offset = writeBoxHeader(buf, offset, "uuid", size);
		System.arraycopy(guid, 0, buf, offset, 16);
		offset += 16;
		BufferUtils.intToByteArray(0, buf, offset, 4);
		return offset + 4;
	}

	static int startBox(byte[] buf, int offset, MP4FragmentWriterContext ctx, String type)
	{
		ctx.pushBox(offset);
		return writeBoxHeader(buf, offset, type, 0);
	}

	static int stopBox(byte[] buf, int offset, MP4FragmentWriterContext ctx)
	{
		int start = ctx.popBox();
		BufferUtils.intToByteArray(offset - start, buf, start, 4);
		return offset;
	}

	public static int writeStartMOOF(byte[] buf, int offset, MP4FragmentWriterContext ctx)
	{
		ctx.setMoofStart(offset);
		return startBox(buf, offset, ctx, "moof");
	}

	// closes the moof; the trun's data offset points past the mdat header that follows it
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

	public static int writeStopMDAT(byte[] buf, int offset, MP4FragmentWriterContext ctx, int mdatSize)
	{
		int start = ctx.popBox();
		BufferUtils.intToByteArray(8 + mdatSize, buf, start, 4);
		return offset;
	}

	public static int writeAtomUUIDDvrChunkHeader(byte[] buf, int offset, MP4FragmentWriterContext ctx, DvrPacketHolder packetHolder, long dvrStart, int durationMs, int bitsPerSecond)
	{
		offset = writeUUIDHeader(buf, offset, DVR_HEADER_INFO_GUID_BYTES, DVR_HEADER_SIZE);
		buf[offset - 4] = (byte)VERSION;
		BufferUtils.longToByteArray(dvrStart, buf, offset, 8);
		BufferUtils.intToByteArray(durationMs, buf, offset + 8, 4);
		BufferUtils.intToByteArray(bitsPerSecond, buf, offset + 12, 4);
		BufferUtils.longToByteArray(packetHolder.getPacketTimecode(), buf, offset + 16, 8);
		BufferUtils.longToByteArray(packetHolder.getPacketTimecode90(), buf, offset + 24, 8);
		BufferUtils.longToByteArray(packetHolder.getUtcTimecode(), buf, offset + 32, 8);
		buf[offset + 40] = (byte)packetHolder.getType();
		buf[offset + 41] = (byte)packetHolder.getCodec();
		return offset + 42;
	}

	public static int writeAtomUUIDCodecInfo(byte[] buf, int offset, MP4FragmentWriterContext ctx, IMediaCodecInfo codecInfo, int type, int codec)
	{
		int infoSize = codecInfo == null ? 0 : codecInfo.getSerializeSize();
		offset = writeUUIDHeader(buf, offset, CODEC_INFO_GUID_BYTES, 8 + 16 + 4 + 6 + infoSize);
		buf[offset++] = (byte)type;
		buf[offset++] = (byte)codec;
		BufferUtils.intToByteArray(infoSize, buf, offset, 4);
		offset += 4;
		if (codecInfo != null)
			codecInfo.serialize(buf, offset);
		return offset + infoSize;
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
		int type = media.packets.isEmpty() ? 9 : media.packets.get(0).getType();
		BufferUtils.intToByteArray(type == 9 ? 1 : (type == 8 ? 2 : 3), buf, offset + 4, 4);
		return offset + 8;
	}

	// per sample: duration, size, flags (sync or not), composition offset
	public static int writeAtomTRUN(byte[] buf, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		List<IMP4MediaPacket> packets = media.packets;
		int count = packets.size();
		offset = writeBoxHeader(buf, offset, "trun", 20 + 16 * count);
		BufferUtils.intToByteArray(0x000F01, buf, offset, 4);
		BufferUtils.intToByteArray(count, buf, offset + 4, 4);
		ctx.setTrunDataOffsetPos(offset + 8);
		offset += 12;
		for (int i = 0; i < count; i++)
		{
			IMP4MediaPacket packet = packets.get(i);
			long next = i + 1 < count ? packets.get(i + 1).getTimecode() : media.lastTimecode;
			long duration = Math.max(0, (next - packet.getTimecode()) / media.timescaleAdjust);
			BufferUtils.intToByteArray((int)duration, buf, offset, 4);
			BufferUtils.intToByteArray(packet.getSize(), buf, offset + 4, 4);
			BufferUtils.intToByteArray(isSync(packet) ? SAMPLE_FLAGS_SYNC : SAMPLE_FLAGS_NONSYNC, buf, offset + 8, 4);
			BufferUtils.intToByteArray((int)(packet.getCTTS() / media.timescaleAdjust), buf, offset + 12, 4);
			offset += 16;
		}
		return offset;
	}

	static boolean isSync(IMP4MediaPacket packet)
	{
		return packet.getType() != 9 || packet.getFrameType() == 1;
	}

	public static int writeAtomSDTP(byte[] buf, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		offset = writeBoxHeader(buf, offset, "sdtp", 12 + media.packets.size());
		BufferUtils.intToByteArray(0, buf, offset, 4);
		offset += 4;
		for (IMP4MediaPacket packet : media.packets)
			buf[offset++] = (byte)(isSync(packet) ? 0x20 : 0x10);
		return offset;
	}

	// fragment absolute time and duration
	public static int writeAtomUUID(byte[] buf, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		offset = writeUUIDHeader(buf, offset, FRAGMENT_TIME_GUID_BYTES, 44);
		buf[offset - 4] = 1;
		BufferUtils.longToByteArray(media.startTimecode / media.timescaleAdjust, buf, offset, 8);
		BufferUtils.longToByteArray(media.duration / media.timescaleAdjust, buf, offset + 8, 8);
		return offset + 16;
	}
}
