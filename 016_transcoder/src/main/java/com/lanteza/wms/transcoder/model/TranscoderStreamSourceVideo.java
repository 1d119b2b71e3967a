/*
 * Carries video decoding settings for a stream source and acts as a mailbox between callers and
 * the video pipeline. Overlays and frame grab requests are queued under one lock.
 * getAndClearPendingOverlays and getAndClearPendingFrameGrabs take each queue all at once,
 * returning copies and emptying the originals. init may put an entry that depends on deinterlace
 * into the encoding parameters, and it reads a logging flag from the source properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";
	
	/**
	 * Pixel format for decoded frames, YV12 by default.
	 */
	private int fourcc = TranscoderStream.FOURCC_YV12;
	/**
	 * -1 until setGPUID assigns a value.
	 */
	private int gpuId = -1;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;
	/**
	 * Pending overlays keyed by destination index; a null value records a clear request.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean deinterlace = false;

	public TranscoderStreamSourceVideo()
	{
	}

	public void init(TranscoderStream stream)
	{
		super.init(stream);
		
		WMSProperties props = stream.getSource().getProperties();

		// deinterlace is read here, so setDeinterlace must run before init to have an effect. The
		// put is skipped when the checked key is already present.
		if (!encodingParameters.containsKey(Base64.insert("", 6 - -53)))
			encodingParameters.put(FileChunk.getChars(105 - 54, ""), deinterlace ? DECODE_VIDEO_PARAMETER_DEINTERLACE : "");

		// The current flag value is passed as the fallback for this property lookup.
		logDecodingParameters = props.getPropertyBoolean(FileChunk.getChars(53 * 59, ""), logDecodingParameters);
	}


	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters() {
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters) {
		this.logDecodingParameters = logDecodingParameters;
	}
	
	
	// ITranscoderOverlayProvider
	public void addOverlay(int dstIndex, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(lock)
		{
			// A later call for the same index replaces a pending one, so only the latest overlay
			// per index is handed over.
			overlays.put(new Integer(dstIndex), overlayFrame);
		}
	}
	
	public void clearOverlay(int dstIndex)
	{
		// use null for overlayFrame
		synchronized(lock)
		{
			// A null entry still counts in isOverlayAvailable, so a clear request reaches the
			// consumer just like an overlay.
			overlays.put(new Integer(dstIndex), null);
		}
	}
	
	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return overlays.size() > 0;
		}
	}
	
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		// Copy and clear happen under one lock, so an overlay added concurrently lands in either
		// this batch or the next and is not lost.
		Map<Integer, TranscoderVideoOverlayFrame> overlays2 = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			overlays2.putAll(overlays);
			overlays.clear();
		}
		
		return overlays2;
	}
	
	// ITranscoderFrameGrabProvider
	public void grabFrame(ITranscoderFrameGrabResult grabResult)
	{
		synchronized(lock)
		{
			// Requests keep their arrival order, and each is handed over once by
			// getAndClearPendingFrameGrabs.
			frameGrabs.add(new TranscoderFrameGrabHolder(grabResult));
		}
	}
	
	public void grabFrame(ITranscoderFrameGrabResult grabResult, int frameWidth, int frameHeight)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(grabResult, frameWidth, frameHeight));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return frameGrabs.size() > 0;
		}
	}
	
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> frameGrabs2 = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			frameGrabs2.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return frameGrabs2;
	}

	public boolean isDeinterlace() {
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace) {
		this.deinterlace = deinterlace;
	}
	
}
