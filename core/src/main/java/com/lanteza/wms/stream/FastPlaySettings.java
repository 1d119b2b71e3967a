/*
 * Holds fast-play parameters for a stream; by default playback runs forward, at multiplier 1.0 and
 * 30 frames per second, from timecode 0.
 */
package com.lanteza.wms.stream;

public class FastPlaySettings
{
	private long startTC = 0;
	private long startTCOffset = 0;
	private int direction = 1;
	private double multiplier = 1.0;
	private double fps = 30.0;

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	// 1 forward, -1 backward
	public int getDirection()
	{
		return direction;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	// the frame rate the fast play sends at
	public double getFps()
	{
		return fps;
	}
}
