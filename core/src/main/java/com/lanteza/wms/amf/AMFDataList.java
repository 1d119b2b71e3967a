/*
 * A sequence of top-level AMF0 values, such as the parts of one message: the constructors decode
 * them back to back from bytes, and serialize() writes them out again in order.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AMFDataList
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataList()
	{
	}

	public AMFDataList(byte[] data)
	{
		this(ByteBuffer.wrap(data));
	}

	public AMFDataList(byte[] data, int offset, int len)
	{
		// The wrap limits reading to data from offset up to offset+len.
		this(ByteBuffer.wrap(data, offset, len));
	}

	public AMFDataList(ByteBuffer data)
	{
		// Reads from a duplicate so the caller's buffer position is left unchanged; decoding runs
		// to the buffer's limit, and a truncated value throws.
		ByteBuffer in = data.duplicate();
		while (in.hasRemaining())
			this.items.add(AMFData.deserialize(in));
	}

	public int size()
	{
		return this.items.size();
	}

	public AMFData get(int index)
	{
		return this.items.get(index);
	}

	public int getType(int index)
	{
		return this.items.get(index).getType();
	}

	public String getString(int index)
	{
		AMFData value = this.items.get(index);
		// Returns null for any item that is not a string, whether a number, an object or a null
		// value.
		return value.getType() == AMFData.DATA_TYPE_STRING ? value.toString() : null;
	}

	public void add(AMFData value)
	{
		this.items.add(value);
	}

	public void add(int index, AMFData value)
	{
		this.items.add(index, value);
	}

	public AMFData remove(int index)
	{
		return this.items.remove(index);
	}

	// objectEncoding 0 is AMF0, the only encoding written here
	public byte[] serialize(int objectEncoding)
	{
		if (objectEncoding != 0)
			throw new IllegalArgumentException("Unsupported object encoding: " + objectEncoding);
		return serialize();
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			for (AMFData item : this.items)
				item.serialize(out);
			// Flushed before toByteArray so that nothing remains buffered.
			out.flush();
		}
		catch (IOException e)
		{
			// The IOException is wrapped unchecked, since only the in-memory stream is written.
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}
}
