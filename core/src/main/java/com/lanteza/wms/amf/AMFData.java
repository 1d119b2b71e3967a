/*
 * Base of the AMF0 value tree. deserialize() reads one type-tagged value from a buffer, advancing
 * its position and recursing into objects and arrays, and each subclass writes itself back with
 * serialize(). The constants are the AMF0 type markers; readString and writeName handle the
 * length-prefixed UTF-8 strings used for values and property names.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;

	protected int type;

	public int getType()
	{
		return this.type;
	}

	public abstract void serialize(DataOutputStream out) throws IOException;

	static AMFData deserialize(ByteBuffer in)
	{
		// The marker byte is masked to 0..255; a marker with no case, such as 4 or 7, throws.
		int type = in.get() & 0xFF;
		switch (type)
		{
		case DATA_TYPE_NUMBER:
			return new AMFDataItem(in.getDouble());
		case DATA_TYPE_BOOLEAN:
			return new AMFDataItem(in.get() != 0);
		case DATA_TYPE_STRING:
			// Short strings carry an unsigned 16-bit length and long strings a 32-bit one; both
			// decode to a string item, so reserializing chooses the form by byte length again.
			return new AMFDataItem(readString(in, in.getShort() & 0xFFFF));
		case DATA_TYPE_LONG_STRING:
			return new AMFDataItem(readString(in, in.getInt()));
		case DATA_TYPE_OBJECT:
			AMFDataObj obj = new AMFDataObj();
			obj.deserializeProperties(in);
			return obj;
		case DATA_TYPE_MIXED_ARRAY:
			AMFDataMixedArray mixed = new AMFDataMixedArray();
			in.getInt(); // approximate count, the end marker closes the array
			mixed.deserializeProperties(in);
			return mixed;
		case DATA_TYPE_ARRAY:
			AMFDataArray array = new AMFDataArray();
			int count = in.getInt();
			for (int i = 0; i < count; i++)
				array.add(deserialize(in));
			return array;
		case DATA_TYPE_DATE:
			// The milliseconds are truncated toward zero to a long.
			double millis = in.getDouble();
			in.getShort(); // time zone, unused by AMF0 readers
			return new AMFDataItem(new Date((long)millis));
		case DATA_TYPE_NULL:
		case DATA_TYPE_UNDEFINED:
			// Null and undefined keep their own marker as the type, with no value.
			return new AMFDataItem(null, type);
		default:
			throw new IllegalArgumentException("Unsupported AMF0 type: " + type);
		}
	}

	static String readString(ByteBuffer in, int len)
	{
		byte[] bytes = new byte[len];
		// Reads exactly len bytes; if fewer remain, BufferUnderflowException is thrown.
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static void writeName(DataOutputStream out, String name) throws IOException
	{
		byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
		// Property names carry only the 16-bit length, with no type marker.
		out.writeShort(bytes.length);
		out.write(bytes);
	}
}
