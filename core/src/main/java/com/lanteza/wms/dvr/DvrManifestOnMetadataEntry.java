/*
 * A manifest entry carrying raw data bytes, written as an M line whose extra part is their hex, or
 * empty when the data is null; the parser hex-decodes part 6 back.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private byte[] data = null;

	public DvrManifestOnMetadataEntry(int type, int index, long startTimecode, long stopTimecode, long utcStart, byte[] data)
	{
		super(type, index, startTimecode, stopTimecode, utcStart);
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	@Override
	protected String getKind()
	{
		return "M";
	}

	@Override
	protected String getExtra()
	{
		return data == null ? "" : BufferUtils.encodeHexString(data);
	}
}
