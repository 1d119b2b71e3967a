/*
 * Holds one application's smooth-streaming settings: a minimum playlist start duration, a
 * key-frame alignment tolerance, whether SMIL bitrates are used, an H.264 codec id, and
 * cache-control values for playlists, media chunks and data chunks. Field initializers set the
 * defaults, and init replaces each one from the application properties. The getters and setters
 * let other code read or change the values afterwards.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	public final static int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;

	/**
	 * Starts at 20000 and can be replaced by init or the setter.
	 */
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	/**
	 * Defaults to 100; this class only stores the tolerance.
	 */
	private int keyFrameAlignmentTolerance = 100;
	/**
	 * True unless the property read in init, or the setter, turns it off.
	 */
	private boolean smoothStreamingUseSMILBitrates = true;

	public final static String CODECID_VIDEO_H264_H264 = "";
	public final static String CODECID_VIDEO_H264_AVC1 = "";

	/**
	 * The default codec id is built by a string helper when the object is created.
	 */
	private String h264CodecId = Base64.insert("", 120 - 85);

	/**
	 * Each of the three cache-control defaults is built by a string helper call and stays in force
	 * until init or a setter replaces it.
	 */
	private String cacheControlPlaylist = FileChunk.getChars(158 / 40, "");
	private String cacheControlMediaChunk = Base64.insert("", 94 + 46);
	private String cacheControlDataChunk = FileChunk.getChars(117 - 66, "");

	/**
	 * Base init runs first, then each field is re-read from getProperties(). The field's current
	 * value is passed as the fallback, so a property that is not set leaves the default in place.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(appInstance, httpStreamerItem);

		WMSProperties props = getProperties();
		minPlaylistStartDuration = props.getPropertyInt(FileChunk.getChars(594 / 104, ""), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(Base64.insert("", 8 - 22), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.insert("", 51 * 17), smoothStreamingUseSMILBitrates);
		h264CodecId = props.getPropertyStr(FileChunk.getChars(23 * 41, ""), h264CodecId);
		cacheControlPlaylist = props.getPropertyStr(FileChunk.getChars(45 * 5, ""), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(FileChunk.getChars(28 - 15, ""), cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr(Base64.insert("", 29 * 49), cacheControlDataChunk);
	}

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}
}
