/*
 * Gathers one packet's byte fragments together with its type, timecode, creation time and an
 * addIndex. send then hands the whole holder to the sender given at construction. addIndex is not
 * set here and stays 0 unless a caller writes the public field.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

public class TranscoderPacketSorterHolder
{
	public int packetType = 0;
	public long packetTimecode = 0;
	public long submitTimecode = System.currentTimeMillis();
	public long addIndex = 0;
	public PacketFragmentList fragmentList = new PacketFragmentList();
	private ITranscoderWorkerSorterSender sender = null;

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));
	}

	public void send()
	{
		// The sender from the constructor must be non-null, because send calls it directly.
		sender.addSorterPacket(this);
	}
}
