package com.lanteza.wms.transcoder.model;

// A video source or rendition that takes image overlays by layer
public interface ITranscoderOverlayProvider
{
	public void addOverlay(int dstIndex, TranscoderVideoOverlayFrame overlayFrame);
}
