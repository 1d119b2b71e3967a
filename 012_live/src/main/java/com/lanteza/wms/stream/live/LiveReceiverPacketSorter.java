/*
 * Holds live packets in timecode order, each paired with the time it was received, and gives them
 * out once they have waited long enough. The two lists always keep the same length and order.
 * getPackets releases packets from the head only, so a young packet at the head also holds back
 * older ones behind it.
 */
package com.lanteza.wms.stream.live;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import com.lanteza.wms.amf.AMFPacket;

public class LiveReceiverPacketSorter
{
	private LinkedList<AMFPacket> packets = new LinkedList<AMFPacket>();
	private LinkedList<Long> receiveTimes = new LinkedList<Long>();

	public synchronized void addPacket(AMFPacket packet, long receiveTime)
	{
		ListIterator<AMFPacket> packetIter = packets.listIterator(packets.size());
		ListIterator<Long> timeIter = receiveTimes.listIterator(receiveTimes.size());
		// Walks back from the tail to the last packet whose timecode is not greater, so packets
		// with equal timecodes keep their arrival order; if there is none, the packet goes at the
		// head.
		while (packetIter.hasPrevious())
		{
			AMFPacket prev = packetIter.previous();
			timeIter.previous();
			if (prev.getAbsTimecode() <= packet.getAbsTimecode())
			{
				// Steps forward again so the add puts the packet after that one; the time iterator
				// moves in step.
				packetIter.next();
				timeIter.next();
				break;
			}
		}
		packetIter.add(packet);
		timeIter.add(new Long(receiveTime));
	}

	public synchronized List<AMFPacket> getPackets(long currentTime, int sortTime)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		// E.g. with sortTime 500 at time 2000, a head received at 1400 is released, and one
		// received at 1600 stops the loop.
		while (!packets.isEmpty() && currentTime - receiveTimes.getFirst().longValue() >= sortTime)
		{
			ret.add(packets.removeFirst());
			receiveTimes.removeFirst();
		}
		return ret;
	}
}
