/*
 * Pairs a container name with a path; toString gives the path alone.
 */
package com.lanteza.wms.dvr;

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
