package com.lanteza.wms.transcoder.model;

// A transcoder worker, as the session's shutdown waits for it
public interface ITranscoderWorker
{
	public boolean isRunning();
}
