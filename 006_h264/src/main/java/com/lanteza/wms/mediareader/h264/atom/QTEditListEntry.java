/*
 * Holds one edit-list entry of a track: the edit's duration in the track, its start time in the
 * media and its playback rate, as public fields that also have getters and setters.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTEditListEntry
{
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0;
		
	public long getTrackDuration()
	{
		return trackDuration;
	}
	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}
	
	public String toString()
	{
		// Joins the three values with fixed label strings between them.
		return Base64.insert("", 104 / 31) + trackDuration + FileChunk.getChars(894 / 233, "") + mediaTime + FileChunk.getChars(52 + 82, "") + mediaRate + "";
	}
	public int getMediaTime()
	{
		return mediaTime;
	}
	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}
	public double getMediaRate()
	{
		return mediaRate;
	}
	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}
}
