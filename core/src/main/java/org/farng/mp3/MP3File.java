/*
 * Finds the two ID3 tags of an audio file through a random-access reader: an ID3v2 tag announced
 * by a 10-byte header at offset 0, and a 128-byte ID3v1 block at the very end. Each tag object is
 * built only when its marker matches and all its bytes could be read. Otherwise the getter returns
 * null and the has-method returns false.
 */
package org.farng.mp3;

import java.io.IOException;

import com.lanteza.io.IRandomAccessReader;

import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2;

public class MP3File
{
	private AbstractID3v2 id3v2Tag = null;
	private AbstractID3v1 id3v1Tag = null;

	/** Reads both tags; the reader is only read (writeable has no effect on it). */
	public MP3File(IRandomAccessReader reader, boolean writeable) throws IOException
	{
		byte[] header = new byte[10];
		reader.seek(0);
		if (readFully(reader, header) && header[0] == 'I' && header[1] == 'D' && header[2] == '3' && header[3] >= 2 && header[3] <= 4)
		{
			// The tag size is synchsafe, made of four 7-bit groups: header bytes 0, 0, 2, 1 give 2
			// × 128 + 1 = 257 bytes to read after the header.
			int size = ((header[6] & 0x7F) << 21) | ((header[7] & 0x7F) << 14) | ((header[8] & 0x7F) << 7) | (header[9] & 0x7F);
			byte[] data = new byte[size];
			if (readFully(reader, data))
				id3v2Tag = new AbstractID3v2(header[3], header[5] & 0xFF, data);
		}
		long length = reader.length();
		if (length >= 128)
		{
			byte[] tag = new byte[128];
			reader.seek(length - 128);
			if (readFully(reader, tag) && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				id3v1Tag = new AbstractID3v1(tag);
		}
	}

	/**
	 * Loops because one read may return fewer bytes than asked. A count of zero or less ends it
	 * with false, possibly leaving the buffer half filled.
	 */
	private static boolean readFully(IRandomAccessReader reader, byte[] buf) throws IOException
	{
		int done = 0;
		while (done < buf.length)
		{
			int n = reader.read(buf, done, buf.length - done);
			if (n <= 0)
				return false;
			done += n;
		}
		return true;
	}

	public boolean hasID3v2Tag()
	{
		return id3v2Tag != null;
	}

	public AbstractID3v2 getID3v2Tag()
	{
		return id3v2Tag;
	}

	public boolean hasID3v1Tag()
	{
		return id3v1Tag != null;
	}

	public AbstractID3v1 getID3v1Tag()
	{
		return id3v1Tag;
	}
}
