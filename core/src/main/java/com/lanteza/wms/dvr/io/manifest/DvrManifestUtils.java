/*
 * Derives the manifest file name of a container by appending the ".manifest" suffix, so container
 * c1 gets c1.manifest.
 */
package com.lanteza.wms.dvr.io.manifest;

public class DvrManifestUtils
{
	public static final String CONTAINER_MANIFEST_SUFFIX = ".manifest";

	// the manifest file of a container, kept inside it
	public static String createContainerManifestName(String container)
	{
		return container + CONTAINER_MANIFEST_SUFFIX;
	}
}
