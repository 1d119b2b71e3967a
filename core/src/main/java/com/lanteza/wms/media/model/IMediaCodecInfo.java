/*
 * Codec description holding configuration bytes, which serialize writes into a byte array at an
 * offset and deserialize reads back.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public byte[] getCodecConfig();

	public int getSerializeSize();

	public int serialize(byte[] buffer, int offset);

	public void deserialize(byte[] buffer, int offset, int len);
}
