/*
 * Records how one bitrate's store lines up with the reference store of a multi-bitrate alignment:
 * the store, its index offset and its time delta. Both values are zero for the reference itself.
 * For example, store index 7 with offset 3 is playlist index 10.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPlaylistAlignmentEntry
{
	private IDvrStreamStore store = null;
	private long indexOffset = 0;
	private long delta = 0;

	public DvrPlaylistAlignmentEntry(IDvrStreamStore store, long indexOffset, long delta)
	{
		this.store = store;
		this.indexOffset = indexOffset;
		this.delta = delta;
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}

	// playlist index = store index + index offset
	public long getIndexOffset()
	{
		return indexOffset;
	}

	// aligned time = store time + delta
	public long getDelta()
	{
		return delta;
	}

	@Override
	public String toString()
	{
		return "DvrPlaylistAlignmentEntry[" + store.getStreamName() + ", offset=" + indexOffset + ", delta=" + delta + "]";
	}
}
