/*
 * Abstract base holding an algorithm id, an IV size and a key id; they are 0 or null until set.
 */
package com.lanteza.wms.drm.playready;

public abstract class EncryptionKeySettings
{
	private int algorithmID = 0;
	private int ivSize = 0;
	private byte[] keyID = null;

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		// The caller's array itself is stored.
		this.keyID = keyID;
	}
}
