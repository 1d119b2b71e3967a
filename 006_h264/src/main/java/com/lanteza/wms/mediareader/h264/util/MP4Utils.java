/*
 * Parses an esds payload far enough to pull out the decoder specific info, walking the MPEG-4
 * descriptor chain: ES descriptor, then decoder config, then decoder specific info. Each
 * descriptor is a tag byte followed by a variable length. An unexpected tag ends the walk and
 * returns the ESDSData as built so far.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	private static final int TAG_ES_DESCRIPTOR = 0x03;
	private static final int TAG_DECODER_CONFIG = 0x04;
	private static final int TAG_DECODER_SPECIFIC_INFO = 0x05;

	/**
	 * Reads the body of an esds box at the reader's position (version/flags, then the ES descriptor) and
	 * returns its decoder specific info.
	 */
	public static ESDSData readESDSData(IRandomAccessReader reader)
		throws Exception
	{
		ESDSData esds = new ESDSData();
		byte[] b = new byte[4];
		// Skips the box's version and flags.
		reader.read(b, 0, 4);

		if (readByte(reader) != TAG_ES_DESCRIPTOR)
			return esds;
		readLength(reader);
		// Skips the 2-byte ES id; the flag bits that follow say which optional fields are present.
		reader.read(b, 0, 2);
		int flags = readByte(reader);
		if ((flags & 0x80) != 0)
			reader.read(b, 0, 2);
		if ((flags & 0x40) != 0)
			reader.seek(reader.getFilePointer() + readByte(reader));
		if ((flags & 0x20) != 0)
			reader.read(b, 0, 2);

		if (readByte(reader) != TAG_DECODER_CONFIG)
			return esds;
		int configLen = readLength(reader);
		long configEnd = reader.getFilePointer() + configLen;
		// objectTypeIndication, streamType, bufferSizeDB, maxBitrate, avgBitrate
		reader.seek(reader.getFilePointer() + 13);

		// The specific info is read only if the decoder config has room left for it; on a short
		// read specData stays unset.
		if (reader.getFilePointer() < configEnd && readByte(reader) == TAG_DECODER_SPECIFIC_INFO)
		{
			int len = readLength(reader);
			byte[] specData = new byte[len];
			if (reader.read(specData, 0, len) == len)
				esds.specData = specData;
		}
		return esds;
	}

	private static int readByte(IRandomAccessReader reader)
		throws Exception
	{
		byte[] b = new byte[1];
		// Returns -1 at the end of the data, which matches no tag.
		if (reader.read(b, 0, 1) != 1)
			return -1;
		return b[0] & 0xFF;
	}

	private static int readLength(IRandomAccessReader reader)
		throws Exception
	{
		int len = 0;
		for (int i = 0; i < 4; i++)
		{
			int b = readByte(reader);
			// Seven bits come from each byte, and a set high bit means another byte follows, up to
			// four bytes: 0x81 0x10 gives 1 * 128 + 16 = 144.
			len = (len << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				break;
		}
		return len;
	}
}
