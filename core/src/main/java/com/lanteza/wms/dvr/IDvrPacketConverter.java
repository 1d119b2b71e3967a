/*
 * Turns buffered packets into chunk bytes; the store passes the chunk's DVR start and its
 * per-channel index as sequenceNumber, and for metadata the current end of the DVR time line.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long dvrStart, int sequenceNumber, int chunkDurationMs, DvrPacketHolder packetHolder);

	public DvrChunk createDvrVideoChunk(long dvrStart, int sequenceNumber, int chunkDurationMs, DvrPacketHolder packetHolder);

	public DvrChunk createDvrDataChunk(long dvrStart, int sequenceNumber, int chunkDurationMs, DvrPacketHolder packetHolder);

	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetTimecode, AMFPacket packet);
}
