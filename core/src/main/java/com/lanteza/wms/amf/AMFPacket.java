/*
 * A message header with its payload: data holds size bytes, dataLen counts how many are filled,
 * and addData and addDataEx fill it from incoming chunks.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

public class AMFPacket extends AMFMessageHeader implements Cloneable
{
	private byte[] data = new byte[0];
	private int dataLen = 0;
	private long seq = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		// The payload array is sized once here; the default constructor's empty array takes no
		// data until setDataBuffer() is called.
		this.data = new byte[size];
	}

	// appends payload bytes after those already added
	public void addData(byte[] src, int offset, int len)
	{
		// Appends at dataLen; writing past the end of the array throws IndexOutOfBoundsException
		// from arraycopy.
		System.arraycopy(src, offset, this.data, this.dataLen, len);
		this.dataLen += len;
	}

	// copies payload bytes to a given position of the payload
	public void addDataEx(byte[] src, int srcOffset, int dstOffset, int len)
	{
		System.arraycopy(src, srcOffset, this.data, dstOffset, len);
		// dataLen marks the highest byte written: 10 bytes at offset 20 make it 30 even if the
		// bytes before 20 are unfilled.
		this.dataLen = Math.max(this.dataLen, dstOffset + len);
	}

	public void setDataBuffer(byte[] data)
	{
		this.data = data;
		this.size = data.length;
		this.dataLen = data.length;
	}

	public byte[] getData()
	{
		return this.data;
	}

	public ByteBuffer getDataBuffer()
	{
		// Wraps the array without copying, limited to size bytes.
		return ByteBuffer.wrap(this.data, 0, this.size);
	}

	public int getFirstByte()
	{
		return this.data[0] & 0xFF;
	}

	public int getSecondByte()
	{
		return this.data[1] & 0xFF;
	}

	public void truncatePacket(int size)
	{
		this.size = size;
		// The array keeps its length; only size and dataLen shrink.
		this.dataLen = Math.min(this.dataLen, size);
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return this.seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public AMFPacket clone()
	{
		try
		{
			// Object.clone() is shallow, so the clone shares the payload array.
			return (AMFPacket)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
