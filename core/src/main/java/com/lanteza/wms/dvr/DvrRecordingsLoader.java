/*
 * Rebuilds a store's manifest from the per-container manifest files: it lists the containers,
 * reads each one's manifest line by line, parses each line into an entry and adds it to the
 * manifest channel named by the entry's type. init must supply the stream manager first.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private IDvrStreamManager streamManager = null;

	public void init(IDvrStreamManager streamManager)
	{
		this.streamManager = streamManager;
	}

	public void loadArchivedRecordings()
	{
		// The recording store is preferred; otherwise the store returned for a null version is
		// used.
		IDvrStreamStore store = streamManager.getRecordingStore();
		if (store == null)
			store = streamManager.getStreamStore(null);
		if (store == null || store.getFileSystem() == null || store.getManifest() == null)
			return;
		IDvrFileSystem fileSystem = store.getFileSystem();
		String[] containers = fileSystem.listContainers();
		// Sorting makes entries load in container-name order.
		Arrays.sort(containers);
		int count = 0;
		for (String container : containers)
		{
			String path = container + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(container);
			if (!fileSystem.exists(path))
				continue;
			try
			{
				// The file system maps the relative path to an absolute one, which is then read
				// directly as UTF-8.
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fileSystem.getAbsolutePath(path))), StandardCharsets.UTF_8));
				try
				{
					String line;
					while ((line = reader.readLine()) != null)
					{
						DvrManifestEntry entry = DvrManifestEntry.fromManifestRepresentation(line);
						// Lines that don't parse are skipped and not counted.
						if (entry == null)
							continue;
						store.getManifest().getManifestChannel(entry.getType()).addEntry(entry);
						count++;
					}
				}
				finally
				{
					reader.close();
				}
			}
			catch (Exception e)
			{
				// A read failure ends only that container; entries already added from it stay.
				WMSLoggerFactory.getLogger(DvrRecordingsLoader.class).error("DvrRecordingsLoader[" + store.getContextStr() + "/" + path + "]: " + e.toString());
			}
		}
		WMSLoggerFactory.getLogger(DvrRecordingsLoader.class).info("DvrRecordingsLoader[" + store.getContextStr() + "]: entries loaded: " + count);
	}
}
