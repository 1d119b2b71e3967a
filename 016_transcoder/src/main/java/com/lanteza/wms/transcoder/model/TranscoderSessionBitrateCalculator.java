/*
 * Estimates audio and video bitrates for a live stream transcoder, either from data rates in
 * onMetaData or by measuring packet sizes against timecode gaps. init reads tuning properties into
 * the per-type CalculatorValues, after which handlePacket receives each packet, sending audio and
 * video to their accumulators and metadata to inspectOnMetaData. Measuring stops once both
 * metadata rates are known or after bitrateCalculatorDuration milliseconds of wall time, and the
 * getters prefer metadata rates over measured ones.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator
{
	/**
	 * Accumulates bytes and duration for one media type from successive packet timecodes.
	 */
	class CalculatorValues
	{
		long firstTimecode = -1L;
		long lastTimecode = -1L;
		int lastSize = -1;
		long totalBytes = -1L;
		long totalDuration = -1L;
		int defaultDuration = 30;
		int maxDuration = 1000;
		
		String key= "";
		
		public void handlePacket(IMediaStream stream,AMFPacket amfp)
		{
			long tcDiff;
			long submitTimecode = amfp.getAbsTimecode();

			int size = amfp.getSize();
			
			// Each later packet adds the gap since the previous packet plus the previous packet's
			// size, so the newest size is not counted yet; totals start at -1. Example: packets at
			// 0, 40, 80 of 500, 600, 700 bytes give duration -1+40+40=79 and bytes
			// -1+500+600=1099.
			if (firstTimecode < 0)
				firstTimecode = submitTimecode;
			else
			{
				// out-of-range gaps are replaced by the default duration
				tcDiff = (submitTimecode - lastTimecode);
				if (tcDiff < 0)
					tcDiff = defaultDuration;
				else if (tcDiff > maxDuration)
					tcDiff = defaultDuration;
				totalDuration += tcDiff;
				totalBytes += lastSize;
			}

			lastTimecode = submitTimecode;
			lastSize = size;
		}
		
		public long getBitrate()
		{
			if (totalDuration>0)
				return (totalBytes*8*1000L)/totalDuration;
			return 0L;
		}
	}
	
	protected boolean calculating=true;
	protected long startTimecode = -1;
	
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;
	
	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();
	
	protected boolean haveAudioDataRate=false;
	protected int audioDataRate = -1;

	protected boolean haveVideoDataRate=false;
	protected int videoDataRate = -1;
	
	/**
	 * Each property read falls back to the field's current value when the property is absent.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoderStream)
	{
		WMSProperties props = liveStreamTranscoder.getProperties();
		bitrateCalculatorDuration = props.getPropertyInt(Base64.insert("", 1058/220), bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(FileChunk.getChars(-11-55, ""), bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(Base64.insert("", 50-46), bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = props.getPropertyInt(FileChunk.getChars(104-17, ""), bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = props.getPropertyInt(FileChunk.getChars(1049/211, ""), bitrateCalculatorMaxVideoDuration);
		
		// Per-stream key from the application context and stream name; audio and video append
		// different suffixes.
		String contextKey = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName(); 
		
		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.key = contextKey+Base64.insert("", 63-50);

		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.key = contextKey+FileChunk.getChars(-39-54, "");
	}
	
	public void inspectOnMetaData(IMediaStream stream,AMFPacket amfp)
	{
		OnMetadataBasic onMetaData = FLVUtils.getOnMetadataData(amfp);
		if (onMetaData != null)
		{
			if (onMetaData.audiodatarate > 0)
			{
				haveAudioDataRate = true;
				// Metadata rates are scaled by 1024 and truncated to int; once set they override
				// the measured values in the getters.
				audioDataRate = (int)(onMetaData.audiodatarate * 1024);
			}
			if (onMetaData.videodatarate > 0)
			{
				haveVideoDataRate = true;
				videoDataRate = (int)(onMetaData.videodatarate * 1024);
			}
		}
	}
	
	public void handlePacket(IMediaStream stream,AMFPacket amfp)
	{
		long now;

		now = System.currentTimeMillis();
		
		// Wall-clock time of the first packet seen, the start of the measuring window.
		if (startTimecode < 0)
			startTimecode = now;

		switch(amfp.getType())
		{
			case 8:
				// Codec configuration packets are skipped so they don't distort size and timing.
				if (!FLVUtils.isAudioCodecConfig(amfp))
				{
					audioValues.handlePacket(stream, amfp);
				}
				break;
			case 9:
				if (!FLVUtils.isVideoCodecConfig(amfp))
				{
					videoValues.handlePacket(stream, amfp);
				}
				break;
			case 18:
				inspectOnMetaData(stream,amfp);
				break;
			default:
				break;
		}
		
		// Once calculating becomes false here, only setCalculating sets it back; with default
		// settings it ends 3000 ms after the first packet unless both metadata rates arrive
		// sooner.
		if (haveAudioDataRate && haveVideoDataRate)
			calculating = false;
		else if ((now - startTimecode)>bitrateCalculatorDuration)
		{
			calculating = false;
		}
	}

	public boolean isCalculating()
	{
		return calculating;
	}
	
	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}
	
	public long getVideoBitrate()
	{
		if (haveVideoDataRate)
			return videoDataRate;
		return videoValues.getBitrate();
	}

	public long getAudioBitrate()
	{
		if (haveAudioDataRate)
			return audioDataRate;
		return audioValues.getBitrate();
	}
}
