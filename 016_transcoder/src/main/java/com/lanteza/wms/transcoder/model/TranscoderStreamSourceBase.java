package com.lanteza.wms.transcoder.model;

// What the video, audio and data parts of the source share: their stream and whether their decoder's stop is logged
public abstract class TranscoderStreamSourceBase
{
	protected TranscoderStream stream = null;
	protected boolean logStop = false;

	public void init(TranscoderStream stream)
	{
		this.stream = stream;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
