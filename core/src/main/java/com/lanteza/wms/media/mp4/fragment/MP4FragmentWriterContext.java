/*
 * Shared state for writing one fragment: a stack of open box start offsets, plus positions the
 * writers patch later, where -1 means not set.
 */
package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayDeque;
import java.util.Deque;

public class MP4FragmentWriterContext
{
	/**
	 * The last start pushed is popped first, so boxes must close in reverse order of opening;
	 * popping an empty stack throws.
	 */
	private Deque<Integer> boxStarts = new ArrayDeque<Integer>();
	private int trunDataOffsetPos = -1;
	/**
	 * Set only by the text track writer, whose writeStopMDAT then fills in the sample size.
	 */
	private int trunSampleSizePos = -1;
	private int moofStart = -1;

	public void pushBox(int offset)
	{
		boxStarts.push(offset);
	}

	public int popBox()
	{
		return boxStarts.pop();
	}

	public int getMoofStart()
	{
		return moofStart;
	}

	public void setMoofStart(int moofStart)
	{
		this.moofStart = moofStart;
	}

	public int getTrunDataOffsetPos()
	{
		return trunDataOffsetPos;
	}

	public void setTrunDataOffsetPos(int trunDataOffsetPos)
	{
		this.trunDataOffsetPos = trunDataOffsetPos;
	}

	public int getTrunSampleSizePos()
	{
		return trunSampleSizePos;
	}

	public void setTrunSampleSizePos(int trunSampleSizePos)
	{
		this.trunSampleSizePos = trunSampleSizePos;
	}
}
