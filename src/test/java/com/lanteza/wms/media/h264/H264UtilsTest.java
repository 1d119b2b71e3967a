/*
 * Checks H264Utils.decodeAVCC on a decoder configuration record built around one SPS and one PPS.
 * It compares profile, level, NAL length size, cropped size, display size and frame rate, and
 * checks decoding from an offset inside a larger buffer. Input that is no record, or that is cut
 * short, must give null.
 */
package com.lanteza.wms.media.h264;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class H264UtilsTest
{
	// SPS of a 208x120 High profile stream (x264, --sar 4:3 --fps 25): 8x8 macroblock rows cropped to 120 lines,
	// with emulation prevention bytes (00 00 03) inside
	static final byte[] SPS = {0x67, 0x64, 0x00, 0x0b, (byte)0xac, (byte)0xd9, 0x43, 0x44, 0x7e, 0x5c, 0x38, 0x40, 0x00, 0x00, 0x03, 0x00,
		0x40, 0x00, 0x00, 0x0c, (byte)0xa3, (byte)0xc5, 0x0a, 0x65, (byte)0x80};
	static final byte[] PPS = {0x68, (byte)0xeb, (byte)0xe1, 0x12, (byte)0xc8, (byte)0xb0};

	static byte[] avcc()
	{
		// 6 header bytes, a 2-byte SPS length, 25 SPS bytes, a PPS count, a 2-byte PPS length and
		// 6 PPS bytes: 42 in all.
		byte[] b = new byte[6 + 2 + SPS.length + 1 + 2 + PPS.length];
		b[0] = 1;
		b[1] = SPS[1];
		b[2] = SPS[2];
		b[3] = SPS[3];
		// 0xFF means 4-byte NAL lengths, which nalUnitLen reports; 0xE1 means one SPS.
		b[4] = (byte)0xFF;
		b[5] = (byte)0xE1;
		b[7] = (byte)SPS.length;
		System.arraycopy(SPS, 0, b, 8, SPS.length);
		int p = 8 + SPS.length;
		b[p] = 1;
		b[p + 2] = (byte)PPS.length;
		System.arraycopy(PPS, 0, b, p + 3, PPS.length);
		return b;
	}

	@Test
	public void decodesProfileLevelCroppedSizeAspectAndFrameRate()
	{
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc());
		assertEquals(100, info.profileIDC);
		assertEquals(11, info.levelIDC);
		assertEquals(4, info.nalUnitLen);
		assertEquals(208, info.width);
		assertEquals(120, info.height);
		// The 4:3 sample aspect widens 208 to 208 × 4 / 3 = 277.3, which the decoder truncates to
		// 277.
		assertEquals(277, info.displayWidth);
		assertEquals(120, info.displayHeight);
		assertEquals(25.0, info.frameRate, 0.001);
	}

	@Test
	public void decodesAtOffsetAndRefusesWhatIsNoRecord()
	{
		byte[] rec = avcc();
		// A 5-byte FLV video tag header goes before the record.
		byte[] flv = new byte[5 + rec.length];
		flv[0] = 0x17;
		System.arraycopy(rec, 0, flv, 5, rec.length);
		assertEquals(208, H264Utils.decodeAVCC(flv, 5).width);
		// At offset 0 the first byte is 0x17, not record version 1.
		assertNull(H264Utils.decodeAVCC(flv, 0));
		// 12 bytes end inside the SPS.
		assertNull(H264Utils.decodeAVCC(java.util.Arrays.copyOf(rec, 12), 0));
	}
}
