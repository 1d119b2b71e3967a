/*
 * Contract for a writer that builds one chunk at a time. startChunk opens the chunk with the
 * stream mode, codec ids and start timecode, addToChunk feeds it packet holders, and endChunk
 * closes it at a timecode.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodecId, int audioCodecId, long timecode);

	public void endChunk(long timecode);

	public void addToChunk(CupertinoPacketHolder packetHolder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
