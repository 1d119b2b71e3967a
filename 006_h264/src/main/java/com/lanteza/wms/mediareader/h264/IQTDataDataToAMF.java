package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Turns the payload of a data track sample into an AMF data message; null when it does not convert it.
 */
public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(QTAtomtrak trak, byte[] data, int off, int len);
}
