/*
 * An ordered AMF0 strict array: serialize() writes its marker, the item count and each item in
 * turn, and deserialize() reads them back using the same count.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		this.type = DATA_TYPE_ARRAY;
	}

	public void add(AMFData value)
	{
		this.items.add(value);
	}

	public AMFData get(int index)
	{
		// An index out of range throws, as it does for the list.
		return this.items.get(index);
	}

	public AMFData remove(int index)
	{
		return this.items.remove(index);
	}

	public int size()
	{
		return this.items.size();
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(DATA_TYPE_ARRAY);
		out.writeInt(this.items.size());
		for (AMFData item : this.items)
			item.serialize(out);
	}
}
