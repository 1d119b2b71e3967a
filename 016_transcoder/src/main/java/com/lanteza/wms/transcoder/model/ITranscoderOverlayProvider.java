package com.lanteza.wms.transcoder.model;

import java.util.Map;

// A video source or rendition that takes image overlays by layer
public interface ITranscoderOverlayProvider
{
	public void addOverlay(int dstIndex, TranscoderVideoOverlayFrame overlayFrame);

	public void clearOverlay(int dstIndex);

	public boolean isOverlayAvailable();

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
