/*
 * Receives a live stream's messages chunk by chunk and keeps what its players need. init binds it
 * to a stream. Each message then opens with the start call for its kind and arrives as add calls.
 * The getters return the buffered play packets, the last key frame, the last packet and the codec
 * configuration.
 */
package com.lanteza.wms.stream;

import java.util.List;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamLiveReceiver
{
	public void init(IMediaStream stream);

	public void startAudioPacket();

	public void startVideoPacket();

	public void startDataPacket();

	// one chunk of a message of bytesTotal bytes with the given absolute timecode
	public void addAudioData(byte[] data, int offset, int len, int bytesTotal, long timecode);

	public void addVideoData(byte[] data, int offset, int len, int bytesTotal, long timecode);

	public void addDataData(byte[] data, int offset, int len, int bytesTotal, long timecode);

	public List<AMFPacket> getPlayPackets();

	public AMFPacket getLastKeyFrame();

	public AMFPacket getLastPacket();

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public AMFPacket getAudioCodecConfigPacket(long timecode);

	public IMediaStreamMetaDataProvider getMetaDataProvider();

	public void close();
}
