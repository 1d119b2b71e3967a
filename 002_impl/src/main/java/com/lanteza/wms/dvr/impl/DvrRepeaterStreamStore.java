/*
 * Provides a DVR stream store for a repeater that can play but never record. Its storage setup,
 * purge controller and artifact removal do nothing, and chunk retrieval returns null, so playback
 * rests on the DvrRepeaterManifest built in createManifest. After construction, the live flag is
 * the only state this class changes, through setIsLive.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {
	@SuppressWarnings("unused")
	private final static Class<DvrRepeaterStreamStore> loggerClass = DvrRepeaterStreamStore.class;
	
	public DvrRepeaterStreamStore(IDvrStreamManager dvrStreamManager, String streamName) {
		super(dvrStreamManager, streamName);
		
		// Assigned after super(...) returns, so these values replace whatever the base constructor
		// set.
		super.canRecord = false;
		super.canPlay = true;
		super.isRecording = false;
		super.isLive = false;
		super.isRecordingPaused = false;
	}
	

	@Override
	public void init() {
		super.init();
	}
	
	protected void initializeStorageSystem() {	};
	
	
	protected void initPurgeController() {	};


	/**
	 * Always null, because this store keeps no chunk data of its own.
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry) {
		return null;
	}
	
	public void createManifest() {
		// The new manifest replaces any earlier one and is initialized straight away.
		super.manifest = new DvrRepeaterManifest(this);
		super.manifest.initialize();
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> deletedEntries) {} 
	

	/**
	 * Callers outside the store toggle live state here; the constructor starts it at false.
	 */
	public void setIsLive(boolean isLive) {
		super.isLive = isLive;
	}


	// Recording is not supported on a repeater store; these calls only log a warning and return false.
	public boolean startRecording() {
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 327 / 68), Base64.insert("", -5 - -14), getContextStr()));
		return false;
	}


	public boolean pauseRecording() {
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(-52 - 47, ""), Base64.insert("", 39 - 21), getContextStr()));
		return false;
	}


	public boolean resumeRecording() {
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 15 - 62), Base64.insert("", -22 - -18), getContextStr()));
		return false;
	}

	@Override
	public boolean stopRecording() {
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(39 * 57, ""), Base64.insert("", -47 - 19), getContextStr()));
		return false;
	}
}
