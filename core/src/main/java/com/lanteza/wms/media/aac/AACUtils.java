/*
 * Reads and writes AAC configuration. It decodes an AudioSpecificConfig or a 7-byte ADTS header
 * into an AACFrame by reading bits most significant first, writes a 2-byte config back, and wraps
 * a config in a WAVEFORMATEX block. The decoders return null on bad input instead of throwing.
 */
package com.lanteza.wms.media.aac;

public class AACUtils
{
	/**
	 * Indexed by the 4-bit sampling frequency index. There are 13 entries, so indexes 13 and 14
	 * are rejected, and 15 means an explicit 24-bit rate follows.
	 */
	public static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	/**
	 * Decodes the AudioSpecificConfig at offset; null when it is too short or names no known rate.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
	{
		if (data == null || data.length < offset + 2)
			return null;

		int pos = offset * 8;
		AACFrame frame = new AACFrame();
		try
		{
			// For the bytes 12 10: the bits 00010 give type 2, then 0100 gives index 4 (44100),
			// 0010 gives 2 channels, and the next bit 0 keeps 1024 samples.
			int aot = bits(data, pos, 5);
			pos += 5;
			// Type 31 is an escape: the real type is 32 plus the next 6 bits.
			if (aot == 31)
			{
				aot = 32 + bits(data, pos, 6);
				pos += 6;
			}
			int rateIndex = bits(data, pos, 4);
			pos += 4;
			int rate = 0;
			if (rateIndex == 15)
			{
				rate = bits(data, pos, 24);
				pos += 24;
			}
			else if (rateIndex < SAMPLE_RATES.length)
				rate = SAMPLE_RATES[rateIndex];
			else
				return null;
			frame.channels = bits(data, pos, 4);
			pos += 4;

			int coreType = aot;
			if (aot == 5 || aot == 29)
			{
				// explicit SBR/PS: extension rate, then the core object type
				int extIndex = bits(data, pos, 4);
				// The extension rate takes 4 bits of index, plus 24 more bits when that index is
				// 15.
				pos += extIndex == 15 ? 28 : 4;
				coreType = bits(data, pos, 5);
				pos += 5;
			}
			// For these core types the next bit is frameLengthFlag. The bounds check stops a short
			// config from throwing there; without the flag, the count stays 1024.
			if (coreType == 1 || coreType == 2 || coreType == 3 || coreType == 4 || coreType == 6 || coreType == 7)
			{
				// GASpecificConfig: frameLengthFlag
				if (pos < data.length * 8 && bits(data, pos, 1) == 1)
					frame.sampleCount = 960;
			}

			frame.profileObjectType = aot;
			frame.sampleRateIndex = rateIndex;
			frame.sampleRate = rate;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// Any read past the end of the array, such as an explicit rate in a 2-byte config,
			// ends here with null.
			return null;
		}
		return frame;
	}

	/**
	 * Decodes the ADTS header at offset; null when no ADTS sync word is there.
	 */
	public static AACFrame decodeFrame(byte[] data, int offset)
	{
		if (data == null || data.length < offset + 7)
			return null;
		// Requires the 12-bit sync word; the 0xF6 mask also requires the two layer bits to be
		// zero, while the version and protection bits may take any value.
		if ((data[offset] & 0xFF) != 0xFF || (data[offset + 1] & 0xF6) != 0xF0)
			return null;

		int pos = offset * 8;
		boolean protectionAbsent = bits(data, pos + 15, 1) == 1;
		int rateIndex = bits(data, pos + 18, 4);
		if (rateIndex >= SAMPLE_RATES.length)
			return null;

		AACFrame frame = new AACFrame();
		// The 2-bit ADTS profile field holds the object type minus one.
		frame.profileObjectType = bits(data, pos + 16, 2) + 1;
		frame.sampleRateIndex = rateIndex;
		frame.sampleRate = SAMPLE_RATES[rateIndex];
		frame.channels = bits(data, pos + 23, 3);
		// The 13-bit length counts the whole frame, header included.
		frame.size = bits(data, pos + 30, 13);
		frame.headerSize = protectionAbsent ? 7 : 9;
		// One to four raw data blocks, each of 1024 samples.
		frame.sampleCount = 1024 * (bits(data, pos + 54, 2) + 1);
		return frame;
	}

	/**
	 * Writes the 2-byte AudioSpecificConfig of frame at offset.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] data, int offset)
	{
		// A rate found in the table overrides the stored index; a rate not in the table keeps
		// sampleRateIndex.
		int rateIndex = frame.sampleRateIndex;
		for (int i = 0; i < SAMPLE_RATES.length; i++)
		{
			if (SAMPLE_RATES[i] == frame.sampleRate)
				rateIndex = i;
		}
		// Packs 5 bits of type, 4 of rate index, 4 of channels and the frameLengthFlag bit. Type 2
		// at 44100 in stereo with 1024 samples gives 0x1210, written as the bytes 12 10.
		int value = ((frame.profileObjectType & 0x1F) << 11) | ((rateIndex & 0x0F) << 7) | ((frame.channels & 0x0F) << 3) | (frame.sampleCount == 960 ? 0x04 : 0);
		data[offset] = (byte)((value >> 8) & 0xFF);
		data[offset + 1] = (byte)(value & 0xFF);
	}

	/**
	 * The WAVEFORMATEX description (little endian) of the AudioSpecificConfig at offset (len bytes): format tag 0x00FF
	 * (raw AAC), channels, rate, 16 bits per sample, then the config itself as the extra bytes. Null when it doesn't decode.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] data, int offset, int len)
	{
		AACFrame frame = decodeAACCodecConfig(data, offset);
		if (frame == null)
			return null;
		// For stereo at 44100, blockAlign is 4 and the average byte rate is 176400.
		int blockAlign = frame.getChannels() * 2;
		byte[] out = new byte[18 + len];
		// Each row holds a byte offset, a value and a byte count; the loop writes each value low
		// byte first.
		int[][] fields = {{0, 0x00FF, 2}, {2, frame.getChannels(), 2}, {4, frame.getSampleRate(), 4}, {8, frame.getSampleRate() * blockAlign, 4},
			{12, blockAlign, 2}, {14, 16, 2}, {16, len, 2}};
		for (int[] field : fields)
		{
			for (int i = 0; i < field[2]; i++)
				out[field[0] + i] = (byte)(field[1] >> (8 * i));
		}
		// The config follows the 18-byte header, so len bytes must exist from offset.
		System.arraycopy(data, offset, out, 18, len);
		return out;
	}

	public static String profileObjectTypeToString(int objectType)
	{
		switch (objectType)
		{
			case 1: return "Main";
			case 2: return "LC";
			case 3: return "SSR";
			case 4: return "LTP";
			case 5: return "HE";
			case 29: return "HEv2";
			// Unknown object types print as their number.
			default: return "" + objectType;
		}
	}

	private static int bits(byte[] data, int bitPos, int n)
	{
		int v = 0;
		// Bit positions count from the top bit of each byte.
		for (int i = 0; i < n; i++, bitPos++)
			v = (v << 1) | ((data[bitPos >> 3] >> (7 - (bitPos & 7))) & 1);
		return v;
	}
}
