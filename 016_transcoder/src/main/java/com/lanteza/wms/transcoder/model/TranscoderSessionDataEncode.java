/*
 * Per-destination data encode state, holding only the lock object given through setLock.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderSessionDataEncode
{
	private Object lock = null;

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
