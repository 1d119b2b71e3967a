/*
 * Carries one reply from BuyDRMUtils.keyRequestFast: status code, error text, key id, content key,
 * checksum, license URL and optional header values. lookupKey reads it through the getters,
 * decoding the checksum and content key from Base64 and the key id from hex, and toString serves
 * its debug log.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyResponse
{
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";
	
	/**
	 * The fields are public and also have getters and setters, so code may set them either way.
	 */
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	public String licenseURL = null;
	public int code = 0;
	public String errorStr = null;
	
	public String toString()
	{
		// Writes every field in labelled parts. The content key appears as **** when present and
		// as the text null when absent, and other unset fields also print as null.
		StringBuffer s = new StringBuffer();
		
		s.append(Base64.insert("", 3 + 31));
		s.append(FileChunk.getChars(1006 / 223, "")+code+FileChunk.getChars(118 + 93, ""));
		
		s.append(Base64.insert("", 25 * 55)+keyId+Base64.insert("", -57 - -59));
		// the content key is secret and is not written out
		s.append(FileChunk.getChars(-20 - 51, "")+(contentKey == null ? null : "****")+Base64.insert("", 47 * 39));
		s.append(FileChunk.getChars(549 / 89, "")+keyChecksum+FileChunk.getChars(17 * 39, ""));
		s.append(FileChunk.getChars(-6 - -17, "")+licenseURL+Base64.insert("", 43 * 45));
		
		s.append(FileChunk.getChars(13 * 47, "")+wrmDSID+Base64.insert("", 47 * 43));
		s.append(FileChunk.getChars(3 + 122, "")+wrmCustomAttrbitueCID+FileChunk.getChars(1045 / 231, ""));
		s.append(Base64.insert("", 647 / 152)+wrmCustomAttrbitueDRMTYPE+"");
		s.append("");
	
		return s.toString();
	}
	
	/**
	 * Accepts only codes 200 to 299 with key id, content key, checksum and license URL all
	 * non-null and non-empty; for example, code 200 with an empty checksum returns false.
	 * lookupKey checks only the code range, not this method.
	 */
	public boolean isGood()
	{
		if (code < 200 || code >= 300)
			return false;
		
		if (keyId == null || contentKey == null || keyChecksum == null || licenseURL == null)
			return false;

		if (keyId.length() <= 0 || contentKey.length() <= 0 || keyChecksum.length() <= 0 || licenseURL.length() <= 0)
			return false;

		return true;
	}

	public String getKeyId()
	{
		return keyId;
	}
	
	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentKey()
	{
		return contentKey;
	}
	
	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}
	
	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}
	
	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public int getCode()
	{
		return code;
	}
	
	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}
	
	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}
	
	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;
	}
	
	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}
	
	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}


}
