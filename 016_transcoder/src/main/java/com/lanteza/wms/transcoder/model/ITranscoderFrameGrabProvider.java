/*
 * Accepts frame grab requests through grabFrame and returns the pending ones as holders through
 * getAndClearPendingFrameGrabs.
 */
package com.lanteza.wms.transcoder.model;

import java.util.List;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult grabResult);

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
