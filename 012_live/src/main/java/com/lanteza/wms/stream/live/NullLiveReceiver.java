/*
 * A do-nothing IMediaStreamLiveReceiver. Incoming audio, video and data bytes are discarded.
 * Lookups for the last packet, last key frame, codec configuration packets and metadata provider
 * all return null, and getPlayPackets returns an empty list. The three level counters are only
 * ever written by resetTimecodes, which sets them back to 0.
 */
package com.lanteza.wms.stream.live;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamLiveReceiver;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;

public class NullLiveReceiver implements IMediaStreamLiveReceiver
{
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	public void init(IMediaStream stream)
	{
	}

	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void addAudioData(byte[] data, int offset, int len, int bytesTotal, long timecode)
	{
	}

	public void addVideoData(byte[] data, int offset, int len, int bytesTotal, long timecode)
	{
	}

	public void addDataData(byte[] data, int offset, int len, int bytesTotal, long timecode)
	{
	}

	public List<AMFPacket> getPlayPackets()
	{
		// A new list is made on every call, so anything a caller adds to it is never seen here or
		// by other callers.
		return new ArrayList<AMFPacket>();
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return null;
	}

	public void resetTimecodes()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void close()
	{
	}
}
