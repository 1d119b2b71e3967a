/*
 * Rotates trackers per send round: a pending tracker collects info until queue closes it with the
 * round's size and starts a new one.
 */
package com.lanteza.wms.client;

public class ClientWriteListener
{
	private ClientResponseTracker pendingTracker = new ClientResponseTracker();
	private ClientResponseTracker lastTracker = null;

	public synchronized ClientResponseTracker getPendingTracker()
	{
		return pendingTracker;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	// the pending round is complete with this many bytes: it becomes the last tracker, a new one is pending
	public synchronized ClientResponseTracker queue(long size)
	{
		// Example: after queue(1200), the former pending tracker reports size 1200 and is returned
		// as last. lastTracker is null before the first call.
		lastTracker = pendingTracker;
		lastTracker.setSize(size);
		pendingTracker = new ClientResponseTracker();
		return lastTracker;
	}
}
