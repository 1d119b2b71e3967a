/*
 * Records one send round: its byte size, the bytes counted as sent, and free-form info other code
 * attaches by key.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

public class ClientResponseTracker
{
	private Map<String, Object> info = new HashMap<String, Object>();
	private long size = 0;
	private long sent = 0;

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public long getSent()
	{
		return sent;
	}

	/**
	 * Adds to the running total rather than replacing it.
	 */
	public void addSent(long bytes)
	{
		sent += bytes;
	}
}
