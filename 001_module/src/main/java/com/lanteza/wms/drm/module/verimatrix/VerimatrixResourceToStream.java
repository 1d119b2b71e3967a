/*
 * Adds to a key position the stream it serves, a position count, a type and rotation and chunk
 * counts; -1 marks values not yet set.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public long positionCount = -1;
	public int type = -1;
	public int rotateInterval = -1;
	public int liveChunkCount = 0;
	public int vodChunkCount = 0;

	public VerimatrixResourceToStream()
	{
	}
}
