/*
 * Per-destination video encode state: codec info, the frame-skip count, a key-frames-only flag,
 * the number of frames skipped, the encoder's width, height and frame rate, and a setup flag. Its
 * accessors are synchronized on this object itself. The lock given through setLock is only stored
 * here and returned by getLock, which takes no monitor.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class TranscoderSessionVideoEncode
{
	private Object lock = null;
	private MediaCodecInfoVideo codecInfo = null;
	private int skipFrameCount = 0;
	/**
	 * This field has a getter but no setter, so it keeps its starting value of false.
	 */
	private boolean keyFramesOnly = false;
	private int framesSkipped = 0;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0;
	private boolean setup = false;

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public synchronized MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public synchronized void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public synchronized int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public synchronized void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public synchronized boolean isKeyFramesOnly()
	{
		return keyFramesOnly;
	}

	public synchronized int getFramesSkipped()
	{
		return framesSkipped;
	}

	public synchronized void setFramesSkipped(int framesSkipped)
	{
		// framesSkipped changes only through this setter, so the caller does the counting.
		this.framesSkipped = framesSkipped;
	}

	public synchronized void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public synchronized void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	public synchronized void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
	}

	public synchronized void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	// hooks around each frame's encode; nothing here watches them
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
	}
}
