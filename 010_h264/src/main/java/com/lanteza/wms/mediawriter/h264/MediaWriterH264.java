/*
 * Records a live stream's audio, video and data packets into an MP4/QuickTime file through
 * QTWriterUtils and a shared QTWriterContext that holds one track per media type. Each call to
 * writePackets interleaves the buffered packets by timecode, strips their FLV tag headers and
 * appends the payloads to the stream file, with a temporary sibling file passed to the context as
 * its temporary output. A call with writeHeaders prepares the file, either starting fresh or
 * reopening an existing recording for append. A call with writeTrailer flushes the temporary
 * output into the stream file, writes the moov atom and reports completion. Codec setup is taken
 * once, from the first audio and video packets ever seen, so pending flags persist across calls.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.MediaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	/**
	 * Owning stream; supplies the target file, properties, append mode, codec config and the
	 * completion callback.
	 */
	private IMediaStream stream = null;
	private MediaWriterItem writerItem = null;

	private Map extraMetadata = new HashMap();
	private boolean versionFile = false;

	/**
	 * Config flags stay true until the first non-empty packet of that type has set up its track;
	 * start flags stay true until the first sample of that type is written at timecode 0.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private boolean dataConfigPending = true;
	private boolean audioStartPending = true;
	private boolean videoStartPending = true;
	private boolean dataStartPending = true;

	private int audioCodecId = -1;
	private int videoCodecId = -1;
	/**
	 * Bytes of FLV tag header stripped from each video sample; raised to 5 once the stream is
	 * found to be H.264.
	 */
	private int videoHeaderSize = 1; // default FLV video codec header size for AVC_SEQHDR packet
	private int audioHeaderSize = 1; // default FLV audio codec header size
	private int unusedInt = 1;

	private QTWriterContext writerContext = new QTWriterContext();

	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;

	/**
	 * Interleave state handed to FLVUtils.interleavePackets on every call, so ordering continues
	 * across batches.
	 */
	private long[] interleaveTimes = new long[3];

	/**
	 * True means the unsupported-codec warning has not been logged yet; it is cleared after the
	 * first warning, so each is logged once per writer.
	 */
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;

	private boolean waitForVideoKeyFrame = false;
	/**
	 * Set when a header write finds more than two video buffers while waiting for a key frame;
	 * audio is dropped until the first video key frame clears it.
	 */
	private boolean skipUntilKeyFrame = false;
	private boolean keyFrameSeen = false;

	/**
	 * Absolute timecode of the first written packet, subtracted from every later one; set once, by
	 * whichever packet type comes first.
	 */
	private long baseTimecode = 0;
	private boolean baseTimecodeSet = false;

	private double unusedDouble = 0;

	/**
	 * Largest rebased timecode written so far, in milliseconds.
	 */
	private long duration = 0;

	private boolean debugLogging = false;

	/**
	 * Length of the content already in the file when appending; added to cue point times so they
	 * continue after it.
	 */
	private long appendDurationMillis = 0;

	private boolean recordData = true;
	private boolean recordOnMetaData = false;

	/**
	 * Ensures the write-complete notification fires once per header/trailer cycle; re-armed by
	 * each header write.
	 */
	protected boolean notifyWriteComplete = true;
	
	/**
	 * True until the first write has read the recording properties from the stream, so they are
	 * read only once.
	 */
	private boolean configRead = true;
	
	/**
	 * Constructor
	 */
	public MediaWriterH264()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(86 + 110, ""));		
	}

	public void setMediaWriterItem(MediaWriterItem writerItem)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(33 * 21, "") + getLogClientId() + FileChunk.getChars(23 * 7, "") + writerItem);

		this.writerItem = writerItem;
	}

	public void setParent(IMediaStream stream)
	{
		this.stream = stream;

		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(1292 / 211, "") + getLogClientId() + Base64.insert("", 391 / 67) + stream);
	}

	/**
	 * Hands the batch to writePacketsInternal, then empties every list the caller passed in
	 * (metaData only when non-null), so each packet is written only once.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List metaData, boolean writeHeaders, boolean writeTrailer)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 33 - 30) + getLogClientId() + Base64.insert("", 13 * 17) + writeHeaders + FileChunk.getChars(890 / 253, "") + writeHeaders);

		writePacketsInternal(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, metaData, writeHeaders, writeTrailer);

		audioBuffers.clear();
		videoBuffers.clear();
		dataBuffers.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();

		if (metaData != null)
			metaData.clear();
	}

	/**
	 * Returns the stream's client id as a string for log lines, or a fixed default text when there
	 * is no stream or no client.
	 */
	private final String getLogClientId()
	{
		String strClientId = FileChunk.getChars(23 * 61, "");
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				strClientId = client.getClientId() + "";
			}
		}

		return strClientId;
	}

	/**
	 * Writes one batch; state from earlier calls (tracks, base timecode, pending flags, interleave
	 * times) carries over, so calls must arrive in stream order with the first having writeHeaders
	 * set.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List metaData, boolean writeHeaders, boolean writeTrailer)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null)
					.info(FileChunk.getChars(290 / 78, "") + getLogClientId() + FileChunk.getChars(57 - 17, "") + writeHeaders + Base64.insert("", 1024 / 160) + writeHeaders + FileChunk.getChars(62 + 110, "") + stream.isAppend());

		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.getChars(103 + 13, "") + writeHeaders + FileChunk.getChars(31 * 53, "") + writeTrailer + Base64.insert("", 226 / 69) + audioBuffers.size() + FileChunk.getChars(15 * 63, "") + videoBuffers.size() + Base64.insert("", 56 - 19)
				+ dataBuffers.size());

		File streamFile = stream.getStreamFileForWrite();
		File tmpFile = new File(streamFile.getAbsolutePath() + FileChunk.getChars(25 * 15, ""));

		// The property values fall back to the current field values, so setters called before the
		// first write act as defaults.
		if (configRead) {
			if (stream != null) {
				WMSProperties props = stream.getProperties();
		    	recordData = props.getPropertyBoolean(FileChunk.getChars(431 / 94, ""), recordData);
		    	recordOnMetaData = props.getPropertyBoolean(FileChunk.getChars(1403 / 237, ""), recordOnMetaData);
			}
			configRead = false;    	
		}
		
		boolean loaded = false;
		if (writeHeaders)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.getChars(20 + 29, "") + streamFile.getAbsolutePath() + FileChunk.getChars(10 - -19, "") + tmpFile.getAbsolutePath());

			// A failed append load forces versioning of the old file even when versionFile is
			// false.
			boolean version = versionFile;
			loaded = stream.isAppend();
			notifyWriteComplete = true;
			
			writerContext.setOutPath(streamFile.getAbsolutePath());

			// A temporary file left behind by an earlier run is removed before the new recording
			// uses it.
			if (tmpFile.exists())
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(Base64.insert("", 3 * 31) + getLogClientId() + Base64.insert("", 9 - -56));

				try
				{
					tmpFile.delete();
				}
				catch (Exception e)
				{
				}
			}

			if (streamFile.exists())
			{
				if (loaded)
				{
					RandomAccessFile raf = null;
					RandomAccessFile dst = null;
					try
					{
						raf = new MediaRandomAccessFile(streamFile, Base64.insert("", 567 / 106));
					}
					catch (Exception e)
					{

					}

					if (raf != null)
					{
						try
						{
							dst = new MediaRandomAccessFile(tmpFile, Base64.insert("", 498 / 98));
						}
						catch (Exception e)
						{
						}
						if (dst != null)
						{
							// Reads the existing file into the context so new samples extend it;
							// appendDurationMillis is read from the context whether or not the
							// load succeeded.
							if (!QTWriterUtils.loadForAppend(raf, dst, writerContext))
							{
								loaded = false;
								version = true;
							}
							appendDurationMillis = writerContext.getAppendDurationMillis();
						}
					}
					try
					{
						if (dst != null)
							dst.close();
					}
					catch (Exception e)
					{
					}
					dst = null;
					try
					{
						if (raf != null)
							raf.close();
					}
					catch (Exception e)
					{
					}
					raf = null;
				}

				// The existing file is kept aside by versioning, or deleted, so the new recording
				// starts from an empty file.
				if (!loaded)
				{
					if (version)
						FileUtils.versionFile(streamFile);
					else
					{
						try
						{
							streamFile.delete();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
				loaded = false;
		}

		if ((audioConfigPending) && (audioBuffers.size() > 0))
		{
			long timecode = audioTimecodes.get(0).longValue();
			ByteBuffer data = audioBuffers.get(0);
			if (data.limit() > 0)
			{
				int packetByte = data.get(0);
				// The FLV audio tag keeps the codec in the upper nibble; the mask drops sign
				// extension, e.g. byte 0xAF reads as -81, shifts to 0xFFFFFFFA and masks to 10,
				// which is AAC.
				audioCodecId = (packetByte >> 4) & 0x0f;
				String codecName = MediaUtils.audioCodecTypeToString(audioCodecId);

				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.getChars(976 / 238, "") + timecode + Base64.insert("", -4 - -34) + Integer.toHexString(audioCodecId) + FileChunk.getChars(427 / 125, "") + codecName + Base64.insert("", 37 * 63) + audioHeaderSize);

				if (audioCodecId == 10) // AAC
				{
					// AAC FLV tags carry a codec byte and a packet-type byte before the payload,
					// so two bytes are stripped; MP3 keeps the one-byte default.
					audioHeaderSize = 0x02;

					if (audioTrack == null)
						audioTrack = writerContext.getAudioTrack();

					QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, timecode);
				}
				else if (audioCodecId == 2) // MP3
				{
					byte[] payload = audioBuffers.get(0).array();
					if (audioTrack == null)
						audioTrack = writerContext.getAudioTrack();

					QTWriterUtils.extractMP3CodecInfoFromPacket(payload, audioTrack);
				}
				else
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.insert("", 27 * 7) + codecName);

				audioConfigPending = false;
			}
		}

		if ((videoConfigPending) && (videoBuffers.size() > 0))
		{
			long timecode = videoTimecodes.get(0).longValue();
			ByteBuffer packet = videoBuffers.get(0);
			if (packet.limit() > 0)
			{
				int packetByte = packet.get(0);
				// The FLV video tag keeps the codec id in the lower nibble, e.g. 0x17 gives 7,
				// which is H.264.
				videoCodecId = packetByte & 0x0f;

				String codecName = MediaUtils.videoCodecTypeToString(videoCodecId);
				WMSLoggerFactory.getLogger(MediaWriterH264.class)
						.debug(FileChunk.getChars(63 * 45, "") + timecode + Base64.insert("", 265 / 49) + Integer.toHexString(videoCodecId) + FileChunk.getChars(29 * 63, "") + codecName + FileChunk.getChars(66 + 90, "") + videoHeaderSize);

				if (videoCodecId == 7) // H.264
				{
					// H.264 FLV tags carry a codec byte, a packet-type byte and a three-byte
					// composition offset, so five bytes are stripped.
					videoHeaderSize = 0x05;

					if (videoTrack == null)
						videoTrack = writerContext.getVideoTrack();

					QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, timecode);
				}
				else
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.getChars(1021 / 189, "") + codecName);

				videoConfigPending = false;
			}
		}

		if (dataConfigPending && dataBuffers.size() > 0)
		{
			if (dataTrack == null)
				dataTrack = writerContext.getDataTrack();

			if (dataTrack != null)
			{
				QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();

				// The data track gets a codec config with two data types, sample type 3 and a 1000
				// timescale, so its timecodes are in milliseconds.
				config.addDataType(FileChunk.getChars(89 - 56, ""));
				config.addDataType(Base64.insert("", 26 + 8));

				dataTrack.addCodecConfig(config);
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000L);
				dataConfigPending = false;
			}
		}

		if (writeHeaders && waitForVideoKeyFrame)
		{
			skipUntilKeyFrame = videoBuffers.size() > 2;
		}

		RandomAccessFile rafMP4In = null;
		RandomAccessFile rafMP4Out = null;
		try
		{
			// Samples are appended at the end of both files, so data from earlier batches and an
			// appended recording is kept.
			rafMP4In = new MediaRandomAccessFile(streamFile, Base64.insert("", 53 * 9));
			rafMP4In.seek(rafMP4In.length());

			rafMP4Out = new MediaRandomAccessFile(tmpFile, FileChunk.getChars(35 * 3, ""));
			rafMP4Out.seek(rafMP4Out.length());

			writerContext.setTmpOut(rafMP4Out);

			// An appended file already has its header from the load step.
			if (writeHeaders && !loaded)
				QTWriterUtils.writeNewFileHeader(rafMP4In, writerContext);

			long timecodeOffset = 0;

			List packets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, metaData, interleaveTimes);
			Iterator<AMFPacket> it = packets.iterator();
			while (it.hasNext())
			{
				AMFPacket amfPacket = it.next();

				// remove the timecode of the first written packet from all samples so timecodes start at 0
				long timecode = amfPacket.getAbsTimecode() - baseTimecode;
				if (timecode < 0)
					timecode = 0;

				int packetType = amfPacket.getType();

				// 18 and 15 are data packet types
				if ((packetType == 18 || packetType == 15) && (recordData == false || (recordOnMetaData == false && FLVUtils.isOnMetadataPacket(amfPacket))))
					continue;
				
				byte[] buffer = amfPacket.getData();
				int size = amfPacket.getSize();
				if (size <= 0)
					continue;

				int firstByte = amfPacket.getFirstByte();

				if (packetType == 18 || packetType == 15)
				{
					if (!baseTimecodeSet)
					{
						baseTimecode = timecode;
						timecode = 0;
						baseTimecodeSet = true;
					}

					if (dataStartPending)
					{
						// Before the first data sample, a timing packet for time 0.0 is written at
						// timecode 0 when the track supplies one.
						byte[] startData = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if (startData != null)
							dataTrack.addPacket(rafMP4In, startData, 0, startData.length, false, dataTrack.millisToTimecode(0L));

						dataStartPending = false;
					}

					// The cue point's own time is rewritten to the file-relative time, so cue
					// points in an appended recording follow the earlier content.
					AMFPacket modAMFPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, timecode + appendDurationMillis);
					if (modAMFPacket != null)
					{
						amfPacket = modAMFPacket;
						buffer = amfPacket.getData();
						size = amfPacket.getSize();
					}
					dataTrack.addPacket(rafMP4In, buffer, 0, size, false, dataTrack.millisToTimecode(timecode));

					if (timecode > duration)
						duration = timecode;

					continue;
				}
				else if (packetType == 8) // audio
				{
					int audioCodecId = FLVUtils.getAudioCodec(firstByte);

					// Only AAC (10) and MP3 (2) are recorded; other audio is skipped.
					if (audioCodecId != 10 && audioCodecId != 2)
					{
						if (audioCodecWarned)
						{
							String codecName = MediaUtils.audioCodecTypeToString(audioCodecId);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.insert("", 91 + 24) + codecName);
							audioCodecWarned = false;
						}
						continue;
					}

					if (size >= 2)
					{
						int secondByte = amfPacket.getSecondByte();

						// skip audioCodec decoder info packets
						if (audioCodecId == 10)
						{
							// An AAC packet-type byte of 1 marks a raw frame; others, such as the
							// sequence header, are skipped because the codec setup comes from the
							// stream instead.
							if (secondByte != 1)
								continue;
						}
					}

					if (skipUntilKeyFrame)
					{
						continue;
					}

					if (!baseTimecodeSet)
					{
						baseTimecode = timecode;
						timecode = 0;
						baseTimecodeSet = true;
					}

					// The first audio sample is placed at 0 even when video already set the base,
					// so the audio track starts without a gap.
					if (audioStartPending)
					{
						audioStartPending = false;
						timecode = 0;
					}

					audioTrack.addPacket(rafMP4In, buffer, audioHeaderSize, size - audioHeaderSize, false, audioTrack.millisToTimecode(timecode));

					if (timecode > duration)
						duration = timecode;

				}
				else if (packetType == 9) // video
				{
					int videoCodecId = FLVUtils.getVideoCodec(firstByte);

					if (videoCodecId != 7)
					{
						if (videoCodecWarned)
						{
							String codecName = MediaUtils.videoCodecTypeToString(videoCodecId);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.insert("", -41 - 55) + codecName);
							videoCodecWarned = false;
						}
						continue;
					}

					if (size >= 2)
					{
						int secondByte = amfPacket.getSecondByte();

						// make sure we skip encoder info packet
						// primary check (2 byte flvpacket)
						if ((size == 2) && ((firstByte & 0x50) == 0x50) && (secondByte == 0 || secondByte == 1))
							continue;
						// secondary check (5 byte config packet)
						if (videoCodecId == 7 && secondByte != 1)
							continue;
					}

					boolean keyFrame = FLVUtils.getFrameType(firstByte) == 1;
					// While waiting, non-key frames are dropped; the first key frame ends the wait
					// for both video and audio.
					if (waitForVideoKeyFrame && !keyFrameSeen)
					{
						if (!keyFrame)
							continue;
						keyFrameSeen = true;
						skipUntilKeyFrame = false;
					}

					if (!baseTimecodeSet)
					{
						baseTimecode = timecode;
						timecode = 0;
						baseTimecodeSet = true;
					}

					if (videoStartPending)
					{
						videoStartPending = false;
						timecode = 0;
					}

					long ctts = 0;
					if (videoCodecId == 7)
					{
						if (size > 5)
						{
							// The composition offset is converted as the difference of two track
							// timecodes, so it rounds the same way as the sample's own decode
							// timecode.
							timecodeOffset = FLVUtils.getVideoTimecodeOffset(buffer);
							if (timecodeOffset != 0)
							{
								ctts = videoTrack.millisToTimecode(timecode + timecodeOffset);
								ctts = ctts - videoTrack.millisToTimecode(timecode);
							}
						}
					}

					// The key frame flag is passed so the track can mark sync samples.
					videoTrack.addPacket(rafMP4In, buffer, videoHeaderSize, size - videoHeaderSize, keyFrame, videoTrack.millisToTimecode(timecode), ctts);

					if (timecode > duration)
						duration = timecode;
				}
			}

			if (writeTrailer)
			{
				// The flush must come before the moov atom is written.
				QTWriterUtils.flush(rafMP4In, rafMP4Out, writerContext);
				QTWriterUtils.writeMOOVAtom(rafMP4In, writerContext);
			}
		}
		catch (Exception ex)
		{
			// A failure ends this batch; the files are still closed below and, if this was the
			// trailer call, completion is still reported.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(FileChunk.getChars(-32 - 25, "") + streamFile.getPath() + FileChunk.getChars(2 - 57, "") + ex.toString());
			ex.printStackTrace();
		}

		if (rafMP4In != null)
		{
			try
			{
				rafMP4In.close();
			}
			catch (Exception e)
			{
			}
			rafMP4In = null;
		}

		if (rafMP4Out != null)
		{
			try
			{
				rafMP4Out.close();
			}
			catch (Exception e)
			{
			}
			rafMP4Out = null;
		}

		if (writeTrailer)
		{
			try
			{
				// The temporary file is only needed while recording, so it is removed once the
				// trailer has been written.
				if (tmpFile.exists())
					tmpFile.delete();
			}
			catch (Exception e)
			{
			}

			if (stream!=null && notifyWriteComplete)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, streamFile);
				notifyWriteComplete = false;
			}
		}
	}

	/**
	 * Returns the stored map itself, so changes by the caller affect this writer.
	 */
	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(235 / 55, "") + getLogClientId() + "");

		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(29 * 23, "") + getLogClientId() + FileChunk.getChars(20 - 18, "") + versionFile);
		this.versionFile = versionFile;
	}

	/**
	 * Adds to whichever map is currently set, including one supplied through setExtraMetadata.
	 */
	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * Takes effect for the key frame skip only on a later header write.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Measured from the first written packet, in milliseconds, and excludes appendDurationMillis.
	 */
	public long getDuration()
	{
		return duration;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}

}
