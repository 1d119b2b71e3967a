package com.lanteza.wms.transcoder.model;

// The data pass-through of one destination
public class TranscoderSessionDataEncode
{
	private Object lock = null;

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
