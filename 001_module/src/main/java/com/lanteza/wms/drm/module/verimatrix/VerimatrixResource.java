/*
 * Identifies one key position by resource id, position index and resource stream name, and carries
 * the key bytes, key URL, key path and last access time found for it.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResource
{
	public long resourceId = -1;
	public long positionIndex = 0;
	public String resourceStreamName = null;
	public byte[] keyBytes = null;
	public String keyUrl = null;
	public String keyPath = null;
	public long lastAccessTime = 0;

	protected VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceId, long positionIndex, String resourceStreamName)
	{
		this.resourceId = resourceId;
		this.positionIndex = positionIndex;
		this.resourceStreamName = resourceStreamName;
	}

	// the cache id of a key position
	public static String getPositionId(long resourceId, long positionIndex, String resourceStreamName)
	{
		// Example: resource 12, index 3 and stream "abc" give "12/3/abc"; the separators keep
		// resource 1 with index 23 apart from resource 12 with index 3.
		return resourceId + "/" + positionIndex + "/" + resourceStreamName;
	}

	public String getPositionId()
	{
		return getPositionId(resourceId, positionIndex, resourceStreamName);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality and hashCode both go through the position id, so only the three key fields
		// count and key bytes or access time are ignored; a fresh lookup object therefore matches
		// a cached one.
		return obj instanceof VerimatrixResource && ((VerimatrixResource)obj).getPositionId().equals(getPositionId());
	}

	@Override
	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
