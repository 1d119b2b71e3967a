/*
 * Writes DVR chunk headers as a fragmented MP4 header, reusing the inherited MP4FragmentWriter box
 * writers and adding two uuid boxes. One box holds the chunk's DVR timing, bitrate and media type;
 * the other holds serialized codec info. getFragmentSize gives the bytes writeChunkHeader writes
 * before the sample data, so a buffer must be that plus getMediaSize. DvrChunkToAMFPacketParser
 * reads these boxes back at matching offsets, so both layouts must change together.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

public class DvrChunkCreator extends MP4FragmentWriter
{
	public static final int VERSION = 3;

	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = {(byte)0x5a, (byte)0x3c, (byte)0x71, (byte)0x0e, (byte)0x9b, (byte)0x42, (byte)0x4d, (byte)0x1f, (byte)0x8a, (byte)0x57, (byte)0x2c, (byte)0xd3, (byte)0x60, (byte)0xe4, (byte)0x19, (byte)0xa8};
	public static final byte[] CODEC_INFO_GUID_BYTES = {(byte)0x2b, (byte)0x8e, (byte)0x04, (byte)0xd6, (byte)0x37, (byte)0xc1, (byte)0x48, (byte)0xa2, (byte)0x91, (byte)0x6f, (byte)0x5d, (byte)0x0b, (byte)0xe8, (byte)0x73, (byte)0x2a, (byte)0xc4};

	/**
	 * An 8-byte box header, the 16-byte GUID, 4 bytes of version and flags, then the 42-byte
	 * payload written by writeAtomUUIDDvrChunkHeader.
	 */
	static final int DVR_HEADER_SIZE = 8 + 16 + 4 + 42;

	public static int getFragmentSize(MP4FragmentWriterMedia media, DvrPacketHolder packetHolder, boolean isEncrypted)
	{
		int count = media.packets.size();
		IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
		// Same size writeAtomUUIDCodecInfo uses: 34 bytes plus the serialized info.
		int codecInfoSize = 8 + 16 + 4 + 6 + (codecInfo == null ? 0 : codecInfo.getSerializeSize());
		// The trun term grows by 16 and the sdtp term by 1 per packet; 10 packets with 30 bytes of
		// codec info give 8+70+64+16+8+16+180+22+44+8 = 436 bytes.
		return 8 + DVR_HEADER_SIZE + codecInfoSize + 16 + 8 + 16 + (20 + 16 * count) + (12 + count) + 44 + 8;
	}

	// the whole header the way the packet converter writes it (the codec info from the holder); returns where the samples go
	public static int writeChunkHeader(byte[] buf, MP4FragmentWriterMedia media, DvrPacketHolder packetHolder, long dvrStart, int durationMs, int bitsPerSecond)
	{
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		int offset = writeStartMOOF(buf, 0, ctx);
		offset = writeAtomUUIDDvrChunkHeader(buf, offset, ctx, packetHolder, dvrStart, durationMs, bitsPerSecond);
		offset = writeAtomUUIDCodecInfo(buf, offset, ctx, packetHolder.getCodecInfo(), packetHolder.getType(), packetHolder.getCodec());
		offset = writeAtomMFHD(buf, offset, ctx, media);
		offset = writeStartTRAF(buf, offset, ctx);
		offset = writeAtomTFHD(buf, offset, ctx, media);
		offset = writeAtomTRUN(buf, offset, ctx, media);
		offset = writeAtomSDTP(buf, offset, ctx, media);
		offset = writeAtomUUID(buf, offset, ctx, media);
		offset = writeStopTRAF(buf, offset, ctx);
		offset = writeStopMOOF(buf, offset, ctx);
		offset = writeStartMDAT(buf, offset, ctx);
		return writeStopMDAT(buf, offset, ctx, getMediaSize(media));
	}

	public static int writeAtomUUIDDvrChunkHeader(byte[] buf, int offset, MP4FragmentWriterContext ctx, DvrPacketHolder packetHolder, long dvrStart, int durationMs, int bitsPerSecond)
	{
		offset = writeUUIDHeader(buf, offset, DVR_HEADER_INFO_GUID_BYTES, DVR_HEADER_SIZE, VERSION, 0);
		// Payload layout: dvrStart at 0, duration at 8, bitrate at 12, getPacketTimecode at 16,
		// getPacketTimecode90 at 24, UTC at 32, type at 40 and codec at 41, 42 bytes in all.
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
		// Written with version 0, whereas the DVR header box carries VERSION.
		offset = writeUUIDHeader(buf, offset, CODEC_INFO_GUID_BYTES, 8 + 16 + 4 + 6 + infoSize, 0, 0);
		buf[offset++] = (byte)type;
		buf[offset++] = (byte)codec;
		// The payload is the type and codec bytes, the 4-byte info size, then the info; with no
		// codec info the size is 0 and the box is 34 bytes.
		BufferUtils.intToByteArray(infoSize, buf, offset, 4);
		offset += 4;
		if (codecInfo != null)
			codecInfo.serialize(buf, offset);
		return offset + infoSize;
	}
}
