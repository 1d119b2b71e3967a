/*
 * Loads the native libraries found in one folder into the JVM, remembering each loaded path across
 * calls so that a later call loads only files not already loaded.
 */
package com.lanteza.wms.util;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostUtils
{
	private static Set<String> loaded = new HashSet<String>();

	// loads (once) every library of this platform found in the folder, so the classes with native methods find them
	public static synchronized void loadNativeLibraries(String nativeLibPath)
	{
		// A null path, a missing folder or one that can't be listed loads nothing.
		File[] files = nativeLibPath == null ? null : new File(nativeLibPath).listFiles();
		if (files == null)
			return;
		// Sorted, so libraries load in a fixed name order.
		Arrays.sort(files);
		// The platform's library suffix (".so", ".dll" and so on), taken from the name
		// mapLibraryName builds.
		String suffix = System.mapLibraryName("x").substring(System.mapLibraryName("x").lastIndexOf('.'));
		for (File file : files)
		{
			String path = file.getAbsolutePath();
			if (!path.endsWith(suffix) || loaded.contains(path))
				continue;
			try
			{
				System.load(path);
				loaded.add(path);
				WMSLoggerFactory.getLogger(VHostUtils.class).info("Native library loaded: " + path);
			}
			catch (Throwable e)
			{
				// A file that fails is logged but not recorded, so a later call tries it again.
				WMSLoggerFactory.getLogger(VHostUtils.class).error("Cannot load native library " + path + ": " + e);
			}
		}
	}
}
