/*
 * File helpers: one moves a file aside under the first unused numbered name, the other removes a
 * directory tree depth first.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

public class FileUtils
{
	// renames file to <name>_<n>.<ext> with the first free n, so that a new file can take its name
	public static void versionFile(File file)
	{
		String name = file.getName();
		// The name splits at the last dot, so "a.b.flv" becomes "a.b_0.flv" and a name without a
		// dot gets no extension; "x.flv" moves to "x_1.flv" when "x_0.flv" already exists.
		int dot = name.lastIndexOf('.');
		String base = dot >= 0 ? name.substring(0, dot) : name;
		String ext = dot >= 0 ? name.substring(dot) : "";
		for (int version = 0; ; version++)
		{
			File versioned = new File(file.getParentFile(), base + "_" + version + ext);
			if (!versioned.exists())
			{
				// A failed rename is only logged, and the file keeps its name.
				if (!file.renameTo(versioned))
					WMSLoggerFactory.getLogger(FileUtils.class).warn("versionFile: cannot rename " + file.getPath() + " to " + versioned.getPath());
				return;
			}
		}
	}

	// deletes a directory and everything under it; true when it is gone
	public static boolean deleteDirectory(File dir)
	{
		// listFiles() returns null for a plain file or an unreadable directory; then only
		// dir.delete() is tried.
		File[] children = dir.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (child.isDirectory())
					deleteDirectory(child);
				else
					child.delete();
			}
		}
		// Failed child deletions are ignored; the result reports only whether dir itself is gone.
		return dir.delete() || !dir.exists();
	}
}
