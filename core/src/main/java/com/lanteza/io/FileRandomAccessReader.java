/*
 * File-backed reader. init builds the path from base path, name and extension without touching the
 * disk, and open creates a read-only RandomAccessFile. Position, seek and read calls pass straight
 * to that file until close drops it. exists, length and getPath use the File alone, so they also
 * work before open.
 */
package com.lanteza.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public class FileRandomAccessReader implements IRandomAccessReader
{
	private File file = null;
	private RandomAccessFile raf = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		String name = mediaName;
		// Adds the extension only when the name lacks it, compared case-insensitively: "clip.MP4"
		// with "mp4" stays as it is, and "clip" becomes "clip.mp4".
		if (mediaExtension != null && mediaExtension.length() > 0 && !name.toLowerCase().endsWith("." + mediaExtension.toLowerCase()))
			name += "." + mediaExtension;
		// A null or empty base path leaves the name relative to the working directory.
		file = basePath == null || basePath.length() == 0 ? new File(name) : new File(basePath, name);
	}

	public void open() throws IOException
	{
		raf = new RandomAccessFile(file, "r");
	}

	public void close() throws IOException
	{
		if (raf != null)
			raf.close();
		raf = null;
	}

	public boolean isOpen()
	{
		return raf != null;
	}

	public boolean exists()
	{
		return file.exists();
	}

	public long length()
	{
		return file.length();
	}

	public String getPath()
	{
		return file.getPath();
	}

	public long getFilePointer() throws IOException
	{
		return raf.getFilePointer();
	}

	public void seek(long pos) throws IOException
	{
		raf.seek(pos);
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		return raf.read(buf, off, len);
	}

	public void setDirecton(int direction)
	{
		// reads go straight to the file, there is no read-ahead to turn around
	}
}
