/*
 * Adds up outgoing message bytes and message counts under the object's lock.
 */
package com.lanteza.wms.util;

public class IOPerformanceCounter
{
	private long messagesOutBytes = 0;
	private long messagesOutCount = 0;

	public synchronized void incrementMessagesOut(long bytes, int count)
	{
		messagesOutBytes += bytes;
		messagesOutCount += count;
	}
}
