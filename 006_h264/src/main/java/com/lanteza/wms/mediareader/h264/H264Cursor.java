/*
 * Merges up to three sample cursors (audio, video and data) over a QuickTime-style track set into
 * one stream. The current track is always the one whose next sample comes first, ordered by
 * timescale-exact time, by milliseconds, or by file position. Per-sample queries go to that
 * current track, and moveNextSample advances only it. The atEnd flags can mark a track finished
 * independently of its cursor, and position snapshots save and restore sample numbers along with
 * those flags. Per-track wrappers convert between milliseconds, timecodes and samples, returning
 * -1 or 0 for an absent track.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

public class H264Cursor
{
	public static final int CURSORTYPE_TIME = 0;
	public static final int CURSORTYPE_FILE = 1;
	public static final int CURSORTYPE_MILLIS = 2;

	private static final int AUDIO = 0;
	private static final int VIDEO = 1;
	private static final int DATA = 2;
	/**
	 * Indexed by AUDIO, VIDEO and DATA, so the slot order must match those constants.
	 */
	private static final int[] TYPES = {8, 9, 18};

	private QTMediaCursor[] tracks = new QTMediaCursor[3];
	/**
	 * Caller-controlled end flags; a flagged track is skipped even when its cursor still has
	 * samples.
	 */
	private boolean[] atEnd = new boolean[3];
	private int cursorType = CURSORTYPE_MILLIS;

	public H264Cursor(QTAtomtrak video, QTAtomtrak audio, QTAtomtrak data)
	{
		this(video, audio, data, CURSORTYPE_MILLIS);
	}

	public H264Cursor(QTAtomtrak video, QTAtomtrak audio, QTAtomtrak data, int cursorType)
	{
		this.cursorType = cursorType;
		tracks[VIDEO] = video == null ? null : new QTMediaCursor(video);
		tracks[AUDIO] = audio == null ? null : new QTMediaCursor(audio);
		tracks[DATA] = data == null ? null : new QTMediaCursor(data);
	}

	private boolean isPlaying(int t)
	{
		// A track takes part only when it exists, is not flagged, and its cursor has not reached
		// the end.
		return tracks[t] != null && !atEnd[t] && !tracks[t].isAtEnd();
	}

	private boolean before(QTMediaCursor a, QTMediaCursor b)
	{
		if (cursorType == CURSORTYPE_FILE)
			return a.getFileLoc() < b.getFileLoc();
		if (cursorType == CURSORTYPE_TIME)
		{
			// Cross-multiplies by the other track's timescale to compare without division.
			// Example: 3000 at 90000 against 100 at 1000 gives 3,000,000 against 9,000,000, so the
			// first sample (0.033 s) comes before the second (0.1 s).
			long ta = a.getTimecode() * b.getTimescale();
			long tb = b.getTimecode() * a.getTimescale();
			if (ta != tb)
				return ta < tb;
		}
		else
		{
			long ta = a.getTimeMillis();
			long tb = b.getTimeMillis();
			if (ta != tb)
				return ta < tb;
		}
		// Equal times fall back to file position; in file mode, position is the only key.
		return a.getFileLoc() < b.getFileLoc();
	}

	private int current()
	{
		int c = -1;
		for (int t = 0; t < 3; t++)
		{
			// before is strict, so when time and position both tie, the lower index wins: audio,
			// then video, then data.
			if (isPlaying(t) && (c < 0 || before(tracks[t], tracks[c])))
				c = t;
		}
		return c;
	}

	public int getCurrentType()
	{
		int c = current();
		// Returns 0 when no track is playing.
		return c < 0 ? 0 : TYPES[c];
	}

	public boolean isAtEnd()
	{
		return current() < 0;
	}

	public boolean isAtDataEnd()
	{
		return !isPlaying(DATA);
	}

	public void moveNextSample()
	{
		int c = current();
		// Only the current track moves; the others stay put, so the next call picks the earliest
		// track again.
		if (c >= 0)
			tracks[c].moveNextSample();
	}

	/**
	 * Steps back to the sample played before the current one; before the first sample the cursor is at its end.
	 */
	public void movePrevSample()
	{
		int c = -1;
		long cTime = 0;
		for (int t = 0; t < 3; t++)
		{
			// Tracks that are absent, flagged, or at sample 0 have no previous sample to step back
			// to.
			if (tracks[t] == null || atEnd[t] || tracks[t].getSample() <= 0)
				continue;
			// Math.min covers a cursor already past its last sample: at sample 10 of 10, the
			// previous sample is 9.
			long prev = Math.min(tracks[t].getSample(), tracks[t].getSampleCount()) - 1;
			long time = tracks[t].timecodeToTimeMillis(tracks[t].sampleToTimecode(prev));
			// Chooses the track whose previous sample is latest in ms, which is the one played
			// most recently; ties keep the lower index.
			if (c < 0 || time > cTime)
			{
				c = t;
				cTime = time;
			}
		}
		if (c >= 0)
			tracks[c].movePrevSample();
		else
		{
			// resetAudioAtEnd, resetVideoAtEnd, resetDataAtEnd, setCurrentPosition or a set*Sample
			// call clears these flags again.
			for (int t = 0; t < 3; t++)
				atEnd[t] = true;
		}
	}

	public long getTimeMillis()
	{
		int c = current();
		// Long.MAX_VALUE when finished, so an exhausted cursor sorts after any real time.
		return c < 0 ? Long.MAX_VALUE : tracks[c].getTimeMillis();
	}

	public long getTimeScaled(int scale)
	{
		int c = current();
		// Multiplies before dividing to keep precision; timecode 45000 at timescale 90000 with
		// scale 1000 gives 500.
		return c < 0 ? Long.MAX_VALUE : tracks[c].getTimecode() * scale / tracks[c].getTimescale();
	}

	public long getFileLoc()
	{
		int c = current();
		return c < 0 ? -1 : tracks[c].getFileLoc();
	}

	public long getSize()
	{
		int c = current();
		return c < 0 ? 0 : tracks[c].getSize();
	}

	public long getSample()
	{
		int c = current();
		return c < 0 ? -1 : tracks[c].getSample();
	}

	public long getSampleDesc()
	{
		int c = current();
		return c < 0 ? 0 : tracks[c].getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		int c = current();
		return c >= 0 && tracks[c].isKeyFrame();
	}

	public int getCTTSMillis()
	{
		int c = current();
		// The composition offset is reported only for video; it is 0 when the current track is
		// audio or data, or when none is playing.
		if (c != VIDEO)
			return 0;
		return (int)tracks[VIDEO].timecodeToTimeMillis(tracks[VIDEO].getCTTS());
	}

	public void close()
	{
		// Afterwards every track counts as absent: isAtEnd is true and the queries return their
		// defaults.
		tracks = new QTMediaCursor[3];
	}

	public H264CursorPosition getCurrentPosition()
	{
		long[] samples = new long[3];
		for (int t = 0; t < 3; t++)
			samples[t] = tracks[t] == null ? -1 : tracks[t].getSample();
		// The position clones both arrays, so later moves do not change the snapshot.
		return new H264CursorPosition(samples, atEnd);
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		for (int t = 0; t < 3; t++)
		{
			// Seeks only the tracks whose sample differs, while restoring all three end flags,
			// absent tracks included.
			if (tracks[t] != null && tracks[t].getSample() != position.samples[t])
				tracks[t].moveToSample(position.samples[t]);
			atEnd[t] = position.atEnd[t];
		}
	}

	private long getSample(int t)
	{
		return tracks[t] == null ? -1 : tracks[t].getSample();
	}

	private void setSample(int t, long sample)
	{
		if (tracks[t] == null)
			return;
		// Moving a track to a sample clears its end flag so that it plays again.
		atEnd[t] = false;
		tracks[t].moveToSample(sample);
	}

	private long getSampleCount(int t)
	{
		return tracks[t] == null ? 0 : tracks[t].getSampleCount();
	}

	private boolean isSampleValid(int t, long sample)
	{
		return tracks[t] != null && sample >= 0 && sample < tracks[t].getSampleCount();
	}

	private long timeMillisToTimecode(int t, long ms)
	{
		return tracks[t] == null ? -1 : tracks[t].timeMillisToTimecode(ms);
	}

	private long timecodeToSample(int t, long tc)
	{
		// Returns -1 for an empty track as well as for an absent one, without asking the cursor.
		return (tracks[t] == null || tracks[t].getSampleCount() == 0) ? -1 : tracks[t].timecodeToSample(tc);
	}

	private long sampleToTimecode(int t, long sample)
	{
		return (tracks[t] == null || sample < 0) ? -1 : tracks[t].sampleToTimecode(sample);
	}

	private long timecodeToTimeMillis(int t, long tc)
	{
		return (tracks[t] == null || tc < 0) ? -1 : tracks[t].timecodeToTimeMillis(tc);
	}

	private long getTotalTrackSize(int t)
	{
		return tracks[t] == null ? 0 : tracks[t].getTotalTrackSize();
	}

	public long getVideoSampleCount()
	{
		return getSampleCount(VIDEO);
	}

	public long getAudioSampleCount()
	{
		return getSampleCount(AUDIO);
	}

	public long getDataSampleCount()
	{
		return getSampleCount(DATA);
	}

	public long getVideoSample()
	{
		return getSample(VIDEO);
	}

	public void setVideoSample(long sample)
	{
		setSample(VIDEO, sample);
	}

	public long getAudioSample()
	{
		return getSample(AUDIO);
	}

	public void setAudioSample(long sample)
	{
		setSample(AUDIO, sample);
	}

	public long getDataSample()
	{
		return getSample(DATA);
	}

	public void setDataSample(long sample)
	{
		setSample(DATA, sample);
	}

	public void setDataAtEnd()
	{
		atEnd[DATA] = true;
	}

	public void resetAudioAtEnd()
	{
		atEnd[AUDIO] = false;
	}

	public void resetVideoAtEnd()
	{
		atEnd[VIDEO] = false;
	}

	public void resetDataAtEnd()
	{
		atEnd[DATA] = false;
	}

	public boolean containsAudio()
	{
		// A track counts as contained only if it exists and has at least one sample.
		return getSampleCount(AUDIO) > 0;
	}

	public boolean containsVideo()
	{
		return getSampleCount(VIDEO) > 0;
	}

	public boolean containsData()
	{
		return getSampleCount(DATA) > 0;
	}

	public boolean getAudioSampleValid(long sample)
	{
		return isSampleValid(AUDIO, sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return isSampleValid(DATA, sample);
	}

	public long getAudioTimescale()
	{
		// Returns -1 when there is no audio track, which callers must not use as a divisor.
		return tracks[AUDIO] == null ? -1 : tracks[AUDIO].getTimescale();
	}

	public long audioTimeMillisToTimecode(long ms)
	{
		return timeMillisToTimecode(AUDIO, ms);
	}

	public long audioTimecodeToSample(long tc)
	{
		return timecodeToSample(AUDIO, tc);
	}

	public long audioSampleToTimecode(long sample)
	{
		return sampleToTimecode(AUDIO, sample);
	}

	public long audioTimecodeToTimeMillis(long tc)
	{
		return timecodeToTimeMillis(AUDIO, tc);
	}

	public long videoTimeMillisToTimecode(long ms)
	{
		return timeMillisToTimecode(VIDEO, ms);
	}

	public long videoTimecodeToSample(long tc)
	{
		return timecodeToSample(VIDEO, tc);
	}

	public long videoSampleToTimecode(long sample)
	{
		return sampleToTimecode(VIDEO, sample);
	}

	public long videoTimecodeToTimeMillis(long tc)
	{
		return timecodeToTimeMillis(VIDEO, tc);
	}

	public long dataTimeMillisToTimecode(long ms)
	{
		return timeMillisToTimecode(DATA, ms);
	}

	public long dataTimecodeToSample(long tc)
	{
		return timecodeToSample(DATA, tc);
	}

	public long dataSampleToTimecode(long sample)
	{
		return sampleToTimecode(DATA, sample);
	}

	public long dataTimecodeToTimeMillis(long tc)
	{
		return timecodeToTimeMillis(DATA, tc);
	}

	/**
	 * Key frame for a video sample: mode 1 the one at or before it, 2 the one at or after it, 3 the nearest; -1 if none.
	 */
	public long videoFindKeySample(long sample, int mode)
	{
		return (tracks[VIDEO] == null || sample < 0) ? -1 : tracks[VIDEO].findKeySample(sample, mode);
	}

	public int getVideoKeyFrameCount()
	{
		return tracks[VIDEO] == null ? 0 : tracks[VIDEO].getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return tracks[VIDEO] == null ? -1 : tracks[VIDEO].getKeyFrameSample(index);
	}

	public long audioGetTotalTrackSize()
	{
		return getTotalTrackSize(AUDIO);
	}

	public long videoGetTotalTrackSize()
	{
		return getTotalTrackSize(VIDEO);
	}
}
