/*
 * Base for ID3v2 frames: subclasses supply a frame id and a body, and serialize adds the 10-byte
 * frame header.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class ID3V2Frame
{
	public abstract String getFrameId();

	protected abstract byte[] serializeBody();

	/** Bytes of the frame, header included. */
	public int getSize()
	{
		// Serializes the whole body just to measure it, so this costs as much as serialize.
		return 10 + serializeBody().length;
	}

	/** The frame with its header; version4 writes the size as a synchsafe integer (ID3v2.4), else plainly (ID3v2.3). */
	public byte[] serialize(boolean version4)
	{
		byte[] body = serializeBody();
		byte[] out = new byte[10 + body.length];
		// Only the first four id bytes are copied, and an id shorter than four characters makes
		// arraycopy throw. Header bytes 8-9 (frame flags) stay zero.
		byte[] id = getFrameId().getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(id, 0, out, 0, 4);
		ID3Frames.putSize(out, 4, body.length, version4);
		System.arraycopy(body, 0, out, 10, body.length);
		return out;
	}

	/** Charset of an ID3v2 text encoding byte: 0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8. */
	public static Charset textCharset(int textEncoding)
	{
		switch (textEncoding)
		{
			case 1:
				// Java's UTF-16 encoder writes a byte-order mark before the text.
				return StandardCharsets.UTF_16;
			case 2:
				return StandardCharsets.UTF_16BE;
			case 3:
				return StandardCharsets.UTF_8;
			// Any other value, out-of-range ones included, falls back to ISO-8859-1.
			default:
				return StandardCharsets.ISO_8859_1;
		}
	}

	/** Writes text in the given encoding followed by its terminator (two zero bytes for UTF-16). */
	protected static void writeText(ByteArrayOutputStream out, String text, int textEncoding)
	{
		byte[] b = text.getBytes(textCharset(textEncoding));
		out.write(b, 0, b.length);
		out.write(0);
		// The UTF-16 forms need a two-byte zero terminator; ISO-8859-1 and UTF-8 use one.
		if (textEncoding == 1 || textEncoding == 2)
			out.write(0);
	}
}
