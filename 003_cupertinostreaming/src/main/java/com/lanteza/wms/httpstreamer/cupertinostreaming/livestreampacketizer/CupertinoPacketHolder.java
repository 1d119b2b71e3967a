/*
 * Carries an AMF packet with its timecodes, type, codec and flags, or groups several such holders
 * into one unit. addHolder takes the packet and timecodes of the first member and measures
 * duration from it to the latest member. It also sums packet counts and data lengths of members
 * that are not codec config. dataLen counts payload bytes through packetDataLength, which adds 5
 * bytes for some packets.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	
	public CupertinoPacketHolder()
	{
	}
	
	/**
	 * Counts the packet's length whether or not it is codec config, since this constructor takes
	 * no such flag.
	 */
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		
		if (packet != null)
			dataLen += packetDataLength(packet);
	}
	
	/**
	 * Codec config packets are stored but not counted in dataLen.
	 */
	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		
		if (packet != null && !codecConfig)
			dataLen += packetDataLength(packet);
	}
	
	/**
	 * Adds 5 to the size when the type is 8 and FLVUtils reports codec 10, so a 100-byte packet
	 * counts as 105; other packets count at their size.
	 */
	private final int packetDataLength(AMFPacket packet)
	{
		int pktLen = packet.getSize();
		
		// audio packet with codec 10 needs 5 extra bytes
		if (packet.getType() == 8)
		{
			if (FLVUtils.getAudioCodec(packet) == 10)
				pktLen += 5;
		}
		
		return pktLen;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}
	public long getTimecode()
	{
		return timecode;
	}
	public long getTimecode90()
	{
		return timecode90;
	}
	
	/**
	 * Codec config members join the list but add nothing to packetCount or dataLen. The first
	 * member sets this holder's packet and timecodes. Each later member sets duration to its
	 * timecode minus the first's, so members at 1000, 1033 and 1066 leave duration 66. dataLen
	 * adds to any length already counted by the constructor.
	 */
	public void addHolder(CupertinoPacketHolder cph)
	{
		if (holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();
		
		holders.add(cph);
		if (!cph.isCodecConfig())
		{
			packetCount++;
			dataLen += packetDataLength(cph.getPacket());
		}
		
		int hsize = holders.size();
		if (hsize == 1)
		{
			this.packet = cph.packet;
			this.timecode = cph.timecode;
			this.timecode90 = cph.timecode90;
		}
		else if (hsize > 1)
		{
			this.duration = (int)(cph.timecode - this.timecode);
		}
	}
	
	/**
	 * True once any holder has been added, even a codec config one.
	 */
	public boolean isGroup()
	{
		return (holders != null);
	}

	public int getDuration()
	{
		return duration;
	}

	public List<CupertinoPacketHolder> getHolders()
	{
		return holders;
	}
	
	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}
	
	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}
	
	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
	
	@Override
	public String toString()
	{
		// Formats the ten state fields in the order listed, using the format string from
		// FileChunk.
		return String.format(com.lanteza.io.FileChunk.getChars(45 - -5, ""), type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);
	}
}
