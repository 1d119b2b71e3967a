/*
 * Describes one MP3 frame header to callers. Sample rate, bitrate, samples per frame, mode and
 * layer are computed from its MP3HeaderData through MP3BufferedDecoder. For the first frame only,
 * Bitstream also calls parseVBRTag to record the VBR flag and the total frame count the tag
 * carries. max_number_of_frames uses that count when present and otherwise estimates from the
 * stream size.
 */
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public final class Header
{
	public static final int STEREO = 0;
	public static final int JOINT_STEREO = 1;
	public static final int DUAL_CHANNEL = 2;
	public static final int SINGLE_CHANNEL = 3;

	private final MP3HeaderData data;
	/**
	 * A copy, since Bitstream reuses its header buffer for the next frame.
	 */
	private final byte[] headerBytes = new byte[4];
	private boolean vbr = false;
	private int vbrFrames = 0;

	Header(MP3HeaderData data, byte[] headerBytes)
	{
		this.data = data;
		System.arraycopy(headerBytes, 0, this.headerBytes, 0, 4);
	}

	/**
	 * Looks for a Xing/Info tag (after the side information) or a VBRI tag (32 bytes after the header) in the
	 * frame bytes that follow the header, and takes the frame count it carries.
	 */
	void parseVBRTag(byte[] frame, int size)
	{
		if (data.h_layer != 3)
			return;
		int sideInfo;
		if (data.h_version == MP3BufferedDecoder.VERSION_MPEG1)
			sideInfo = data.h_mode == SINGLE_CHANNEL ? 17 : 32;
		else
			sideInfo = data.h_mode == SINGLE_CHANNEL ? 9 : 17;
		// A CRC (protection bit 0) adds 2 bytes. Example: MPEG-1 joint stereo without CRC looks
		// for the tag at 32.
		int pos = sideInfo + (data.h_protection_bit == 0 ? 2 : 0);
		if (matches(frame, size, pos, "Xing") || matches(frame, size, pos, "Info"))
		{
			// An "Info" tag uses the same layout in a constant-bitrate file, so vbr stays false
			// but its frame count is still read.
			vbr = frame[pos] == 'X';
			// Bit 0 of the flags word says a frame count follows at pos + 8; pos + 12 <= size
			// makes sure all its bytes are present.
			if (pos + 12 <= size && (readInt(frame, pos + 4) & 1) != 0)
				vbrFrames = readInt(frame, pos + 8);
		}
		else if (matches(frame, size, 32, "VBRI") && 32 + 18 <= size)
		{
			vbr = true;
			// The VBRI frame count sits 14 bytes into the tag; 32 + 18 <= size makes sure all four
			// of its bytes are present.
			vbrFrames = readInt(frame, 32 + 14);
		}
	}

	private static boolean matches(byte[] frame, int size, int pos, String tag)
	{
		if (pos + 4 > size)
			return false;
		for (int i = 0; i < 4; i++)
		{
			if (frame[pos + i] != tag.charAt(i))
				return false;
		}
		return true;
	}

	private static int readInt(byte[] b, int pos)
	{
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
	}

	/** Sample rate in Hz. */
	public int frequency()
	{
		return MP3BufferedDecoder.frequency(data);
	}

	/** Bitrate of this frame in bit/s. */
	public int bitrate()
	{
		return MP3BufferedDecoder.bitrate(data);
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(data);
	}

	public boolean vbr()
	{
		return vbr;
	}

	/** Frames in a stream of streamSize bytes: the VBR tag's count, else the size over the average frame length. */
	public int max_number_of_frames(int streamSize)
	{
		if (vbrFrames > 0)
			return vbrFrames;
		// Bytes per frame from bitrate and sample rate. Example: 1152 samples at 128000 bit/s and
		// 44100 Hz gives about 417.96 bytes, so a streamSize of 417960 gives 1000 frames.
		double averageFrameSize = (double)samples_per_frame() * bitrate() / (8.0 * frequency());
		return (int)(streamSize / averageFrameSize);
	}

	public int mode()
	{
		return data.h_mode;
	}

	public int layer()
	{
		return data.h_layer;
	}

	/** Copies the 4 header bytes of the frame into syncHeader. */
	public void getSyncHeader(byte[] syncHeader)
	{
		System.arraycopy(headerBytes, 0, syncHeader, 0, 4);
	}
}
