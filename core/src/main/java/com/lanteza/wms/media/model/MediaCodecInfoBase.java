/*
 * Template for codec descriptions: serialize writes the subclass fields through serializeFields,
 * then a 4-byte configuration length (-1 for null), then the configuration bytes; deserialize
 * reads them back in the same order.
 */
package com.lanteza.wms.media.model;

import java.nio.ByteBuffer;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	protected int codecId = -1;
	protected byte[] codecConfig = null;

	protected abstract void serializeFields(ByteBuffer out);

	protected abstract void deserializeFields(ByteBuffer in);

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	/** Writes the codec info at offset; returns the bytes written. */
	public int serialize(byte[] buffer, int offset)
	{
		// The view spans exactly getSerializeSize bytes, so wrap throws when the buffer is shorter
		// than offset plus that size.
		ByteBuffer out = ByteBuffer.wrap(buffer, offset, getSerializeSize());
		serializeFields(out);
		out.putInt(codecConfig == null ? -1 : codecConfig.length);
		if (codecConfig != null)
			out.put(codecConfig);
		return getSerializeSize();
	}

	public void deserialize(byte[] buffer, int offset, int len)
	{
		ByteBuffer in = ByteBuffer.wrap(buffer, offset, len);
		deserializeFields(in);
		int configLen = in.getInt();
		// Length -1 restores null and 0 an empty array; a len too short for the declared length
		// makes get throw.
		codecConfig = null;
		if (configLen >= 0)
		{
			codecConfig = new byte[configLen];
			in.get(codecConfig);
		}
	}
}
