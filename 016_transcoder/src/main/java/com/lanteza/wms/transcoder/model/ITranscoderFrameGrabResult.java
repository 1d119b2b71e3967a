package com.lanteza.wms.transcoder.model;

// Receives a grabbed frame (4 bytes a pixel: B, G, R, x)
public interface ITranscoderFrameGrabResult
{
	public void onGrabFrame(TranscoderNativeVideoFrame videoFrame);
}
