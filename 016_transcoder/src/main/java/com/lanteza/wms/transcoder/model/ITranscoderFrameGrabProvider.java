package com.lanteza.wms.transcoder.model;

import java.util.List;

// A video source or rendition that can hand a still of its next frame to a grab result
public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult grabResult);

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
