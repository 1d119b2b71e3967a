/*
 * Declares what a chunk writer receives: a chunk opened with a stream mode, video and audio codec
 * ids and a timecode; packet holders added to it; a close at a timecode; metadata and codec info;
 * and whether it packetizes audio, video or data.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void startChunk(int streamMode, int videoCodecId, int audioCodecId, long timecode);

	public void endChunk(long timecode);

	public void addToChunk(SanJosePacketHolder packetHolder);

	public void setMetaData(SanJosePacketHolder packetHolder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
