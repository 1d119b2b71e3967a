package com.lanteza.wms.media.model;

/** The codec of an audio or video track, with its decoder configuration; it serializes to bytes for DVR stores and repeaters. */
public interface IMediaCodecInfo
{
	public byte[] getCodecConfig();

	public int getSerializeSize();

	public int serialize(byte[] buffer, int offset);

	public void deserialize(byte[] buffer, int offset, int len);
}
