/*
 * Builds a session from a media list's first segment, creating one destination for each rendition
 * whose properties carry a transcoder data string, and later hands packet lists to the matching
 * destination. Destinations are keyed by the rendition's total bitrate written as a decimal
 * string. One lock object guards the destination map.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{
    /**
     * Keyed by destination name. A second insert under the same name replaces the earlier
     * destination.
     */
    private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
    private Object lock = new Object();
	private String contextStr = null;
	
    public TranscoderVODSession()
    {
    }
    
    /**
     * Returns null when the first segment is missing, no rendition carries transcoder data, or an
     * exception occurs before any destination is added. Example: renditions with totals 800000 and
     * 1200000 give keys "800000" and "1200000". Two renditions with equal totals leave only the
     * last one.
     */
    public static TranscoderVODSession getTranscoderSession(MediaList mediaList, String contextStr)
    {
    	TranscoderVODSession transcoderSession = null;
		try
		{
	    	MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
		    	WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.getChars(-26 - -47, "") + contextStr + Base64.insert("", 41 * 53));
			}
			else
			{
				List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
				if (mediaListRenditions.size() <= 0)
				{
			    	WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.insert("", 11 * 47) + contextStr + Base64.insert("", 6 + 87));
				}
				else
				{
					for(MediaListRendition mediaListRendition : mediaListRenditions)
					{
						WMSProperties props = mediaListRendition.getProperties();
						if (props == null)
							continue;
						
						// Renditions that have no properties or no value for this property are
						// skipped.
						String transcoderDataStr = props.getPropertyStr(Base64.insert("", 85 - 34), null);
						if (transcoderDataStr == null)
							continue;

						// the bit rate total is used as the destination name
						long bitrateTotal = mediaListRendition.getBitrateTotal();
						String destinationName = bitrateTotal + "";
						
						// The session is created only when the first qualifying rendition is
						// found.
						if (transcoderSession == null)
							transcoderSession = new TranscoderVODSession();

						synchronized (transcoderSession.lock)
						{
							transcoderSession.contextStr = contextStr;
							// addDestination takes the same lock again, which works because Java
							// monitors are reentrant.
							TranscoderVODDestination dest = transcoderSession.addDestination(destinationName);
							dest.setRendition(mediaListRendition);
							dest.setTranscoderData(transcoderDataStr);
						}
						
						System.out.println(Base64.insert("", -55 - 28)+transcoderDataStr);
					}					
				}
			}
		}
		catch (Exception e)
		{
			// An exception stops the loop, but whatever session was built before it is still
			// returned.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.getChars(19 * 51, "") + contextStr + FileChunk.getChars(51 - -61, "")+ e.toString());
		}
		
		return transcoderSession;
    }
        
    /**
     * The destination is built outside the lock, and only the map insert is guarded.
     */
    public TranscoderVODDestination addDestination(String name)
    {
    	TranscoderVODDestination dest = null;
    	
		dest = new TranscoderVODDestination();
		dest.setName(name);
		dest.setSession(this);
		
        synchronized (lock)
        {
    		destinations.put(name, dest);
        }
    	return dest;
    }

    public TranscoderVODDestination getDestination(String name)
    {
    	TranscoderVODDestination dest = null;
        synchronized (lock)
        {
        	dest = destinations.get(name);
        }
    	return dest;
    }
    
    /**
     * The file name is used as the map key, so it must match a bitrate string. A name with no
     * match drops the packets after the print.
     */
    public void transcode(String fileName, List<AMFPacket> amfPackets)
    {
    	System.out.println(FileChunk.getChars(17 * 17, "")+fileName+Base64.insert("", 5 * 37)+amfPackets.size());
        
    	TranscoderVODDestination dest = null;
        synchronized (lock)
        {
        	dest = destinations.get(fileName);
        }
        // The destination's transcode runs outside the lock, so lookups are not held up while it
        // works.
        if (dest != null)
        {
        	dest.transcode(amfPackets);
        }

    }

	public String getContextStr()
	{
		return this.contextStr;
	}
	
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

}
