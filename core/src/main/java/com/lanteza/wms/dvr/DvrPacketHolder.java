/*
 * Wraps one media packet with its type, codec, key and codec-config flags and timecodes, or acts
 * as a group once holders are added to it. A group built with the no-argument constructor takes
 * its packet and timecodes from its first member, counts only non-config members, and derives its
 * duration from member timecodes, so members are expected in timecode order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private List<DvrPacketHolder> holders = null;
	private int type = 0;
	/**
	 * -1 marks an unset codec, and -1 likewise marks unset timecodes below; addHolder relies on
	 * that for the timecodes.
	 */
	private int codec = -1;
	private boolean codecConfig = false;
	private boolean key = false;
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int packetCount = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = null;

	public DvrPacketHolder()
	{
	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
	}

	// adds a holder to the group; the group's duration runs from its first to its last holder
	public void addHolder(DvrPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		holders.add(holder);
		// Codec-config holders join the list but not the count of media packets.
		if (!holder.isCodecConfig())
			packetCount++;
		if (holders.size() == 1)
		{
			// Only fields still unset are copied, so a holder built with its own packet and
			// timecodes keeps them as the group's reference.
			if (packet == null)
				packet = holder.packet;
			if (packetTimecode == -1)
				packetTimecode = holder.packetTimecode;
			if (packetTimecode90 == -1)
				packetTimecode90 = holder.packetTimecode90;
		}
		else
			duration = (int)(holder.packetTimecode - packetTimecode);
	}

	public boolean isGroup()
	{
		return holders != null;
	}

	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getDuration()
	{
		return duration;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public String toString()
	{
		return "DvrPacketHolder[type=" + type + ", codec=" + codec + ", config=" + codecConfig + ", key=" + key + ", tc=" + packetTimecode + ", tc90=" + packetTimecode90 + ", utc=" + utcTimecode + ", duration=" + duration + ", packets=" + packetCount + "]";
	}
}
