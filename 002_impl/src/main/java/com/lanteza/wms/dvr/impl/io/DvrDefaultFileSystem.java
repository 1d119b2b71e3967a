/*
 * Maps a DVR stream store onto the local disk: one stream container is a directory under a base
 * path, and every artifact path is resolved relative to that directory. init must run first,
 * because it fixes basePath and the resolved streamDir that most other methods dereference.
 * Whole-container operations such as moveFileSystem and doesStreamContainerExist resolve against
 * basePath. Artifact and sub-container operations resolve against streamDir. Failures come back as
 * false, or as null from listContainerArtifacts, rather than as exceptions.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
    private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;
    /**
     * Gates every debug log and the warning in delete; error logs are written whether or not it is
     * set.
     */
    private boolean debugEnabled = false;
    
	protected IApplicationInstance appInstance;
	protected String basePath;
	protected String streamContainer;
	/**
	 * Computed once in init as basePath joined with streamContainer; moveFileSystem does not
	 * update it.
	 */
	protected File streamDir;
	
	
	public String getStreamContainer()
	{
		return streamContainer;
	}
	
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;
		// Depends on basePath being assigned on the line above, since resolveBaseFile reads the
		// field.
		streamDir = resolveBaseFile(streamContainer);
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("", 32 - 18), FileChunk.getChars(288 / 89, ""), streamDir.getAbsolutePath()));
	}

	public boolean doesFileSystemExist()
	{
		boolean exists = streamDir.exists();	

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(948 / 157, ""), Base64.insert("", 94 + 60), Boolean.valueOf(exists)));

		return exists;
	}
	
	public boolean createFileSystem()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(25 + 55, ""), Base64.insert("", 39 * 47), streamDir.getAbsolutePath()));
		
		// An existing directory skips creation but still goes through the writability check below.
		if (!streamDir.exists())
		{
			// mkdirs also creates missing parent directories, so a base path that does not exist
			// yet is built in one call.
			if (!streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(57 * 51, ""), streamDir.getAbsolutePath()));
				return false;
			}

			if (debugEnabled)
				WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(214 / 52, ""), streamDir.getAbsolutePath()));
		}
		
		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-61 + 72, ""), streamDir.getAbsolutePath()));
			return false;
		}

		return true;
	}

	public boolean deleteFileSystem()
	{
		boolean success = FileUtils.deleteDirectory(streamDir);
		if (debugEnabled)
		WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("", 4 - 3), Base64.insert("", 88 + 65), Boolean.valueOf(success)));

		return success;
	}

	public boolean moveFileSystem(String destContainer)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("", 55 * 63), FileChunk.getChars(710 / 130, ""), streamDir, destContainer));
		
		// Resolved against basePath, so the destination is a sibling container rather than a child
		// of streamDir.
		File dest = resolveBaseFile(destContainer);
		// renameTo returns false instead of throwing, for example when the target already exists
		// or lies on another file system.
		boolean success = streamDir.renameTo(dest);
		if (!success)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(98 + 18, "") + dest);			
		}
		return success;
	}
	
	public boolean delete(String streamArtifactPath)
	{
        boolean success = false;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(331 / 78, "") + streamArtifactPath + "");

		File streamArtifactFile = resolveStreamFile(streamArtifactPath);
        // A missing file leaves success false, so deleting something absent reports failure.
        if (streamArtifactFile.exists())
        	success = streamArtifactFile.delete();
        
        if (debugEnabled)
        {
	        if (!success)
	            WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 1138 / 204) + streamArtifactFile.getAbsolutePath() + FileChunk.getChars(35 + 9, ""));
	        else
	            WMSLoggerFactory.getLogger(logClass).debug(Base64.insert("", 57 * 15) + streamArtifactFile.getAbsolutePath());
        }
        
        return success;
	}

	public boolean delete(String containerName, String streamArtifactPath)
	{
		// Example: ("cam1", "seg1.ts") becomes "cam1" + separator + "seg1.ts" and is then resolved
		// under streamDir.
		return delete(joinContainerPath(containerName, streamArtifactPath));
	}
	
	public String[] listContainerArtifacts(String containerPath)
	{
		File dir = resolveStreamFile(containerPath);
		// File.list returns null when the path is not a directory or cannot be read, and that null
		// is passed on to the caller.
		return dir.list();
	}

	public String[] listContainers()
	{
		File dirArray[] = streamDir.listFiles();
		List<String> dirs = new ArrayList<String>();

		// listFiles yields null when streamDir is missing, which here becomes an empty array.
		if (dirArray!=null)
		{
			for(int i=0; i<dirArray.length; i++)
			{
				if (dirArray[i].isDirectory())
					dirs.add(dirArray[i].getName());
			}
		}
		
		return dirs.toArray(new String[dirs.size()]);
	}
	
	public boolean createContainer(String containerPath)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(882 / 228, "") + containerPath + "");
		File dir = resolveStreamFile(containerPath);
		
		// Unlike createFileSystem, an existing directory returns true without any writability
		// check.
		if (!dir.exists())
		{
			if(!dir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(55 * 21, ""), dir.getAbsolutePath()));
				return false;
			}

			if (debugEnabled)
				WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("", 9 + 13), dir.getAbsolutePath()));

		}
		return true;
	}

	
	public boolean rename(String oldName, String newName)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.insert("", 755 / 159) + oldName + "" + newName + "");
		File oldFile = resolveStreamFile(oldName);
		// The rename is attempted only when the source exists; whether newName already exists is
		// left to renameTo.
		if (!oldFile.exists())
			return false;
		
        File newFile = resolveStreamFile(newName);
        return oldFile.renameTo(newFile);
	}
	
	public boolean exists(String fileOrDirPath)
	{
		boolean exists = resolveStreamFile(fileOrDirPath).exists();
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(1156 / 227, "") + fileOrDirPath + FileChunk.getChars(103 - 16, "") + exists);
		return exists;
	}

	public boolean exists(String parentDirPath, String fileName)
	{
		return exists(joinContainerPath(parentDirPath, fileName));
	}
    
    public boolean doesStreamContainerExist(String streamContainer)
    {
		// Uses basePath, so it can check any container, not just the one chosen in init.
		return resolveBaseFile(streamContainer).exists();
	}	
	
    public String getAbsolutePath(String fileOrDirPath)
	{
		return resolveStreamFile(fileOrDirPath).getAbsolutePath();
	}

	public String getBasePath()
	{
		return streamDir.getAbsolutePath();
	}
	
	public long getSize(String fileOrDirPath)
	{
		// File.length gives 0 for a path that does not exist, so a missing artifact looks like an
		// empty one.
		return resolveStreamFile(fileOrDirPath).length();
	}

	private final File resolveStreamFile(final String relativePath)
	{
		return new File(streamDir, relativePath);
	}
	
	private final File resolveBaseFile(final String relativePath)
	{
		return new File(basePath, relativePath);
	}
	
	private final String joinContainerPath(String parentDirPath, String fileName)
	{
		// Example: ("", "a.ts") returns "a.ts", and ("cam", null) returns "cam"; if both are null,
		// the result is null.
		if (parentDirPath == null || "".equals(parentDirPath))
			return fileName;
		if (fileName == null)
			return parentDirPath;
		
		return parentDirPath + IDvrFileSystem.separator + fileName;		
	}
	
	@Override
	public String toString()
	{
		// Shows the configured base path and container next to the resolved absolute directory.
		return String.format(Base64.insert("", 27 - -27), basePath, streamContainer, streamDir.getAbsolutePath());
	}
}
