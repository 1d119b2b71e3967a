package com.lanteza.wms.drm.playready;

/**
 * Key settings of protected samples: algorithm, IV size and key id (a track's defaults, or a fragment's own).
 */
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
		this.keyID = keyID;
	}
}
