package com.lanteza.wms.amf;

// The named-property view shared by AMF0 objects and ECMA (mixed) arrays.
public interface IAMFDataObj
{
	public AMFData get(String name);

	public void put(String name, AMFData value);

	public void put(String name, String value);

	public AMFData remove(String name);
}
