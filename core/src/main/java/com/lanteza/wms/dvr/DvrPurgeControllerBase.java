/*
 * Decides, at most once per purgeInterval of wall time, the DVR time before which content can be
 * purged; init must run first to set the window.
 */
package com.lanteza.wms.dvr;

public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	protected long dvrWindowSize = 0;
	protected long currentDvrTime = 0;
	protected long lastDvrTimePurgeOccurred = -1;
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;
	protected long purgeInterval = 10000;

	public void init(IDvrStreamStore store)
	{
		this.dvrWindowSize = store.getDvrStorageWindowSeconds() * 1000L;
		this.purgeInterval = store.getProperties().getPropertyLong("purgeInterval", purgeInterval);
	}

	public long checkPurge(long currentDvrTime, long now)
	{
		this.currentDvrTime = currentDvrTime;
		if (dvrWindowSize <= 0 || now < nextPurgeTime)
			return -1;
		lastPurgeTime = now;
		nextPurgeTime = now + purgeInterval;
		// E.g. a 60 s window at DVR time 100000 gives 40000; -1 comes back when the limit is not
		// positive or not past the previous one.
		long limit = currentDvrTime - dvrWindowSize;
		if (limit <= lastDvrTimePurgeOccurred || limit <= 0)
			return -1;
		lastDvrTimePurgeOccurred = limit;
		return limit;
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	public long getCurrentTime()
	{
		return currentDvrTime;
	}
}
