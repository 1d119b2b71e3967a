/*
 * A stream's DVR manager: it holds the stream's stores by version, forwards chunk and metadata
 * storing, and supplies storage settings. DvrStreamManagerUtils creates it by reflection, calls
 * init with only the stream name and application instance, and searches it with
 * getStreamStore(version).
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public interface IDvrStreamManager
{
	public void init(String streamName, String mediaCasterType, IApplicationInstance appInstance, LiveStreamPacketizerItem item);

	public IApplicationInstance getApplicationInstance();

	public String getContextStr();

	public String getDvrFileSystemClass();

	public String getDvrStorageDir();

	public int getMinimumAvailableChunks();

	public String getCurrentVersion();

	public IDvrStreamStore getStreamStore(String version);

	public IDvrStreamStore getRecordingStore();

	public void resetStream();

	/**
	 * Returns the stored set's DVR start or -1 as the store does, if it forwards to the recording
	 * store.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder);

	public void storeOnMetadata(long timecode, long utcTime, AMFPacket packet);
}
