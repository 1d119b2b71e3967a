/*
 * Storage that a DVR stream store writes chunk files into: paths are relative to the base path and
 * stream container given to init, containers group files, and getAbsolutePath gives the local path
 * the store opens directly.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * Paths are joined with "/" on every platform, for example "g0/c9_5.dvr".
	 */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);

	public boolean doesFileSystemExist();

	public boolean createFileSystem();

	public boolean delete(String path);

	public boolean delete(String containerName, String path);

	public String[] listContainerArtifacts(String containerPath);

	public String[] listContainers();

	public boolean createContainer(String containerPath);

	public boolean exists(String path);

	public String getAbsolutePath(String path);
}
