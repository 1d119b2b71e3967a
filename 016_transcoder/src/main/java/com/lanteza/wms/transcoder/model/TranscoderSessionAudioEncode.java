/*
 * Per-destination audio encode state: codec info, codec private data, the encoder's channel count
 * and sample rate, and a setup flag. Each accessor is synchronized on this object itself.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class TranscoderSessionAudioEncode
{
	private Object lock = null;
	private MediaCodecInfoAudio codecInfo = null;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;
	private boolean setup = false;

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public synchronized MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public synchronized void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public synchronized void setAudioPrivateData(byte[] audioPrivateData)
	{
		// The private data array is kept as given, not copied.
		this.audioPrivateData = audioPrivateData;
	}

	public synchronized void setEncoderAudioInfo(int channels, int sampleRate)
	{
		this.encoderChannels = channels;
		this.encoderSampleRate = sampleRate;
	}

	public synchronized void setSetup(boolean setup)
	{
		this.setup = setup;
	}
}
