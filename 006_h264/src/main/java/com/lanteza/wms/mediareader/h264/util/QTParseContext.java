/*
 * Carries the settings and counters that one parse shares. These are the client id, which track
 * kinds to parse, the size above which sample tables are read in windows, and the reader those
 * windows use. It also keeps a count of holders that still read from that reader, and a running
 * track counter.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

public class QTParseContext
{
	/**
	 * -1 until a client is set.
	 */
	private int clientId = -1;
	private int indexBufferSize = 16384;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private IRandomAccessReader indexFilePtr = null;
	private int indexRefCount = 0;
	private int trackIndex = 0;

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	/**
	 * Sample tables larger than this many bytes are read from the file window by window instead of whole.
	 */
	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	/**
	 * The reader that windowed sample tables read from.
	 */
	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	/**
	 * Counts the tables and indexes that keep reading from the index reader after the parse.
	 */
	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	/**
	 * Returns the value and then increments it, so the first call gives 0.
	 */
	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}
}
