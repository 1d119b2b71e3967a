/*
 * Rebuilds an AMFPacket's type, source, size, data, timecodes and sequence number into a new
 * packet tagged with a UTC time.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public class DvrAMFPacket extends AMFPacket
{
	private long utcTime = 0;

	public DvrAMFPacket(AMFPacket packet, long utcTime)
	{
		super(packet.getType(), packet.getSrc(), packet.getSize());
		// Adds getSize bytes of the source data starting at offset 0.
		addData(packet.getData(), 0, packet.getSize());
		setTimecode(packet.getTimecode());
		setAbsTimecode(packet.getAbsTimecode());
		setSeq(packet.getSeq());
		this.utcTime = utcTime;
	}

	public long getUtcTime()
	{
		return utcTime;
	}
}
