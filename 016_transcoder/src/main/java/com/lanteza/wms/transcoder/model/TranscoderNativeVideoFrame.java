/*
 * A raw video frame. It holds its width and height, pixel bytes, fourcc code, stride and start
 * offset into the bytes. It also holds a destination rectangle (dstX, dstY, dstWidth, dstHeight)
 * with an alignment value, and a timecode. All fields are public, and the setters and getters
 * store and return values with no checks.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeVideoFrame
{
	public int width = 0;
	public int height = 0;
	public byte[] bytes = null;
	public long fourcc = 0;
	public int stride = 0;
	public int frameStartOffset = 0;
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;
	public long timecode = 0;

	// true when the frame holds image data
	public boolean hasImageData()
	{
		// An empty array counts as no image data, the same as a null one.
		return bytes != null && bytes.length > 0;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setBytes(byte[] bytes)
	{
		// The array is stored as given, so later changes the caller makes to it show through this
		// frame.
		this.bytes = bytes;
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}

	/**
	 * timecode has a getter but no setter, so it is set through the public field.
	 */
	public long getTimecode()
	{
		return timecode;
	}
}
