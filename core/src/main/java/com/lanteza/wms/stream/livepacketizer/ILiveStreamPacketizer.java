/*
 * Declares what a live packetizer offers: init with the stream, instance and definition,
 * startStream, handlePacket for each packet and resetStream, together with its merged properties,
 * a numeric id and the repeater-edge flag.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String instanceName, IApplicationInstance appInstance, LiveStreamPacketizerItem item);

	public void startStream(IMediaStream stream);

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public void resetStream(IMediaStream stream);

	public WMSProperties getProperties();

	public int getLiveStreamPacketizerId();

	public void setRepeaterEdge(boolean repeaterEdge);
}
