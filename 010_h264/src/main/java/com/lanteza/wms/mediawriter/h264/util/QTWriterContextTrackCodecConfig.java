/*
 * Collects one track's codec settings for the writer, either as raw H.264 and AAC configuration
 * records or as one preformatted byte block. Setting an H.264 or AAC record decodes it at once and
 * copies width and height, or channel count and sample rate, into plain fields that callers may
 * also set directly. An MP3 frame can fill the same audio fields from its header. itemCount is
 * shared by addDataType, setBytes and setItemCount, and whichever of them ran last decides its
 * value.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	/**
	 * Kept as given; h264CodecConfigInfo holds its decoded form and is cleared whenever this is
	 * set to null.
	 */
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte[] preFormattedBytes = null;
	/**
	 * Every addDataType call appends here, duplicates included, and resets itemCount to the list
	 * size.
	 */
	private List<String> dataTypes = new ArrayList<String>();
	
	/**
	 * -1 means no size is known yet; decoding a valid H.264 record overwrites both dimensions.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;
	
	private int audioSampleRate = 0;
	/**
	 * Defaults to stereo and rate 0 until an AAC record, an MP3 header or a setter supplies real
	 * values.
	 */
	private int audioChannelCount = 2;
	
	/**
	 * Starts at 1 so a track with no data types and no preformatted bytes still reports one item.
	 */
	private int itemCount = 1;
	
	public QTWriterContextTrackCodecConfig()
	{
	}
	
	public void addDataType(String dataType)
	{
		this.dataTypes.add(dataType);
		this.itemCount = this.dataTypes.size();
	}

	public List<String> getDataTypes()
	{
		// Returns a copy, so callers can change the list without touching this object's list or
		// itemCount.
		List<String> dataTypesCopy = new ArrayList<String>();
		dataTypesCopy.addAll(this.dataTypes);
		return dataTypesCopy;
	}

	public boolean isPreFormatted()
	{
		return preFormattedBytes != null;
	}
	
	public byte[] getBytes()
	{
		return preFormattedBytes;
	}
	
	// counts the size-prefixed entries in the buffer
	private final int countItems(byte[] buff)
	{
		// Reads a 4-byte length at each entry start and jumps by it. For a 20-byte buffer holding
		// entries of 12 and 8 bytes, pos goes 0 then 12, the second size reaches the end, and the
		// result is 2. A size of zero or less stops the walk, and a buffer under 4 bytes gives 0.
		int n = 0;
		int pos = 0;
		while(pos + 4 <= buff.length)
		{
			long size = BufferUtils.byteArrayToLong(buff, pos, 4); 
			if(size <= 0)
				break;
			n++;
			// An entry that reaches or passes the buffer end is counted but ends the loop, which
			// also keeps the int cast of pos from exceeding the array.
			if(size >= buff.length - pos)
				break;
			pos += (int)size;
		}
		
		return n;
	}
	
	public void setBytes(byte[] buff)
	{
		preFormattedBytes = buff;
		
		// Passing null drops the preformatted block but leaves itemCount at its last value.
		if(preFormattedBytes != null)
			this.itemCount = countItems(preFormattedBytes);
	}
	
	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return this.h264CodecConfigInfo;
	}
	
	public void setH264CodecConfig(byte[] codecConfig)
	{
		this.h264CodecConfig = codecConfig;
		
		if(this.h264CodecConfig != null)
			this.h264CodecConfigInfo = H264Utils.decodeAVCC(this.h264CodecConfig);
		else
			this.h264CodecConfigInfo = null;
		
		// If decodeAVCC yields null, the earlier width and height stay as they were.
		if(this.h264CodecConfigInfo != null)
		{
			this.videoWidth = this.h264CodecConfigInfo.width;
			this.videoHeight = this.h264CodecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.insert("", 17*17) + this.h264CodecConfigInfo.toString());
		}
	}

	public void setAACCodecConfig(byte[] codecConfig)
	{
		this.aacCodecConfig = codecConfig;
		
		if(this.aacCodecConfig != null)
			this.aacFrame = AACUtils.decodeAACCodecConfig(this.aacCodecConfig, 0);
		else
			this.aacFrame = null;
		
		if(this.aacFrame != null)
		{
			this.audioChannelCount = this.aacFrame.getChannels();
			this.audioSampleRate = this.aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.insert("", 382/111) + this.aacFrame.toString());
		}
	}
	
	public void extractAudioDataFromMP3Frame(byte[] frameBytes)
	{
		try
		{
			MP3HeaderData headerData = new MP3HeaderData();
			// A zero result means no frame header was found, and then the audio fields stay
			// unchanged.
			int ret = MP3BufferedDecoder.syncHeader(MP3BufferedDecoder.INITIAL_SYNC,frameBytes,headerData);
			if(ret != 0)
			{
				MP3BufferedDecoder.decodeHeader(ret,MP3BufferedDecoder.INITIAL_SYNC,headerData);
				
				// MPEG audio channel mode 3 is single channel, so it maps to 1 and every other
				// mode to 2.
				this.audioChannelCount = headerData.h_mode==3 ? 1: 2;
				this.audioSampleRate = MP3BufferedDecoder.frequency(headerData);
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.insert("",-53-24)+this.audioChannelCount+FileChunk.getChars(11*33, "")+this.audioSampleRate);
			}
		}
		catch(Exception e)
		{
			// Any exception from header parsing is logged and swallowed, so callers never see a
			// failure.
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(FileChunk.getChars(298/53, "")+e.toString());
			e.printStackTrace();
		}
	}

	public byte[] getH264CodecConfig()
	{
		return this.h264CodecConfig;
	}

	public byte[] getAACCodecConfig()
	{
		return this.aacCodecConfig;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}
	
	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
}
