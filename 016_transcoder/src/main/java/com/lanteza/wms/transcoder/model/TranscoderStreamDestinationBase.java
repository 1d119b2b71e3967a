/*
 * Common settings of one output track of a transcode destination. They are the codec, the
 * implementation, the bitrate as a number and as template text, a GPU id (starting at -1) and a
 * sample rate. Pass-through and disabled are stored as two special codec values, and the codec
 * starts as pass-through. init records the destination that owns the track.
 */
package com.lanteza.wms.transcoder.model;

public abstract class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	protected int gpuId = -1;
	protected int sampleRate = 0;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	// the bitrate as the template gives it when it follows the source (null: a number)
	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public boolean isPassThrough()
	{
		// Any codec value other than the two special ones makes both isPassThrough and isDisable
		// false.
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	// true once the encoder's start was logged: its stop is logged at shutdown
	public synchronized boolean getAndSetLogStop()
	{
		// Synchronized, so of several callers exactly one sees false. Every later call returns
		// true.
		boolean old = logStop;
		logStop = true;
		return old;
	}
}
