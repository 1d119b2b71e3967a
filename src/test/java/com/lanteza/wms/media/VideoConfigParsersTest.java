/*
 * Feeds hand-built headers to the MPEG-2 and MPEG-4 decodeConfigBytes parsers and checks the
 * fields they return, including a null for input too short to hold a header. It also checks the
 * start of the WebM track entry built from a VP8 codec info. The MPEG-4 layer is composed from bit
 * fields by two helpers so each field's width stays visible.
 */
package com.lanteza.wms.media;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;

import org.junit.jupiter.api.Test;

// The video configurations the transcoder's decoder reads (MPEG-2 sequence header, MPEG-4 part 2 object layer)
// and the WebM track entry its VP8 encoder sends
public class VideoConfigParsersTest
{
	@Test
	public void mpeg2SequenceHeaderAndExtension()
	{
		// 720x576, 16:9, 25 fps; extension: main profile (4) at main level (8)
		byte[] data = {9, 9, 0, 0, 1, (byte)0xB3, 0x2D, 0x02, 0x40, 0x33, 0, 0, 0, 0, 0, 0, 1, (byte)0xB5, 0x14, (byte)0x82, 0, 1, 0, 0};
		// Offset 2 skips the two leading 9 bytes.
		MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(data, 2, data.length - 2);
		assertEquals(720, info.frameWidth);
		assertEquals(576, info.frameHeight);
		assertEquals(25.0, info.frameRate);
		assertEquals(4, info.profile);
		assertEquals(8, info.level);
		// The 16:9 display width over 576 lines is 576 × 16 / 9 = 1024.
		assertEquals(1024, info.displayWidth);
		// Two bytes cannot hold a header.
		assertNull(MPEG2Utils.decodeConfigBytes(data, 0, 2));
	}

	/**
	 * Packs '0'/'1' characters most significant bit first and pads the last byte with zero bits:
	 * "1" gives 0x80.
	 */
	static byte[] bits(String... fields)
	{
		String s = String.join("", fields);
		byte[] b = new byte[(s.length() + 7) / 8];
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == '1')
				b[i / 8] |= 0x80 >> (i % 8);
		return b;
	}

	static String bin(int value, int n)
	{
		String s = Integer.toBinaryString(value);
		// Zero-pads to n digits; a value wider than n gives repeat a negative count, which throws.
		return "0".repeat(n - s.length()) + s;
	}

	@Test
	public void mpeg4ObjectLayer()
	{
		// 320 and 240 are 13-bit fields that the width and height assertions read back, and 25 is
		// the 16-bit field that the frame-rate assertion reads back.
		byte[] vol = bits("0", bin(1, 8), "0", "0001", "0", "00", "1", bin(25, 16), "1", "1", bin(1, 5), "1", bin(320, 13), "1", bin(240, 13), "1");
		byte[] data = new byte[9 + vol.length];
		System.arraycopy(new byte[] {0, 0, 1, (byte)0xB0, (byte)0xF5, 0, 0, 1, 0x20}, 0, data, 0, 9);
		System.arraycopy(vol, 0, data, 9, vol.length);
		MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(data, 0, data.length);
		assertEquals(320, info.frameWidth);
		assertEquals(240, info.frameHeight);
		assertEquals(320, info.displayWidth);
		assertEquals(25.0, info.frameRate);
		assertEquals(15, info.profile);
		assertEquals(5, info.level);
		// 12 bytes are the 9 start-code bytes plus only 3 bytes of the layer.
		assertNull(MPEG4Utils.decodeConfigBytes(data, 0, 12), "a cut object layer header");
	}

	@Test
	public void webmVideoTrackEntry()
	{
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		info.setCodecId(8);
		info.setVideoWidth(320);
		info.setVideoHeight(240);
		byte[] track = WebMUtils.videoCodecConfigToWebMTrack(info, 0, 5);
		// Five zero bytes, then 0xAE opens the track entry with an 8-byte EBML size (leading 0x01)
		// equal to everything after these 14 bytes.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, (byte)0xAE, 1, 0, 0, 0, 0, 0, 0, (byte)(track.length - 14)}, java.util.Arrays.copyOf(track, 14));
		// The track-number element 0xD7 also has an 8-byte size, value 1, then its single byte.
		assertArrayEquals(new byte[] {(byte)0xD7, 1, 0, 0, 0, 0, 0, 0, 1, 1}, java.util.Arrays.copyOfRange(track, 14, 24), "track number 1");
		assertTrue(new String(track, java.nio.charset.StandardCharsets.ISO_8859_1).contains("V_VP8"));
	}
}
