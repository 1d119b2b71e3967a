/*
 * Accepts an overlay frame for the destination at the given index.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int dstIndex, TranscoderVideoOverlayFrame overlayFrame);
}
