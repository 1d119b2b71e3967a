/*
 * An AMF0 object: keys keeps insertion order for serialization, while members maps names to values
 * for lookup, and each put, remove and deserialize keeps the two in step. The typed getters return
 * null or zero for missing or mismatched members instead of throwing.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected List<String> keys = new ArrayList<String>();
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();

	public AMFDataObj()
	{
		this.type = DATA_TYPE_OBJECT;
	}

	public void put(String name, AMFData value)
	{
		// Replacing an existing name keeps its original position in keys.
		if (this.members.put(name, value) == null)
			this.keys.add(name);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public AMFData get(String name)
	{
		return this.members.get(name);
	}

	public AMFData remove(String name)
	{
		// Removing an absent name changes nothing in either collection.
		this.keys.remove(name);
		return this.members.remove(name);
	}

	public boolean containsKey(String name)
	{
		return this.members.containsKey(name);
	}

	public List<String> getKeys()
	{
		// Returns a copy, so callers cannot change the order list.
		return new ArrayList<String>(this.keys);
	}

	public String getKey(int index)
	{
		return this.keys.get(index);
	}

	public int size()
	{
		return this.keys.size();
	}

	public String getString(String name)
	{
		AMFData value = get(name);
		// Non-null scalar items print through toString, so a number 5 gives "5.0"; objects, arrays
		// and null items give null.
		return value instanceof AMFDataItem && ((AMFDataItem)value).value != null ? value.toString() : null;
	}

	public int getInt(String name)
	{
		AMFData value = get(name);
		if (value instanceof AMFDataItem && ((AMFDataItem)value).value instanceof Number)
			return ((Number)((AMFDataItem)value).value).intValue();
		return 0;
	}

	public double getDouble(String name)
	{
		AMFData value = get(name);
		if (value instanceof AMFDataItem && ((AMFDataItem)value).value instanceof Number)
			return ((Number)((AMFDataItem)value).value).doubleValue();
		return 0;
	}

	void deserializeProperties(ByteBuffer in)
	{
		while (true)
		{
			String name = readString(in, in.getShort() & 0xFFFF);
			// The loop ends on an empty name followed by marker 9, which is peeked with an
			// absolute get so that a non-matching byte stays in place to be read as the value.
			if (name.length() == 0 && in.get(in.position()) == DATA_TYPE_OBJECT_END)
			{
				in.get();
				break;
			}
			put(name, deserialize(in));
		}
	}

	void serializeProperties(DataOutputStream out) throws IOException
	{
		for (String name : this.keys)
		{
			writeName(out, name);
			this.members.get(name).serialize(out);
		}
		// An empty name plus the end marker closes the property list, which is what
		// deserializeProperties expects.
		out.writeShort(0);
		out.writeByte(DATA_TYPE_OBJECT_END);
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(DATA_TYPE_OBJECT);
		serializeProperties(out);
	}
}
