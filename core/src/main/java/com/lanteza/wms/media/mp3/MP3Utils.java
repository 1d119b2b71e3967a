/*
 * Helpers built on the javazoom MP3 decoder: find the first MPEG audio frame in a byte block, map
 * a layer to an MPEG-4 audio object type, and turn one frame header into a WAVEFORMATEX structure
 * whose multi-byte fields putLE writes little-endian.
 */
package com.lanteza.wms.media.mp3;

import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Returns the offset (from off) of the first frame header in buf[off, off+len): a valid header followed by a
	 * matching header one frame later or, when that lies past the block, one with the given bitrate (bit/s; 0 takes any).
	 * Returns -1 when there is none.
	 */
	public static int decodeFirstChunkMP3(byte[] buf, int off, int len, int bitrate)
	{
		byte[] header = new byte[4];
		int end = off + len;
		// Stops at the last offset where four header bytes still fit within the block; a block
		// under 4 bytes returns -1 at once.
		for (int i = off; i + 4 <= end; i++)
		{
			System.arraycopy(buf, i, header, 0, 4);
			MP3HeaderData data = new MP3HeaderData();
			int headerstring = MP3BufferedDecoder.syncHeader(MP3BufferedDecoder.INITIAL_SYNC, header, data);
			if (headerstring == 0)
				continue;
			MP3BufferedDecoder.decodeHeader(headerstring, MP3BufferedDecoder.INITIAL_SYNC, data);
			int next = i + MP3BufferedDecoder.framesize(data);
			// The decoded frame size says where the next header must start; if all four of its
			// bytes lie in the block it must confirm the candidate, otherwise the candidate is
			// accepted on bitrate alone.
			if (next + 4 <= end)
			{
				System.arraycopy(buf, next, header, 0, 4);
				// Checked with STRICT_SYNC using the data decoded from the first header; on
				// failure the scan goes on at i + 1. The result is relative: with off 100 and a
				// confirmed header at index 112 it returns 12.
				if (MP3BufferedDecoder.syncHeader(MP3BufferedDecoder.STRICT_SYNC, header, data) != 0)
					return i - off;
			}
			else if (bitrate <= 0 || MP3BufferedDecoder.bitrate(data) == bitrate)
				return i - off;
		}
		return -1;
	}

	/** MPEG-4 audio object type of an MPEG-1/2 layer (Layer-1 32, Layer-2 33, Layer-3 34); 0 for no layer. */
	public static int layerToObjectType(int layer)
	{
		// Example: layer 3 gives 34; 0 or 4 gives 0.
		if (layer >= 1 && layer <= 3)
			return 31 + layer;
		return 0;
	}

	/**
	 * The WAVEFORMATEX description of the frame whose 4 header bytes are given: MPEGLAYER3WAVEFORMAT (0x0055) for
	 * layer III, MPEG1WAVEFORMAT (0x0050) for layers I and II. Null when the bytes are no frame header.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] frame)
	{
		MP3HeaderData data = new MP3HeaderData();
		int headerstring = MP3BufferedDecoder.syncHeader(MP3BufferedDecoder.INITIAL_SYNC, frame, data);
		if (headerstring == 0)
			return null;
		MP3BufferedDecoder.decodeHeader(headerstring, MP3BufferedDecoder.INITIAL_SYNC, data);
		int channels = data.h_mode == Header.SINGLE_CHANNEL ? 1 : 2;
		int frequency = MP3BufferedDecoder.frequency(data);
		int bitrate = MP3BufferedDecoder.bitrate(data);
		// Subtracts the padding slot when the padding bit (bit 9 of the header) is set: 4 bytes in
		// layer I, 1 byte otherwise, so a padded layer III frame size of 418 gives 417.
		int frameSize = MP3BufferedDecoder.framesize(data) - ((headerstring >>> 9) & 1) * (data.h_layer == 1 ? 4 : 1);
		boolean layer3 = data.h_layer == 3;
		byte[] out = new byte[layer3 ? 30 : 40];
		putLE(out, 0, layer3 ? 0x0055 : 0x0050, 2);
		putLE(out, 2, channels, 2);
		putLE(out, 4, frequency, 4);
		// Average bytes per second from bits per second: 128000 gives 16000.
		putLE(out, 8, bitrate / 8, 4);
		putLE(out, 12, layer3 ? 1 : frameSize, 2);   // nBlockAlign
		putLE(out, 14, 0, 2);                         // wBitsPerSample
		putLE(out, 16, out.length - 18, 2);           // cbSize
		if (layer3)
		{
			putLE(out, 18, 1, 2);                     // wID: MPEGLAYER3_ID_MPEG
			putLE(out, 20, 0, 4);                     // fdwFlags: ISO padding
			putLE(out, 24, frameSize, 2);             // nBlockSize
			putLE(out, 26, 1, 2);                     // nFramesPerBlock
			putLE(out, 28, 0, 2);                     // nCodecDelay: not known from the header
		}
		else
		{
			int flags = (headerstring >>> 8) & 1;     // private bit
			flags |= ((headerstring >>> 3) & 1) << 1; // copyright
			flags |= ((headerstring >>> 2) & 1) << 2; // original
			flags |= (((headerstring >>> 16) & 1) ^ 1) << 3; // protected by a CRC
			// Bits 19-20 of the header hold the version; this flag is set only for MPEG-1.
			flags |= (((headerstring >>> 19) & 3) == MP3BufferedDecoder.VERSION_MPEG1 ? 1 : 0) << 4;
			putLE(out, 18, 1 << (data.h_layer - 1), 2);   // fwHeadLayer
			putLE(out, 20, bitrate, 4);                   // dwHeadBitrate
			putLE(out, 24, 1 << data.h_mode, 2);          // fwHeadMode
			putLE(out, 26, 1 << ((headerstring >>> 4) & 3), 2); // fwHeadModeExt
			// The emphasis field 0..3 is stored as 1..4.
			putLE(out, 28, (headerstring & 3) + 1, 2);    // wHeadEmphasis
			putLE(out, 30, flags, 2);                     // fwHeadFlags
			// dwPTSLow, dwPTSHigh stay 0
		}
		return out;
	}

	private static void putLE(byte[] b, int pos, int value, int len)
	{
		// Least significant byte first; bits beyond len bytes are dropped.
		for (int i = 0; i < len; i++)
			b[pos + i] = (byte)(value >>> (8 * i));
	}
}
