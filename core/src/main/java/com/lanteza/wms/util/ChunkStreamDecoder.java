/*
 * Rebuilds whole messages from a byte stream that is cut into chunks, each with a one- or two-byte
 * basic header and an 11, 7, 3 or 0 byte message header. write appends new bytes to any leftover,
 * parses complete chunks while it can and keeps the unparsed tail. Each chunk stream id keeps its
 * own state, so shorter headers reuse the earlier length, type, stream id and timing. When all of
 * a message's bytes are in, onMessage receives it with its absolute timecode.
 */
package com.lanteza.wms.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class ChunkStreamDecoder extends OutputStream
{
	private byte[] pending = new byte[0];
	private int chunkSize = 128;
	private Map<Integer, ChunkState> states = new HashMap<Integer, ChunkState>();

	private static class ChunkState
	{
		long timecode = 0;
		long delta = 0;
		int length = 0;
		int type = 0;
		int streamId = 0;
		boolean extended = false;
		ByteArrayOutputStream message = null;
	}

	// one whole message, with its absolute timecode
	protected abstract void onMessage(int type, long timecode, int streamId, byte[] data);

	public void write(int b)
	{
		write(new byte[] {(byte)b}, 0, 1);
	}

	public synchronized void write(byte[] b, int off, int len)
	{
		// The leftover and the new bytes are joined, so a chunk split across two writes still
		// parses whole.
		byte[] all = new byte[pending.length + len];
		System.arraycopy(pending, 0, all, 0, pending.length);
		System.arraycopy(b, off, all, pending.length, len);
		int pos = 0;
		int used;
		// Parsing stops at the first chunk that isn't fully present; that chunk changes no state,
		// so its bytes are parsed again on the next write.
		while ((used = readChunk(all, pos)) > 0)
			pos += used;
		pending = Arrays.copyOfRange(all, pos, all.length);
	}

	// one chunk at pos: its length, or 0 if it is not all there yet
	private int readChunk(byte[] b, int pos)
	{
		int p = pos;
		if (p >= b.length)
			return 0;
		int format = (b[p] & 0xFF) >> 6;
		// The top two bits give the header format (0 to 3) and the low six bits the chunk stream
		// id. An id of 0 means a second byte follows, which covers ids 64 to 319: bytes 0x00 0x05
		// give 69.
		int csid = b[p++] & 0x3F;
		if (csid == 0)
		{
			if (p >= b.length)
				return 0;
			csid = 64 + (b[p++] & 0xFF);
		}
		ChunkState state = states.computeIfAbsent(csid, k -> new ChunkState());
		int[] headerSizes = {11, 7, 3, 0};
		if (p + headerSizes[format] > b.length)
			return 0;
		// Values are worked on in locals and written back only once the whole chunk is known to be
		// present.
		long timecode = state.timecode;
		long delta = state.delta;
		int length = state.length;
		int type = state.type;
		int streamId = state.streamId;
		boolean extended = state.extended;
		boolean start = (state.message == null);
		if (format < 3)
		{
			long ts = readInt(b, p, 3);
			// A 3-byte field of 0xFFFFFF means the real value follows as 4 extra bytes after the
			// header.
			extended = (ts == 0xFFFFFF);
			if (format < 2)
			{
				length = (int)readInt(b, p + 3, 3);
				type = b[p + 6] & 0xFF;
			}
			if (format == 0)
				streamId = (b[p + 7] & 0xFF) | ((b[p + 8] & 0xFF) << 8) | ((b[p + 9] & 0xFF) << 16) | ((b[p + 10] & 0xFF) << 24);
			p += headerSizes[format];
			if (extended)
			{
				if (p + 4 > b.length)
					return 0;
				ts = readInt(b, p, 4);
				p += 4;
			}
			if (format == 0)
			{
				// Format 0 carries an absolute timestamp, while formats 1 and 2 carry a delta
				// added to the previous timecode: 1000 followed by a delta of 40 gives 1040.
				timecode = ts;
				delta = 0;
			}
			else
			{
				delta = ts;
				timecode += ts;
			}
		}
		else
		{
			// Format 3 reuses the last header. Its extended field is skipped, and the stored delta
			// is added only when a new message starts, so continuation chunks keep the message's
			// timecode.
			if (extended)
			{
				if (p + 4 > b.length)
					return 0;
				p += 4;
			}
			if (start)
				timecode += delta;
		}
		int received = (start ? 0 : state.message.size());
		// A chunk carries at most chunkSize payload bytes: a 300-byte message at size 128 arrives
		// as 128, 128 and 44.
		int size = Math.min(chunkSize, length - received);
		if (p + size > b.length)
			return 0;

		state.timecode = timecode;
		state.delta = delta;
		state.length = length;
		state.type = type;
		state.streamId = streamId;
		state.extended = extended;
		if (start)
			state.message = new ByteArrayOutputStream();
		state.message.write(b, p, size);
		p += size;
		if (state.message.size() >= length)
		{
			byte[] data = state.message.toByteArray();
			// Cleared before onMessage, so the next chunk on this id starts a new message.
			state.message = null;
			// A type 1 message sets the chunk size for all later chunks, read big-endian from its
			// first four bytes.
			if (type == 1)
				chunkSize = (int)readInt(data, 0, 4);
			onMessage(type, timecode, streamId, data);
		}
		// The bytes used are the header plus the payload.
		return p - pos;
	}

	private long readInt(byte[] b, int p, int size)
	{
		long value = 0;
		for (int i = 0; i < size; i++)
			value = (value << 8) | (b[p + i] & 0xFF);
		return value;
	}
}
