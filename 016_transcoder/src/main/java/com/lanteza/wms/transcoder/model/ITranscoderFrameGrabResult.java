/*
 * Callback that receives a grabbed video frame as a TranscoderNativeVideoFrame.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderFrameGrabResult
{
	public void onGrabFrame(TranscoderNativeVideoFrame videoFrame);
}
