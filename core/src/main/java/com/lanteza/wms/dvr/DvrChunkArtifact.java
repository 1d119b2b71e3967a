package com.lanteza.wms.dvr;

// Where a stored DVR chunk lives: its container (chunk group directory) and its path in the store's file system
public class DvrChunkArtifact
{
	public String container = null;
	private String path = null;

	public DvrChunkArtifact(String container, String path)
	{
		this.container = container;
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}

	@Override
	public String toString()
	{
		return path;
	}
}
