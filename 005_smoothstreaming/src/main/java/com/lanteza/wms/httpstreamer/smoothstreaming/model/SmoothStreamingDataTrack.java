/*
 * Describes one data track of a Smooth Streaming manifest model: its type, name, language,
 * subtype, time scale, parent stream index and a list of quality levels. Every getter and setter
 * synchronizes on the one private lock object, so one thread can fill in a track while others read
 * it. Callers add quality levels one at a time or replace the whole list, and a read of the list
 * returns a snapshot copy.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingDataTrack
{

    public static final String      SUBTYPE_SCRIPT_COMMANDS    = "";

    /**
     * Chapter Descriptions
     */
    public static final String      SUBTYPE_CHAPTER            = "CHAP";

    /**
     * Normal Captions
     */
    public static final String      SUBTYPE_CAPTIONS           = "CAPT";

    /**
     * Normal Subtitles
     */
    public static final String      SUBTYPE_SUBTITLES          = "SUBT";

    /**
     * Audio Descriptions
     */
    public static final String      SUBTYPE_DESCRIPTIONS       = "DESC";

    public static final String      SUBTYPE_CONTROL_EVENTS     = "";

    public static final String      SUBTYPE_DATA               = "DATA";

    public static final String      FOURCC_TTML                = "";

    public static final String      FOURCC_DFXP                = "";

    /**
     * Starts empty. addQualityLevel and removeQualityLevel change this list in place under the
     * lock, while setQualityLevels swaps in a different list object.
     */
    private List<SmoothStreamingDataTrackQualityLevel> qualityLevels                                  = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
    private String                                     type                                           = null;
    private String                                     name                                           = null;
    private String                                     language                                       = null;
    private String                                     subType                                        = null;
    /**
     * Stays -1 until setTimeScale is called; no other method changes it.
     */
    private long                                       timeScale                                      = -1;
    private String                                     parentStreamIndex                              = null;
    /**
     * Guards every field of the track. Each single read or write is atomic, but a sequence of
     * calls on the track is not.
     */
    private Object                                     lock                                           = new Object();

    public SmoothStreamingDataTrack()
    {
    }

    public void addQualityLevel(SmoothStreamingDataTrackQualityLevel qualityLevel)
    {
        synchronized (lock)
        {
            this.qualityLevels.add(qualityLevel);
        }
    }

    /**
     * Uses List.remove(Object), which matches by equals and removes only the first equal entry. It
     * returns false and leaves the list unchanged when no entry matches.
     */
    public boolean removeQualityLevel(SmoothStreamingDataTrackQualityLevel qualityLevel)
    {
        synchronized (lock)
        {
            return this.qualityLevels.remove(qualityLevel);
        }
    }

    /**
     * Copies under the lock and returns the copy, so the caller can iterate or modify the result
     * without holding the lock and without affecting the track.
     */
    public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
    {
        List<SmoothStreamingDataTrackQualityLevel> copyList = new ArrayList<SmoothStreamingDataTrackQualityLevel>();

        synchronized (lock)
        {
            copyList.addAll(qualityLevels);
        }

        return copyList;
    }

    public String getType()
    {
        synchronized (lock)
        {
            return type;
        }
    }

    public void setType(String type)
    {
        synchronized (lock)
        {
            this.type = type;
        }
    }

    public String getName()
    {
        synchronized (lock)
        {
            return name;
        }
    }

    public void setName(String name)
    {
        synchronized (lock)
        {
            this.name = name;
        }
    }

    public String getLanguage()
    {
        synchronized (lock)
        {
            return language;
        }
    }

    public void setLanguage(String language)
    {
        synchronized (lock)
        {
            this.language = language;
        }
    }

    public String getSubType()
    {
        synchronized (lock)
        {
            return subType;
        }
    }

    public void setSubType(String subType)
    {
        synchronized (lock)
        {
            this.subType = subType;
        }
    }

    public long getTimeScale()
    {
        synchronized (lock)
        {
            return timeScale;
        }
    }

    public void setTimeScale(long timeScale)
    {
        synchronized (lock)
        {
            this.timeScale = timeScale;
        }
    }

    public String getParentStreamIndex()
    {
        synchronized (lock)
        {
            return parentStreamIndex;
        }
    }

    public void setParentStreamIndex(String parentStreamIndex)
    {
        synchronized (lock)
        {
            this.parentStreamIndex = parentStreamIndex;
        }
    }

	/**
	 * Keeps the given list object itself as the track's list. Later addQualityLevel and
	 * removeQualityLevel calls modify that same list, and getQualityLevels copies from it.
	 */
	public void setQualityLevels(List<SmoothStreamingDataTrackQualityLevel> qualityLevels)
	{
		synchronized(lock)
		{
			this.qualityLevels = qualityLevels;
		}
	}

}
