/*
 * Holds the playback state of a playlist player in one place: the current node, timecodes, seek
 * state, loop break flags, packet counts and the codec settings last sent. The player sets and
 * reads these fields as it writes packets, and reset clears the per-item timing and counts while
 * keeping the seek targets, flags and fast play settings. The write control and write results
 * objects live as long as the cursor and are reused for every write. calcTCAdj maps timecodes onto
 * the fast play timeline when fast play settings are present.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

public class PlaylistCursor
{
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	/**
	 * Both seek targets start at 1 and are changed only by their setters; reset leaves them alone.
	 */
	private int seekTarget = 1;
	private int seekVideoTarget = 1;

	private boolean interruptPlay = false;
	private boolean inReader = false;
	private boolean seeking = false;

	private boolean firstStream = false;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;

	private long lastTC = 0;
	private long startTC = 0;
	private long startTCOffset = 0;
	/**
	 * endTC and forceVideoTC start at -1 and reset returns them to -1; the other timecodes return
	 * to 0.
	 */
	private long endTC = -1;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private long forceVideoTC = -1;
	private long realStartTC = 0;
	private long realStartTime = 0;

	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private int sendSeqCount = 0;

	private int seekType = 0;
	/**
	 * clearSeekTypes replaces this list, so a list got earlier keeps its contents.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;

	private PlaylistNode node = null;
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	private boolean videoCanDFrame = true;
	private boolean videoCanPFrame = true;
	private boolean lastAudioWasZero = false;
	private int lastSendBufferTime = 0;
	/**
	 * -1 in both sample descriptions, with null codec configurations, means nothing has been sent
	 * yet.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;
	private FastPlaySettings fastPlaySettings = null;

	/**
	 * Clears the write results but not the write control, and keeps the node, seek state, break
	 * flags, abs timecode flags and fast play settings.
	 */
	public void reset()
	{
		writeResults.reset();
		lastTC = 0;
		startTC = 0;
		startTCOffset = 0;
		endTC = -1;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		forceVideoTC = -1;
		sendSeqCount = 0;
		resetPacketCounts();
		lastAudioWasZero = false;
		resetSampleDesc();
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	// the results of a new write: each get starts them afresh
	public PlaylistReaderWriteResults getWriteResults()
	{
		// Callers must keep the returned object for the whole write, as a second get empties it.
		writeResults.reset();
		return writeResults;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	// an interrupt stops the reader that is writing now; a seek in progress stops any write
	public void setInterruptPlay()
	{
		interruptPlay = true;
	}

	/**
	 * An interrupt counts only while inside a reader; seeking breaks the loop at any time.
	 */
	public boolean isBreakLoop()
	{
		return seeking || (inReader && interruptPlay);
	}

	/**
	 * Entering or leaving a reader drops any interrupt set before, so an interrupt only reaches
	 * the reader running when it was set.
	 */
	public void enterReader()
	{
		inReader = true;
		interruptPlay = false;
	}

	public void leaveReader()
	{
		inReader = false;
		interruptPlay = false;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	/**
	 * Sets the value as given, so unlike the per-type setters it can move the last timecode back.
	 */
	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	// the last timecode on the play timeline
	public long getLastTCAdj()
	{
		return calcTCAdj(lastTC);
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	// the last timecode follows the latest audio, video or data timecode written
	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		// With lastTC at 5000, an audio timecode of 4000 leaves it at 5000 and one of 6000 raises
		// it to 6000.
		lastTC = Math.max(lastTC, lastAudioTC);
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		lastTC = Math.max(lastTC, lastVideoTC);
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
		lastTC = Math.max(lastTC, lastBroadcastTC);
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(seekType);
	}

	/**
	 * A new list is made rather than the old one being emptied.
	 */
	public void clearSeekTypes()
	{
		seekTypes = new ArrayList<Integer>();
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	// the codec configuration is sent again with the next packets
	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	/**
	 * Adds delta to the current fast play video timecode rather than replacing it.
	 */
	public void incLastVideoFastTC(long delta)
	{
		lastVideoFastTC += delta;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	// true when the audio codec configuration is the one sent last (nothing to send); it becomes the last one
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		// Arrays.equals counts two nulls as equal, so after resetSampleDesc the first non-null
		// configuration returns false and a null one returns true.
		boolean same = Arrays.equals(lastAudioCodecConfig, codecConfig);
		lastAudioCodecConfig = codecConfig;
		return same;
	}

	// true when the video codec configuration is the one sent last (nothing to send); it becomes the last one
	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		boolean same = Arrays.equals(lastVideoCodecConfig, codecConfig);
		lastVideoCodecConfig = codecConfig;
		return same;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	// a timecode on the fast play timeline: the fast play start plus the distance from it divided by the multiplier
	public long calcTCAdj(long tc)
	{
		// With no settings, or a multiplier of zero or less, timecodes are left as they are.
		if (fastPlaySettings == null || fastPlaySettings.getMultiplier() <= 0)
			return tc;
		// The base is the fast play start shifted by startTCOffset; e.g. base 1000, tc 5000 and
		// multiplier 4 give 1000 + round(4000 / 4) = 2000.
		long base = fastPlaySettings.getStartTC() + startTCOffset;
		return base + Math.round(Math.abs(tc - base) / fastPlaySettings.getMultiplier());
	}
}
