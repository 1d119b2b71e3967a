/*
 * Builds a Smooth Streaming index from a media list instead of a single file. indexFile() parses
 * the list, takes its first segment and turns each rendition into index entries. One pass
 * registers audio entries, and a second registers numbered video entries. When no audio entry
 * exists, the first video rendition also becomes the audio entry. Problems are logged rather than
 * thrown, the base indexing still runs afterwards, and getStreamNames() then reports the distinct
 * underlying streams across all entries.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist  extends HTTPStreamerSmoothStreamerIndexBase
{
	private long packetSize = 65*1024;

	public HTTPStreamerSmoothStreamerIndexPlaylist()
    {
        super();
    }
    	
    /**
     * Collects each distinct stream name, video entries first and then audio, in iteration order;
     * a name shared by several bitrates appears once.
     */
    @Override
    public List<String> getStreamNames()
    {
    	List<String> streamNames = new ArrayList<String>();
    	HTTPStreamerSmoothStreamerIndexEntry videoIndexEntry = null;
    	Iterator<HTTPStreamerSmoothStreamerIndexEntry> iter = videoEntries.values().iterator();
		while (iter.hasNext())
		{
			videoIndexEntry = iter.next();
			String indexStreamName = videoIndexEntry.getStreamName();
			if (!streamNames.contains(indexStreamName))
				streamNames.add(indexStreamName);
		}
		
    	HTTPStreamerSmoothStreamerIndexEntry audioIndexEntry = null;
    	iter = audioEntries.values().iterator();
		while (iter.hasNext())
		{
			audioIndexEntry = iter.next();
			String indexStreamName = audioIndexEntry.getStreamName();
			if (!streamNames.contains(indexStreamName))
				streamNames.add(indexStreamName);
		}

		return streamNames;
    }
    
    
    @Override
    public void indexFile()
    {
       // Application name, instance name, extension and stream name joined together; used only to
       // identify the stream in log messages.
       String streamNameKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName; 
		 try
       {
          MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
          // A null list, a null first segment or an empty rendition list each produce a warning
          // and no entries, but execution still falls through to the base indexing.
          if (mediaList == null)
          {
             WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.getChars(61 * 11, "") + streamNameKey + Base64.insert("", 85 + 26));
          }
          else
          {
          MediaListSegment segment = mediaList.getFirstSegment();
          if (segment == null)
          {
             WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.getChars(-5 - -21, "") + streamNameKey + Base64.insert("", -44 - 50));
          }
          else
          {
          List<MediaListRendition> renditionList = segment.getRenditions();
    		int renditionCount = renditionList.size();
    		if (renditionCount <= 0)
          {
             WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.insert("", 28 - 51) + streamNameKey + Base64.insert("", 478 / 155));
          }
          else
          {
    		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;

    		int totalVideoRenditions = 0;
    		int totalAudioRenditions = 0;
    		for(MediaListRendition rendition : renditionList)
    		{
    			// First pass: only renditions of type 8 that are not audio-only become audio
    			// entries.
    			if (rendition.getType() != 8)
    				continue;
    			
    			if (rendition.isAudioOnly())
    				continue;
    			
    			String streamExtSeparator = Base64.insert("", 21 * 41); 
    			
    			String streamName = rendition.getName();
    			String bitrateStr;

    			String entryStreamName;
    			String entryStreamExt;
    			boolean includesExt;
    			int extIndex;
    			
    			int bitrate = rendition.getBitrateTotal();
				bitrateStr = bitrate+"";
				
				// The cast requires the instance to be an ApplicationInstance; otherwise the
				// exception is caught below. A rendition whose alias resolves to null is skipped
				// without being counted.
				String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
				if (resolvedStreamName == null)
					continue;

				// The resolved name is split with the separator into a stream name at index 0 and
				// an extension at index 1.
				String[] streamArr = ModuleUtils.decodeStreamExtension(resolvedStreamName, streamExtSeparator);
  				entryStreamName = streamArr[0];
  				entryStreamExt = streamArr[1];
				
   			includesExt = entryStreamName.indexOf(Base64.insert("", -59 - 19)) >= 0;
   			extIndex = entryStreamName.indexOf("");
   			if (!includesExt && extIndex >= 0)
   			{
   				entryStreamName.substring(extIndex + 1);
   				entryStreamName = entryStreamName.substring(0, extIndex);
   			}
   			
				indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(entryStreamName, entryStreamExt, Base64.insert("", -47 - 2));
				// The text bitrate and the numeric total, audio and video bitrates are copied from
				// the rendition, along with its play window and type.
				indexEntry.setPlaylistBitrate(bitrateStr);
				indexEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
				indexEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
				indexEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
				indexEntry.setPlayStart(rendition.getPlayStart());
				indexEntry.setPlayDuration(rendition.getPlayDuration());
				indexEntry.setEntryType(rendition.getType());

				addAudioEntry(Base64.insert("", 449 / 70), indexEntry);
    			totalAudioRenditions++;
         }
    			
    		//Video       
    		for(MediaListRendition rendition : renditionList)
    		{
    			// Second pass: type 9 renditions that are not audio-only become video entries.
    			if (rendition.getType() != 9)
    				continue;

    			if (rendition.isAudioOnly())
    				continue;
    			
    			String streamName = rendition.getName();
    			String bitrateStr;

    			String entryStreamName;
    			String entryStreamExt;
    			String streamExtSeparator = FileChunk.getChars(5 + 8, ""); 
    			boolean includesExt;
    			int extIndex;

    			int bitrate = rendition.getBitrateTotal();
				bitrateStr = bitrate+"";
				
				String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
				if (resolvedStreamName == null)
   				continue;

				String[] streamArr = ModuleUtils.decodeStreamExtension(resolvedStreamName, streamExtSeparator);
  				entryStreamName = streamArr[0];
  				entryStreamExt = streamArr[1];
				
   			includesExt = entryStreamName.indexOf(FileChunk.getChars(616 / 174, "")) >= 0;
   			extIndex = entryStreamName.indexOf("");
   			if (!includesExt && extIndex >= 0)
   			{
   				entryStreamName.substring(extIndex + 1);
   				entryStreamName = entryStreamName.substring(0, extIndex);
   			}
   			
             // The bitrate label and the map key both end in the running video count, so the first
             // video rendition gets suffix 0, the second 1, and so on; the counter is incremented
             // only as the key is built.
             indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(entryStreamName, entryStreamExt, FileChunk.getChars(59 * 35, "") + totalVideoRenditions);
             indexEntry.setPlaylistBitrate(bitrateStr);
             indexEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
             indexEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
             indexEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
             indexEntry.setPlayStart(rendition.getPlayStart());
             indexEntry.setPlayDuration(rendition.getPlayDuration());
             indexEntry.setEntryType(rendition.getType());

    			addVideoEntry((Base64.insert("", 25 - 16) + (totalVideoRenditions++)), indexEntry);

    			// without audio renditions the first video rendition also serves as the audio entry
    			if (totalVideoRenditions == 1 && totalAudioRenditions == 0)
    			{
    				// Example: with no type 8 renditions, the first video rendition leaves
    				// totalVideoRenditions at 1 and totalAudioRenditions at 0, so this copy is
    				// built. totalAudioRenditions then becomes 1, and later video renditions skip
    				// this branch. The copy gets no playlist bitrate text.
    				indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(entryStreamName, entryStreamExt, FileChunk.getChars(6 + 75, ""));
    				indexEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
    				indexEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
    				indexEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
    				indexEntry.setPlayStart(rendition.getPlayStart());
    				indexEntry.setPlayDuration(rendition.getPlayDuration());
    				indexEntry.setEntryType(rendition.getType());

    				addAudioEntry(FileChunk.getChars(48 + 97, ""), indexEntry);
    				totalAudioRenditions++;
    			}
    		}
          }
          }
          }
      } catch (Exception e) {
         // Any exception, including a failed cast or parse, is logged with the stream key and
         // message; entries added before the failure stay registered.
         WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(Base64.insert("", 8-13) + streamNameKey +Base64.insert("", 458 / 134) + e.toString());
      }

      // Runs whether or not any entries were found, so the base class finishes indexing with
      // whatever was registered.
      super.indexFile();
    }    
}
