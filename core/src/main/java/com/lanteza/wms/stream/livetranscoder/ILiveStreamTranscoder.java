/*
 * Declares what the transcoder list calls on each live transcoder: init once with stream and
 * application, handlePacket for media packets, handleOnMetadata for onMetaData packets with their
 * absolute timecode, and shutdown, after which the list drops it.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder
{
	public void init(String streamName, IMediaStream stream, String appName, IApplicationInstance appInstance, LiveStreamTranscoderItem item);

	public WMSProperties getProperties();

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean isSourceStream);

	public void shutdown(IMediaStream stream);
}
