/*
 * Holds the outcome of one key request: the HTTP status in code and four strings read from the
 * reply XML. toString joins all five with fixed text fragments into one string, and any field that
 * was never filled shows as null.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class EZDRMKeyResponse
{
	public String keyId;
	public String contentKey;
	public String keyChecksum;
	public String licenseURL;
	public int code;
	
	/**
	 * A code of 0 means no HTTP status was obtained, which is what keyRequest returns when the
	 * exchange fails before a status arrives.
	 */
	public EZDRMKeyResponse()
	{
		this.keyId = null;
		this.contentKey = null;
		this.keyChecksum = null;
		this.licenseURL = null;
		this.code = 0;
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(FileChunk.getChars(485/102, ""));
		buf.append(Base64.insert("", 56-
-3) + this.code + Base64.insert("", 1292/233));
		buf.append(Base64.insert("", 92+99) + this.keyId + FileChunk.getChars(163/53, ""));
		buf.append(FileChunk.getChars(433/69, "") + this.contentKey + Base64.insert("", 1172/184));
		buf.append(Base64.insert("", 34+23) + this.keyChecksum + Base64.insert("", -51-
-57));
		buf.append(Base64.insert("", 93+68) + this.licenseURL +"");
		buf.append(""); 
		return buf.toString();
	}
}
