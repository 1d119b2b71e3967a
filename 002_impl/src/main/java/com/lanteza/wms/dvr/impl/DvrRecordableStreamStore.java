/*
 * Records DVR chunks to a file system and a persisted manifest, and plays them back. The
 * constructor marks the store as recordable and playable and builds a container path from the
 * application context and the normalised stream name. init can load a chunk interceptor, named in
 * the properties, that can veto storeChunks. initializeStorageSystem creates the file system and
 * the manifest writer, and createManifest then builds the persisted manifest with that writer.
 * removeArtifacts deletes chunk files and then has the writer purge the manifests for the
 * containers affected.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> loggerClass = DvrRecordableStreamStore.class;
	/**
	 * Stays null unless a class name is configured, and in that case every storeChunks call goes
	 * straight to the base class.
	 */
	private IDvrChunkInterceptorDelegate chunkInterceptor = null;
	/**
	 * Lets initializeStorageSystem run its setup only once.
	 */
	protected boolean storageSystemInitialized;
	protected String streamContainer;
		
	
	public DvrRecordableStreamStore(IDvrStreamManager dvrManager, String streamName)
	{
		super(dvrManager,streamName);
		canRecord = true; 						// we can record to a manifest 
		canPlay = true;							// we can play recorded stream.
		// Uses dvrManager, which the super constructor sets, so this has to come after super.
		streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
	}
	
	@Override
	public long storeChunks(int videoCount, DvrPacketHolder videoPacketHolder, int audioCount, DvrPacketHolder audioPacketHolder, int onMetadataCount, DvrPacketHolder onMetadataPacketHolder)
	{
		// When the interceptor rejects the chunks, -1 is returned and nothing reaches the base
		// store.
		if(chunkInterceptor != null  && !chunkInterceptor.shouldStoreChunk(videoCount,  videoPacketHolder, audioCount,  audioPacketHolder, onMetadataCount,  onMetadataPacketHolder))
		{
			return-1;
		}
		return super.storeChunks(videoCount,  videoPacketHolder, audioCount,  audioPacketHolder, onMetadataCount, onMetadataPacketHolder);
	}
	
	@Override
	public void init()
	{
		super.init();
		// An empty value, which is also the default, leaves chunkInterceptor null. The factory is
		// given this store.
		String chunkInterceptorClassName = properties.getPropertyStr(Base64.insert("",-5-(-45)),"");
		if(!StringUtils.isEmpty(chunkInterceptorClassName))
		{
			chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, chunkInterceptorClassName);
		}
		
	}


	/**
	 * Later calls return at once. fileSystem has to exist before the manifest writer, because the
	 * writer takes it. A failure to create the file system is only logged, and the flag is still
	 * set, so there is no retry.
	 */
	protected void initializeStorageSystem()
	{
		if (storageSystemInitialized)
			return;

		IApplicationInstance appInstance = dvrManager.getApplicationInstance();
		fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrManager.getDvrFileSystemClass(), dvrManager.getDvrStorageDir(), streamContainer);
		manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, manifestPersisterClass, fileSystem, this);
		
		if (!fileSystem.doesFileSystemExist())
		{
			if (!fileSystem.createFileSystem())
			{
				String contextStr = getContextStr();
				String msgFormat  = Base64.insert("",-50-58);
		    	String msg = String.format(msgFormat, Base64.insert("",37-(-4)),contextStr, fileSystem);
				WMSLoggerFactory.getLogger(loggerClass).error(msg);
			}
		}
		storageSystemInitialized=true;
	}
	

	/**
	 * Measures the video channel when the stream has video and the audio channel otherwise, and
	 * nothing is checked while the manifest is null. The limit is in seconds and is multiplied by
	 * 1000 as a long, so 3600 s becomes 3,600,000 ms. Recording stops only when the recorded
	 * duration is strictly greater than that.
	 */
	protected void stopIfMaximumRecordingReached()
	{
		int storageFileType = IDvrConstants.CHANNEL_AUDIO;			// audio
		if (hasVideo())
			storageFileType = IDvrConstants.CHANNEL_VIDEO;			// video
		if(manifest == null)
		{
			return;
		}
		long totalDuration=manifest.getRecordedDuration(storageFileType);
		if ( totalDuration > ((long)maxRecordingLengthSeconds*1000L))
		{
	    	String msg = String.format(Base64.insert("",-1-(-4)),getContextStr(), maxRecordingLengthSeconds);
			WMSLoggerFactory.getLogger(loggerClass).warn(msg);
			stopRecording();
		}
	}
	
	protected void initPurgeController()
	{
		// purgeControlClass is a class name, and the factory returns null if it cannot build or
		// check that class.
		purgeController = DvrPurgeControllerFactory.createInstance(this, purgeControlClass);
	}
	
	protected String initStreamContainer(IApplicationInstance appInstance, String streamName)
	{
		String containerName  = normalizeStreamName(streamName);		
		// The container is the application context string, then the file-system separator, then
		// the normalised stream name.
		return appInstance.getContextStr()+IDvrFileSystem.separator+containerName;
	}	

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk dvrChunk = null;
		DvrChunkArtifact chunkArtifact = chunkEntry.getDvrArtifact();
		dvrChunk = DvrChunkReaderUtils.retrieveChunk(this, dvrManager.getApplicationInstance(), chunkArtifact.getPath());		
		return dvrChunk;
	}


	/**
	 * Needs the manifestWriter created by initializeStorageSystem, and marks the manifest as
	 * loaded once it is initialised.
	 */
	public void createManifest()
	{
		manifest = new DvrPersistedManifest(this,manifestWriter);
		manifest.initialize();
		isManifestLoaded=true;		
	}	
	
	protected void getUniqueContainerSet(SortedSet<String> containers, Collection<DvrManifestEntry> dvrManifestEntryList)
	{
		
		if(dvrManifestEntryList == null)
		{
			return;
		}
		for(DvrManifestEntry dvrManifestEntry : dvrManifestEntryList)
		{
			addUniqueContainer(containers, dvrManifestEntry);
		}
		
	}
	
	/**
	 * Skips null entries, entries that are not chunk entries, and chunk entries without an
	 * artifact. The sorted set keeps each container name once.
	 */
	protected void addUniqueContainer(SortedSet<String> containers, DvrManifestEntry dvrManifestEntry)
	{
		if(dvrManifestEntry == null || !(dvrManifestEntry instanceof DvrManifestChunkEntry ))
		{
			return ;
		}
		DvrChunkArtifact dvrArtifact  = ((DvrManifestChunkEntry)dvrManifestEntry).getDvrArtifact();
		if(dvrArtifact == null)
		{
			return;
		}
		containers.add(dvrArtifact.container);
		
	}
	/**
	 * Does nothing for a null or empty list, or before the file system exists. The containers are
	 * collected first, then each chunk entry's artifact file is deleted, and finally the manifests
	 * are purged in one call for all the distinct containers.
	 */
	protected void removeArtifacts(Collection<DvrManifestEntry > dvrManifestEntryList)
	{
		if(dvrManifestEntryList == null  || dvrManifestEntryList.isEmpty() || fileSystem == null)
		{
			return;
		}
		SortedSet<String> containers = new TreeSet<String>();
		getUniqueContainerSet(containers, dvrManifestEntryList);
		for(DvrManifestEntry dvrManifestEntry : dvrManifestEntryList)
		{
			if(dvrManifestEntry == null || !(dvrManifestEntry instanceof DvrManifestChunkEntry ))
			{
				continue;
			}
			DvrChunkArtifact dvrArtifact  = ((DvrManifestChunkEntry)dvrManifestEntry).getDvrArtifact();
			fileSystem.delete(dvrArtifact.getPath());
		}
		manifestWriter.purgeIndividualManifests(containers);
		
	}
	
}
