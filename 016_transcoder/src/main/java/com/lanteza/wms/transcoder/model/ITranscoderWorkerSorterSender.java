package com.lanteza.wms.transcoder.model;

// Where the packet sorter hands the packets of a destination, in timecode order
public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder packetSorterHolder);
}
