/*
 * An AMF0 ECMA array, written like an object but with its own marker and a key count before the
 * properties.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(DATA_TYPE_MIXED_ARRAY);
		// The count is written for readers, but deserialize() ignores it and relies on the end
		// marker.
		out.writeInt(this.keys.size());
		serializeProperties(out);
	}
}
