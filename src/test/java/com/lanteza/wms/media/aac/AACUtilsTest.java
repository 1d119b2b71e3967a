/*
 * Checks AACUtils in both directions. It decodes AudioSpecificConfig bytes at an offset into an
 * AACFrame and decodes an ADTS header. It also encodes a frame's fields back into a two-byte
 * config. A reserved sampling index or a non-ADTS header yields null.
 */
package com.lanteza.wms.media.aac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class AACUtilsTest
{
	@Test
	public void decodesAudioSpecificConfig()
	{
		// Offset 2 skips the FLV bytes 0xAF and 0, so the config starts at 0x12.
		AACFrame lc = AACUtils.decodeAACCodecConfig(new byte[]{(byte)0xAF, 0, 0x12, 0x10}, 2);
		assertEquals(2, lc.getProfileObjectType());
		assertEquals(44100, lc.getSampleRate());
		assertEquals(2, lc.getChannels());
		assertEquals(1024, lc.getSampleCount());

		// explicit SBR: object type 5, core 22050 Hz, extension 44100 Hz, core type LC
		AACFrame he = AACUtils.decodeAACCodecConfig(new byte[]{0x2B, (byte)0x92, 0x08, 0x00}, 0);
		assertEquals(5, he.getProfileObjectType());
		assertEquals(22050, he.getSampleRate());
		assertEquals(2, he.getChannels());

		// 960-sample frames, 48000 Hz mono
		AACFrame f960 = AACUtils.decodeAACCodecConfig(new byte[]{0x11, (byte)0x8C}, 0);
		assertEquals(48000, f960.getSampleRate());
		assertEquals(1, f960.getChannels());
		assertEquals(960, f960.getSampleCount());

		// sampling frequency index 13 is reserved
		assertNull(AACUtils.decodeAACCodecConfig(new byte[]{0x16, (byte)0x90}, 0));
	}

	@Test
	public void decodesAdtsHeaderAndEncodesItsConfig()
	{
		// ADTS: MPEG-4, no CRC, LC, 48000 Hz, 2 channels, frame length 371, one raw data block
		int frameLength = 371;
		// Byte 2 holds profile minus 1 (1, LC) and sampling index 3 (48000). The 13-bit length 371
		// = 0x173 is split as 0 into byte 3, 46 into byte 4, and 3 into the top of byte 5. The
		// remaining all-ones fullness bits and block count 0 mean one raw block.
		byte[] adts = {(byte)0xFF, (byte)0xF1, (byte)((1 << 6) | (3 << 2)), (byte)((2 << 6) | (frameLength >> 11)),
			(byte)((frameLength >> 3) & 0xFF), (byte)(((frameLength & 7) << 5) | 0x1F), (byte)0xFC};
		AACFrame frame = AACUtils.decodeFrame(adts, 0);
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(48000, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(1024, frame.getSampleCount());
		// The frame size includes the 7-byte header, since no CRC follows.
		assertEquals(371, frame.size);
		assertEquals(7, frame.headerSize);

		byte[] config = new byte[2];
		AACUtils.encodeAACCodecConfig(frame, config, 0);
		// Object type 2 (5 bits), index 3 (4 bits) and 2 channels (4 bits) pack as 00010 0011 0010
		// 000, giving 0x11 0x90.
		assertArrayEquals(new byte[]{0x11, (byte)0x90}, config);

		// After the 12-bit sync, MP3's nonzero layer bits fail the ADTS check.
		assertNull(AACUtils.decodeFrame(new byte[]{(byte)0xFF, (byte)0xFB, (byte)0x90, 0x64, 0, 0, 0}, 0));
	}
}
