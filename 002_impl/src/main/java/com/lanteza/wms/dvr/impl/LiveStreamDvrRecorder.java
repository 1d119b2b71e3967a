/*
 * Records a live stream to DVR storage as timed chunks of audio, video and data packets. Incoming
 * packets go to a DvrPacketHandler, which is given this recorder as its chunk writer. The writer
 * methods work in order: startChunk opens one holder per track, addToChunk fills it, and endChunk
 * works out each track's duration and passes the holders to the dvr manager. The pending holders
 * and the manager calls are guarded by the inherited lock. Settings are read once in init and
 * copied into every handler, including the one that replaces it on a stream reset.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> selfClass = LiveStreamDvrRecorder.class;
	/**
	 * Gates the extra info logging in sendOnMetadata and startChunk.
	 */
	private static boolean debugEnabled = false;

	// values for property settings

	private int chunkLogLimit = 10;
	/**
	 * Passed to the packet handler by applyHandlerSettings. Durations are in milliseconds, and
	 * init may override each value from the application properties.
	 */
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	/**
	 * A track chunk whose computed duration in milliseconds exceeds this value is treated as a
	 * break, and its duration is recomputed from its packets.
	 */
	private int maxChunkGap = 60000;
	/**
	 * Largest allowed gap in milliseconds between the audio and video end timecodes before both
	 * durations are recomputed from their packets.
	 */
	private int avSyncTolerance = 500;
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketCount = 200;
	private int packetSortTime = 0;

	/**
	 * Replaced by a fresh instance in internalResetStream, which drops any state the old handler
	 * held.
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler();
	/**
	 * Counts the stored chunks that were logged; it stops rising once it passes chunkLogLimit.
	 */
	private int storedChunkCount = 0;

	/**
	 * Set to this recorder, so the handler's chunk output returns to startChunk, addToChunk and
	 * endChunk here.
	 */
	private IDvrPacketWriter chunkWriter = this;

	/**
	 * Current chunk's holders, one per track. startChunk creates them, addToChunk fills them, and
	 * endChunk or resetStream sets them back to null.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;
	/**
	 * Makes endChunk log codec details only for the first chunk after construction.
	 */
	private boolean firstChunkPending = true;
	private LicenseHolder licenseHolder = new LicenseHolder();
	private boolean chunkBreakOnPTS = true;

	/**
	 * Only the field initializers run here, creating the packet handler and the license holder.
	 */
	public LiveStreamDvrRecorder() throws LicensingException
	{

	}

	@Override
	public void init(String baseFilePath, String fallbackFilePath, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		// The base init must run first, because getProperties and getContextStr below rely on the
		// state it sets up.
		super.init(baseFilePath, fallbackFilePath, appInstance, dvrRecorderItem);

		// get property values

		WMSProperties props = getProperties();

		// Each setting passes its current field value as the fallback, so the default above stays
		// in force when the property is absent.
		chunkLogLimit = props.getPropertyInt(FileChunk.getChars(0x1DB / 0x7C, ""), chunkLogLimit);
		packetSortTime = props.getPropertyInt(Base64.insert("", 0x3F8 / 0xCD), packetSortTime);
		chunkDurationMinimum = props.getPropertyInt(Base64.insert("", 0x13 * 0x17), chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(FileChunk.getChars(0x29 * 0x21, ""), packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(Base64.insert("", 0x4A - 0x40), chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(Base64.insert("", 0x258 / 0x62), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.insert("", 0x92 / 0x2E), maxSaveHolderSize);
		maxChunkGap = props.getPropertyInt(Base64.insert("", 0x16 - 0x8), maxChunkGap);
		avSyncTolerance = props.getPropertyInt(FileChunk.getChars(0x17 + 0xB, ""), avSyncTolerance);

		super.canRecordAudio = props.getPropertyBoolean(FileChunk.getChars(0x397 / 0x9E, ""), super.canRecordAudio);
		super.canRecordVideo = props.getPropertyBoolean(Base64.insert("", 0x31 * 0x9), super.canRecordVideo);
		super.canRecordData = props.getPropertyBoolean(Base64.insert("", 0x236 / 0x79), super.canRecordData);
		// Disabling both audio and video only logs an error; init still continues and configures
		// the handler.
		if (!super.canRecordAudio && !super.canRecordVideo)
		{
			String eMsg = String.format(FileChunk.getChars(0x76 - 0x5F, ""), getContextStr());
			WMSLoggerFactory.getLogger(selfClass).error(eMsg);
		}

		String debugRawPacketsFilter = props.getPropertyStr(Base64.insert("", -0x3 - -0x29), null);
		debugRawPackets = props.getPropertyBoolean(Base64.insert("", 0x2E2 / 0x7A), debugRawPackets);
		// A non-empty filter narrows raw-packet debugging to recorders whose base file path
		// matches it.
		if (debugRawPackets && !StringUtils.isEmpty(debugRawPacketsFilter))
			debugRawPackets = matchesPattern(baseFilePath, debugRawPacketsFilter);
		debugRawPacketCount = props.getPropertyInt(Base64.insert("", 0x1F + 0x63), debugRawPacketCount);
		debugTossedHolders = props.getPropertyBoolean(Base64.insert("", 0x313 / 0x8C), debugTossedHolders);

		chunkBreakOnPTS = props.getPropertyBoolean(Base64.insert("", 0x23 * 0x2F), chunkBreakOnPTS);
		// The second property is read with the first result as its fallback, so it takes
		// precedence when both are set.
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.getChars(0x7 * 0x13, ""), chunkBreakOnPTS);

		this.audioGroupCount = props.getPropertyInt(FileChunk.getChars(0x17 * 0x17, ""), audioGroupCount);

		// Must follow the property reads so the handler receives the final values.
		applyHandlerSettings();

		WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
		if (packetSortTime > 0)
			logger.info(FileChunk.getChars(0x4C - 0x27, "") + getContextStr() + Base64.insert("", -0x17 - 0x3E) + packetSortTime + Base64.insert("", 0x2DD / 0xE1));

		logger.info(Base64.insert("", -0x3B - 0xF) + getContextStr() + FileChunk.getChars(0x21 + 0x15, "") + chunkTargetDuration + FileChunk.getChars(0x41 + 0x17, ""));
		logger.info(Base64.insert("", -0x1 - -0x12) + getContextStr() + Base64.insert("", 0x2B * 0x11) + waitForCodecTime + Base64.insert("", 0x22 + 0x42));
		logger.info(FileChunk.getChars(0xC7 / 0x2E, "") + getContextStr() + Base64.insert("", 0x15C / 0x4D) + canRecordAudio());
		logger.info(Base64.insert("", 0x32 + 0x29) + getContextStr() + Base64.insert("", 0x63 - 0x4D) + canRecordVideo());
	}

	/**
	 * Returns true for an empty pattern or an exact match, and otherwise tries a whole-string
	 * regular expression match. An invalid expression or a null path lands in the catch and gives
	 * false.
	 */
	private final boolean matchesPattern(String path, String pattern)
	{
		if (StringUtils.isEmpty(pattern))
			return true;
		if (pattern.equals(path))
			return true;
		try
		{
			return (path.matches(pattern));
		}
		catch (Exception e)
		{

		}
		return false;
	}

	/**
	 * Copies every setting and the audio, video and data capabilities into the current handler. It
	 * runs from init and again after a reset creates a new handler, so both handlers get the same
	 * configuration.
	 */
	private final void applyHandlerSettings()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketCount);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}

	public void internalStartStream(IMediaStream stream)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
		logger.info(Base64.insert("", 0x7A + 0x11) + stream.getContextStr() + "");
		packetHandler.startStream(stream);
		// The base start is given the inherited stream field, not the method argument.
		this.startStream(super.stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
		logger.info(FileChunk.getChars(0x52 + 0x11, "") + stream.getContextStr() + "");
		// A new handler with reapplied settings discards any buffering done for the old stream
		// before the pending chunk is cleared.
		packetHandler = new DvrPacketHandler();
		applyHandlerSettings();
		resetStream();
	}

	/**
	 * Clears the open chunk's holders without storing them and resets the manager's stream state,
	 * all under the shared lock so no chunk store can run in between.
	 */
	public void resetStream()
	{
		synchronized (super.lock)
		{
			this.pendingAudioPackets = null;
			this.pendingVideoPackets = null;
			this.pendingDataPackets = null;

			if (super.dvrManager != null)
				super.dvrManager.resetStream();
		}
	}

	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		// Packets are silently dropped when the license holder is missing or not valid.
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		// The activity time is updated before handling, using wall-clock milliseconds.
		touch(System.currentTimeMillis());

		packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Metadata can begin recording. If the manager exists and is not recording, and the recorder
	 * is set to start on startup, recording starts here before the packet is stored with both its
	 * stream timecode and the wall-clock time.
	 */
	public void sendOnMetadata(long timecode, AMFPacket packet)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		long currTime = System.currentTimeMillis();
		touch(currTime);

		if (debugEnabled)
			WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", 0x5B - 0x1E) + timecode + FileChunk.getChars(0x2C - -0x7, "") + packet);
		// A null packet still counts as activity, because touch has already run, but nothing is
		// stored.
		if (packet == null)
			return;

		synchronized (super.lock)
		{
			if (super.dvrManager != null)
			{
				if (!isRecording() && shouldStartRecordingOnStartup())
					this.startRecording();

				if (isRecording())
					super.dvrManager.storeOnMetadata(timecode, currTime, packet);
			}
		}
	}

	/**
	 * Opens a chunk by creating only the holders that are currently null, each stamped with the
	 * wall-clock time. If endChunk has not run since the last call, the existing holders are kept
	 * and go on collecting packets.
	 */
	public void startChunk(int chunkSequence, int videoCodecId, int audioCodecId, long timecode, long ptsTimecode)
	{
		long currTime = System.currentTimeMillis();

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(selfClass)
					.info(FileChunk.getChars(0x1A3 / 0x67, "") + timecode + FileChunk.getChars(0xE - 0xF, "") + super.recordingStreamName + Base64.insert("", 0x5E + 0x6) + chunkSequence + FileChunk.getChars(0x121 / 0x49, "") + videoCodecId + FileChunk.getChars(0x124 / 0x5C, "") + audioCodecId);
		}

		// holder types: 8 audio, 9 video, 18 data
		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(currTime);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodecId);
		}

		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(currTime);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodecId);
		}

		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(currTime);
			pendingDataPackets.setType(18);
			// Only the data holder takes its start timecode here. The audio and video holders keep
			// -1 until addToChunk sees their first packet with a nonzero timecode.
			pendingDataPackets.setPacketTimecode(timecode);
		}
	}

	/**
	 * Logs one summary line per track, then warnings for unexpected formats. Codec -1 marks a
	 * missing track. Warnings cover MP3 with audio object type other than 34, AAC with more than 2
	 * channels or above 48000 Hz, AVC with profile other than 66 or level above 30, and any other
	 * codec id. Only one missing-track warning is logged, and audio takes precedence.
	 */
	private final void logCodecInfo(DvrPacketHolder audioHolder, DvrPacketHolder videoHolder)
	{
		int audioType = -1;
		MediaCodecInfoAudio audioInfo = null;
		int videoType = -1;
		MediaCodecInfoVideo videoInfo = null;

		if (audioHolder != null)
		{
			audioType = audioHolder.getCodec();
			// The cast assumes the audio holder carries audio codec info, as setCodecInfoAudio and
			// addToChunk supply it.
			audioInfo = (MediaCodecInfoAudio)audioHolder.getCodecInfo();
		}
		if (videoHolder != null)
		{
			videoType = videoHolder.getCodec();
			videoInfo = (MediaCodecInfoVideo)videoHolder.getCodecInfo();
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);

		String codecInfoPrefix = FileChunk.getChars(-0x15 + 0x7B, "") + getContextStr() + "";
		String videoInfoStr = "";
		String audioInfoStr = "";

		if (videoInfo != null)
			videoInfoStr = FileChunk.getChars(0xC4 / 0x3E, "") + videoInfo.toString();
		if (audioInfo != null)
			audioInfoStr = Base64.insert("", 0x2 - -0x5) + audioInfo.toString();
		String videoTypeStr = null;
		String audioTypeStr = null;

		// codec ids: video 7 = AVC; audio 10 = AAC, 2 = MP3
		String videoTitle = null;
		String audioTitle = null;
		if (videoType == -1)
		{
			videoInfoStr = "";
			videoTitle = codecInfoPrefix + Base64.insert("", 0x178 / 0x75);
		}
		else
		{
			if (videoType == 7 && videoInfo != null)
				videoTypeStr = FileChunk.getChars(0x3B * 0xD, "") + videoInfo.getVideoProfile() + "" + videoInfo.getVideoLevel();
			videoTitle = codecInfoPrefix + "" + (videoTypeStr == null ? FileChunk.getChars(0x19 * 0x1F, "") + videoType : videoTypeStr) + "";
		}

		if (audioType == -1)
		{
			audioInfoStr = "";
			audioTitle = codecInfoPrefix + Base64.insert("", 0x6B + 0x14);
		}
		else
		{
			if (audioInfo != null)
			{
				if (audioType == 10)
					audioTypeStr = FileChunk.getChars(0x4C + 0x2E, "") + audioInfo.getAudioObjectType();
				else if (audioType == 2)
					audioTypeStr = Base64.insert("", 0x4D6 / 0xD8) + audioInfo.getAudioObjectType();
			}
			audioTitle = codecInfoPrefix + "" + (audioTypeStr == null ? FileChunk.getChars(0x137 / 0x34, "") + audioType : audioTypeStr) + "";
		}

		if (videoType == 7)
			logger.info(videoTitle + FileChunk.getChars(0x1AD / 0x60, "") + videoInfoStr);
		else
			logger.info(videoTitle);

		if (audioType == 10)
			logger.info(audioTitle + FileChunk.getChars(0x4AB / 0xB7, "") + audioInfoStr);
		else if (audioType == 2)
			logger.info(audioTitle + FileChunk.getChars(0x33 * 0x29, "") + audioInfoStr);
		else
			logger.info(audioTitle);

		if ((audioType == 2) && (audioInfo != null) && (audioInfo.getAudioObjectType() != 34))
		{
			logger.warn(audioTitle + Base64.insert("", -0x51 + 0x7E));
		}

		if ((audioType == 10) && (audioInfo != null) && ((audioInfo.getAudioChannels() > 2) || (audioInfo.getAudioSampleFrequency() > 48000)))
		{
			logger.warn(audioTitle + Base64.insert("", 0x216 / 0xB0) + audioInfoStr);
		}

		if ((videoType == 7) && (videoInfo != null) && ((videoInfo.getVideoProfile() != 66) || (videoInfo.getVideoLevel() > 30)))
		{
			logger.warn(videoTitle + Base64.insert("", 0x1B * 0xD) + videoInfoStr);
		}

		if ((videoType != -1) && (videoType != 7))
		{
			logger.warn(videoTitle + Base64.insert("", -0x2B + 0x64) + videoInfoStr);
		}

		if ((audioType != -1) && (audioType != 10) && (audioType != 2))
		{
			logger.warn(audioTitle + FileChunk.getChars(0x35 - -0x39, "") + audioInfoStr);
		}

		if (audioType == -1)
			logger.warn(audioTitle + Base64.insert("", -0xB - -0x34));
		else if (videoType == -1)
			logger.warn(videoTitle + FileChunk.getChars(0x2C + 0x12, ""));
	}

	public void endChunk(long videoEndPTSTimecode, long audioEndPTSTimecode)
	{
		// Runs outside the lock and reads the pending holders as they stand when the first chunk
		// ends.
		if (firstChunkPending)
		{
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			firstChunkPending = false;
		}

		boolean chunkBreak = false;
		long videoTimecode = -1;
		long audioTimecode = -1;

		synchronized (super.lock)
		{
			DvrPacketHolder videoHolder = null;
			DvrPacketHolder audioHolder = null;
			DvrPacketHolder dataHolder = null;

			int videoDuration = -1;
			int audioDuration = -1;
			int dataDuration = -1;

			// A track takes part only if its holder exists and holds at least one packet.
			// Otherwise its holder stays null and its duration stays -1 in the store call.
			boolean hasVideo = (((pendingVideoPackets != null) && (pendingVideoPackets.getPacketCount() > 0)) ? true : false);
			boolean hasAudio = (((pendingAudioPackets != null) && (pendingAudioPackets.getPacketCount() > 0)) ? true : false);
			boolean hasData = (((pendingDataPackets != null) && (pendingDataPackets.getPacketCount() > 0)) ? true : false);
			if (hasAudio)
				audioTimecode = computeEndTimecode(audioEndPTSTimecode, pendingAudioPackets);

			if (super.dvrManager != null)
			{
				// on a gap or A/V drift, the duration is recomputed from the packets
				if (hasVideo)
				{
					videoTimecode = videoEndPTSTimecode;
					videoHolder = pendingVideoPackets;
					// Example: video starting at 10000 and ending at 12000 gives 2000. With audio
					// ending at 12300 the gap is 300 and no break occurs. With audio ending at
					// 12600 the gap of 600 exceeds the default tolerance of 500, so both durations
					// are recomputed.
					videoDuration = (int)(videoTimecode - pendingVideoPackets.getPacketTimecode());

					if ((videoTimecode < 0) || (videoDuration <= 0))
						chunkBreak = true;
					else if (videoDuration > maxChunkGap)
						chunkBreak = true;
					else if (hasAudio)
					{
						if (audioTimecode < 0)
							chunkBreak = true;
						else if (Math.abs(audioTimecode - videoTimecode) > avSyncTolerance)
							chunkBreak = true;
					}

					if (chunkBreak)
						videoDuration = adjustChunkDuration(pendingVideoPackets, videoDuration);
				}

				if (hasAudio)
				{
					// The flag is reset so the audio checks are judged on their own. Afterwards
					// the flag is not read again.
					chunkBreak = false;
					audioHolder = pendingAudioPackets;
					// audioTimecode comes from computeEndTimecode, the holder's start plus its
					// duration.
					audioDuration = (int)(audioTimecode - pendingAudioPackets.getPacketTimecode());

					if ((audioTimecode < 0) || (audioDuration <= 0))
						chunkBreak = true;
					else if (audioDuration > maxChunkGap)
						chunkBreak = true;
					else if (hasVideo)
					{
						if (videoTimecode < 0)
							chunkBreak = true;
						else if (Math.abs(audioTimecode - videoTimecode) > avSyncTolerance)
							chunkBreak = true;
					}

					if (chunkBreak)
						audioDuration = adjustChunkDuration(pendingAudioPackets, audioDuration);
				}

				if (hasData)
				{
					// the data track has no end timecode; its duration comes
					// from its packets
					dataHolder = pendingDataPackets;
					dataDuration = adjustChunkDuration(pendingDataPackets, dataDuration);
				}

				if (isRecording())
				{
					long chunkTC = super.dvrManager.storeChunks(videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);

					// A negative timecode from the manager means the chunk was not stored. This is
					// always logged, with per-track packet counts and durations.
					if (chunkTC < 0)
					{
						String logMsgTpl = FileChunk.getChars(0xB + 0x78, "");
						String logMsg = String.format(logMsgTpl, Base64.insert("", 0x31 * 0x5), getContextStr(), audioHolder == null ? 0 : audioHolder.getPacketCount(), videoHolder == null ? 0 : videoHolder.getPacketCount(), dataHolder == null ? 0 : dataHolder.getPacketCount(), audioDuration, videoDuration, dataDuration);
						WMSLoggerFactory.getLogger(selfClass).info(logMsg);
					}
					else if ((chunkLogLimit == 0) || (storedChunkCount <= chunkLogLimit))
					{
						storedChunkCount++;
						String logMsgTpl = FileChunk.getChars(0x45 + 0x61, "");
						String logMsg = String.format(logMsgTpl, Base64.insert("", 0x296 / 0x8E), getContextStr(), chunkTC, audioHolder == null ? 0 : audioHolder.getPacketCount(), videoHolder == null ? 0 : videoHolder.getPacketCount(), dataHolder == null ? 0 : dataHolder.getPacketCount(), audioDuration, videoDuration, dataDuration);
						WMSLoggerFactory.getLogger(selfClass).info(logMsg);
					}
				}
			}

			// The holders are cleared even when nothing was stored, for example with no manager or
			// while not recording, so that chunk's packets are discarded.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}

	/**
	 * Keeps the given duration when it lies within 50 ms of the sum of the packet durations.
	 * Otherwise it warns and returns the sum; for example, a given 2600 against a sum of 2000
	 * returns 2000.
	 */
	private final int adjustChunkDuration(DvrPacketHolder holder, int chunkDuration)
	{
		int tc = totalDuration(holder);
		if (Math.abs(chunkDuration - tc) > 50)
		{
			String logMsgTpl = Base64.insert("", 0xC3 / 0x32);
			String logMsg = String.format(logMsgTpl, Base64.insert("", 0x3B * 0x13), getContextStr(), chunkDuration, tc);
			WMSLoggerFactory.getLogger(selfClass).warn(logMsg);
		}
		else
			tc = chunkDuration;
		return tc;
	}

	/**
	 * Adds the durations of leaf holders, recursing through nested groups to any depth.
	 */
	private final int totalDuration(DvrPacketHolder holder)
	{
		int totalDuration = 0;

		if (holder.isGroup())
		{
			for (Iterator<DvrPacketHolder> iter = holder.getHolders().iterator(); iter.hasNext();)
			{
				DvrPacketHolder ph = iter.next();
				totalDuration += totalDuration(ph);
			}
		}
		else
		{
			totalDuration += holder.getDuration();
		}

		return totalDuration;
	}

	/**
	 * Routes a holder by type to the matching pending holder. Holders of other types, or any that
	 * arrive when no chunk is open, are ignored. The first nonzero millisecond and 90 kHz
	 * timecodes seen become the chunk's start values.
	 */
	public void addToChunk(DvrPacketHolder holder)
	{
		synchronized (super.lock)
		{
			long packetTimecode = holder.getPacketTimecode();
			long packetTimecode90 = holder.getPacketTimecode90();

			long newPTSTimecode = -1;

			if (holder.getType() == 8 && pendingAudioPackets != null)
			{
				if (pendingAudioPackets.getCodecInfo() == null)
					pendingAudioPackets.setCodecInfo(holder.getCodecInfo());

				if (pendingAudioPackets.getCodec() == -1)
					pendingAudioPackets.setCodec(holder.getCodec());

				if ((pendingAudioPackets.getPacketTimecode() == -1) && (packetTimecode != 0))
				{
					pendingAudioPackets.setPacketTimecode(packetTimecode);
				}

				if ((pendingAudioPackets.getPacketTimecode90() == -1) && (packetTimecode90 != 0))
				{
					pendingAudioPackets.setPacketTimecode90(packetTimecode90);

					// This check runs only when the chunk's 90 kHz start is first set. Example:
					// 1000 ms against 90270 gives a difference of 270, so the new value is
					// round(1003.0) = 1003. That lies within 3 ms of 1000, so 1003 replaces the
					// start on both holders.
					if (Math.abs(packetTimecode * 90 - packetTimecode90) > 90)
					{
						// converts the PTS to ms
						newPTSTimecode = Math.round(packetTimecode90 / 90.0);

						if (Math.abs(packetTimecode - newPTSTimecode) <= 3)
						{
							pendingAudioPackets.setPacketTimecode(newPTSTimecode);
							holder.setPacketTimecode(newPTSTimecode);
						}
						else
							newPTSTimecode = -1; // failed insanity checks
					}
				}

				appendHolder(holder, pendingAudioPackets);

				// The corrected start is applied again after the append, so it is what the chunk
				// keeps.
				if (newPTSTimecode != -1)
					pendingAudioPackets.setPacketTimecode(newPTSTimecode);

			}
			else if (holder.getType() == 9 && pendingVideoPackets != null)
			{
				if (pendingVideoPackets.getPacketTimecode() == -1 && packetTimecode != 0)
					pendingVideoPackets.setPacketTimecode(packetTimecode);
				if (pendingVideoPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
					pendingVideoPackets.setPacketTimecode90(packetTimecode90);
				// A codec-config holder only updates the video codec info and fills in a missing
				// codec id; it is not appended as media.
				if (holder.isCodecConfig())
				{
					IMediaCodecInfo codecInfo = holder.getCodecInfo();
					pendingVideoPackets.setCodecInfo(codecInfo);
					if (pendingVideoPackets.getCodec() == -1)
						pendingVideoPackets.setCodec(holder.getCodec());
				}
				else
					appendHolder(holder, pendingVideoPackets);
			}
			else if (holder.getType() == 18 && pendingDataPackets != null)
			{
				// The data holder's millisecond start was already set by startChunk, so only the
				// 90 kHz start is filled here.
				if (pendingDataPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
					pendingDataPackets.setPacketTimecode90(packetTimecode90);
				appendHolder(holder, pendingDataPackets);
			}
		}
	}

	/**
	 * A group is flattened one level: its child holders are added one by one. A group with a null
	 * list adds nothing.
	 */
	private final void appendHolder(DvrPacketHolder srcHolder, DvrPacketHolder dstHolder)
	{
		if (srcHolder.isGroup())
		{
			List<DvrPacketHolder> subList = srcHolder.getHolders();
			if (subList != null)
			{
				for (Iterator<DvrPacketHolder> iter = subList.iterator(); iter.hasNext();)
				{
					dstHolder.addHolder(iter.next());
				}
			}
		}
		else
			dstHolder.addHolder(srcHolder);
	}

	/**
	 * Has no effect while no chunk is open, but still counts as activity.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(codecInfoAudio);
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(codecInfoVideo);
	}

	/**
	 * Returns the holder's start timecode plus its recorded duration; the result does not depend
	 * on the timecode argument.
	 */
	private final long computeEndTimecode(long timecode, DvrPacketHolder holder)
	{
		return holder.getPacketTimecode() + holder.getDuration();
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
}
