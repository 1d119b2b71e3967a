/*
 * Plain holder that pairs a manifest entry with an index and start and stop values; all fields are
 * public and can be changed after construction.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;

public class DvrMbrShiftedEntry
{
	public long index = 0;
	public long start = 0;
	public long stop = 0;
	public DvrManifestEntry entry = null;

	public DvrMbrShiftedEntry(long index, long start, long stop, DvrManifestEntry entry)
	{
		this.index = index;
		this.start = start;
		this.stop = stop;
		this.entry = entry;
	}
}
