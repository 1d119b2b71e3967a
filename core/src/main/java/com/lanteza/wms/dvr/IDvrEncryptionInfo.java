package com.lanteza.wms.dvr;

// Encryption information recorded with a DVR chunk; the type tells which protocol it is for (1 segments, 2 fragments)
public interface IDvrEncryptionInfo
{
	public int getEncryptionType();
}
