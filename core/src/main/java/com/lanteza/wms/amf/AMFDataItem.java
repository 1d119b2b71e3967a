/*
 * A scalar AMF0 value (number, boolean, string, date, null or undefined); the marker kept in type
 * decides how serialize() writes value.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class AMFDataItem extends AMFData
{
	Object value;

	/**
	 * Used by deserialize for null and undefined, where the type cannot be inferred from the
	 * value.
	 */
	AMFDataItem(Object value, int type)
	{
		this.value = value;
		this.type = type;
	}

	public AMFDataItem(String value)
	{
		// A null string becomes a null item, not an empty string.
		this(value, value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING);
	}

	public AMFDataItem(double value)
	{
		this(Double.valueOf(value), DATA_TYPE_NUMBER);
	}

	public AMFDataItem(boolean value)
	{
		this(Boolean.valueOf(value), DATA_TYPE_BOOLEAN);
	}

	public AMFDataItem(Date value)
	{
		this(value, value == null ? DATA_TYPE_NULL : DATA_TYPE_DATE);
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		switch (this.type)
		{
		case DATA_TYPE_NUMBER:
			out.writeByte(DATA_TYPE_NUMBER);
			out.writeDouble(((Double)this.value).doubleValue());
			break;
		case DATA_TYPE_BOOLEAN:
			out.writeByte(DATA_TYPE_BOOLEAN);
			out.writeByte(((Boolean)this.value).booleanValue() ? 1 : 0);
			break;
		case DATA_TYPE_STRING:
			byte[] bytes = ((String)this.value).getBytes(StandardCharsets.UTF_8);
			// Length is counted in UTF-8 bytes, so 30000 three-byte characters (90000 bytes)
			// already switch to the long form with a 32-bit length.
			if (bytes.length > 0xFFFF)
			{
				out.writeByte(DATA_TYPE_LONG_STRING);
				out.writeInt(bytes.length);
			}
			else
			{
				out.writeByte(DATA_TYPE_STRING);
				out.writeShort(bytes.length);
			}
			out.write(bytes);
			break;
		case DATA_TYPE_DATE:
			out.writeByte(DATA_TYPE_DATE);
			out.writeDouble((double)((Date)this.value).getTime());
			// The time zone field is always written as zero.
			out.writeShort(0);
			break;
		default:
			// Null and undefined are written as the marker alone.
			out.writeByte(this.type);
		}
	}

	public String toString()
	{
		// A null value prints as "null".
		return String.valueOf(this.value);
	}
}
