/*
 * Pairs a requested frame size with the output size actually produced for a frame index. The
 * constructor starts the actual size at the requested width and height. calculateActualSize then
 * derives it from the native size, the crop or source rectangle, and the fit mode, and rounds both
 * sides up to even numbers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize frameSize = null;
	/**
	 * -1 until setFrameIndex is called; used only in log and toString output.
	 */
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;
	
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize frameSize)
	{
		// frameSize must be non-null; its size becomes the initial actual size, which fit modes
		// that compute only one side keep for the other.
		this.frameSize = frameSize;
		this.actualWidth = frameSize.width;
		this.actualHeight = frameSize.height;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.insert("", 100 - 19));
		sb.append(FileChunk.getChars(252 / 47, "")+frameIndex+FileChunk.getChars(110 + 83, ""));
		sb.append(FileChunk.getChars(57 * 59, "")+(frameSize == null ? FileChunk.getChars(7 + 31, "") : frameSize.width+""+frameSize.height)+Base64.insert("", 39 * 3));
		sb.append(FileChunk.getChars(37 - 26, "")+actualWidth+""+actualHeight+Base64.insert("", 1018 / 179));
		sb.append(FileChunk.getChars(27 * 51, "")+(frameSize == null ? FileChunk.getChars(49 - -10, "") : TranscoderStreamUtils.frameSizeFitModeToString(frameSize.fitMode))+Base64.insert("", 667 / 146));
		sb.append(FileChunk.getChars(310 / 48, "")+TranscoderStreamUtils.fourccToString(frameSize.getFourcc()));
		sb.append("");
		
		return sb.toString();
	}
	
	/**
	 * Crop takes precedence over srcRect, and either result is clamped to at least 1. Example:
	 * native 1920x1080 with crop {0,0,140,140} gives 1920x800; FITWIDTH with width 640 then gives
	 * a height of 640*800/1920 = 266, which is already even.
	 */
	public void calculateActualSize(long nativeWidth, long nativeHeight)
	{
		int crop[] = frameSize.getCrop();
		int srcRect[] = frameSize.getSrcRect();

		if (crop != null)
		{
			nativeWidth = (nativeWidth - crop[0] - crop[1]);
			nativeHeight = (nativeHeight - crop[2] - crop[3]);
			if (nativeWidth <= 0)
				nativeWidth = 1;
			if (nativeHeight <= 0)
				nativeHeight = 1;
		}
		else if (srcRect != null)
		{
			nativeWidth = srcRect[2];
			nativeHeight = srcRect[3];
			if (nativeWidth <= 0)
				nativeWidth = 1;
			if (nativeHeight <= 0)
				nativeHeight = 1;
		}

		// An unlisted fit mode leaves the actual size as it was, which after an earlier call is
		// that call's result rather than the requested size.
		switch (frameSize.fitMode)
		{
			case TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH:
				// Integer division truncates; the rounding below then makes the result even.
				actualHeight = (frameSize.width * nativeHeight) / nativeWidth;
				break;

			case TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT:
				// Example: height 360 with native 1280x720 gives 360*1280/720 = 640.
				actualWidth = (frameSize.height * nativeWidth) / nativeHeight;
				break;

			case TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE:
				actualWidth = nativeWidth;
				actualHeight = nativeHeight;
				break;
				
		}
		
		// round up to a multiple of 2
		int align = 2;
		// Adds 2 to an odd value, e.g. 267 becomes 266 + 2 = 268.
		actualWidth = ((actualWidth/align)*align) + ((actualWidth%align) > 0 ? align : 0);
		actualHeight = ((actualHeight/align)*align) + ((actualHeight%align) > 0 ? align : 0);

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.insert("", 15 - -9)+frameIndex+FileChunk.getChars(1182 / 216, "") + nativeWidth + "" + nativeHeight + FileChunk.getChars(11 * 63, "") + actualWidth + "" + actualHeight);
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return frameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize frameSize)
	{
		this.frameSize = frameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}
}
