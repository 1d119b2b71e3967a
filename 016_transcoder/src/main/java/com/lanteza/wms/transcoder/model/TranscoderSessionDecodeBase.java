/*
 * Shared decode bookkeeping for an audio or video transcode session. Incoming packets wait in a
 * FIFO queue. The decoder draws slots from a ring of decoderTotalFrames slots using two running
 * counters: decoderSentFrames counts slots handed out and decoderCurrentFrame counts slots freed.
 * A slot is free while the difference between the two is below the total. A decoded frame can be
 * registered with the number of encoders that must finish it, and the last markEncoderFrameDone
 * call for it frees a slot through the subclass's freeEncoderFrame.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class TranscoderSessionDecodeBase
{
	protected Object lock = new Object();
	protected LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * Starts at 1, so by default only one frame is in flight until a slot is freed.
	 */
	protected int decoderTotalFrames = 1;
	protected long decoderSentFrames = 0;
	protected long decoderCurrentFrame = 0;
	protected int encoderCount = 0;
	protected int passThroughCount = 0;
	protected int decoderFilter = 0;
	protected Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	// a frame's last encoder is done: its slot is free again
	protected abstract void freeEncoderFrame();

	public Object getLock()
	{
		return lock;
	}

	public int getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		this.decoderTotalFrames = decoderTotalFrames;
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public void addPacket(TranscoderAMFPacketHolder holder)
	{
		synchronized(lock)
		{
			packets.add(holder);
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			// poll returns null when no packet is queued.
			return packets.poll();
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.peek();
		}
	}

	// the next free decode slot (a running count), -1 while every slot is in use
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// Example: total 2, sent 5, current 3, so the difference 2 is not below 2 and the
			// result is -1. After one incDecoderCurrentFrame, current is 4 and 5 is returned.
			// Reading the value does not take the slot, so incDecoderSentFrames must follow, or
			// the same number comes back on the next call.
			return decoderSentFrames - decoderCurrentFrame < decoderTotalFrames ? decoderSentFrames : -1;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			decoderCurrentFrame++;
		}
	}

	// no encoder takes the decoded frame (all pass the source through): its slot is free at once
	public void markEncoderAllFramesDone()
	{
		incDecoderCurrentFrame();
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Work is waiting only when a slot is free and a packet is queued. An empty queue
			// gives false even while slots are free.
			return getDecoderNextFrame() >= 0 && packets.size() > 0;
		}
	}

	public void addEncoderFrameCounter(long encoderFrame, int encoderCount)
	{
		synchronized(lock)
		{
			// A second call for the same frame overwrites the count rather than adding to it.
			encoderFrameCounters.put(encoderFrame, encoderCount);
		}
	}

	public void markEncoderFrameDone(long encoderFrame)
	{
		synchronized(lock)
		{
			// A frame number with no count is ignored, so extra done calls after the count is used
			// up free nothing. Example: registered with 3, the calls leave 2, then 1, and the
			// third call removes the entry and frees one slot. A count of 0 or 1 is freed on the
			// first call.
			Integer count = encoderFrameCounters.get(encoderFrame);
			if (count == null)
				return;
			if (count > 1)
				encoderFrameCounters.put(encoderFrame, count - 1);
			else
			{
				encoderFrameCounters.remove(encoderFrame);
				freeEncoderFrame();
			}
		}
	}
}
