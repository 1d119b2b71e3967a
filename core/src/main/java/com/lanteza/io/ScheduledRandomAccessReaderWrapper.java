/*
 * Puts a read-ahead buffer in front of another reader. Reads are served from a cached window of
 * the underlying data. The window is refilled when the requested range falls outside it, or when
 * fewer than trigger bytes remain ahead. filePos is the logical position, and after each read the
 * inner reader is seeked there too, so the two agree. setDirecton chooses whether a refill extends
 * forward from filePos or backward toward it. open and close leave the inner reader alone; open
 * only takes its current position.
 */
package com.lanteza.io;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public class ScheduledRandomAccessReaderWrapper implements IRandomAccessReader
{
	private final IRandomAccessReader reader;
	private final byte[] buffer;
	private final int trigger;
	/**
	 * File offset of buffer[0]; the bufferLen bytes from there are valid.
	 */
	private long bufferPos = 0;
	private int bufferLen = 0;
	private long filePos = 0;
	private int direction = 1;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int bufferSize, int trigger)
	{
		this.reader = reader;
		this.buffer = new byte[bufferSize];
		this.trigger = trigger;
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
	}

	public void open() throws IOException
	{
		bufferLen = 0;
		filePos = reader.getFilePointer();
	}

	public void close() throws IOException
	{
		bufferLen = 0;
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public long length()
	{
		return reader.length();
	}

	public String getPath()
	{
		return reader.getPath();
	}

	public long getFilePointer() throws IOException
	{
		return filePos;
	}

	public void seek(long pos) throws IOException
	{
		filePos = pos;
		reader.seek(pos);
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		// Requests larger than the whole buffer skip it and read directly at filePos.
		if (len > buffer.length)
		{
			reader.seek(filePos);
			int n = reader.read(buf, off, len);
			if (n > 0)
				filePos += n;
			return n;
		}
		long avail = bufferPos + bufferLen - filePos;
		// Refills when filePos is before the window, when too few bytes are left for this read, or
		// when fewer than trigger bytes remain while the file continues past the window.
		if (filePos < bufferPos || avail < len || (avail < trigger && bufferPos + bufferLen < reader.length()))
		{
			fill(len);
			avail = bufferPos + bufferLen - filePos;
		}
		if (avail <= 0)
			return -1;
		int n = (int)Math.min(len, avail);
		// filePos - bufferPos fits in an int because it lies inside the window.
		System.arraycopy(buffer, (int)(filePos - bufferPos), buf, off, n);
		filePos += n;
		reader.seek(filePos);
		return n;
	}

	private void fill(int len) throws IOException
	{
		int keep = 0;
		// Reading backward places the window so that it ends at filePos + len: with a 1000-byte
		// buffer, filePos 5000 and len 100, it covers 4100 to 5100.
		if (direction < 0)
			bufferPos = Math.max(0, filePos + len - buffer.length);
		else
		{
			// keep the bytes still ahead, read the rest
			if (filePos >= bufferPos && filePos < bufferPos + bufferLen)
			{
				keep = (int)(bufferPos + bufferLen - filePos);
				System.arraycopy(buffer, (int)(filePos - bufferPos), buffer, 0, keep);
			}
			bufferPos = filePos;
		}
		bufferLen = keep;
		// Reads after any kept bytes until the buffer is full or the reader returns nothing more.
		reader.seek(bufferPos + bufferLen);
		while (bufferLen < buffer.length)
		{
			int n = reader.read(buffer, bufferLen, buffer.length - bufferLen);
			if (n <= 0)
				break;
			bufferLen += n;
		}
	}
}
