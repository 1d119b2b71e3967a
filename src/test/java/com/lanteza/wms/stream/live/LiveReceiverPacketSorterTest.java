/*
 * Checks LiveReceiverPacketSorter with empty audio packets that differ only in timecode, added at
 * given receive times and drained with a 100 ms window.
 */
package com.lanteza.wms.stream.live;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.amf.AMFPacket;

public class LiveReceiverPacketSorterTest
{
	static AMFPacket packet(long timecode)
	{
		AMFPacket packet = new AMFPacket(8, 1, 0);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	static List<Long> timecodes(List<AMFPacket> packets)
	{
		return packets.stream().map(AMFPacket::getAbsTimecode).collect(Collectors.toList());
	}

	@Test
	public void holdsPacketsForTheSortWindowAndReturnsThemInTimecodeOrder()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		sorter.addPacket(packet(40), 1000);
		sorter.addPacket(packet(0), 1010);
		sorter.addPacket(packet(20), 1020);
		sorter.addPacket(packet(20), 1030);
		// At 1030 the packet received at 1000 is only 30 ms old, inside the window, so nothing is
		// released.
		assertTrue(sorter.getPackets(1030, 100).isEmpty());
		// the first two in order were received 100 ms ago or more; 40 waits behind the later 20s
		assertEquals(List.of(0L, 20L, 20L, 40L), timecodes(sorter.getPackets(1130, 100)));
		// A packet added after a drain waits out its own window: received at 1200, it is returned
		// at 1300.
		sorter.addPacket(packet(60), 1200);
		assertEquals(List.of(60L), timecodes(sorter.getPackets(1300, 100)));
	}
}
