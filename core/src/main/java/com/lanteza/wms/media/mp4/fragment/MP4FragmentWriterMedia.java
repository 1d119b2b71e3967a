/*
 * Per-fragment inputs the fragment writers read directly: samples, timing, sequence number,
 * read-ahead entries and optional PlayReady sample data.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.List;

public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket> packets = null;
	public long lastTimecode = 0;
	/**
	 * Divisor applied to every time value before it is written; it must not be 0.
	 */
	public long timescaleAdjust = 1;
	public int sequenceNumber = 0;
	public long startTimecode = 0;
	public long duration = 0;
	public long[] readAheadStartTimes = null;
	public long[] readAheadDurations = null;
	public PlayReadySampleData playReadySampleData = null;
}
