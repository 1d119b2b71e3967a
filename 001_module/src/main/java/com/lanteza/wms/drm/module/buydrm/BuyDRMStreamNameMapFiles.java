/*
 * Keeps one shared registry of stream name map files, with one BuyDRMStreamNameMapFile per
 * absolute path, so every caller that asks for the same file gets the same object. The name
 * delimiter is static state that all map files share.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BuyDRMStreamNameMapFiles
{
	private static final BuyDRMStreamNameMapFiles instance = new BuyDRMStreamNameMapFiles();
	// the module sets it from its settings before any map file is read
	private static String nameDelimeter = "";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		return instance;
	}

	public static void setNameDelimeter(String nameDelimeter)
	{
		BuyDRMStreamNameMapFiles.nameDelimeter = nameDelimeter;
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	// the map file of that path, read when it is first asked for (it reloads itself when the file changes)
	public synchronized BuyDRMStreamNameMapFile getMapFile(File file)
	{
		// Keyed by absolute path, so a relative and an absolute form of one file reach the same
		// entry; the method is synchronized, so two first requests never create two entries.
		String path = file.getAbsolutePath();
		BuyDRMStreamNameMapFile mapFile = mapFiles.get(path);
		if (mapFile == null)
		{
			mapFile = new BuyDRMStreamNameMapFile(file);
			mapFiles.put(path, mapFile);
		}
		return mapFile;
	}
}
