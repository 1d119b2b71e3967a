/*
 * Writes one track's media. Samples are gathered into chunks of up to one second of track time,
 * and each chunk is appended at the end of the output file. The table builders (stts, ctts, stsc,
 * stsz, stco, stss) are fed as samples and chunks arrive. A sample's duration is known only when
 * the next sample comes, so flush closes the track by writing the pending chunk and repeating the
 * last duration. Counts from an appended file offset the new sync sample and chunk numbers, and
 * byte counts feed an audio esds's bitrate figures.
 */
package com.lanteza.wms.mediawriter.h264.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
	private QTWriterContext context = null;
	private int trackType = -1;
	private int sampleType = -1;
	private long timescale = 1000;
	private boolean timescaleSet = false;
	private int width = 0;
	private int height = 0;
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();

	private long appendSampleCount = 0;
	private long appendDuration = 0;
	private long appendChunkCount = 0;
	private QTWriterTmpItem trakAtomTmpItem = null;

	private QTWriterContextTrackSTTS stts = new QTWriterContextTrackSTTS(this);
	private QTWriterContextTrackCTTS ctts = new QTWriterContextTrackCTTS(this);
	private QTWriterContextTrackSTSC stsc = new QTWriterContextTrackSTSC(this);
	private QTWriterContextTrackSTSZ stsz = new QTWriterContextTrackSTSZ(this);
	private QTWriterContextTrackSTCO stco = new QTWriterContextTrackSTCO(this);
	private QTWriterContextTrackSTSS stss = new QTWriterContextTrackSTSS(this);

	/**
	 * Samples written in this session; appendSampleCount holds those already in the file.
	 */
	private long sampleCount = 0;
	private long lastTimecode = 0;
	/**
	 * Duration of the newest finished sample, repeated for the last sample in flush.
	 */
	private long lastDelta = 0;
	private long durationSum = 0;
	private long totalBytes = 0;
	private long maxSampleSize = 0;
	private long maxRate = 0;
	/**
	 * Start time and byte total of the current one-second window used for the peak bitrate.
	 */
	private long rateWindowStart = 0;
	private long rateWindowBytes = 0;

	private ByteArrayOutputStream chunk = new ByteArrayOutputStream();
	private int chunkSamples = 0;
	private long chunkStartTimecode = 0;
	private long chunkCount = 0;
	/**
	 * -1 so that the first chunk always starts an stsc row.
	 */
	private long lastSamplesPerChunk = -1;
	private long lastDescriptionIndex = -1;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		// Video defaults to 90000 ticks per second, and other tracks to 1000.
		if (trackType == 0)
			this.timescale = 90000;
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == 0;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
		this.timescaleSet = true;
	}

	// the last codec config that knows the frame size wins over the size read from an appended file
	public int getWidth()
	{
		int value = width;
		for (QTWriterContextTrackCodecConfig config : codecConfigs)
		{
			if (config.getVideoWidth() > 0)
				value = config.getVideoWidth();
		}
		return value;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		int value = height;
		for (QTWriterContextTrackCodecConfig config : codecConfigs)
		{
			if (config.getVideoHeight() > 0)
				value = config.getVideoHeight();
		}
		return value;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	// an audio track's timescale is its sample rate unless already set
	public void addCodecConfig(QTWriterContextTrackCodecConfig config)
	{
		codecConfigs.add(config);
		// Only the first config with a rate applies, because setTimescale marks the timescale as
		// set.
		if (!timescaleSet && trackType == 1 && config.getAudioSampleRate() > 0)
			setTimescale(config.getAudioSampleRate());
	}

	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	// number of sample entries the configs make
	public int getCodecConfigCount()
	{
		int n = 0;
		// One config may make more than one sample entry.
		for (QTWriterContextTrackCodecConfig config : codecConfigs)
			n += config.getItemCount();
		return n;
	}

	// in the track timescale; new samples start where the appended movie ended
	public long getDuration()
	{
		long base = appendDuration;
		if (context.isAppend() && appendSampleCount > 0)
		{
			// Raises the base to the appended movie's length in this timescale: 5000 at movie
			// timescale 1000 becomes 240000 at 48000.
			long expected = context.getAppendDuration() * timescale / context.getTimescale();
			if (expected > base)
				base = expected;
		}
		return base + durationSum;
	}

	public long getDuration(long movieTimescale)
	{
		// Truncating conversion: 180000 ticks at 90000 are 2000 at timescale 1000.
		return getDuration() * movieTimescale / timescale;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public long getAudESDSBufferSize()
	{
		return maxSampleSize;
	}

	// bits per second of the fullest one-second window
	public long getAudESDSMaxRate()
	{
		// Includes the window that is still open.
		return Math.max(maxRate, rateWindowBytes * 8);
	}

	public long getAudESDSAvgRate()
	{
		if (durationSum <= 0)
			return 0;
		// Bits over duration: 16000 bytes over 48000 ticks at 48000 give 128000 bits per second;
		// the result is 0 before a second sample arrives.
		return totalBytes * 8 * timescale / durationSum;
	}

	public long millisToTimecode(long millis)
	{
		return millis * timescale / 1000;
	}

	public void addPacket(RandomAccessFile mp4, byte[] buffer, int offset, int len, boolean keyFrame, long timecode) throws IOException
	{
		addPacket(mp4, buffer, offset, len, keyFrame, timecode, 0);
	}

	// timecode is the decode time and cttsValue the composition offset, both in the track timescale
	public void addPacket(RandomAccessFile mp4, byte[] buffer, int offset, int len, boolean keyFrame, long timecode, long cttsValue) throws IOException
	{
		if (sampleCount > 0)
		{
			// The gap to the previous packet becomes that packet's duration; a timecode that goes
			// backwards gives 0.
			lastDelta = Math.max(timecode - lastTimecode, 0);
			stts.addDuration(lastDelta);
			durationSum += lastDelta;
		}
		else
			rateWindowStart = timecode;
		lastTimecode = timecode;

		// A chunk closes before any packet that starts a full second or more after it: at 90000, a
		// chunk begun at 0 is written when a packet at 90000 arrives.
		if (chunkSamples > 0 && timecode - chunkStartTimecode >= timescale)
			writeChunk(mp4);
		if (chunkSamples == 0)
			chunkStartTimecode = timecode;
		chunk.write(buffer, offset, len);
		chunkSamples++;

		sampleCount++;
		stsz.addSize(len);
		if (keyFrame)
			stss.addSyncSample(appendSampleCount + sampleCount);
		ctts.addOffset(cttsValue);

		totalBytes += len;
		maxSampleSize = Math.max(maxSampleSize, len);
		// When a packet comes a second or more after the window start, the window's bits become a
		// peak candidate and a new window starts at this packet.
		if (timecode - rateWindowStart >= timescale)
		{
			maxRate = Math.max(maxRate, rateWindowBytes * 8);
			rateWindowStart = timecode;
			rateWindowBytes = 0;
		}
		rateWindowBytes += len;
	}

	// writes the pending chunk at the end of mdat and adds its stco and, when the run changes, stsc rows
	private void writeChunk(RandomAccessFile mp4) throws IOException
	{
		// Chunks always go at the current end of the file, so the file length is the chunk's
		// offset.
		long chunkOffset = mp4.length();
		mp4.seek(chunkOffset);
		mp4.write(chunk.toByteArray());
		chunk.reset();

		chunkCount++;
		stco.addOffset(chunkOffset);
		// The description index is the number of sample entries, at least 1.
		long descriptionIndex = Math.max(getCodecConfigCount(), 1);
		if (chunkSamples != lastSamplesPerChunk || descriptionIndex != lastDescriptionIndex)
		{
			// Chunk numbers are 1-based and follow the appended chunks; chunks of 44, 44 and 43
			// samples add rows only at chunks 1 and 3.
			stsc.addChunk(appendChunkCount + chunkCount, chunkSamples, descriptionIndex);
			lastSamplesPerChunk = chunkSamples;
			lastDescriptionIndex = descriptionIndex;
		}
		chunkSamples = 0;
	}

	// writes the last chunk and closes the tables; the last sample lasts as long as the one before it
	public void flush(RandomAccessFile mp4) throws IOException
	{
		if (sampleCount == 0)
			return;

		// The pending chunk is written first so that stco and stsc hold it when the tables close.
		if (chunkSamples > 0)
			writeChunk(mp4);
		// With a single sample lastDelta is still 0, so that sample gets duration 0.
		stts.addDuration(lastDelta);
		durationSum += lastDelta;
		stts.flush();
		ctts.flush();
		stsc.flush();
		stsz.flush();
		stco.flush();
		stss.flush();
	}

	// AMF0 data message a data track starts with: maps media time to the wall clock of the recording start
	public byte[] getOnTimeCoordInfoPacket(double seconds)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// AMF0 markers: 2 is a string, 3 an object and 0 a number; writeUTF's 2-byte length
			// prefix matches the AMF0 string layout.
			out.writeByte(2);
			out.writeUTF("onTimeCoordInfo");
			out.writeByte(3);
			out.writeUTF("mediaTime");
			out.writeByte(0);
			out.writeDouble(seconds);
			out.writeUTF("systemTime");
			out.writeByte(0);
			// Creation time as Unix milliseconds plus the media time: 1000 s and 2.5 s give
			// 1002500.
			out.writeDouble((context.getTime() - QTWriterContext.QTEPOCHOFFSET) * 1000.0 + seconds * 1000.0);
			// An empty key followed by the 9 marker ends the object.
			out.writeShort(0);
			out.writeByte(9);
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			// Returns null if the stream reports an IOException.
			return null;
		}
	}
}
