/*
 * Mutable holder for the PacketFragment of a DVR chunk header; it stays null until set.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.PacketFragment;

public class DvrChunkHeader
{
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
