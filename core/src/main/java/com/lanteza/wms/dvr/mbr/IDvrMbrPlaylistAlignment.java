/*
 * Read-only view of a cached multi-bitrate alignment: its id, the number of stores, the entry for
 * a stream name and the mapping of a playlist index onto a store.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

public interface IDvrMbrPlaylistAlignment
{
	public String getId();

	public int size();

	public DvrPlaylistAlignmentEntry get(String streamName);

	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index);
}
