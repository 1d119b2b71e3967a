/*
 * Parses and checks 4-byte MPEG audio frame headers and derives frame properties from them.
 * syncHeader accepts or rejects a header, decodeHeader unpacks its bit fields into an
 * MP3HeaderData, and the remaining methods compute sample rate, bitrate, samples per frame and
 * frame size from those fields. The sync state lives in the caller's MP3HeaderData: decoding in
 * INITIAL_SYNC mode stores the bits that a later STRICT_SYNC check compares against.
 */
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	public static final byte INITIAL_SYNC = 0;
	public static final byte STRICT_SYNC = 1;

	public static final int VERSION_MPEG25 = 0;
	/**
	 * Values of the 2 version bits; 1 is reserved and rejected by isValidHeader.
	 */
	public static final int VERSION_MPEG2 = 2;
	public static final int VERSION_MPEG1 = 3;

	// bitrates in kbit/s: [MPEG-1 ? 0 : 1][layer - 1][index]
	private static final int[][][] BITRATES = {
		{
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
		},
		{
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
		}
	};

	/**
	 * Indexed by the sample rate field; frequency halves these for MPEG-2 and quarters them for
	 * MPEG-2.5.
	 */
	private static final int[] FREQUENCIES_MPEG1 = {44100, 48000, 32000};

	private static final int SYNC_MASK = 0xFFFE0C00; // sync, version, layer and sample rate bits

	/**
	 * Checks the first 4 bytes of frame for a usable frame header; returns the 32-bit header, or 0 when there is none.
	 * In STRICT_SYNC mode the header must also match the one last decoded in INITIAL_SYNC mode into data.
	 */
	public static int syncHeader(byte syncmode, byte[] frame, MP3HeaderData data)
	{
		if (frame == null || frame.length < 4)
			return 0;
		// Big-endian, so frame[0] holds the top bits, where the sync bits sit.
		int headerstring = ((frame[0] & 0xFF) << 24) | ((frame[1] & 0xFF) << 16) | ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
		if (!isValidHeader(headerstring))
			return 0;
		// A zero h_syncword, with nothing decoded yet, lets any valid header pass even in strict
		// mode.
		if (syncmode == STRICT_SYNC && data.h_syncword != 0 && (headerstring & SYNC_MASK) != data.h_syncword)
			return 0;
		return headerstring;
	}

	public static boolean isValidHeader(int headerstring)
	{
		// The top 11 bits must all be set.
		if ((headerstring >>> 21) != 0x7FF)
			return false;
		int version = (headerstring >>> 19) & 3;
		int layerBits = (headerstring >>> 17) & 3;
		int bitrateIndex = (headerstring >>> 12) & 0xF;
		int frequencyIndex = (headerstring >>> 10) & 3;
		int emphasis = headerstring & 3;
		// reserved version, layer, sample rate and emphasis; free format (0) and bad (15) bitrate
		return version != 1 && layerBits != 0 && bitrateIndex != 0 && bitrateIndex != 15 && frequencyIndex != 3 && emphasis != 2;
	}

	/**
	 * Decodes the fields of headerstring into data. In INITIAL_SYNC mode the header becomes the one strict syncs must match.
	 */
	public static void decodeHeader(int headerstring, int syncmode, MP3HeaderData data)
	{
		data.h_version = (headerstring >>> 19) & 3;
		// Layer bits 3, 2 and 1 stand for layers 1, 2 and 3, hence 4 minus the bits; 0 is rejected
		// by isValidHeader.
		data.h_layer = 4 - ((headerstring >>> 17) & 3);
		data.h_protection_bit = (headerstring >>> 16) & 1;
		data.h_bitrate_index = (headerstring >>> 12) & 0xF;
		data.h_sample_frequency = (headerstring >>> 10) & 3;
		data.h_padding_bit = (headerstring >>> 9) & 1;
		data.h_mode = (headerstring >>> 6) & 3;
		if (syncmode == INITIAL_SYNC)
			data.h_syncword = headerstring & SYNC_MASK;
	}

	public static int frequency(MP3HeaderData data)
	{
		// Expects a sample rate index of 0 to 2, which isValidHeader guarantees for headers it
		// accepted.
		int frequency = FREQUENCIES_MPEG1[data.h_sample_frequency];
		if (data.h_version == VERSION_MPEG2)
			return frequency / 2;
		if (data.h_version == VERSION_MPEG25)
			return frequency / 4;
		return frequency;
	}

	public static int samples_per_frame(MP3HeaderData data)
	{
		if (data.h_layer == 1)
			return 384;
		if (data.h_layer == 3 && data.h_version != VERSION_MPEG1)
			return 576;
		return 1152;
	}

	/** Bitrate in bit/s. */
	public static int bitrate(MP3HeaderData data)
	{
		// The first index picks the MPEG-1 rows or the rows shared by MPEG-2 and 2.5;
		// isValidHeader lets only indexes 1 to 14 through.
		return BITRATES[data.h_version == VERSION_MPEG1 ? 0 : 1][data.h_layer - 1][data.h_bitrate_index] * 1000;
	}

	/** Length in bytes of the whole frame, its 4 header bytes included. */
	public static int framesize(MP3HeaderData data)
	{
		int bitrate = bitrate(data);
		int frequency = frequency(data);
		if (data.h_layer == 1)
			return (12 * bitrate / frequency + data.h_padding_bit) * 4;
		// Integer division truncates. Example: MPEG-2 layer 3 at 64000 bit/s and 22050 Hz with
		// padding gives 72 * 64000 / 22050 + 1 = 208 + 1 = 209.
		return samples_per_frame(data) / 8 * bitrate / frequency + data.h_padding_bit;
	}
}
