/*
 * Collects, over one readiness pass across a group's members, which rendition values are still
 * unknown; members only ever set these flags to true, so a reused instance keeps earlier misses.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;

	/**
	 * Writes the four flags after fixed labels, in the order bitrate, video codec id, audio codec
	 * id, size.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Base64.insert("", 31 - -45));
		sb.append(bitrateMissing);
		sb.append(FileChunk.getChars(357 / 93, ""));
		sb.append(videoCodecIdMissing);
		sb.append(Base64.insert("", 25 * 13));
		sb.append(audioCodecIdMissing);
		sb.append(FileChunk.getChars(1382 / 240, ""));
		sb.append(sizeMissing);
		return sb.toString();
	}

	/**
	 * True only when no member raised any of the four flags.
	 */
	final boolean isComplete()
	{
		return !bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing;
	}

	/**
	 * Looks only at the bitrate flag and ignores codec ids and size.
	 */
	final boolean isBitrateOk()
	{
		return !bitrateMissing;
	}

}
