/*
 * Byte-layout helpers: the length of a null-terminated string, and the FLV tag built from a packet
 * holder.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	// the bytes of a null-terminated string in a bootstrap box
	public static int getABSTStringLength(String str)
	{
		// A null string still counts 1 byte for its terminator. The byte count uses the platform
		// default charset.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	// one FLV tag: 11-byte tag header (type, size, timecode with its upper byte last, stream id 0), the packet data, back-pointer 11+size
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		// A holder without a packet gives null instead of a tag.
		if (packet == null)
			return null;
		int size = packet.getSize();
		long timecode = holder.getTimecode();
		// Example: a 100-byte packet gives a 115-byte block. The 11 header bytes come first, the
		// data fills bytes 11 to 110, and the back-pointer 111 fills the last 4 bytes.
		byte[] block = new byte[11 + size + 4];
		block[0] = (byte)holder.getType();
		block[1] = (byte)(size >> 16);
		block[2] = (byte)(size >> 8);
		block[3] = (byte)size;
		block[4] = (byte)(timecode >> 16);
		block[5] = (byte)(timecode >> 8);
		block[6] = (byte)timecode;
		block[7] = (byte)(timecode >> 24);
		if (size > 0)
			System.arraycopy(packet.getData(), 0, block, 11, size);
		int backPointer = 11 + size;
		block[11 + size] = (byte)(backPointer >> 24);
		block[12 + size] = (byte)(backPointer >> 16);
		block[13 + size] = (byte)(backPointer >> 8);
		block[14 + size] = (byte)backPointer;
		return block;
	}
}
