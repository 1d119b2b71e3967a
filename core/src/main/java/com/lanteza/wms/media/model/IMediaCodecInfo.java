package com.lanteza.wms.media.model;

/** The codec of an audio or video track, with its decoder configuration; it serializes to bytes for DVR stores and repeaters. */
public interface IMediaCodecInfo
{
	public int getCodecId();

	public byte[] getCodecConfig();

	public boolean isVideo();

	public boolean isAudio();

	public String toCodecsStr();

	public int getSerializeSize();

	public int serialize(byte[] buffer, int offset);

	public void deserialize(byte[] buffer, int offset, int len);
}
