/*
 * Common part of a transcoder stream source: the owning TranscoderStream, stored by init, and a
 * logStop flag read and written under this object's monitor.
 */
package com.lanteza.wms.transcoder.model;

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
