/*
 * Holds the state shared while one MP4 file is written: file-type brands, creation time, movie
 * timescale, the tracks, and the offsets and atoms used when appending to an existing file. Tracks
 * sit in a list and are found by type (0 video, 1 audio, 2 data), and each is created on first
 * request. Movie duration and the next track id are worked out from the tracks that hold samples.
 * flush hands each track the output file so it can write its last chunk and close its tables.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class QTWriterContext
{
	// seconds from 1904-01-01 (QuickTime epoch) to 1970-01-01
	public static final long QTEPOCHOFFSET = 2082844800L;

	private String outPath = null;
	/**
	 * A 16-byte scratch buffer handed to callers of this context.
	 */
	private byte[] workBuffer = new byte[16];
	/**
	 * Start offsets of atoms still being written, last in first out, so nested atoms pair up in
	 * reverse order.
	 */
	private Deque<Long> startLocs = new ArrayDeque<Long>();
	/**
	 * Current Unix seconds shifted to the QuickTime epoch, fixed when the context is made.
	 */
	private long time = System.currentTimeMillis() / 1000 + QTEPOCHOFFSET;
	private long timescale = 1000;
	private int highestAtomVersion = 0;
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	private RandomAccessFile tmpOut = null;

	private long mdatLocation = 0;
	private QTAtom mdatAppendAtom = null;
	private long mdatAppendOffset = 0;
	private long moovAppendOffset = 0;
	private QTWriterTmpItem moovAtomTmpItem = null;
	private boolean isAppend = false;
	/**
	 * Duration already in the appended file, in the movie timescale; getDuration never returns
	 * less than this.
	 */
	private long appendDuration = 0;

	public QTWriterContext()
	{
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public String getMajorBrand()
	{
		return "isom";
	}

	public int getMajorBrandVersion()
	{
		return 0x200;
	}

	public String[] getCompatibleBrands()
	{
		return new String[] {"isom", "iso2", "avc1", "mp41"};
	}

	public void pushStartLoc(long startLoc)
	{
		startLocs.push(startLoc);
	}

	public long popStartLoc()
	{
		return startLocs.pop();
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public boolean isMoovAboveMDat()
	{
		// True when the recorded moov offset lies before the recorded mdat offset.
		return moovAppendOffset < mdatAppendOffset;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	// creation time, seconds since 1904
	public long getTime()
	{
		return time;
	}

	// movie duration in the movie timescale: the longest track
	public long getDuration()
	{
		// Each track's duration is converted to the movie timescale: 180000 ticks of a 90000 track
		// become 2000 at timescale 1000.
		long duration = appendDuration;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() > 0)
				duration = Math.max(duration, track.getDuration(timescale));
		}
		return duration;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public void updateHighestAtomVersion(int atomVersion)
	{
		// The value only rises.
		if (atomVersion > highestAtomVersion)
			highestAtomVersion = atomVersion;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	// the moov gets the tracks that hold samples, numbered from 1
	public int getNextTrackId()
	{
		// Tracks without samples take no id, so video and audio tracks that both have samples give
		// 3.
		int n = 1;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() > 0)
				n++;
		}
		return n;
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// Integer division: 1200 at timescale 600 is 2000 ms.
		return appendDuration * 1000 / timescale;
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(0);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(1);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(2);
	}

	// the track of this type (one loaded from an appended file included), made on first use
	private QTWriterContextTrack getTrack(int trackType)
	{
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() == trackType)
				return track;
		}
		// The new track is added to the list, so later calls and flush see it.
		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		tracks.add(track);
		return track;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	// writes every track's pending samples to mdat and closes its tables
	public void flush(RandomAccessFile mp4)
	{
		try
		{
			for (QTWriterContextTrack track : tracks)
				track.flush(mp4);
		}
		catch (IOException e)
		{
			// The IOException is rethrown unchecked, so callers need no throws clause.
			throw new UncheckedIOException(e);
		}
	}
}
