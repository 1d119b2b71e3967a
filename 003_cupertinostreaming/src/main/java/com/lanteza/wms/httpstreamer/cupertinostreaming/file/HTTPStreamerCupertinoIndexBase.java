/*
 * Abstract base for an index of segment items that serves a text playlist and individual chunks
 * for one stream. Callers first run the argument-taking init, which stores the context and session
 * and reads the relative-URL settings. They then add items with addIndexItem. getPlaylistStr
 * lazily runs the no-argument init to read the chunk duration target, then walks the items twice:
 * once to find the longest duration, and once to write an entry per item. getChunk maps a chunk
 * filename to an item and leaves filling the chunk to the subclass's fillChunk. Helper builders
 * turn the stored codec info into codec and resolution strings.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for Cupertino indexes
 * 
 * <p>An index contains information on available video streams for segmenting and streaming.</p>
 * 
 * @see IHTTPStreamerCupertinoIndex
 */
public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Item at list position i serves chunk index i+1 in getChunk and is numbered i+1 in the
	 * playlist.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = ""; //$NON-NLS-1$
	protected CupertinoEncInfo encInfo = null;

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Read as milliseconds by getPlaylistStr, which divides it by 1000 to get whole seconds.
	 */
	protected int chunkDurationTarget = LiveStreamPacketizerCupertino.CHUNKDURATIONTARGET;
	/**
	 * True until the no-argument init has read the chunk duration settings, so that read happens
	 * only once per index.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	protected int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	/**
	 * Both bitrates stay -1 until set; getStreamBitrates reports their sum, so with neither set it
	 * reports -2.
	 */
	protected int audioBitrate = -1;
	/**
	 * In audio-only playlists the value 2 selects the MP3 stream mode; any other value selects
	 * AAC.
	 */
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0.0;
	protected WMSProperties properties = new WMSProperties();	
	protected long playStart = 0L;
	protected long playDuration = -1L;	

	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	public HTTPStreamerCupertinoIndexBase()
	{
	}

	/**
	 * appContext must be non-null because its app instance is fetched right away. The stored
	 * streamName is adjustedStreamName, not the streamName argument. The codec ids set here are
	 * the ones buildVideoCodecStr and buildAudioCodecStr recognise, so codec strings appear once
	 * profile, level or object type are filled in.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String adjustedStreamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = this.appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = adjustedStreamName;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;

		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);

		WMSProperties appContextProperties = appContext.getProperties();
		WMSProperties instanceProperties = this.appInstance.getProperties();
		// Each flag is read four times in order: context, instance, context, instance. Each read
		// passes the previous value as its default, so the last key that is present wins, and
		// instance settings override context settings.
		relativePlaylistItems = appContextProperties.getPropertyBoolean(FileChunk.getChars(249 / 42, ""), relativePlaylistItems);
		relativePlaylistItems = instanceProperties.getPropertyBoolean(Base64.insert("", 90 - 61), relativePlaylistItems);
		relativePlaylistItems = appContextProperties.getPropertyBoolean(FileChunk.getChars(9 * 55, ""), relativePlaylistItems);
		relativePlaylistItems = instanceProperties.getPropertyBoolean(Base64.insert("", 83 - 34), relativePlaylistItems);
		relativePlaylistPlaylists = appContextProperties.getPropertyBoolean(Base64.insert("", 24 - -54), relativePlaylistPlaylists);
		relativePlaylistPlaylists = instanceProperties.getPropertyBoolean(Base64.insert("", 106 - 4), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appContextProperties.getPropertyBoolean(FileChunk.getChars(13 * 49, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = instanceProperties.getPropertyBoolean(FileChunk.getChars(41 + 45, ""), relativePlaylistPlaylists);
	}

	protected String adjustStreamName(String streamName)
	{
		String extensionSeparator = FileChunk.getChars(46 + 60, "");
		// Requires appInstance to be an ApplicationInstance. A null result from alias resolution
		// is returned unchanged, which makes getStreamNames return an empty list.
		String resolvedAppliationInstanceName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (resolvedAppliationInstanceName != null)
		{
			String[] resolvedAppliationInstanceNameAndStreamExtension = ModuleUtils.decodeStreamExtension(resolvedAppliationInstanceName, extensionSeparator);
			resolvedAppliationInstanceName = resolvedAppliationInstanceNameAndStreamExtension[0];
			String resolvedStreamExtension = resolvedAppliationInstanceNameAndStreamExtension[1];
			// The name is cut at the split position only when the marker text is absent; otherwise
			// it is kept whole after the extension is removed.
			boolean hasMarker = resolvedAppliationInstanceName.indexOf(FileChunk.getChars(684 / 213, "")) >= 0 ? true : false;
			int splitIndex = resolvedAppliationInstanceName.indexOf("");
			if (!hasMarker && splitIndex >= 0)
			{
				resolvedAppliationInstanceName.substring(splitIndex + 1);
				resolvedAppliationInstanceName = resolvedAppliationInstanceName.substring(0, splitIndex);
			}
		}
		return resolvedAppliationInstanceName;
	}

	/**
	 * Notification index is closing.
	 */
	@Override
	public void close()
	{
	}

	/**
	 * Notification index is opening.
	 */
	@Override
	public void open()
	{
	}

	/**
	 * Provides access to the application context that constructed the index.
	 * 
	 * @return Returns the application context.
	 * 
	 * @see IHTTPStreamerApplicationContext
	 */
	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return this.appContext;
	}

	/**
	 * Returns the stored name without alias resolution; getStreamNames resolves it through
	 * adjustStreamName instead.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNameList = new ArrayList<String>();
		streamNameList.add(streamName);
		return streamNameList;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNameList = new ArrayList<String>();
		String adjustedStreamName = adjustStreamName(this.streamName);
		if (adjustedStreamName != null)
			streamNameList.add(adjustedStreamName);
		return streamNameList;
	}

	/**
	 * Always a single-element list, since this index describes one stream.
	 */
	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrateList = new ArrayList<Long>();
		streamBitrateList.add(Long.valueOf(videoBitrate + audioBitrate));
		return streamBitrateList;
	}

	/**
	 * The bitrate is ignored because there is only one stream to choose.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate) {
		return this.streamName;
	}

	/**
	 * Called by getChunk with a freshly created chunk whose index is already set; the subclass
	 * fills it from the item.
	 */
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioRequest);

	@Override
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFilename, boolean isAudioRequest)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		// Chunk indexes are 1-based. For example, index 3 reads items.get(2). Indexes at or below
		// zero, or beyond the item count, give null.
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);

		if (chunkIndex > 0)
		{
			IHTTPStreamerCupertinoIndexItem indexItem = (chunkIndex - 1 < items.size()) ? items.get(chunkIndex - 1) : null;
			if (indexItem != null)
			{
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(indexItem, chunk, isAudioRequest);
			}
		}

		return chunk;
	}

	/**
	 * Same override order as the relative-URL flags. It reads appContext, so the argument-taking
	 * init must run first.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties appContextProperties = appContext.getProperties();
			WMSProperties instanceHTTPStreamerProperties = appContext.getAppInstance().getHTTPStreamerProperties();

			chunkDurationTarget = appContextProperties.getPropertyInt(Base64.insert("", 17 * 61), chunkDurationTarget);
			chunkDurationTarget = instanceHTTPStreamerProperties.getPropertyInt(Base64.insert("", 201 / 50), chunkDurationTarget);
			chunkDurationTarget = appContextProperties.getPropertyInt(FileChunk.getChars(33 - 10, ""), chunkDurationTarget);
			chunkDurationTarget = instanceHTTPStreamerProperties.getPropertyInt(Base64.insert("", 55 * 59), chunkDurationTarget);

			init = false;
		}
	}

	@Override
	public String getPlaylistStr(boolean audioOnly)
	{
		init();

		StringBuffer playListStr = new StringBuffer();

		// The default version is replaced only for the Cupertino streamer context, and a version
		// line is written only when the version is positive.
		int version = HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;
		if (appContext != null)
		{
			if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			{
				version = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
			}
		}
		
		playListStr.append(FileChunk.getChars(48 + 82, ""));
		if (version > 0)
			playListStr.append(Base64.insert("", 5 + 11).replace("", version+"")+"\n");

		// Integer division happens before Math.round, so 9500 ms becomes 9 seconds. That value is
		// the floor for the maximum item duration written below.
		String chunkDuration = Math.round(chunkDurationTarget / 1000) + ""; //$NON-NLS-1$
		
		long maxItemDuration = 10;
		try {
			maxItemDuration = Long.parseLong(chunkDuration);
		} catch (Exception e) {
		}
		// Durations are measured from a running timecode that advances by each rounded
		// whole-second duration, so rounding does not accumulate. For example, with start 0 and
		// stops 4400 and 8900, the first item gives round(4.4)=4 and the timecode moves to 4000;
		// the second gives round(4.9)=5 and the timecode moves to 9000. Anything under one second
		// is clamped to 1.
		Iterator<IHTTPStreamerCupertinoIndexItem> itemIter = this.items.iterator();
		long lastItemTimecode = 0;
		if (this.items.size() > 0)
			lastItemTimecode = this.items.get(0).getStartTimecode();
		while (itemIter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = itemIter.next();
			double secsBetweenTimecodes = Math.round((item.getStopTimecode() - lastItemTimecode) / 1000.0);
			int itemDuration = (int)secsBetweenTimecodes;
			if (itemDuration <= 0)
				itemDuration = 1;
			if(itemDuration > maxItemDuration) {
				maxItemDuration = itemDuration;
			}
			lastItemTimecode += itemDuration * 1000;
		}
		
		// Write the longest item duration in seconds
		playListStr.append(
				Base64.insert("", 1036 / 191) + maxItemDuration + ""
				+
				"\n"
				);
		playListStr.append(FileChunk.getChars(667 / 128, ""));

		// A key tag is written only when an item's URL differs from the last one written, so a run
		// of items sharing one URL yields a single tag. Items with a null or empty URL write
		// nothing and leave encUrlPrev unchanged.
		String encUrlPrev = ""; //$NON-NLS-1$
		String filenameReplacement = Base64.insert("", 10 - -30);
		long itemIndex = 0;
		long lastTimecode = 0;
		itemIter = this.items.iterator();
		if (this.items.size() > 0)
			lastTimecode = this.items.get(0).getStartTimecode();
		// Iterate over the stream list for chunk entries
		while (itemIter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = itemIter.next();

			CupertinoEncInfo itemEncInfo = item.getEncInfo();

			if (itemEncInfo != null)
			{
				String encURL = itemEncInfo.getEncUrl();
				if (encURL == null)
					encURL = "";
				if (encURL.length() > 0)
				{
					boolean newEncUrl = !encUrlPrev.equals(encURL);
					if (newEncUrl)
					{
						encUrlPrev = encURL;
						String encURLTag = Base64.insert("", 23 * 15).replace("", Base64.insert("", 27 * 33));
						String encExtensionSeparator = ""; //$NON-NLS-1$
						if (encURL.indexOf("") >= 0) //$NON-NLS-1$
							encExtensionSeparator = ""; //$NON-NLS-1$
						encURLTag = encURLTag.replace(Base64.insert("", -21 - 15), encURL + encExtensionSeparator + Base64.insert("", 36 - -7));
						playListStr.append(encURLTag + "\n");
					}
				}
			}

			// Repeats the first pass's calculation, so each entry's duration matches the values
			// used to find the maximum.
			double secsBetweenTimecodes = Math.round(((item.getStopTimecode() - lastTimecode) / 1000.0));
			int itemDuration = (int)secsBetweenTimecodes;
			if (itemDuration <= 0)
				itemDuration = 1;

			lastTimecode += itemDuration * 1000;

			// Incremented before use, so entries are numbered from 1, matching getChunk's index
			// mapping.
			itemIndex++;

			// The relativePlaylistItems setting chooses the template.
			String playlistChunkTemplate = this.relativePlaylistItems ? FileChunk.getChars(31 - -1, "") : Base64.insert("", 74 - 47);

			// Local copy that shadows the field, so audio-only output changes the file extension
			// without altering the index's stream mode.
			int streamMode = this.streamMode;
			if (audioOnly)
			{
				streamMode = this.audioCodec == 2 ? LiveStreamPacketizerCupertino.STREAMMODE_MP3 : LiveStreamPacketizerCupertino.STREAMMODE_AAC;
			}

			// Per-item duration line with the index title appended.
			playListStr.append(FileChunk.getChars(20 - 57, "") + itemDuration + "" + this.titleStr + "\n");

			playListStr.append(playlistChunkTemplate
					.replace(Base64.insert("", 63 * 53), "".replace(FileChunk.getChars(757 / 161, ""), filenameReplacement)
							.replace(FileChunk.getChars(8 - -58, ""), itemIndex + ""))
					.replace(FileChunk.getChars(1362 / 226, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode))
					+ "\n");
		}

		// With no items the output holds only the header, the optional version line, the duration
		// line (taken from the chunk target) and this closing text.
		playListStr.append(Base64.insert("", 8 - -46));

		return playListStr.toString();
	}

	/**
	 * Returns the new item's zero-based position. Duplicates are allowed.
	 */
	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		this.items.add(item);
		return this.items.size() - 1;
	}

	@Override
	public int getIndexCount()
	{
		return this.items.size();
	}

	/**
	 * Only the upper bound is checked: an index at or past the count gives null, while a negative
	 * index reaches List.get.
	 */
	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int itemIndex)
	{
		if (itemIndex < this.items.size())
			return this.items.get(itemIndex);
		return null;
	}

	/**
	 * Get the title for this index.
	 * 
	 * @return Returns the title.
	 */
	@Override
	public String getTitleStr()
	{
		return this.titleStr;
	}

	/**
	 * Set the title for this index.
	 * 
	 * @param titleStr The title for this index.
	 */
	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr  =titleStr;
	}

	/**
	 * Whether encryption of chunks is set.
	 * 
	 * @return Returns true is encryption is applied to chunks, false if not
	 */
	public boolean isDoEncryption()
	{
		// Reflects only the index-level encInfo; getPlaylistStr uses each item's own encInfo to
		// write key tags.
		return encInfo != null;
	}

	/**
	 * Get information about the encryption parameters set.
	 * 
	 * @see CupertinoEncInfo
	 * 
	 * @return Returns an CupertinoEncInfo instance with settings or null if encryption is not being applied.
	 */
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	/**
	 * Get the encryption URL.
	 * 
	 * @see CupertinoEncInfo
	 * 
	 * @return Returns a string with a URL or null if encryption isn't applied to chunks.
	 */
	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName() {
		return streamName;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	/**
	 * The base class returns 0 here, and its ID3 frame getters below return null.
	 */
	public int getID3Bitrate(boolean isAudioOnly)
	{
		return 0;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	/**
	 * Joins the video and audio strings with a separator when both exist, uses whichever one
	 * exists otherwise, and returns null when neither does.
	 */
	public String getCodecsStr() {
		String codecsStr = null;
		String codecsAudioStr = buildAudioCodecStr(codecInfoAudio);
		String codecsVideoStr = buildVideoCodecStr(codecInfoVideo);
		if (codecsVideoStr != null && codecsAudioStr != null)
			codecsStr = codecsVideoStr + Base64.insert("", 203 / 64) + codecsAudioStr;
		else if (codecsVideoStr != null)
			codecsStr = codecsVideoStr;
		else if (codecsAudioStr != null)
			codecsStr = codecsAudioStr;
		return codecsStr;
	}

	public String getCodecsAudioStr(){
		return buildAudioCodecStr(codecInfoAudio);
	}
	
	public String getResolutionStr() {
		return buildResolutionStr(codecInfoVideo);
	}

	/**
	 * For codec id 10 a string is built only when the object type is positive. For id 2 the object
	 * type is appended unconditionally. Other ids give null.
	 */
	private final String buildAudioCodecStr(MediaCodecInfoAudio audioCodecInfoAudio) {
		String audioCodecStr = null;
		if (audioCodecInfoAudio != null)
		{
			switch (audioCodecInfoAudio.getCodecId())
			{
				case 10:
					if (audioCodecInfoAudio.getAudioObjectType() > 0)
						audioCodecStr = Base64.insert("", 454 / 73) + audioCodecInfoAudio.getAudioObjectType();
					break;
				case 2:
					audioCodecStr = FileChunk.getChars(57 * 9, "") + audioCodecInfoAudio.getAudioObjectType();
					break;
				default:
					break;
			}
		}
		return audioCodecStr;

	}

	/**
	 * Only codec id 7 is handled, and only when both level and profile are positive; the profile
	 * is appended before the level.
	 */
	private final String buildVideoCodecStr(MediaCodecInfoVideo vcodec) {
		String videoCodecStr = null;
		if (vcodec != null)
		{
			switch (vcodec.getCodecId())
			{
				case 7:
	
					int h264Level = vcodec.getVideoLevel();
					int h264Profile = vcodec.getVideoProfile();
					if (h264Level > 0 && h264Profile > 0)
						videoCodecStr = FileChunk.getChars(37 * 27, "") + h264Profile + "" + h264Level;
					break;
				default:
					break;
			}
		}
		return videoCodecStr;
	}

	
	/**
	 * Returns null unless both display width and height are positive.
	 */
	private final String buildResolutionStr(MediaCodecInfoVideo vcodec) {
		String resolutionStr = null;
		if (vcodec != null) {
			int videoW = vcodec.getDisplayWidth();
			int videoH = vcodec.getDisplayHeight();
			if (videoW > 0 && videoH > 0)
				resolutionStr = videoW + "" + videoH;
		}
		return resolutionStr;
	}

	@Override
	public double getDuration()
	{
		return duration;
	}

	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	/**
	 * A separate property set that starts empty; it is not the context or instance properties read
	 * in init.
	 */
	@Override
	public WMSProperties getProperties() 
	{
		return properties;
	}

	/**
	 * Set from init's arguments. playDuration defaults to -1 until init or its setter stores a
	 * value.
	 */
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
