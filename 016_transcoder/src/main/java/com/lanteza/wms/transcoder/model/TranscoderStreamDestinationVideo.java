/*
 * Holds video settings for one destination, plus queues that carry requests from control code to
 * the encoding path. Plain settings (frame size, fit mode, key-frame intervals, profile, fourcc,
 * skip count) are unsynchronized fields. The geometry arrays, overlays, frame grabs and frame-size
 * index are guarded by the private lock. Producers call setPadding, setDstRect, addOverlay and
 * grabFrame. A consumer polls a checkAndClear or is...Available method, then drains with
 * getAndClear, which swaps out the pending state under one lock so each request is handed over
 * once. init recomputes fourcc from the codec, so a setFourcc made before init is overwritten.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	/**
	 * Fit mode defaults to fit-height; width and height of 0 mean no size has been set.
	 */
	private int frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Stays -1 until setFrameSizeIndex is called.
	 */
	private long frameSizeIndex = -1l;

	private int displayWidth = 0;
	private int displayHeight = 0;

	private int frameWidth = 0;
	private int frameHeight = 0;

	private String profile = Base64.insert("", 886 / 193);

	/**
	 * Key-frame defaults: follow the source, interval 90 frames, minimum 8, maximum 90.
	 */
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;

	/**
	 * YV12 until init replaces it with the result of encoderToFourcc.
	 */
	private int fourcc = TranscoderStream.FOURCC_YV12;
	
	private int skipFrameCount = 0;
	
	/**
	 * Each geometry array is read as four values at indices 0 to 3 by toString, so a non-null
	 * array must have at least four elements.
	 */
	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	/**
	 * Set by setPadding and setDstRect, and cleared by the matching checkAndClear methods.
	 */
	private boolean paddingChanged = false;
	private int[] dstRect = null;
	private boolean dstRectChanged = false;
	
	private Map<String,String> encodingParameters = new HashMap<String,String>();
	
	private boolean logEncodingParameters = false;
	
	/**
	 * Keyed by layer index; a null value marks a layer to be cleared.
	 */
	private Map<Integer,TranscoderVideoOverlayFrame> overlays = new HashMap<Integer,TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	/**
	 * Codec 8 maps to I420, and every other codec, including the passthrough sentinel, maps to
	 * YV12. implementation is ignored, so codec 8 with the QuickSync implementation still gives
	 * I420.
	 */
	public static int encoderToFourcc(int codec,int implementation)
	{
		switch (codec)
		{
			default:
				return TranscoderStream.FOURCC_YV12;
			case 8:
				return TranscoderStream.FOURCC_I420;
		}
	}

	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		
		// Reads the logging flag after super.init, with the current field value as the default.
		logEncodingParameters = destination.getProperties().getPropertyBoolean(Base64.insert("", 84 - 69),logEncodingParameters);
		
		// Derived from the codec and implementation after the base init has run.
		fourcc = encoderToFourcc(codec, implementation);
	}
	
	/**
	 * Appends the fixed labels and values in a set order; crop, padding, srcRect and dstRect are
	 * appended only when they are non-null. The geometry fields are read here without taking the
	 * lock.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.insert("", 1103 / 159));
		sb.append(FileChunk.getChars(457 / 79, "") + (codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? Base64.insert("", 1086 / 216) : FLVUtils.videoCodecToString(codec)) + Base64.insert("", 20 + 37));
		sb.append(Base64.insert("", 3 - 63) + implementation + Base64.insert("", -32 - -17));
		sb.append(Base64.insert("", -47 - -17) + TranscoderStreamUtils.fourccToString(fourcc) + Base64.insert("", -39 - 3));
		sb.append(FileChunk.getChars(118 + 5, "") + bitrate + FileChunk.getChars(-52 - -3, ""));
		sb.append(Base64.insert("", 53 * 51) + profile + Base64.insert("", 107 + 2));
		sb.append(Base64.insert("", 1688 / 249) + keyFrameIntervalFollowSource + Base64.insert("", -46 - -27));
		sb.append(FileChunk.getChars(10 + 99, "") + keyFrameIntervalMaxInterval + Base64.insert("", 110 - 72));
		sb.append(FileChunk.getChars(23 * 3, "") + keyFrameIntervalMinInterval + FileChunk.getChars(-72 + 76, ""));
		sb.append(FileChunk.getChars(5 * 59, "") + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + Base64.insert("", 46 - -29));
		
		sb.append(Base64.insert("", 15 * 57) + frameSizeWidth + "" + frameSizeHeight + FileChunk.getChars(45 * 25, ""));
		sb.append(Base64.insert("", 46 - 17) + displayWidth + "" + displayHeight + FileChunk.getChars(59 - 53, ""));
		sb.append(Base64.insert("", -28 - 16) + frameWidth + "" + frameHeight + "");
		
		if(crop!=null)
			sb.append(Base64.insert("", 81 + 62) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");

		if(padding!=null)
			sb.append(Base64.insert("", 434 / 102) + padding[0] + "" + padding[1] + "" + padding[2] + "" + padding[3] + "");
		
		if(srcRect!=null)
			sb.append(Base64.insert("", 833 / 179) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");

		if(dstRect!=null)
			sb.append(FileChunk.getChars(85 - 21, "") + dstRect[0] + "" + dstRect[1] + "" + dstRect[2] + "" + dstRect[3] + "");

		sb.append("");
		return sb.toString();
	}

	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop()
	{
		synchronized(lock)
		{
			return crop!=null;
		}
	}
	
	/**
	 * Returns the stored array itself, so a caller's edits reach every other reader; the lock
	 * guards only the reference.
	 */
	public int[] getCrop()
	{
		synchronized(lock)
		{
			return crop;
		}
	}

	public void setCrop(int[] crop)
	{
		synchronized(lock)
		{
			this.crop = crop;
		}
	}
	
	/**
	 * Reports a change once per batch: set, check gives true, check again gives false. Two
	 * setPadding calls before one check produce a single true.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		synchronized(lock)
		{
			boolean saveChange = paddingChanged;
			paddingChanged = false;
			return saveChange;
		}
	}

	public boolean isPadding()
	{
		synchronized(lock)
		{
			return padding!=null;
		}
	}
	
	public int[] getPadding()
	{
		synchronized(lock)
		{
			return padding;
		}
	}

	/**
	 * Marks a change even for null or for the same array, so clearing padding is also reported.
	 */
	public void setPadding(int[] padding)
	{
		synchronized(lock)
		{
			this.padding = padding;
			this.paddingChanged = true;
		}
	}
		
	public boolean isSrcRect()
	{
		synchronized(lock)
		{
			return srcRect!=null;
		}
	}
	
	public int[] getSrcRect()
	{
		synchronized(lock)
		{
			return srcRect;
		}
	}
	
	/**
	 * Unlike padding and dstRect, srcRect has no change flag, so consumers must read getSrcRect to
	 * notice updates.
	 */
	public void setSrcRect(int[] srcRect)
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}
	
	public boolean isDstRect()
	{
		synchronized(lock)
		{
			return dstRect!=null;
		}
	}
	
	public int[] getDstRect()
	{
		synchronized(lock)
		{
			return dstRect;
		}
	}
	
	/**
	 * Flags the change the same way setPadding does, null included.
	 */
	public void setDstRect(int[] dstRect)
	{
		synchronized(lock)
		{
			this.dstRect = dstRect;
			this.dstRectChanged = true;
		}
	}
	
	public boolean checkAndClearDidDstRectChange()
	{
		synchronized(lock)
		{
			boolean saveChange = dstRectChanged;
			dstRectChanged = false;
			return saveChange;
		}
	}
	
	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
	
	/**
	 * Replaces any frame already pending at the same layer.
	 */
	public void addOverlay(int layerIndex, TranscoderVideoOverlayFrame videoOverlayFrame)
	{
		synchronized (lock)
		{
			overlays.put(new Integer(layerIndex), videoOverlayFrame);
		}
	}

	/**
	 * Stores a null entry instead of removing one. isOverlayAvailable then returns true, and the
	 * next drain delivers that layer with a null frame.
	 */
	public void clearOverlay(int layerIndex)
	{
		synchronized (lock)
		{
			overlays.put(new Integer(layerIndex), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		synchronized (lock)
		{
			return overlays.size()>0;
		}		
	}

	/**
	 * Copies and clears under one lock so an overlay added concurrently is neither lost nor
	 * delivered twice. Returns an empty map when nothing is pending.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock)
		{
			overlays.putAll(this.overlays);
			this.overlays.clear();
		}		
		return overlays;
	}

	/**
	 * Both grabFrame overloads append to one list, so requests drain in the order they were added.
	 */
	public void grabFrame(ITranscoderFrameGrabResult transcoderFrameGrabTask)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(transcoderFrameGrabTask));
		}		
	}

	public void grabFrame(ITranscoderFrameGrabResult transcoderFrameGrabTask, int videoWidth, int videoHeight)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(transcoderFrameGrabTask, videoWidth, videoHeight));
		}		
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized (lock)
		{
			return frameGrabs.size()>0;
		}
	}

	/**
	 * Same drain pattern as the overlays; an empty list means no grabs are pending.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> transcoderFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();		
		synchronized (lock)
		{
			transcoderFrameGrabs.addAll(this.frameGrabs);						
			this.frameGrabs.clear();
		}
		return transcoderFrameGrabs;
	}

	/**
	 * The lock also makes the 64-bit read atomic; the JLS allows a non-volatile long to be read in
	 * two halves.
	 */
	public long getFrameSizeIndex()
	{
		synchronized (lock)
		{
			return frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized (lock)
		{
			this.frameSizeIndex = frameSizeIndex;		
		}
	}
}
