/*
 * Writes media messages to an output stream as RTMP-style chunks. packetOutput turns a packet's
 * absolute timecode into a full or delta timecode, using the chunk stream's state kept in the
 * AMFObj. directOutput records the new state in the AMFObj and picks the header format.
 * writeMessage lays out the headers and cuts the payload into chunkSize pieces. The same AMFObj
 * must be passed for a chunk stream on every call, since its source, new flag and last timecode
 * decide the next header; each method returns the bytes written, and directOutput turns a write
 * error into 0.
 */
package com.lanteza.wms.util;

import java.io.IOException;
import java.io.OutputStream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class StreamUtils
{
	public static final int CHUNKSTREAM_CONTROL = 2;

	// hdr: [0] message type, [1] length, [2] timecode (absolute when absTimecode, else the delta to the last message); data null = zero length
	public static int directOutput(byte[] data, int[] hdr, boolean absTimecode, int src, OutputStream out, AMFObj amfObj, byte[] workBuf, int chunkSize)
	{
		int len = (data == null ? 0 : hdr[1]);
		long timecode = hdr[2] & 0xffffffffL;
		// A delta header (format 1) carries no stream id, so it is used only when this chunk
		// stream last carried the same source and was used before.
		boolean fullHeader = absTimecode || amfObj.isNew() || amfObj.getSrc() != src;

		// State is updated before the write, so a failed write still leaves the chunk stream
		// marked as used by this source.
		amfObj.setNew(false);
		amfObj.setSrc(src);
		amfObj.setSize(len);
		amfObj.setType(hdr[0]);
		amfObj.setTimecode(timecode);
		try
		{
			// Format 0 is the full header with stream id; format 1 omits it and takes the timecode
			// as a delta.
			return writeMessage(out, amfObj.getId(), fullHeader ? 0 : 1, timecode, hdr[0], src, data, 0, len, chunkSize);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("directOutput: " + e.toString());
			return 0;
		}
	}

	// one packet of a live stream at the given (absolute) timecode: a full header on a new chunk stream or when
	// the timecode goes back, else the delta to the chunk stream's last one; referenceWrite (the payload may be
	// handed on uncopied) changes nothing when writing to a stream
	public static int packetOutput(OutputStream out, com.lanteza.wms.stream.IMediaStream stream, com.lanteza.wms.amf.AMFPacket packet, long timecode, AMFObj amfObj, byte[] workBuf, int chunkSize, boolean referenceWrite)
	{
		// Example: last absolute timecode 1000, packet at 1040 on the same source gives a delta of
		// 40; a packet at 900 goes back in time and is sent with an absolute 900.
		boolean absTimecode = amfObj.isNew() || amfObj.getSrc() != stream.getSrc() || timecode < amfObj.getAbsTimecode();
		int[] hdr = new int[] {packet.getType(), packet.getSize(), (int)(absTimecode ? timecode : timecode - amfObj.getAbsTimecode()), 0, 0};
		// Stored after the delta is taken, so the next packet's delta is measured from this one.
		amfObj.setAbsTimecodeLong(timecode);
		return directOutput(packet.getData(), hdr, absTimecode, stream.getSrc(), out, amfObj, workBuf, chunkSize);
	}

	// one message: a type 0 (full) or type 1 (no stream id, timecode delta) header, then type 3 continuation chunks
	public static int writeMessage(OutputStream out, int chunkStreamId, int format, long timecode, int type, int src, byte[] data, int offset, int len, int chunkSize) throws IOException
	{
		byte[] header = new byte[18];
		// Timecodes of 0xFFFFFF and up don't fit 3 bytes: the field holds 0xFFFFFF and the full
		// value follows as 4 extra bytes, repeated on every continuation chunk.
		boolean extended = timecode >= 0xFFFFFF;
		int n = basicHeader(header, format, chunkStreamId);
		putInt(header, n, 3, extended ? 0xFFFFFF : timecode);
		putInt(header, n + 3, 3, len);
		header[n + 6] = (byte)type;
		n += 7;
		if (format == 0)
		{
			// The stream id is written low byte first, unlike the big-endian fields around it.
			for (int i = 0; i < 4; i++)
				header[n + i] = (byte)((src >> (8 * i)) & 0xFF);
			n += 4;
		}
		if (extended)
		{
			putInt(header, n, 4, timecode);
			n += 4;
		}
		out.write(header, 0, n);
		int total = n;

		int written = 0;
		// A do-while, so a zero-length message still writes its header once and returns that
		// header's size.
		do
		{
			if (written > 0)
			{
				int c = basicHeader(header, 3, chunkStreamId);
				if (extended)
				{
					putInt(header, c, 4, timecode);
					c += 4;
				}
				out.write(header, 0, c);
				total += c;
			}
			// Example: len 300, chunkSize 128 gives pieces of 128, 128 and 44, with a 1-byte
			// continuation header before each of the last two when the chunk stream id is below
			// 64.
			int size = Math.min(chunkSize, len - written);
			if (size > 0)
				out.write(data, offset + written, size);
			written += size;
			total += size;
		}
		while (written < len);
		return total;
	}

	private static int basicHeader(byte[] header, int format, int chunkStreamId)
	{
		// Ids below 64 fit the low 6 bits of the first byte; larger ids leave those bits 0 and put
		// id - 64 in a second byte.
		if (chunkStreamId < 64)
		{
			header[0] = (byte)((format << 6) | chunkStreamId);
			return 1;
		}
		header[0] = (byte)(format << 6);
		header[1] = (byte)(chunkStreamId - 64);
		return 2;
	}

	private static void putInt(byte[] buf, int offset, int size, long value)
	{
		// Big-endian: the most significant of the size bytes comes first.
		for (int i = 0; i < size; i++)
			buf[offset + i] = (byte)((value >> (8 * (size - 1 - i))) & 0xFF);
	}
}
