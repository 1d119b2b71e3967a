package com.lanteza.wms.httpstreamer.smoothstreaming.model;

// The data tracks of a packetized stream, guarded by the packetizer's manifest lock
public class SmoothStreamingDataTracks
{
	private Object lock = null;

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}
}
