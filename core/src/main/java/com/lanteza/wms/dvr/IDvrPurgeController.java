package com.lanteza.wms.dvr;

// Decides when a store's chunks older than its DVR window are removed
public interface IDvrPurgeController
{
	public void init(IDvrStreamStore store);

	// the DVR time before which entries may go, or -1 when it is not time to purge
	public long checkPurge(long currentDvrTime, long now);

	public long getLastPurgeTime();

	public long getCurrentTime();
}
