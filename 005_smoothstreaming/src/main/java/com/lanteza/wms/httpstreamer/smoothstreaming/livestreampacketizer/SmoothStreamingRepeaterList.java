/*
 * Holds an append-only, sequence-numbered log of repeater events, guarded by a lock supplied from
 * outside. Adding an item stamps it with the next sequence number. Readers poll for the items
 * after the last sequence they saw. trim removes old events from the front, keeping a minimum
 * number of fragment starts plus everything after them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingRepeaterList
{
	/**
	 * Every method synchronizes on this object, so it must be non-null; sharing it lets a caller
	 * guard this list together with other state.
	 */
	private Object lock = null;
	private int type = 9;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
	private long lastSequence = -1;

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder item)
	{
		synchronized(lock)
		{
			// Sequences start at 0 and rise by one, so items stays sorted by sequence;
			// getRepeaterItems and trim rely on that order.
			item.setSequence(++lastSequence);
			items.add(item);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			return lastSequence;
		}
	}

	// the events after sequence startSeq
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> outItems, long startSeq)
	{
		synchronized(lock)
		{
			for (SmoothStreamingRepeaterHolder item : items)
			{
				// A startSeq of -1 returns every item still held; passing the last sequence
				// returns none. Items that trim removed never come back.
				if (item.getSequence() > startSeq)
					outItems.add(item);
			}
		}
	}

	// drops the events before the first fragment kept: fragments that started more than targetDuration (ms)
	// before lastFragmentStart go, as long as at least minFragmentCount fragments stay
	public void trim(int minFragmentCount, int targetDuration, long lastFragmentStart)
	{
		synchronized(lock)
		{
			if (lastFragmentStart < 0)
				return;
			// Converts targetDuration from ms to 100 ns units, and the long literal keeps the
			// product from overflowing int. Example: 20000 ms with lastFragmentStart 500,000,000
			// gives windowStart 300,000,000.
			long windowStart = lastFragmentStart - targetDuration * 10000L;
			List<SmoothStreamingRepeaterHolder> starts = new ArrayList<SmoothStreamingRepeaterHolder>();
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (item.getRepeaterType() == 1)
					starts.add(item);
			}
			int dropCount = 0;
			// Example: starts at 0, 100M, 200M and 400M with windowStart 300M and minFragmentCount
			// 2 drop the first two starts, then stop, because only 2 would remain. dropCount is 2.
			while (starts.size() - dropCount > minFragmentCount && starts.get(dropCount).getStartTime() < windowStart)
				dropCount++;
			if (dropCount == 0)
				return;
			// When every start is dropped (only possible with minFragmentCount below 1), keepFrom
			// lies past the last sequence, so everything is removed.
			long keepFrom = dropCount < starts.size() ? starts.get(dropCount).getSequence() : lastSequence + 1;
			// Removes from the front in sequence order, so events placed before the first kept
			// fragment start go with the dropped fragments.
			while (!items.isEmpty() && items.get(0).getSequence() < keepFrom)
				items.remove(0);
		}
	}

	public String toString()
	{
		return "{SmoothStreamingRepeaterList: type:" + type + " count:" + items.size() + "}";
	}
}
