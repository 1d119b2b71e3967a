package com.lanteza.wms.dvr;

// Groups a store's chunks into containers (directories) by their DVR time
public interface IDvrChunker
{
	public long getChunkGroupDuration();

	public String determineChunkGroupIdentifier(long dvrTimecode);
}
