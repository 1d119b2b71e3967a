/*
 * Builds and serves a text manifest for one named stream from a set of video and audio index
 * entries, with optional PlayReady protection. init stores the session and context, settles the
 * manifest version from properties and resolves key info, which also creates one encryptor for
 * audio and one for video. Entries are added with addVideoEntry and addAudioEntry, then indexFile
 * opens them, drops failed ones, re-keys the maps by bitrate strings and numbers the entries.
 * getPlaylistStr and getFragment read the maps as indexFile leaves them, so entries must be added
 * and indexFile run before either is used. Fragment lookups are serialized on fragLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";

	/**
	 * Held only for getTitleStr and setTitleStr; nothing else in this class reads it.
	 */
	protected String titleStr = "";
	
	/**
	 * Set in init; indexFile always casts it to HTTPStreamerApplicationContextSmoothStreamer, and
	 * getPlaylistStr casts it when it rewrites a fourCC, so it must be of that type then.
	 */
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	
	/**
	 * Keyed first by the strings passed to addVideoEntry, then replaced in indexFile by a map
	 * keyed by bitrate strings. HashMap iteration order is unspecified, so index numbers and
	 * manifest lines follow hash order, not insertion order.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	
	/**
	 * Video keys in the order they were added, used to pick the primary video and to rebuild the
	 * map in that order; it keeps the original keys and is not updated when indexFile re-keys the
	 * map.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	
	/**
	 * Key of the first video entry added; after indexFile, the first surviving key in the re-keyed
	 * map, or null if none survived.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	
	protected String contextStr = "";
	
	/**
	 * Version 2.1 unless properties override it in init; a major version of 2 or more switches
	 * getPlaylistStr to its newer line layout.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * Null when no complete key info was found, in which case no encryptors are created.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	/**
	 * Copied from init but not read here; the manifest uses each entry's own play start and
	 * duration.
	 */
	protected long playStart = 0L;
	protected long playDuration = -1L;
	/**
	 * Stays -1 until setIndexVideoStartTimecode is called; this class only stores and returns it.
	 */
	protected long indexVideoStartTimecode = -1L;
	
	/**
	 * Lock object held by getFragment around its map lookup and fragment fetch, so only one
	 * fragment is fetched at a time per index.
	 */
	protected Object fragLock = new Object();

	/**
	 * Always a one-element list; the element is null if init has not run.
	 */
	public List<String> getStreamNames() {
		List<String> list = new ArrayList<String>();
		list.add(streamName);
		return list;
	}

	/**
	 * appContext must be non-null, since appInstance and both property sets are taken from it
	 * before anything else is read.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = this.appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		WMSProperties appContextProperties = this.appContext.getProperties();
		WMSProperties appInstanceProperties = this.appInstance.getProperties();

		// Context properties are read first and instance properties second, each using the value
		// so far as default, so an instance setting wins. Example: context sets major 1 and
		// instance sets nothing, giving 1; instance then setting 3 gives 3.
		smoothStreamingMediaMajorVersion = appContextProperties.getPropertyInt(FileChunk.getChars(228/51, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appContextProperties.getPropertyInt(Base64.insert("", -61-(-45)), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appInstanceProperties.getPropertyInt(Base64.insert("", 29-(-2)), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstanceProperties.getPropertyInt(Base64.insert("", 1662/241), smoothStreamingMediaMinorVersion);
	
		// Application name, instance name and stream name joined; used to label the key info log
		// line.
		this.contextStr = this.appInstance.getApplication().getName()+""+this.appInstance.getName()+""+streamName;
		
		// When no key info is found, an empty one is created so the module hook below gets a
		// chance to fill it in.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(this.appInstance, streamName);
		if(playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
	
		// The session is cast to HTTPStreamerSessionSmoothStreamer, so another session type throws
		// ClassCastException here. Key info still incomplete after the hook is dropped and the
		// stream is left unprotected.
		this.appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, playReadyKeyInfo);
		if(!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;
		
		setPlayReadyKeyInfo(playReadyKeyInfo);
	}

	/**
	 * Both encryptors are initialized from the same key info; a null argument leaves any
	 * encryptors from an earlier call in place.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		if(playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo);
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo);
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 677/103)+this.contextStr+FileChunk.getChars(3249, "")+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+FileChunk.getChars(122+53, "")+playReadyKeyInfo.getKeyIdAsString());
		}
	}

	/**
	 * A repeated key replaces the map value but is appended to videoOrder again; the primary stays
	 * the first key ever added.
	 */
	protected void addVideoEntry(String videoStr, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		videoEntries.put(videoStr, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		videoOrder.add(videoStr);
		if(primaryVideo == null)
			primaryVideo = videoStr;
	}

	/**
	 * Audio has no order list, so the primary is simply the first key added; a repeated key
	 * replaces the map value.
	 */
	protected void addAudioEntry(String audioStr, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		audioEntries.put(audioStr, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		if(primaryAudio == null)
			primaryAudio = audioStr;
	}

	public void indexFile()
	{
		// With no entries at all the maps and primary keys are left untouched.
		if(audioEntries.size() == 0 && videoEntries.size() == 0)
			return;
		
		// The primary audio entry is looked up now, by its original key, because audioEntries is
		// replaced further down.
		HTTPStreamerSmoothStreamerIndexEntry audioEntryPrimary = null;
		
		if(primaryAudio != null)
			audioEntryPrimary = audioEntries.get(primaryAudio);

		List<String> deleteList = new ArrayList<String>();
		
		// Every video entry is opened; one that no longer reports isVideo afterwards is treated as
		// failed and removed below.
		for(String videoStr : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(videoStr);
			indexEntry(entry);
			if(!entry.isVideo())
				deleteList.add(videoStr);
		}
		
		// After removals the primary is recomputed as the first key in videoOrder still present,
		// or null if none is.
		if(deleteList.size() > 0)
		{
			for(String keyStr : deleteList)
				videoEntries.remove(keyStr);
			primaryVideo = null;
			for(String keyStr : videoOrder)
			{
				if(videoEntries.containsKey(keyStr))
				{
					primaryVideo = keyStr;
					break;
				}
			}
		}

		boolean bUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
		
		// Only the primary audio entry is opened and kept: audioEntries is replaced by a map
		// holding at most that one entry. If it fails to open as audio or reports a bitrate of 0
		// or less, audioEntries ends up empty and primaryAudio null. With no primary audio,
		// audioEntries is kept as it was, unopened.
		if(audioEntryPrimary != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntriesTmp = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();

			primaryAudio = null;
			
			indexEntry(audioEntryPrimary);
			if(audioEntryPrimary.isAudio())
			{
				int audioBitrate = audioEntryPrimary.getMediaInfoAudio().getAudioBitrate();
				if(audioBitrate > 0)
				{
					// Key choice example: media bitrate 128000 and entry bitrate 96000 give
					// "96000" when SMIL bitrates are enabled and "128000" when not; a positive
					// entry bitrate is preferred over the playlist bitrate as the alternative.
					String keyStr = audioBitrate+"";
					String altKeyStr = null;
					
					if(audioEntryPrimary.getEntryBitrateAudio() > 0)
						altKeyStr = audioEntryPrimary.getEntryBitrateAudio()+"";	 
					else if(audioEntryPrimary.getPlaylistBitrate() != null)
						altKeyStr = audioEntryPrimary.getPlaylistBitrate();
					
					if(bUseSMILBitrates && altKeyStr != null)
						keyStr = altKeyStr;
					
					audioEntriesTmp.put(keyStr, audioEntryPrimary);
					if(primaryAudio == null)
						primaryAudio = keyStr;
				}
			}

			audioEntries = audioEntriesTmp;
		}

		Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntriesTmp = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();

		primaryVideo = null;
		
		// Rebuilt in videoOrder order, skipping removed entries and any with a bitrate of 0 or
		// less. Two entries yielding the same key string leave only the later one in the map,
		// while primaryVideo keeps the first key.
		for(String videoKey : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(videoKey);
			if(entry == null)
				continue;
			int videoBitrate = entry.getMediaInfoVideo().getVideoBitrate();
			if(videoBitrate <= 0)
				continue;

			String keyStr = videoBitrate+"";
			String altKeyStr = null;
			
			if(entry.getEntryBitrateVideo() > 0)
				altKeyStr = entry.getEntryBitrateVideo()+"";	 
			else if(entry.getPlaylistBitrate() != null)
				altKeyStr = entry.getPlaylistBitrate();
			
			if(bUseSMILBitrates && altKeyStr != null)
				keyStr = altKeyStr;

			videoEntriesTmp.put(keyStr, entry);
			if(primaryVideo == null)
				primaryVideo = keyStr;
		}

		videoEntries = videoEntriesTmp;
		
		// Indexes are assigned only after both maps are final, so they match the iteration order
		// getPlaylistStr uses.
		assignIndexes();
	}
	
	/**
	 * Numbers entries from zero separately within each map, in that map's HashMap iteration order.
	 */
	private final void assignIndexes()
	{
		int index = 0;
		for(String keyStr : videoEntries.keySet())
		{
			videoEntries.get(keyStr).setIndex(index);
			index++;
		}
		index = 0;
		for(String keyStr : audioEntries.keySet())
		{
			audioEntries.get(keyStr).setIndex(index);
			index++;
		}
	}
	

	/**
	 * Opens the entry with the session, instance and the settled manifest version; the returned
	 * isOpen result is not used by indexFile, which checks isVideo and isAudio instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(this.httpStreamerSession, this.appInstance, this.smoothStreamingMediaMajorVersion, this.smoothStreamingMediaMinorVersion);
		
		if(entry.isOpen())
		{
			return true;
		}
		
		return false;
	}

	/**
	 * A HashSet, so an entry present in both maps, or under two keys, appears once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> set = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		set.addAll(videoEntries.values());
		set.addAll(audioEntries.values());
		return set;
	}
	
	/**
	 * An exception from one entry is swallowed so the rest still get closed. The clear empties
	 * only the local set; the maps keep their entries.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
		for(HTTPStreamerSmoothStreamerIndexEntry entry : entries)
		{
			try {
				entry.close();
			}
			catch (Exception e) {
			}
		}
		
		entries.clear();
	}
	
	/**
	 * No-op in this class.
	 */
	public void open()
	{
		
	}
	
	/**
	 * Emits a header carrying the version and total duration, then an audio section, a video
	 * section, an optional protection section and a closing line, one element per line.
	 */
	public String getPlaylistStr()
	{
		StringBuffer playListBuffer = new StringBuffer();
		playListBuffer.append(Base64.insert("", 57*29));
		
		HTTPStreamerSmoothStreamerIndexEntry entryAudio = null;
		HTTPStreamerSmoothStreamerIndexEntry entryVideo = null;

		SmoothStreamingMediaInfoVideo mediaInfoVideoPrimary = null;
		SmoothStreamingMediaInfoAudio mediaInfoAudioPrimary = null;
		PlayReadyMediaInfo playReadMediaInfo = null;

		// Duration is the larger of the primary video and primary audio durations. When an entry
		// has a play start or duration, its duration becomes the span of its fragment list
		// instead: last fragment end, or track duration when that end is negative, minus the first
		// fragment timecode. Example: fragments at 20000 and 40000, last end -1, track 90000,
		// giving 70000.
		long duration = 0L;
		
		if(videoEntries.size() > 0)
		{
			// Relies on primaryVideo naming a key present in the map whenever the map is
			// non-empty, as indexFile leaves it.
			entryVideo = videoEntries.get(primaryVideo);
			if(entryVideo.getPlayReadyMediaInfo() != null)
				playReadMediaInfo = entryVideo.getPlayReadyMediaInfo();
			mediaInfoVideoPrimary = entryVideo.getMediaInfoVideo();
			long videoTrackDuration = mediaInfoVideoPrimary.getVideoTrackDuration();
			if(entryVideo.getPlayStart() > 0 || entryVideo.getPlayDuration() > 0)
			{
				List<SmoothStreamerIndexBaseFrag> fragList = entryVideo.getVideoFrags();
				if(fragList.size() > 0)
				{
					SmoothStreamerIndexBaseFrag startFrag = fragList.get(0);
					SmoothStreamerIndexBaseFrag endFrag = fragList.get(fragList.size()-1);
					long endTimecode = endFrag.endTimecode < 0 ? videoTrackDuration : endFrag.endTimecode;
					videoTrackDuration = endTimecode - startFrag.timecode;
				}
			}
			if(videoTrackDuration > duration)
				duration = videoTrackDuration;
		}
		
		if(audioEntries.size() > 0)
		{
			entryAudio = audioEntries.get(primaryAudio);
			// When both primaries carry media protection info, the audio entry's info is the one
			// used below.
			if(entryAudio.getPlayReadyMediaInfo() != null)
				playReadMediaInfo = entryAudio.getPlayReadyMediaInfo();
			mediaInfoAudioPrimary = entryAudio.getMediaInfoAudio();
			long audioTrackDuration = mediaInfoAudioPrimary.getAudioTrackDuration();
			if(entryAudio.getPlayStart() > 0 || entryAudio.getPlayDuration() > 0)
			{
				List<SmoothStreamerIndexBaseFrag> fragList = entryAudio.getAudioFrags();
				if(fragList.size() > 0)
				{
					SmoothStreamerIndexBaseFrag startFrag = fragList.get(0);
					SmoothStreamerIndexBaseFrag endFrag = fragList.get(fragList.size()-1);
					long endTimecode = endFrag.endTimecode < 0 ? audioTrackDuration : endFrag.endTimecode;
					audioTrackDuration = endTimecode - startFrag.timecode;
				}
			}
			if(audioTrackDuration > duration)
				duration = audioTrackDuration;
		}

		playListBuffer.append(Base64.insert("", 43*39)+this.smoothStreamingMediaMajorVersion+FileChunk.getChars(219/38, "")+this.smoothStreamingMediaMinorVersion+FileChunk.getChars(61*35, "")+duration+FileChunk.getChars(-19-(-42), "")+"\n");
		
		if(entryAudio != null)
		{
			
			// Collects play start and play duration attributes from the primary audio entry; a
			// separator goes in only when something is already present.
			String audioStreamIndex = "";
			
			long playStart = entryAudio.getPlayStart();
			long playDuration = entryAudio.getPlayDuration();

			if(playStart > 0L)
			{
				if(audioStreamIndex.length() > 0)
					audioStreamIndex += Base64.insert("", 1006/239);
				audioStreamIndex += FileChunk.getChars(84+13, "")+playStart;
			}
			
			if(playDuration > 0L)
			{
				if(audioStreamIndex.length() > 0)
					audioStreamIndex += Base64.insert("", -23+118);
				audioStreamIndex += FileChunk.getChars(35*51, "")+playDuration;
			}
			
			if(audioStreamIndex.length() > 0)
				audioStreamIndex = FileChunk.getChars(224/53, "")+audioStreamIndex;
			else
				audioStreamIndex = FileChunk.getChars(-22-(-32), "");
			
			
			// A major version of 2 or more writes the fragment count and the number of audio
			// entries; older versions write only the fragment count.
			if(this.smoothStreamingMediaMajorVersion >= 2)
				playListBuffer.append(Base64.insert("", 1163/181)+entryAudio.getAudioFrags().size()+FileChunk.getChars(-14-(+4), "")+audioEntries.size()+Base64.insert("", 548/156)+FileChunk.getChars(31-17, "")+FileChunk.getChars(27*63, "")+audioStreamIndex+FileChunk.getChars(15*21, "")+"\n");
			else
				playListBuffer.append(FileChunk.getChars(-61-(+8), "")+entryAudio.getAudioFrags().size()+FileChunk.getChars(121+50, "")+Base64.insert("", 1345/213)+FileChunk.getChars(98+13, "")+audioStreamIndex+Base64.insert("", 563/117)+"\n");
			
			// One line per audio entry, using its map key as the bitrate. The wave format bytes
			// are hex-encoded when present, under an attribute name that depends on the version.
			for(String keyStr : audioEntries.keySet())
			{
				SmoothStreamingMediaInfoAudio mediaInfoAudio = audioEntries.get(keyStr).getMediaInfoAudio();
				String bitratStr = keyStr;
				String audioWaveFormatExStr = "";
				
				if(mediaInfoAudio.getAudioWaveFormatEx() != null)
				{
					String codecPrivateDataStr = smoothStreamingMediaMajorVersion >= 2 ? Base64.insert("", 23*51) : FileChunk.getChars(46+19, "");
					audioWaveFormatExStr = " "+codecPrivateDataStr+Base64.insert("", 70+7)+BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx())+"";
				}
				
				if(this.smoothStreamingMediaMajorVersion >= 2)
				{
					String fourCCStr = mediaInfoAudio.getAudioFourCC();
					playListBuffer.append(Base64.insert("", 878/194)+bitratStr+FileChunk.getChars(-6-(+61), "")+fourCCStr+Base64.insert("", 42+118)+mediaInfoAudio.getAudioSamplingRate()+FileChunk.getChars(805/188, "")+mediaInfoAudio.getAudioChannels()+Base64.insert("", 11*35)+mediaInfoAudio.getAudioBitsPerSample()+FileChunk.getChars(1384/206, "")+mediaInfoAudio.getAudioPacketSize()+Base64.insert("", 350/73)+mediaInfoAudio.getAudioTag()+""+audioWaveFormatExStr+FileChunk.getChars(94+35, "")+"\n");
				}
				else
				{
					playListBuffer.append(Base64.insert("", -30-(+40))+bitratStr+""+audioWaveFormatExStr+Base64.insert("", 59+85)+"\n");
				}
			}

			// Each fragment's duration is the next fragment's timecode minus its own. The last one
			// uses its end timecode when positive, otherwise the primary track duration, clamped
			// at 0. Example: timecodes 0, 20000 and 40000 with track duration 58000 give 20000,
			// 20000 and 18000.
			List<SmoothStreamerIndexBaseFrag> audioFragList = entryAudio.getAudioFrags();
			int audioFragCount = audioFragList.size();
			if(audioFragCount > 0)
			{
				long startTimecode = audioFragList.get(0).timecode;
				long fragTimecode = startTimecode;
				for(int i=0; i<audioFragCount; i++)
				{
					long fragDuration = 0L;
					if(i >= (audioFragCount-1))
					{
						SmoothStreamerIndexBaseFrag fragEntry = audioFragList.get(i);
						if(fragEntry.endTimecode > 0L)
							fragDuration = (fragEntry.endTimecode) - fragTimecode;
						else
							fragDuration = (mediaInfoAudioPrimary.getAudioTrackDuration()) - fragTimecode;
						if(fragDuration < 0L)
							fragDuration = 0L;
					}
					else
					{
						SmoothStreamerIndexBaseFrag fragEntryNext = audioFragList.get(i+1);
						fragDuration = fragEntryNext.timecode-fragTimecode;
						fragTimecode = fragEntryNext.timecode;
					}
					playListBuffer.append(Base64.insert("", 407/62)+fragDuration+Base64.insert("", 57*27)+"\n");
				}
			}
			playListBuffer.append(FileChunk.getChars(35*19, ""));
		}		

		if(entryVideo != null)
		{
			// Stream-level size comes from the entry with the largest width times height; on a tie
			// the first one in iteration order is kept.
			int maxVideoResolution = 0;
			int videoWidthTmp = 0;
			int videoHeightTmp = 0;
			int videoDisplayWidthTmp = 0;
			int videoDisplayHeightTmp = 0;
			for(String videoKey : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo mediaInfoVideo = videoEntries.get(videoKey).getMediaInfoVideo();
				int videoResolution = mediaInfoVideo.getVideoWidth()*mediaInfoVideo.getVideoHeight();
				if(videoResolution > maxVideoResolution)
				{
					maxVideoResolution = videoResolution;
					videoWidthTmp = mediaInfoVideo.getVideoWidth();
					videoHeightTmp = mediaInfoVideo.getVideoHeight();
					videoDisplayWidthTmp = mediaInfoVideo.getDisplayWidth();
					videoDisplayHeightTmp = mediaInfoVideo.getDisplayHeight();
				}
			}
			
			// Built the same way as the audio attributes, from the primary video entry's play
			// start and duration.
			String videoStreamIndex = "";
			
			long playStart = entryVideo.getPlayStart();
			long playDuration = entryVideo.getPlayDuration();

			if(playStart > 0L)
			{
				if(videoStreamIndex.length() > 0)
					videoStreamIndex += Base64.insert("", 53*7);
				videoStreamIndex += FileChunk.getChars(1188/190, "")+playStart;
			}
			
			if(playDuration > 0L)
			{
				if(videoStreamIndex.length() > 0)
					videoStreamIndex += FileChunk.getChars(26+101, "");
				videoStreamIndex += Base64.insert("", 3*43)+playDuration;
			}
			
			if(videoStreamIndex.length() > 0)
				videoStreamIndex = Base64.insert("", 23*33)+videoStreamIndex;
			else
				videoStreamIndex = Base64.insert("", 57*3);
			
			if(this.smoothStreamingMediaMajorVersion >= 2)
				playListBuffer.append(Base64.insert("", 908/145)+entryVideo.getVideoFrags().size()+FileChunk.getChars(19*3, "")+videoEntries.size()+FileChunk.getChars(55*49, "")+videoWidthTmp+FileChunk.getChars(35*51, "")+videoHeightTmp+FileChunk.getChars(875/175, "")+videoDisplayWidthTmp+Base64.insert("", 29-19)+videoDisplayHeightTmp+FileChunk.getChars(42-(-11), "")+Base64.insert("", -15-(-18))+Base64.insert("", 465/130)+videoStreamIndex+FileChunk.getChars(53*57, "")+"\n");
			else
				playListBuffer.append(Base64.insert("", 8-(-44))+mediaInfoVideoPrimary.getVideoFourCC()+FileChunk.getChars(4-(-6), "")+entryVideo.getVideoFrags().size()+FileChunk.getChars(27+55, "")+FileChunk.getChars(81+27, "")+Base64.insert("", 48-(-13))+videoStreamIndex+Base64.insert("", -15-(-17))+"\n");

			// Counts in keySet order, the same order assignIndexes used on this unchanged map, so
			// each printed index matches the entry's assigned index.
			int bitrateIndex = 0;
			for(String keyStr : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo mediaInfoVideo = videoEntries.get(keyStr).getMediaInfoVideo();
				String bitratStr = keyStr;
				String videoCodecPrivateDataStr = "";
				if(mediaInfoVideo.getVideoCodecPrivateData() != null)
					videoCodecPrivateDataStr = FileChunk.getChars(44+88, "")+BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData())+"";
				String fourCCStr = mediaInfoVideo.getVideoFourCC();
				// A fourCC equal to one fixed string is replaced by the codec id configured on the
				// application context.
				if(appContext != null && Base64.insert("", -48-(-38)).equals(fourCCStr))
					fourCCStr = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
				
				if(this.smoothStreamingMediaMajorVersion >= 2)
					playListBuffer.append(Base64.insert("", 59+98)+bitrateIndex+FileChunk.getChars(-22-(-4), "")+bitratStr+FileChunk.getChars(32-18, "")+fourCCStr+FileChunk.getChars(-4-(-14), "")+mediaInfoVideo.getVideoWidth()+Base64.insert("", 43-(-2))+mediaInfoVideo.getVideoHeight()+""+videoCodecPrivateDataStr+Base64.insert("", -62+71)+"\n");
				else
					playListBuffer.append(FileChunk.getChars(-38-(-6), "")+bitratStr+FileChunk.getChars(62-56, "")+fourCCStr+Base64.insert("", 49*43)+mediaInfoVideo.getVideoWidth()+FileChunk.getChars(13-8, "")+mediaInfoVideo.getVideoHeight()+""+videoCodecPrivateDataStr+FileChunk.getChars(63+92, "")+"\n");
				
				bitrateIndex++;
			}
			
			// Same duration rule as the audio fragments, with the primary video track duration as
			// the fallback end.
			List<SmoothStreamerIndexBaseFrag> videoFragList = entryVideo.getVideoFrags();
			
			int videoFragCount = videoFragList.size();
			if(videoFragCount > 0)
			{
				long startTimecode = videoFragList.get(0).timecode;
				long fragTimecode = startTimecode;
				for(int i=0; i<videoFragCount; i++)
				{
					long fragDuration = 0L;
					if(i >= (videoFragCount-1))
					{
						SmoothStreamerIndexBaseFrag fragEntry = videoFragList.get(i);
						if(fragEntry.endTimecode > 0L)
							fragDuration = (fragEntry.endTimecode) - fragTimecode;
						else
							fragDuration = (mediaInfoVideoPrimary.getVideoTrackDuration()) - fragTimecode;
						if(fragDuration < 0L)
							fragDuration = 0L;
					}
					else
					{
						SmoothStreamerIndexBaseFrag fragEntryNext = videoFragList.get(i+1);
						fragDuration = fragEntryNext.timecode-fragTimecode;
						fragTimecode = fragEntryNext.timecode;
					}
					playListBuffer.append(Base64.insert("", -122+124)+fragDuration+Base64.insert("", 60-3)+"\n");
				}
			}
			playListBuffer.append(Base64.insert("", 390/56));
		}
		
		// Media-level protection info from the entries takes precedence; otherwise the protection
		// header from the key info is used. Bytes are Base64-encoded without line breaks, and null
		// bytes leave the value empty.
		if(playReadMediaInfo != null)
		{
			String systemId = "";
			String SystemIdStrWithProfix = playReadMediaInfo.getSystemIdAsString();
			if(SystemIdStrWithProfix != null)
				systemId = Base64.insert("", 17*5)+SystemIdStrWithProfix+"";
			String encDataDataStr = "";
			
			byte[] byteData = playReadMediaInfo.getExtraData();
			if(byteData != null)
				encDataDataStr = Base64.encodeBytes(byteData, Base64.DONT_BREAK_LINES);
			playListBuffer.append(FileChunk.getChars(4-(+45), ""));
			playListBuffer.append(FileChunk.getChars(133/40, "")+systemId+""+encDataDataStr+FileChunk.getChars(65-2, "")+"\n");			
			playListBuffer.append(FileChunk.getChars(-39-(-38), ""));
		}
		else if(this.playReadyKeyInfo != null)
		{
			String fileManagerProtectHeaderStr = "";
			
			byte[] byteData = this.playReadyKeyInfo.getProtectionHeaderBytes();
			if(byteData != null)
				fileManagerProtectHeaderStr = Base64.encodeBytes(byteData, Base64.DONT_BREAK_LINES);
			playListBuffer.append(Base64.insert("", 13*61));
			playListBuffer.append(FileChunk.getChars(446/72, "")+fileManagerProtectHeaderStr+FileChunk.getChars(382/65, "")+"\n");
			playListBuffer.append(FileChunk.getChars(13*41, ""));
		}
		
		playListBuffer.append(Base64.insert("", 126+16));
			
		return playListBuffer.toString();
	}

	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Payload type 9 reads video entries and 8 reads audio; any other type returns null. The map
	 * is searched by streamIndex as a decimal string, so an entry is found only when a key equals
	 * that string, and a missing entry also returns null.
	 */
	public PacketFragmentList getFragment(int payloadType, int streamIndex, long timecode, boolean bCreate)
	{
		PacketFragmentList fragmentList = null;
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
	
		synchronized(fragLock)
		{
		
			if(payloadType == 9)
			{
				entry = this.videoEntries.get(streamIndex+"");
				if(entry != null)
					fragmentList = entry.getVideoFragment(timecode, bCreate);
			}
			else if(payloadType == 8)
			{
				entry = this.audioEntries.get(streamIndex+"");
				if(entry != null)
					fragmentList = entry.getAudioFragment(timecode, bCreate);
			}
		}

		return fragmentList;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}
	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	/**
	 * Only stored here; nothing in this class reads it besides the getter.
	 */
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

}
