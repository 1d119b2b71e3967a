/*
 * Decides when old DVR entries may be purged; DvrStreamStoreBase.purge asks checkPurge after each
 * stored chunk set.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public void init(IDvrStreamStore store);

	// the DVR time before which entries may go, or -1 when it is not time to purge
	public long checkPurge(long currentDvrTime, long now);

	public long getLastPurgeTime();

	public long getCurrentTime();
}
