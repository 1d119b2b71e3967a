/*
 * Fragment writer for a single text sample. The sample's size is unknown when the trun is written,
 * so the trun's size position goes into the context and writeStopMDAT patches it along with the
 * mdat size.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.BufferUtils;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	// the header only, without the text
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		// The base layout with one sample and no PlayReady box; without read-ahead,
		// 8+16+8+16+36+13+44+8 = 149.
		return 8 + 16 + 8 + 16 + (20 + 16) + (12 + 1) + DURATION_SIZE + getReadAheadSize(media) + 8;
	}

	public static int writeAtomTFHD(byte[] buf, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		offset = writeBoxHeader(buf, offset, "tfhd", 16);
		BufferUtils.intToByteArray(0, buf, offset, 4);
		// Type 18 falls into trackId's default case, giving track 3.
		BufferUtils.intToByteArray(trackId(18), buf, offset + 4, 4);
		return offset + 8;
	}

	public static int writeAtomTRUN(byte[] buf, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		offset = writeBoxHeader(buf, offset, "trun", 20 + 16);
		BufferUtils.intToByteArray(0x000F01, buf, offset, 4);
		BufferUtils.intToByteArray(1, buf, offset + 4, 4);
		ctx.setTrunDataOffsetPos(offset + 8);
		// The one sample lasts the whole fragment duration; its size at offset + 16 is a
		// placeholder until writeStopMDAT.
		BufferUtils.intToByteArray((int)(media.duration / media.timescaleAdjust), buf, offset + 12, 4);
		ctx.setTrunSampleSizePos(offset + 16);
		BufferUtils.intToByteArray(SAMPLE_FLAGS_SYNC, buf, offset + 20, 4);
		BufferUtils.intToByteArray(0, buf, offset + 24, 4);
		// 28 bytes after the header: flags, count, data offset, then duration, size, flags and a
		// zero composition offset.
		return offset + 28;
	}

	public static int writeAtomSDTP(byte[] buf, int offset, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		offset = writeBoxHeader(buf, offset, "sdtp", 13);
		BufferUtils.intToByteArray(0, buf, offset, 4);
		buf[offset + 4] = 0x20;
		return offset + 5;
	}

	// the text sample is dataSize bytes: the mdat's and the trun sample's size
	public static int writeStopMDAT(byte[] buf, int offset, MP4FragmentWriterContext ctx, int dataSize)
	{
		if (ctx.getTrunSampleSizePos() >= 0)
			BufferUtils.intToByteArray(dataSize, buf, ctx.getTrunSampleSizePos(), 4);
		// The base then sets the mdat size to 8 + dataSize.
		return MP4FragmentWriter.writeStopMDAT(buf, offset, ctx, dataSize);
	}
}
