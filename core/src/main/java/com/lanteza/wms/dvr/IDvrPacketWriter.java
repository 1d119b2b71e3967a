/*
 * Receives a stream's packets chunk by chunk: startChunk opens a chunk with its codecs and start
 * times, addToChunk adds packet holders, and endChunk closes it with the track end times. Codec
 * info and metadata come in through separate calls, and the canRecord methods tell which tracks
 * are taken.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public void startChunk(int chunkKind, int videoCodecId, int audioCodecId, long timecode, long utcTimecode);

	public void endChunk(long videoEndTimecode, long audioEndTimecode);

	public void addToChunk(DvrPacketHolder holder);

	public void sendOnMetadata(long timecode, AMFPacket packet);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean canRecordAudio();

	public boolean canRecordVideo();

	public boolean canRecordData();
}
