/*
 * Parses the body of an ID3v2.2, 2.3 or 2.4 tag into frames kept in tag order. The constructor
 * undoes tag-wide unsynchronisation for versions before 2.4 and skips any extended header. It then
 * reads frame headers until it meets padding, too few bytes for a header, or a size running past
 * the data. frameContent drops per-frame extra header bytes, undoes 2.4 unsynchronisation
 * (tag-wide or per frame) and inflates compressed frames. A frame whose content comes back null is
 * left out.
 */
package org.farng.mp3.id3;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class AbstractID3v2
{
	private final List<AbstractID3v2Frame> frames = new ArrayList<AbstractID3v2Frame>();

	/** data: the tag after its 10-byte header; flags: the tag header flags. */
	public AbstractID3v2(int version, int flags, byte[] data)
	{
		boolean unsync = (flags & 0x80) != 0;
		if (unsync && version < 4)
			data = unsynchronize(data, 0, data.length);
		int pos = 0;
		if ((flags & 0x40) != 0)
		{
			if (version == 2)
				return; // compressed tag: ID3v2.2 defines no compression scheme
			// The 2.3 extended header size leaves out its own 4 size bytes, hence the added 4. In
			// 2.4 the size is synchsafe and counts those bytes.
			pos = version == 3 ? 4 + readInt(data, 0, 8) : readInt(data, 0, 7);
		}
		int idLength = version == 2 ? 3 : 4;
		int headerLength = version == 2 ? 6 : 10;
		// A zero byte where an identifier should begin is padding and ends the walk.
		while (pos + headerLength <= data.length && data[pos] != 0)
		{
			String id = new String(data, pos, idLength, StandardCharsets.ISO_8859_1);
			int size;
			int frameFlags = 0;
			if (version == 2)
				size = ((data[pos + 3] & 0xFF) << 16) | ((data[pos + 4] & 0xFF) << 8) | (data[pos + 5] & 0xFF);
			else
			{
				size = readInt(data, pos + 4, version == 3 ? 8 : 7);
				frameFlags = ((data[pos + 8] & 0xFF) << 8) | (data[pos + 9] & 0xFF);
			}
			pos += headerLength;
			// A negative size (a 2.3 size with its top bit set) or one running past the data stops
			// the walk, and frames read so far are kept.
			if (size < 0 || pos + size > data.length)
				break;
			byte[] content = frameContent(version, unsync, frameFlags, data, pos, size);
			pos += size;
			if (content != null)
				frames.add(new AbstractID3v2Frame(id, content));
		}
	}

	/** The frame's content after its extra header bytes, decoded; null for an encrypted frame. */
	private static byte[] frameContent(int version, boolean tagUnsync, int flags, byte[] data, int pos, int size)
	{
		int end = pos + size;
		boolean compressed;
		if (version == 3)
		{
			compressed = (flags & 0x0080) != 0;
			if ((flags & 0x0040) != 0)
				return null;
			// A compressed 2.3 frame carries a 4-byte decompressed size, and a grouped one a group
			// byte, before its data. In 2.4 the group byte and a 4-byte data length indicator come
			// first.
			pos += (compressed ? 4 : 0) + ((flags & 0x0020) != 0 ? 1 : 0);
		}
		else if (version == 4)
		{
			compressed = (flags & 0x0008) != 0;
			if ((flags & 0x0004) != 0)
				return null;
			pos += ((flags & 0x0040) != 0 ? 1 : 0) + ((flags & 0x0001) != 0 ? 4 : 0);
		}
		else
			return Arrays.copyOfRange(data, pos, end);
		if (pos > end)
			return null;
		byte[] content = version == 4 && (tagUnsync || (flags & 0x0002) != 0) ? unsynchronize(data, pos, end) : Arrays.copyOfRange(data, pos, end);
		return compressed ? inflate(content) : content;
	}

	private static byte[] inflate(byte[] content)
	{
		Inflater inflater = new Inflater();
		inflater.setInput(content);
		ByteArrayOutputStream out = new ByteArrayOutputStream(content.length * 4);
		byte[] buf = new byte[4096];
		try
		{
			while (!inflater.finished())
			{
				int n = inflater.inflate(buf);
				// Breaking when nothing comes out and input or a dictionary is needed keeps a
				// truncated stream from looping forever. Its partial output is returned, while
				// corrupt data gives null.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					break;
				out.write(buf, 0, n);
			}
		}
		catch (DataFormatException e)
		{
			return null;
		}
		finally
		{
			inflater.end();
		}
		return out.toByteArray();
	}

	/** Undoes unsynchronisation: drops each 0x00 that follows an 0xFF. */
	private static byte[] unsynchronize(byte[] data, int start, int end)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(end - start);
		for (int i = start; i < end; i++)
		{
			out.write(data[i]);
			if ((data[i] & 0xFF) == 0xFF && i + 1 < end && data[i + 1] == 0)
				i++;
		}
		return out.toByteArray();
	}

	/** A 4-byte big-endian integer of 8 bits a byte, or a synchsafe one of 7 bits a byte. */
	private static int readInt(byte[] b, int pos, int bitsPerByte)
	{
		// With 7 bits a byte each top bit is dropped, so 00 00 01 7F gives 128 + 127 = 255. With 8
		// bits the same bytes read as 383.
		int mask = (1 << bitsPerByte) - 1;
		int value = 0;
		for (int i = 0; i < 4; i++)
			value = (value << bitsPerByte) | (b[pos + i] & mask);
		return value;
	}

	/** The frames, as AbstractID3v2Frame objects. */
	public Iterator iterator()
	{
		return frames.iterator();
	}
}
