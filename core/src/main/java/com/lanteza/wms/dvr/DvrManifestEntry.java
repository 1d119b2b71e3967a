/*
 * The base manifest entry: a typed, indexed time span with a UTC start, written as one
 * comma-separated line of kind, type, index, start, stop, UTC and a subclass-supplied extra part.
 * Subclasses override getKind and getExtra to add their own fields, and fromManifestRepresentation
 * dispatches on the kind letter to rebuild the matching subclass, so writer and parser must stay
 * in step field for field.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class DvrManifestEntry
{
	protected int type = 0;
	protected int index = 0;
	protected long startTimecode = 0;
	protected long stopTimecode = 0;
	protected long utcStart = 0;

	public DvrManifestEntry(int type, int index, long startTimecode, long stopTimecode, long utcStart)
	{
		this.type = type;
		this.index = index;
		this.startTimecode = startTimecode;
		this.stopTimecode = stopTimecode;
		this.utcStart = utcStart;
	}

	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public long getUtcStart()
	{
		return utcStart;
	}

	public long getDuration()
	{
		// E.g. start 4000 and stop 6000 give 2000, in whatever unit the timecodes use.
		return stopTimecode - startTimecode;
	}

	protected String getKind()
	{
		return "E";
	}

	protected String getExtra()
	{
		return "";
	}

	// one line of a persisted manifest: kind,type,index,start,stop,utc,extra
	public String getManifestRepresentation()
	{
		return getKind() + "," + type + "," + index + "," + startTimecode + "," + stopTimecode + "," + utcStart + "," + getExtra();
	}

	// the entry of a persisted manifest line, null if it isn't one
	public static DvrManifestEntry fromManifestRepresentation(String line)
	{
		// The -1 limit keeps trailing empty fields, so an E line ending in an empty extra still
		// yields 7 parts and an empty codec field keeps its place.
		String[] parts = line.trim().split(",", -1);
		if (parts.length < 7)
			return null;
		try
		{
			int type = Integer.parseInt(parts[1]);
			int index = Integer.parseInt(parts[2]);
			long start = Long.parseLong(parts[3]);
			long stop = Long.parseLong(parts[4]);
			long utc = Long.parseLong(parts[5]);
			// A C or K line with fewer fields than its kind needs falls through to a plain entry;
			// chunk encryptions are not persisted and come back null.
			if (parts[0].equals("C") && parts.length >= 9)
				return new DvrManifestChunkEntry(type, index, start, stop, utc, new DvrChunkArtifact(parts[6], parts[7]), null, Integer.parseInt(parts[8]));
			if (parts[0].equals("K") && parts.length >= 8)
			{
				MediaCodecInfoAudio audio = null;
				MediaCodecInfoVideo video = null;
				byte[] audioBytes = BufferUtils.decodeHexString(parts[6]);
				byte[] videoBytes = BufferUtils.decodeHexString(parts[7]);
				if (audioBytes != null && audioBytes.length > 0)
				{
					audio = new MediaCodecInfoAudio();
					audio.deserialize(audioBytes, 0, audioBytes.length);
				}
				if (videoBytes != null && videoBytes.length > 0)
				{
					video = new MediaCodecInfoVideo();
					video.deserialize(videoBytes, 0, videoBytes.length);
				}
				return new DvrManifestCodecEntry(type, index, start, stop, utc, audio, video);
			}
			if (parts[0].equals("M"))
				return new DvrManifestOnMetadataEntry(type, index, start, stop, utc, BufferUtils.decodeHexString(parts[6]));
			return new DvrManifestEntry(type, index, start, stop, utc);
		}
		catch (Exception e)
		{
			// Any number or deserialize failure gives null, which the loader treats as a line to
			// skip.
			return null;
		}
	}

	@Override
	public String toString()
	{
		return getManifestRepresentation();
	}
}
