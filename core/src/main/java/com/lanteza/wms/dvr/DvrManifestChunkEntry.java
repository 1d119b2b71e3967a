/*
 * A manifest entry for one stored media chunk, carrying its artifact, bitrate and encryption
 * infos; it writes itself as a C line whose extra part holds three comma-separated fields that
 * fromManifestRepresentation reads back.
 */
package com.lanteza.wms.dvr;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private DvrChunkArtifact artifact = null;
	private DvrEncryptionInfoHolder encryptions = null;
	private int bitrate = 0;

	public DvrManifestChunkEntry(int type, int index, long startTimecode, long stopTimecode, long utcStart, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions, int bitrate)
	{
		super(type, index, startTimecode, stopTimecode, utcStart);
		this.artifact = artifact;
		this.encryptions = encryptions;
		this.bitrate = bitrate;
	}

	// bits per second of the chunk's media
	public int getBitrate()
	{
		return bitrate;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	protected String getKind()
	{
		return "C";
	}

	@Override
	protected String getExtra()
	{
		// Field order container, path, bitrate must match the parser, which reads them from parts
		// 6, 7 and 8.
		return artifact.container + "," + artifact.getPath() + "," + bitrate;
	}
}
