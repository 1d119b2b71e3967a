/*
 * Contract for positioned byte readers over media: init names the source, open and close bracket
 * access, and seek, getFilePointer and read move through it.
 */
package com.lanteza.io;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface IRandomAccessReader
{
	/**
	 * Called before open; the implementations in this package resolve the path or delegate here.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public boolean exists();

	public long length();

	public String getPath();

	public long getFilePointer() throws IOException;

	public void seek(long pos) throws IOException;

	public int read(byte[] buf, int off, int len) throws IOException;

	/** 1 when reading forward, -1 when reading backward (readers that buffer read ahead in that direction). */
	public void setDirecton(int direction);
}
