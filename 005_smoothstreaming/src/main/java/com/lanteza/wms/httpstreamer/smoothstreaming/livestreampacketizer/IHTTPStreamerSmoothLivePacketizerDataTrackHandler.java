/*
 * Supplies the text of a data track for a timecode, and the description of that track.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	public String getTrackData(long timecode);

	public SmoothStreamingDataTrack getTrackInfo();
}
