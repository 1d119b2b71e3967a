package com.lanteza.wms.stream;

import java.util.List;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Hands a player the data packets (onMetaData) a live stream starts with.
 */
public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List<AMFPacket> metaData, long timecode);
}
