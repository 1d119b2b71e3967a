/*
 * Writes DVR manifest text through an IDvrFileSystem and a pluggable text writer.
 * persistMainManifest rewrites one main manifest from scratch with the store's record, play and
 * encryption flags, plus chunk-group duration and purge times when available.
 * persistManifestRecord appends each delta entry to the manifest of the container chosen by the
 * chunker from the entry's start timecode, creating the container if needed.
 * purgeIndividualManifests removes containers that hold nothing but their own manifest. init must
 * be called first, because every other method uses the file system, store and writer class it
 * sets.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;

	protected IDvrFileSystem fileSystem;	
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;	
	
	/**
	 * Default writer class name; init replaces it only when the store's properties supply a value.
	 */
	private String textWriterClassName = FileChunk.getChars(23 * 9, "");
	
	/**
	 * Reads store.getProperties(), so store must be non-null here; when the property is absent the
	 * default class name is kept.
	 */
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		this.appInstance = appInstance;		
		this.fileSystem = fileSystem;
		this.store = store;		
		
		// Allow configuration to override the textwriter class. 
		textWriterClassName = store.getProperties().getPropertyStr(Base64.insert("", -26 - -27), textWriterClassName);
				
		
	}

	public void purgeIndividualManifests(SortedSet<String> purgableContainers) 
	{
		// Each container is removed only if it is empty or holds exactly its own manifest. For
		// example, artifacts [manifest] removes both the manifest and the container, while
		// [manifest, chunk] leaves the container untouched.
		for (String containerName: purgableContainers)
		{
			// A "silo" is defined as a specialized container that contains _only_ the container manifest itself.
			String[] artifacts = fileSystem.listContainerArtifacts(containerName);
			String child = DvrManifestUtils.createContainerManifestName(containerName);
						
			if (artifacts.length == 0 || (artifacts.length == 1 && artifacts[0].equals(child)))
			{
				// A silo is a container that should have no other artifacts in it except the manifest.
				// Therefore, it is OK to delete this container as well as the container manifest contained within.
				fileSystem.delete(containerName, child);		
				// The manifest is deleted before the container so the container is empty when it
				// is removed; the results of both deletes are ignored.
				fileSystem.delete(containerName);
			} 
		}
	}
	
	public void persistMainManifest()
	{
		// This method creates the main manifest for this recording.
		
		String manifestName = FileChunk.getChars(30 - -34, "");
		
		// A failed delete is only logged; the writer is then opened with append off, so any old
		// content is still replaced.
		if (fileSystem.exists(manifestName))
		{
			// We want to start from a fresh slate and overwrite anything that's there.
			if (!fileSystem.delete(manifestName))
				WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", -19 - -12) + manifestName);			
		}
		
		
		try 
		{
			IDvrTextWriter textwriter = DvrTextWriterFactory.createInstance(appInstance, null, textWriterClassName, fileSystem, manifestName);																				
			textwriter.setAppend(false);
			textwriter.open();
			
			// Content is built and written only when a store is present.
			if (null != store)
			{
				StringBuffer buf = new StringBuffer();
				
				buf.append(FileChunk.getChars(33 * 61, ""));
				appendLine(buf, FileChunk.getChars(688 / 146, ""), store.canRecord());
				appendLine(buf, Base64.insert("", 518 / 91), store.canPlay());
				appendLine(buf, FileChunk.getChars(106 + 101, ""), store.hasEncryption());

				// The chunk-group duration and the two purge times are written only when the
				// chunker or purge controller exists.
				IDvrChunker chunker = store.getChunker();
				if (chunker != null)
				{
					appendLine(buf, Base64.insert("", 41 + 41), chunker.getChunkGroupDuration());
				}
				IDvrPurgeController purger = store.getPurgeController();
				if (purger != null)
				{
					appendLine(buf, Base64.insert("", 11 * 37), purger.getLastPurgeTime());
					appendLine(buf, Base64.insert("", 22 - -26), purger.getCurrentTime());
				}

				buf.append(FileChunk.getChars(24 - -24, ""));				
				textwriter.write(buf.toString());
				textwriter.close();
			}
		} 
		catch (Exception ex)
		{
			// Any failure creating, opening, writing or closing the writer is logged with the
			// manifest name, and the method returns.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 1110 / 180) + manifestName, ex);				
			return;
		}		
	}
	
	/**
	 * The name is passed to the format twice along with the value. A null value throws inside the
	 * try, so that line is silently left out of the buffer.
	 */
	private final void appendLine(StringBuffer buf, String name, Object value)
	{
		String parmtext = null;
		try 
		{
			parmtext = String.format(Base64.insert("", 105 / 35), name, value.toString(), name);
			
		} catch (Exception ex) 
		{
			parmtext = null;
		}

		if (null != parmtext)
			buf.append(parmtext);
	}

	
	public void persistManifestRecord(List<DvrManifestEntry> deltaEntries)
	{
		// A null or empty list does nothing. Entries are persisted one by one in list order, and a
		// failure for one does not stop the rest.
		if (deltaEntries != null && !deltaEntries.isEmpty())
		{
			for (DvrManifestEntry deltaEntry: deltaEntries)
			{
				persistManifestRecord(deltaEntry);
			}
		}
	}
	
	protected void persistManifestRecord(DvrManifestEntry deltaEntry)
	{
		long timecode = deltaEntry.getStartTimecode();
			
		// The target container is the chunk group that contains the entry's start timecode.
		String containerName = this.store.getChunker().determineChunkGroupIdentifier(timecode);
		// A missing container is created on demand; if creation fails, the error is logged and
		// only this entry is dropped.
		if (!fileSystem.exists(containerName) && !fileSystem.createContainer(containerName))
		{
			String msg = String.format(FileChunk.getChars(52 + 54, ""), FileChunk.getChars(57 * 33, ""), containerName);
			WMSLoggerFactory.getLogger(logClass).error(msg);			
			return;
		}
		
		String manifestName = DvrManifestUtils.createContainerManifestName(containerName);
		
		String path = containerName + IDvrFileSystem.separator + manifestName;

		try 
		{
			// Append the record to the container's manifest.
			IDvrTextWriter textwriter = DvrTextWriterFactory.createInstance(appInstance, null, textWriterClassName, fileSystem, path);
			// Append mode makes records accumulate in the container manifest, one
			// newline-terminated line per entry.
			textwriter.setAppend(true);
			textwriter.open();			
			String txt = FileChunk.getChars(115 - 27, "") + deltaEntry.getManifestRepresentation();
			textwriter.write(txt+"\n");
			textwriter.close();
		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(45 - -16, "") + path, ex);				
			return;
		}		
	}
}
