/*
 * Builds the list of renditions for a stream from a parsed media list and writes playlist text
 * that points at one chunklist per rendition. indexFile reads the first segment of the list from
 * MediaListUtils and keeps only renditions of one type. It turns each of these into a
 * PlaylistNode, stored both in arrival order and in a map keyed by total bitrate. The name,
 * bitrate and index-based getters and getPlaylistStr all read that shared state, so they return
 * empty results until indexFile has run. In the playlist, each entry's URL is keyed by bitrate,
 * and getStreamNameByBitrate maps that bitrate back to the rendition name.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Holds one accepted rendition. playStart defaults to 0 and playDuration to -1, and
	 * getPlaylistStr adds either one to the URL only when it is above zero, so the defaults mean
	 * "not set".
	 */
	class PlaylistNode
	{
		String name = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;

		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		
		long playStart=0;
		long playDuration=-1;
		
		/**
		 * Uses the combined result of getCodecsStr rather than the raw codecsStr field, so a node
		 * that has only separate audio and video codecs still shows a value; a null field is
		 * appended as "null".
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.insert("", 379 / 89));
			sb.append(FileChunk.getChars(39 * 61, "")+name+Base64.insert("", 48 - -60));
			sb.append(FileChunk.getChars(71 + 112, "")+bitrate+Base64.insert("", 976 / 237));
			sb.append(FileChunk.getChars(359 / 83, "")+audioOnly+Base64.insert("", 19 - 27));
			sb.append(FileChunk.getChars(47 + 72, "")+width+Base64.insert("", 1085 / 157));
			sb.append(FileChunk.getChars(35 - 42, "")+height+FileChunk.getChars(393 / 116, ""));
			sb.append(Base64.insert("", 49 * 39)+getCodecsStr()+Base64.insert("", 68 - 7));
			sb.append(FileChunk.getChars(13 - -49, "")+audioCodecsStr+FileChunk.getChars(119 - 113, ""));
			sb.append(FileChunk.getChars(84 + 89, "")+videoCodecsStr+"");
			sb.append("");
			return sb.toString();
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
		
		/**
		 * Width and height stay 0 unless both are set later, and 0 makes getPlaylistStr leave out
		 * the resolution.
		 */
		public PlaylistNode(String name, long bitrate, boolean audioOnly)
		{
			super();
			this.name = name;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}
		
		public boolean isAudioOnly()
		{
			return audioOnly;
		}
		
		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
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
		
		/**
		 * An explicit codecsStr always wins. Otherwise, when both separate codecs are present,
		 * video comes first, then a separator, then audio; for example video "v" and audio "a"
		 * give "v", the separator, then "a". Otherwise whichever single codec is non-null is
		 * returned, or null when none is.
		 */
		public String getCodecsStr()
		{
			if (codecsStr != null)
				return codecsStr;
			else if (audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr + Base64.insert("", 43 * 11) + audioCodecsStr;
			else if (audioCodecsStr != null)
				return audioCodecsStr;
			else if (videoCodecsStr != null)
				return videoCodecsStr;
			return null;
		}
		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}
		
		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}
		
		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}
		
		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}
		
		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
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
	}
	
	
	
	/**
	 * Keeps renditions in the order indexFile met them, which sets both the playlist order and the
	 * meaning of the index arguments to the getItem methods.
	 */
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();
	/**
	 * A later rendition with the same total bitrate replaces the earlier one here, while both stay
	 * in nodes.
	 */
	Map<Long, PlaylistNode> nodesByBitrate = new HashMap<Long, PlaylistNode>();
	private long bitrateLimit = 1024 * 65;

	public HTTPStreamerCupertinoIndexPlaylist()
	{

	}

	
	/**
	 * Needs an exact bitrate key; returns null when no node has that bitrate, which includes any
	 * call made before indexFile.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		String chunklistName = null;
		Long lbitrate = new Long(bitrate);
		PlaylistNode pn = nodesByBitrate.get(lbitrate);
		if(pn!=null)
			chunklistName = pn.name;
		return chunklistName;
	}
	
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioRequest)
	{
	}
	

	/**
	 * Returns names exactly as stored, nulls included, with one entry per node.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for (PlaylistNode node : nodes)
		{
			streamNames.add(node.name);
		}
		return streamNames;
	}

	/**
	 * Each name goes through the inherited adjustStreamName, and null results are dropped, so this
	 * list can be shorter than nodes and its positions may not match the getItem indices.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (PlaylistNode node : nodes)
		{
			String chunkListName = adjustStreamName(node.name);
			if (chunkListName != null)
				streamNames.add(chunkListName);
		}
		return streamNames;
	}

	/**
	 * One entry per node in node order; duplicate bitrates are kept.
	 */
	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrates = new ArrayList<Long>();
		for (PlaylistNode node : nodes)
			streamBitrates.add(node.bitrate);
		return streamBitrates;
		
	}
	
	/**
	 * Only the upper bound is checked, so callers must pass a non-negative index; an index past
	 * the end gives 0.
	 */
	public int getItemWidth(int index)
	{
		int currentWidth = 0;
		if (index < nodes.size())
		{
			PlaylistNode indexItem = nodes.get(index);
			if (indexItem != null)
				currentWidth = indexItem.getWidth();
		}
		return currentWidth;
	}

	/**
	 * An index past the end gives 0, the same value a node with no resolution has.
	 */
	public int getItemHeight(int index)
	{
		int currentHeight = 0;
		if (index < nodes.size())
		{
			PlaylistNode indexItem = nodes.get(index);
			if (indexItem != null)
				currentHeight = indexItem.getHeight();
		}
		return currentHeight;
	}

	/**
	 * An index past the end gives false.
	 */
	public boolean isAudioOnlyItem(int index)
	{
		boolean currentAudioOnly = false;
		if (index < nodes.size())
		{
			PlaylistNode indexItem = nodes.get(index);
			if (indexItem != null)
				currentAudioOnly = indexItem.isAudioOnly();
		}
		return currentAudioOnly;
	}

	/**
	 * Returns the combined codecs value from getCodecsStr, or null for an index past the end.
	 */
	public String getCodecStrItem(int index)
	{
		String codecsStr = null;
		if (index < nodes.size())
		{
			PlaylistNode indexItem = nodes.get(index);
			if (indexItem != null)
				codecsStr = indexItem.getCodecsStr();
		}
		return codecsStr;
	}

	/**
	 * Stops with a warning when there is no media list, no first segment or no renditions. Any
	 * exception is logged as an error and not rethrown, so nodes added before the failure remain
	 * and callers see a partial index.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Used only to identify the stream in log messages.
		String streamId = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			
			if (mediaList==null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("", 29 + 54) + streamId + FileChunk.getChars(3 * 17, ""));
				return;
			}

			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("", 952 / 206) + streamId + Base64.insert("", 963 / 178));
				return;
			}

			// Only the first segment's renditions are read; any later segments are ignored.
			List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
			
			if (mediaListRenditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("", 1152 / 187) + streamId + Base64.insert("", -53 - 46));
				return;
			}
			
			
			for(MediaListRendition rendition : mediaListRenditions)
			{
				// Only renditions whose type equals 9 become nodes; all others are skipped.
				if(rendition.getType()!=9)
					continue;
				
				String name = rendition.getName();
				long bitrate = rendition.getBitrateTotal();
				
				boolean audioOnly = rendition.isAudioOnly();
				String audioCodec = rendition.getAudioCodecId();
				String videoCodec = rendition.getVideoCodecId();
				String codecs = rendition.getCodecId();
				int width = rendition.getWidth();
				int height = rendition.getHeight();

				PlaylistNode node = new PlaylistNode(name, bitrate, audioOnly);
				// Both dimensions must be positive; otherwise the node keeps 0 for both.
				if (width>0 && height>0)
				{
					node.setWidth(width);
					node.setHeight(height);
				}
				// All three codec values are stored, and getCodecsStr later picks among them by
				// precedence.
				node.setCodecsStr(codecs);
				node.setAudioCodecsStr(audioCodec);
				node.setVideoCodecsStr(videoCodec);

				node.setPlayStart(rendition.getPlayStart());
				node.setPlayDuration(rendition.getPlayDuration());
				
				// The node is added before the duplicate check, so a repeated bitrate still gets
				// its own playlist entry.
				nodes.add(node);
				
				Long lbitrate = new Long(bitrate);
				// Logs a warning for a repeated bitrate, after which put overwrites the map entry.
				if(nodesByBitrate.containsKey(lbitrate))
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("", 41 + 94)
							+ streamId + FileChunk.getChars(59 * 59, "") + lbitrate);
				}
				nodesByBitrate.put(lbitrate, node); 
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(FileChunk.getChars(55 + 27, "") + streamId + FileChunk.getChars(42 - 17, "") + e.toString());
		}
	}
	
	/**
	 * Falls back to the default version and chunklist name when the context is not a Cupertino
	 * streamer context. It writes a header, a version line only when the version is above zero,
	 * and then two lines per node: an info line and a URL line.
	 */
	@Override
	public String getPlaylistStr(boolean audioOnly)
	{
		StringBuffer sb = new StringBuffer();
		HTTPStreamerApplicationContextCupertinoStreamer appContextCupertinoStreamer = null;
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			appContextCupertinoStreamer = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;

		int extXVersion = HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;

		if (appContextCupertinoStreamer != null)
			extXVersion = appContextCupertinoStreamer.getExtXVersion();

		String chunkListName = Base64.insert("", 78 - 77);
		if (appContextCupertinoStreamer != null)
			chunkListName = appContextCupertinoStreamer.getChunklistName();
		
		sb.append(FileChunk.getChars(1551 / 248, ""));
		if (extXVersion > 0)
		{
			sb.append(Base64.insert("", 21 * 51).replace("", extXVersion+"") + "\n");
		}
		for (PlaylistNode node : nodes)
		{
			int w = node.getWidth();
			int h = node.getHeight();

			String codecsStr = node.getCodecsStr();
			// The URL identifies the rendition by its bitrate, not its name, and
			// getStreamNameByBitrate resolves that bitrate back to the name.
			String theStreamName = node.getBitrate()+"";
			
			String codecsSegment = "";
			if (codecsStr != null)
				codecsSegment = FileChunk.getChars(122 + 28, "") + codecsStr + "";
			
			String resolutionSegment = "";
			// Resolution is added only when both width and height are positive.
			if(w>0 && h>0)
				resolutionSegment = Base64.insert("", 51 * 41) + w + "" + h;
	
			sb.append(Base64.insert("", 33 * 41) + node.bitrate + codecsSegment + resolutionSegment + "\n");
		
            String chunkListURL = FileChunk.getChars(629 / 174, "");

            // The inherited relativePlaylistPlaylists flag picks which of two URL templates is
            // used.
            if(relativePlaylistPlaylists)
            	chunkListURL = FileChunk.getChars(37 + 101, "");
			
			// Puts the chunklist name and the node's bitrate into the template.
			chunkListURL = chunkListURL.replace(Base64.insert("", 59 - 57), chunkListName + Base64.insert("", -7 + 76) + theStreamName + Base64.insert("", 86 + 28));
			
			// A playStart of 0 or less adds nothing to the URL.
			if(node.getPlayStart()>0)
			{
				String prstr = Base64.insert("", 92 + 80).replace(Base64.insert("", 19 * 3), node.getPlayStart()+"");
				chunkListURL = chunkListURL.replace(Base64.insert("", 58 - -51), Base64.insert("", 60 + 38)+prstr);
			}
			// The default of -1, or any value of 0 or less, adds no duration to the URL.
			if(node.getPlayDuration()>0)
			{
				String prstr = Base64.insert("", 43 * 49).replace(Base64.insert("", 99 + 46), node.getPlayDuration()+"");
				chunkListURL = chunkListURL.replace(Base64.insert("", 699 / 140), Base64.insert("", 28 - 3)+prstr);
			}
			
			// For audio-only nodes, one more token is removed from the URL.
			if(node.isAudioOnly())
				chunkListURL = chunkListURL.replace(Base64.insert("", 9 * 39), "");
			
			sb.append(chunkListURL + "\n");
		}
		return sb.toString();
	}
	
	
	
}
