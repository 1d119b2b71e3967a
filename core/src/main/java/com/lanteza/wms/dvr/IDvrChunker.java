/*
 * Maps a DVR timecode to the chunk group container its chunk file goes into.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public long getChunkGroupDuration();

	public String determineChunkGroupIdentifier(long dvrTimecode);
}
