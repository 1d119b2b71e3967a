/*
 * Keeps one track's recent fragments in start-time order and answers a live server's questions
 * about them: which fragments a manifest lists, the bytes of one fragment, and which old ones to
 * drop. Times are in 100 ns units while the duration settings are in ms, which is why 10000
 * appears throughout. Every use of the map runs under lock, and getLock exposes it so callers can
 * hold it across several calls.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SmoothStreamingFragments
{
	private int type = 9;
	/**
	 * Keyed by start timecode, so a second fragment with the same start replaces the first.
	 */
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private Object lock = new Object();
	/**
	 * Durations are in ms: 50000 keeps 50 s of fragments buffered, and 24000 lists 24 s in the
	 * manifest.
	 */
	private int smoothBufferTargetDuration = 50000;
	private int smoothManifestTargetDuration = 24000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestMinFragmentCount = 4;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			fragments.put(startTimecode, fragment);
		}
	}

	// drops the oldest fragments that ended more than the buffer duration before lastFragmentStart (the newest
	// start of all tracks; this track's own when unknown), keeping at least the buffer's minimum count
	public void trim(long lastFragmentStart)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return;
			// A lastFragmentStart of 0 or less falls back to this track's newest start.
			long last = lastFragmentStart > 0 ? lastFragmentStart : fragments.lastKey();
			long windowStart = last - smoothBufferTargetDuration * 10000L;
			// Example: with the newest start at 100 s and a 50 s buffer, fragments ending at or
			// before 50 s are dropped oldest first, but the count never falls below
			// smoothBufferMinFragmentCount.
			while (fragments.size() > smoothBufferMinFragmentCount && fragments.firstEntry().getValue().getStopTimecode() <= windowStart)
				fragments.pollFirstEntry();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			return fragments.isEmpty() ? -1 : fragments.lastKey();
		}
	}

	// the time the fragments cover, 100 ns units
	public long getDuration()
	{
		synchronized(lock)
		{
			long duration = 0;
			// Adds up the stored durations, so gaps between fragments are not counted.
			for (SmoothStreamingFragment fragment : fragments.values())
				duration += fragment.getDuration();
			return duration;
		}
	}

	// the manifest window: the newest fragments covering the manifest duration, at least minCount of them:
	// {start, stop, stop - start}; null when there are no fragments
	public long[] getStartStopTimecodes(int minCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			long stop = fragments.lastEntry().getValue().getStopTimecode();
			long start = stop;
			int count = 0;
			// Walks from newest to oldest, moving start back until the window covers the manifest
			// duration and holds minCount fragments. Example: with 2 s fragments, a 24 s target
			// and minCount 4, twelve fragments are taken and start = stop - 24 s. With fewer
			// fragments, all of them are used.
			for (SmoothStreamingFragment fragment : fragments.descendingMap().values())
			{
				if (count >= minCount && stop - start >= smoothManifestTargetDuration * 10000L)
					break;
				start = fragment.getStartTimecode();
				count++;
			}
			return new long[] {start, stop, stop - start};
		}
	}

	// {start, stop} of the fragments that lie in [startTimecode, stopTimecode]; the newest minCount when fewer do
	public List<long[]> getTimeInfo(long startTimecode, long stopTimecode, int minCount)
	{
		synchronized(lock)
		{
			List<long[]> in = new ArrayList<long[]>();
			List<long[]> all = new ArrayList<long[]>();
			for (SmoothStreamingFragment fragment : fragments.values())
			{
				long[] times = {fragment.getStartTimecode(), fragment.getStopTimecode()};
				all.add(times);
				// Only fragments lying wholly inside the range count.
				if (times[0] >= startTimecode && times[1] <= stopTimecode)
					in.add(times);
			}
			// With fewer than minCount inside, the newest minCount of all fragments are returned
			// instead, or all of them when there are fewer. The result is a view of a list made in
			// this call.
			if (in.size() < minCount)
				return all.subList(Math.max(0, all.size() - minCount), all.size());
			return in;
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			// The info comes from the newest fragment.
			return fragments.isEmpty() ? null : fragments.lastEntry().getValue().getMediaInfoAudio();
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			return fragments.isEmpty() ? null : fragments.lastEntry().getValue().getMediaInfoVideo();
		}
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean infoOnly)
	{
		// A tolerance of 0 means only an exact start matches.
		return getFragmentBytes(timecode, infoOnly, 0);
	}

	// the fragment starting at timecode, or within tolerance (ms) of it; infoOnly: its moof alone (the header
	// without the 8-byte mdat header); null when there is none
	public PacketFragmentList getFragmentBytes(long timecode, boolean infoOnly, int tolerance)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			fragment = fragments.get(timecode);
			if (fragment == null && tolerance > 0)
			{
				// Takes the nearest start within ±tolerance ms. best starts just above the limit
				// so any entry in range can win. On a tie the earlier start is kept, because a
				// later one must be strictly closer. Example: starts at 20,000,000 and 40,000,000,
				// a request for 39,000,000 with tolerance 200 picks the second, 1,000,000 away.
				long best = tolerance * 10000L + 1;
				for (Map.Entry<Long, SmoothStreamingFragment> entry : fragments.subMap(timecode - tolerance * 10000L, true, timecode + tolerance * 10000L, true).entrySet())
				{
					if (Math.abs(entry.getKey() - timecode) < best)
					{
						best = Math.abs(entry.getKey() - timecode);
						fragment = entry.getValue();
					}
				}
			}
		}
		// The lookup is done under the lock; the fragment's bytes are read after it is released.
		if (fragment == null)
			return null;
		if (!infoOnly)
			return fragment.getFragmentList();
		PacketFragmentList header = new PacketFragmentList();
		IPacketFragment first = fragment.getFragmentList().getFragments().get(0);
		// The first piece is the header that buildFragment writes, ending with the 8-byte mdat
		// header. Dropping those 8 bytes leaves the moof alone.
		header.addPacketFragment(new PacketFragment(first.getBuffer(), first.getOffset(), first.getLen() - 8));
		return header;
	}

	public String toString()
	{
		// size() takes the lock itself.
		return "{SmoothStreamingFragments: " + contextStr + " type:" + type + " count:" + size() + "}";
	}
}
