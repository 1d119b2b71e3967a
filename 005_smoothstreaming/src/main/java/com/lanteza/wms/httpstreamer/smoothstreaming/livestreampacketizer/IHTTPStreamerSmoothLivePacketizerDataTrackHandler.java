package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

// Gives the packetizer the data track's text at a time (ms) and the track's description for the manifest
public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	public String getTrackData(long timecode);

	public SmoothStreamingDataTrack getTrackInfo();
}
