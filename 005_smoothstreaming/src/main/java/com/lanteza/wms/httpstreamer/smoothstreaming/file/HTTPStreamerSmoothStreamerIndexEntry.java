/*
 * Describes one audio or video track of a Smooth Streaming index: the stream name and extension it
 * plays from, its bitrates and play window, media info, fragment lists and optional PlayReady
 * data. open() builds a disconnected media stream and picks a media reader by extension. When that
 * reader supports Smooth Streaming, open() configures and opens it and hands it this entry, and
 * fragment requests then go through that reader. close() releases the reader, after which isOpen()
 * reports false and the fragment getters return null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	/**
	 * Set by whatever builds the entry; open() passes them to the reader and clears both when no
	 * Smooth Streaming reader is available.
	 */
	protected boolean isVideo = false;
	protected boolean isAudio = false;

	protected String streamName = null;

	// file extension
	protected String streamExt = null;

	protected String bitrate = null;

	/**
	 * Bitrate text taken from a playlist rendition; kept null rather than empty, see
	 * setPlaylistBitrate.
	 */
	protected String playlistBitrate = null;
	
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	
	/**
	 * Defaults to 9, the rendition type the playlist index registers as video; the playlist
	 * overwrites it from each rendition.
	 */
	protected int entryType = 9;
	
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();

	protected List<SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected List<SmoothStreamerIndexBaseFrag> audioFrags = null;
	
	/**
	 * baseReader is the object the reader factory returned; mediaReader is the same object seen
	 * through the Smooth Streaming interface and stays null when the cast does not apply.
	 */
	protected IMediaReader baseReader = null;
	protected IMediaStream stream = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	protected int index = 0;
	
	// placeholder for encryption info
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	
	// link for full index access
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	/**
	 * Play window copied from the index or from a playlist rendition; a duration of -1 is the
	 * default when none is set.
	 */
	protected long playStart = 0l;
	protected long playDuration = -1l;
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}
	
	/**
	 * Two entries match when both stream name and extension are equal. An entry whose own name or
	 * extension is null never matches, not even another entry with the same nulls.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (this.streamName == null)
			return false;
		if (this.streamExt == null)
			return false;
		if (this.streamName.equals(entry.streamName) && this.streamExt.equals(entry.streamExt))
			return true;
		return false;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public IMediaReaderSmoothStreamer getMediaReader()
	{
		return mediaReader;
	}
	
	public void setMediaReader(IMediaReaderSmoothStreamer mediaReader)
	{
		this.mediaReader = mediaReader;
	}
	
	public List<SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}
	
	public void setVideoFrags(List<SmoothStreamerIndexBaseFrag> frags)
	{
		this.videoFrags = frags;
	}

	public List<SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}
	
	public void setAudioFrags(List<SmoothStreamerIndexBaseFrag> frags)
	{
		this.audioFrags = frags;
	}

	/**
	 * Errors from the reader's own close are ignored so that both references are still cleared,
	 * which makes isOpen() return false afterwards; the outer handler only logs.
	 */
	public void close()
	{
      try
      {
    	    if (baseReader != null) {
    	        try {
    	            baseReader.close();
    	        }
    	        catch (Exception e) {
    	            
    	        }
    	    }
          baseReader = null;
          mediaReader = null;
      }
      catch (Exception exc)
      {
          WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.insert("", 342 / 77) + exc.toString());
          exc.printStackTrace();
      }
	}

	public boolean isOpen()
	{
		return mediaReader != null;
	}
	
	/**
	 * The order of steps matters: the reader receives the track flags, version numbers and HTTP
	 * session before init(), is opened on the application's storage path, and only then is given
	 * this entry. Any exception is logged and swallowed, leaving the entry in whatever state it
	 * had reached.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int majorVersion, int minorVersion)
	{
	   try {
	      String streamName = this.getStreamName();
	      String streamExt = this.getStreamExt();
	      
	      MediaStreamMap streams = appInstance.getStreams();
	      // Builds a disconnected stream against the application's stream map, named after this
	      // entry and tied to the session, so the reader can reach the application instance and
	      // virtual host through it.
	      this.stream = new MediaStreamDisconnected();
	      this.stream.init(streams, 0, new WMSProperties());
	      this.stream.setName(streamName,null, streamExt,null,0.0,-1.0,1);
	      this.stream.setHTTPStreamerSession(httpSession);

	      // The reader lookup key is the entry's extension followed by a fixed suffix.
	      String readerExt = this.streamExt + FileChunk.getChars(1410 / 211, "");

	      baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerExt);
	      // A reader of any other type is kept in baseReader but is not used for fragments.
	      if (baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
	      {
	          String streamStoragePath = appInstance.getStreamStoragePath();
	          mediaReader = (IMediaReaderSmoothStreamer)baseReader;

	          mediaReader.setSmoothVideo(this.isVideo);
	          mediaReader.setSmoothAudio(this.isAudio);

	          mediaReader.setSmoothStreamingMediaMajorVersion(majorVersion);
	          mediaReader.setSmoothStreamingMediaMinorVersion(minorVersion);

	          mediaReader.setHttpStreamerSession(httpSession);
	          
	          mediaReader.init(appInstance, stream, readerExt, streamStoragePath, streamName); 

	          mediaReader.open(streamStoragePath, streamName);
	          mediaReader.indexEntry(this);
	      }

	      // When no Smooth Streaming reader is set, both track flags are cleared so the entry
	      // counts as neither audio nor video.
	      if (mediaReader == null)
	      {
	           setVideo(false);
	           setAudio(false);
	      }

	   }
	   catch (Exception e)
	   {
		   WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.getChars(19 * 55, "") + e.toString());
		   e.printStackTrace();
	   }
	}

	// drops the last 8 bytes of the first fragment
	private final PacketFragmentList stripHeader(PacketFragmentList mp4FragBuffer)
	{
		// Only the first fragment is kept. If the input is empty or that fragment is 8 bytes or
		// shorter, the result is an empty list. Example: a 100-byte first fragment becomes one
		// 92-byte view over the same buffer and offset.
		PacketFragmentList fragBuffer = new PacketFragmentList();

		List fragList = mp4FragBuffer.getFragments();
      if (fragList.size() > 0)
      {
          IPacketFragment frag = (IPacketFragment)fragList.get(0);
          if (frag.getLen() > 8)
          {
              IPacketFragment newFrag = new PacketFragment(frag.getBuffer(), frag.getOffset(), frag.getLen() - 8);
              fragBuffer.addPacketFragment(newFrag);
          }
      }
	      
		return fragBuffer;
	}

	/**
	 * Returns null when the entry is not open. Otherwise the reader builds the fragment at the
	 * given time code for this entry, and the header is trimmed with stripHeader when asked.
	 */
	public PacketFragmentList getAudioFragment(long timeCode, boolean stripHeader)
	{
		PacketFragmentList fragList = null;
	    
		if (mediaReader != null)
		{
			fragList = mediaReader.getAudioFragment(this, timeCode);
			if (stripHeader)
		      fragList = stripHeader(fragList);
		}
		return fragList;
	}

	/**
	 * Same as getAudioFragment, but for the video track.
	 */
	public PacketFragmentList getVideoFragment(long timeCode, boolean stripHeader)
	{
		PacketFragmentList fragList = null;

		if (mediaReader != null)
		{
			fragList = mediaReader.getVideoFragment(this, timeCode);
			if (stripHeader)
      		fragList = stripHeader(fragList);
		}
		return fragList;
	}

	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}
	
	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so callers need only a null check; for example "" becomes
	 * null while "1500000" is kept.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if (playlistBitrate != null)
		{
			if (playlistBitrate.length() == 0)
				playlistBitrate = null;
		}
		this.playlistBitrate = playlistBitrate;
	}
	
	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}
	
	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}
	
	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}
	
	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}
	
	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}
	
	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}
	
	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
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
