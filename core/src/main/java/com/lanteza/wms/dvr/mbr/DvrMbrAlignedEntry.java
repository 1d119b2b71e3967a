/*
 * Holds the result of mapping a playlist index onto one bitrate's store: the store (null when that
 * store has no recorded entry at the index), the index inside that store and the time delta that
 * aligns it.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry
{
	public IDvrStreamStore actualStore = null;
	public long actualStoreIndex = -1;
	public long delta = 0;

	public DvrMbrAlignedEntry(IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}

	@Override
	public String toString()
	{
		return "DvrMbrAlignedEntry[" + (actualStore == null ? null : actualStore.getStreamName()) + ", index=" + actualStoreIndex + ", delta=" + delta + "]";
	}
}
