package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// A data track fragment waiting for the fragments after it (100 ns units)
public class SmoothStreamingPendingDataFragment
{
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
