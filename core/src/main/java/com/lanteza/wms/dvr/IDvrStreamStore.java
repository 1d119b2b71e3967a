/*
 * The contract a DVR stream store keeps for its manager and readers: setup, recording state,
 * storing chunks and metadata, and reading entries and chunks back by index or time.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;

import java.util.List;

public interface IDvrStreamStore
{
	/**
	 * In DvrStreamStoreBase, init reads the properties and sets up storage, purging and the
	 * manifest; it must run before anything is stored or read.
	 */
	public void init();

	public void createManifest();

	public String getStreamName();

	public String getContextStr();

	public WMSProperties getProperties();

	public IDvrStreamManager getDvrManager();

	public IDvrManifest getManifest();

	public IDvrChunker getChunker();

	public com.lanteza.wms.dvr.io.IDvrFileSystem getFileSystem();

	public IDvrPurgeController getPurgeController();

	public boolean canRecord();

	public boolean canPlay();

	public boolean isLive();

	public boolean isRecording();

	public boolean hasAudio();

	public boolean hasVideo();

	public boolean hasEncryption();

	public int getDvrStorageWindowSeconds();

	public boolean startRecording();

	public boolean stopRecording();

	/**
	 * Returns the DVR start of the stored set, or -1 when nothing was stored.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder);

	public void storeOnMetadata(long timecode, long utcTime, AMFPacket packet);

	public void resetStream();

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	/**
	 * Returns at most limit entries from startTimecode on.
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTimecode, int limit);

	public DvrChunk getDvrChunkByIndex(int type, int index);

	/**
	 * Gives null unless a chunk starts within tolerance of timecode.
	 */
	public DvrChunk getDvrChunkNearTime(int type, long timecode, long tolerance);
}
