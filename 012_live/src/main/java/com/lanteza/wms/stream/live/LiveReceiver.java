/*
 * Puts incoming live audio, video and data chunks together into whole packets and keeps a window
 * of about WINDOW_TIME ms of them for players to read. Each packet type is built separately: the
 * first chunk creates a packet of the announced total size, and once enough bytes have come the
 * packet is numbered and added. The latest codec configurations, key frame and onMetaData packet
 * are kept aside, so they stay available after the window has dropped them. Adding packets and
 * reading them both lock the receiver.
 */
package com.lanteza.wms.stream.live;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamLiveReceiver;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;

public class LiveReceiver implements IMediaStreamLiveReceiver, IMediaStreamMetaDataProvider
{
	/**
	 * In the same timecode units as the packets, read here as milliseconds.
	 */
	public static final long WINDOW_TIME = 10000;

	protected IMediaStream stream = null;
	protected LinkedList<AMFPacket> playPackets = new LinkedList<AMFPacket>();
	/**
	 * Gives each whole packet the next number starting at 0, in the order the packets are
	 * completed.
	 */
	protected long nextSeq = 0;
	protected AMFPacket audioPacket = null;
	protected AMFPacket videoPacket = null;
	protected AMFPacket dataPacket = null;
	/**
	 * Bytes received so far for the packet being built of each type.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;
	protected AMFPacket lastKeyFrame = null;
	protected AMFPacket lastPacket = null;
	protected AMFPacket videoCodecConfig = null;
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket metaData = null;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Each start drops any packet of that type that is only partly built.
	 */
	public void startAudioPacket()
	{
		audioPacket = null;
	}

	public void startVideoPacket()
	{
		videoPacket = null;
	}

	public void startDataPacket()
	{
		dataPacket = null;
	}

	public void addAudioData(byte[] data, int offset, int len, int bytesTotal, long timecode)
	{
		if (audioPacket == null)
		{
			// 8 is the FLV audio tag type. The packet takes its size and timecode from the first
			// chunk, and later chunks add only bytes.
			audioPacket = newPacket(8, bytesTotal, timecode);
			audioLevel = 0;
		}
		audioPacket.addData(data, offset, len);
		audioLevel += len;
		// With a total of 300 and chunks of 128, 128 and 44 bytes, the packet is added after the
		// third chunk.
		if (audioLevel >= bytesTotal)
		{
			addPacket(audioPacket);
			audioPacket = null;
		}
	}

	public void addVideoData(byte[] data, int offset, int len, int bytesTotal, long timecode)
	{
		if (videoPacket == null)
		{
			// 9 is the FLV video tag type.
			videoPacket = newPacket(9, bytesTotal, timecode);
			videoLevel = 0;
		}
		videoPacket.addData(data, offset, len);
		videoLevel += len;
		if (videoLevel >= bytesTotal)
		{
			addPacket(videoPacket);
			videoPacket = null;
		}
	}

	public void addDataData(byte[] data, int offset, int len, int bytesTotal, long timecode)
	{
		if (dataPacket == null)
		{
			// The data tag type comes from the stream.
			dataPacket = newPacket(stream.getDataType(), bytesTotal, timecode);
			dataLevel = 0;
		}
		dataPacket.addData(data, offset, len);
		dataLevel += len;
		if (dataLevel >= bytesTotal)
		{
			addPacket(dataPacket);
			dataPacket = null;
		}
	}

	protected AMFPacket newPacket(int type, int size, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, stream.getSrc(), size);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// a whole packet: numbered into the window; the window keeps WINDOW_TIME ms before the newest packet
	protected synchronized void addPacket(AMFPacket packet)
	{
		packet.setSeq(nextSeq++);
		// Only one kind is recorded per packet, in this order, so a video codec configuration
		// packet never becomes the last key frame.
		if (FLVUtils.isVideoCodecConfig(packet))
			videoCodecConfig = packet;
		else if (FLVUtils.isAudioCodecConfig(packet))
			audioCodecConfig = packet;
		else if (FLVUtils.isVideoKeyFrame(packet))
			lastKeyFrame = packet;
		else if (FLVUtils.isOnMetadataPacket(packet))
			metaData = packet;

		playPackets.add(packet);
		lastPacket = packet;
		// The newest packet is never removed: with the first packet at 0, a new packet at 10001
		// removes it, while one at 10000 keeps it.
		while (packet.getAbsTimecode() - playPackets.getFirst().getAbsTimecode() > WINDOW_TIME)
			playPackets.removeFirst();
		// Every packet is passed on to the stream map, if the stream has one, after the window is
		// updated.
		if (stream.getStreams() != null)
			stream.getStreams().handleLiveStreamPacket(stream, packet);
	}

	// a copy: players index it while packets keep arriving
	public synchronized List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>(playPackets);
	}

	public synchronized AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame;
	}

	public synchronized AMFPacket getLastPacket()
	{
		return lastPacket;
	}

	/**
	 * The timecode is not used; the latest configuration is returned.
	 */
	public synchronized AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return videoCodecConfig;
	}

	public synchronized AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return audioCodecConfig;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return this;
	}

	// a player starting at timecode gets the last onMetaData first
	public synchronized void onStreamStart(List<AMFPacket> metaDataList, long timecode)
	{
		if (metaData != null)
			metaDataList.add(metaData);
	}

	/**
	 * Drops partly built packets but keeps the window and the saved packets.
	 */
	public synchronized void close()
	{
		audioPacket = null;
		videoPacket = null;
		dataPacket = null;
	}
}
