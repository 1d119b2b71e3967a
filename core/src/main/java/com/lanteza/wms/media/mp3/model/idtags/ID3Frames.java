/*
 * Collects ID3v2 frames, at most one per frame id, and writes them as a tag. getSize predicts the
 * tag length with its header but without padding; serialize builds the tag from each frame's own
 * serialize.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ID3Frames
{
	private final List<ID3V2Frame> frames = new ArrayList<ID3V2Frame>();

	/** Adds the frame, replacing a frame with the same id. */
	public void putFrame(ID3V2Frame frame)
	{
		for (int i = 0; i < frames.size(); i++)
		{
			// Replacing keeps the old frame's position, so the frame order is the order in which
			// each id first arrived.
			if (frames.get(i).getFrameId().equals(frame.getFrameId()))
			{
				frames.set(i, frame);
				return;
			}
		}
		frames.add(frame);
	}

	public boolean isEmpty()
	{
		return frames.isEmpty();
	}

	/** Bytes of the ID3v2.4 tag these frames make, tag header included; 0 when there are no frames. */
	public int getSize()
	{
		if (frames.isEmpty())
			return 0;
		// Counts the 10-byte tag header; padding passed to serialize is not included.
		int size = 10;
		for (ID3V2Frame frame : frames)
			size += frame.getSize();
		return size;
	}

	/**
	 * The frames as an ID3v2 tag: with its 10-byte tag header when includeHeader, as version 2.4 (synchsafe frame
	 * sizes) when version4 else 2.3, followed by padding zero bytes.
	 */
	public byte[] serialize(boolean includeHeader, boolean version4, int padding)
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (ID3V2Frame frame : frames)
		{
			byte[] b = frame.serialize(version4);
			body.write(b, 0, b.length);
		}
		for (int i = 0; i < padding; i++)
			body.write(0);
		if (!includeHeader)
			return body.toByteArray();
		// Header bytes 4 (revision) and 5 (flags) stay zero from the new array.
		byte[] out = new byte[10 + body.size()];
		out[0] = 'I';
		out[1] = 'D';
		out[2] = '3';
		out[3] = (byte)(version4 ? 4 : 3);
		// The tag size is synchsafe in both versions and counts frames plus padding, not the 10
		// header bytes.
		putSize(out, 6, body.size(), true);
		System.arraycopy(body.toByteArray(), 0, out, 10, body.size());
		return out;
	}

	/** Writes a 4-byte big-endian size, as a synchsafe integer (7 bits a byte) when synchsafe. */
	static void putSize(byte[] b, int pos, int size, boolean synchsafe)
	{
		int shift = synchsafe ? 7 : 8;
		int mask = synchsafe ? 0x7F : 0xFF;
		// Example: 300 gives 00 00 02 2C synchsafe and 00 00 01 2C plain; synchsafe keeps only the
		// low 28 bits.
		for (int i = 0; i < 4; i++)
			b[pos + i] = (byte)((size >>> (shift * (3 - i))) & mask);
	}
}
