package com.lanteza.wms.medialist;

import com.lanteza.wms.application.WMSProperties;

public class MediaListRendition
{
	private String name = null;
	private int type = 9;
	private long playStart = 0;
	private long playDuration = -1;
	private int bitrateAudio = 0;
	private int bitrateVideo = 0;
	private int bitrateTotal = 0;
	private boolean audioOnly = false;
	private String audioCodecId = null;
	private String videoCodecId = null;
	private int width = 0;
	private int height = 0;
	private WMSProperties properties = null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public int getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	public int getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}

	/** The total bitrate: the one set, else audio plus video. */
	public int getBitrateTotal()
	{
		return bitrateTotal > 0 ? bitrateTotal : bitrateAudio + bitrateVideo;
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		this.bitrateTotal = bitrateTotal;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	public void setAudioOnly(boolean audioOnly)
	{
		this.audioOnly = audioOnly;
	}

	public String getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setAudioCodecId(String audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public String getVideoCodecId()
	{
		return videoCodecId;
	}

	public void setVideoCodecId(String videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	/** The codec ids of the rendition, video first, comma separated; null if none is known. */
	public String getCodecId()
	{
		if (videoCodecId != null && audioCodecId != null)
			return videoCodecId + "," + audioCodecId;
		return videoCodecId != null ? videoCodecId : audioCodecId;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public synchronized WMSProperties getProperties(boolean create)
	{
		if (properties == null && create)
			properties = new WMSProperties();
		return properties;
	}
}
