/*
 * A single callback given a stream's metadata packet list and its start timecode.
 */
package com.lanteza.wms.stream;

import java.util.List;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List<AMFPacket> metaData, long timecode);
}
