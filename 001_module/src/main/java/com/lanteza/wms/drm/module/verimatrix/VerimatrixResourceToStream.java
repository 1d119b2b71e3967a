package com.lanteza.wms.drm.module.verimatrix;

// A stream's key-server resource as the map gives it; -1 means unset (the module fills in its defaults).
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
