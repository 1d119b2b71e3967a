/*
 * Keeps at most one encryption info per encryption type: addEncryption drops any entry of the same
 * type before appending the new one, getEncryption searches linearly and gives null on no match,
 * and getEncrypts returns the live list itself.
 */
package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private List<IDvrEncryptionInfo> encrypts = new ArrayList<IDvrEncryptionInfo>();

	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return encrypts;
	}

	public void addEncryption(IDvrEncryptionInfo encryptionInfo)
	{
		IDvrEncryptionInfo old = getEncryption(encryptionInfo.getEncryptionType());
		if (old != null)
			encrypts.remove(old);
		encrypts.add(encryptionInfo);
	}

	public IDvrEncryptionInfo getEncryption(int encryptionType)
	{
		for (IDvrEncryptionInfo encryptionInfo : encrypts)
		{
			if (encryptionInfo.getEncryptionType() == encryptionType)
				return encryptionInfo;
		}
		return null;
	}

	public boolean isEmpty()
	{
		return encrypts.isEmpty();
	}
}
