/*
 * Base DVR stream store: init reads DVR properties, creates the packet converter and time chunker,
 * then hands over to subclass hooks for storage, purging and the manifest. While recording,
 * storeChunks and storeOnMetadata put incoming tracks on one continuous DVR time line that resumes
 * where the last stored chunk ended. Each chunk is written as a file through the IDvrFileSystem,
 * its entry is added to the manifest, and old entries are purged. Reads go through the manifest to
 * the subclass's retrieveChunkFromDvrStore. The writers serialize on a private lock, while the
 * recording flags are plain fields set by startRecording and stopRecording.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	public static final String DEFAULT_PURGE_CONTROLLER = "com.lanteza.wms.dvr.impl.DvrPurgeController";
	public static final String DEFAULT_PACKET_CONVERTER = "com.lanteza.wms.dvr.impl.DvrPacketConverter";
	public static final String CHUNK_FILE_SUFFIX = ".dvr";

	protected IDvrStreamManager dvrManager = null;
	protected String streamName = null;
	/**
	 * Holds a copy of the application instance's DVR entries, taken in the constructor, so keys
	 * set here do not reach the instance's map.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected boolean canRecord = false;
	protected boolean canPlay = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;
	protected boolean isRecordingPaused = false;
	protected boolean isManifestLoaded = false;
	protected IDvrFileSystem fileSystem = null;
	protected IDvrManifestPersister manifestWriter = null;
	protected String manifestPersisterClass = null;
	protected IDvrManifest manifest = null;
	/**
	 * Read from "maxRecordingLength"; 0, the default, means no limit.
	 */
	protected int maxRecordingLengthSeconds = 0;
	protected int dvrStorageWindowSeconds = 0;
	protected IDvrPurgeController purgeController = null;
	protected String purgeControlClass = DEFAULT_PURGE_CONTROLLER;
	protected IDvrPacketConverter packetConverter = null;
	protected IDvrChunker chunker = null;

	/**
	 * Guards chunk, metadata and codec reset writes; getters and recording flags are not read
	 * under it.
	 */
	private final Object lock = new Object();
	private boolean hasEncryption = false;
	private MediaCodecInfoAudio lastCodecInfoAudio = null;
	private MediaCodecInfoVideo lastCodecInfoVideo = null;
	/**
	 * Made on the first request and then reused for the life of the store.
	 */
	private String randomString = null;

	// chunks are grouped into containers of chunkGroupDuration milliseconds of DVR time
	static class TimeChunker implements IDvrChunker
	{
		private long chunkGroupDuration = 0;

		TimeChunker(long chunkGroupDuration)
		{
			this.chunkGroupDuration = chunkGroupDuration;
		}

		public long getChunkGroupDuration()
		{
			return chunkGroupDuration;
		}

		public String determineChunkGroupIdentifier(long dvrTimecode)
		{
			// Integer division puts each chunkGroupDuration span into one group: with the default
			// 3600000, timecode 7200500 gives "g2"; a duration of 0 makes this throw
			// ArithmeticException.
			return "g" + (dvrTimecode / chunkGroupDuration);
		}
	}

	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		this.dvrManager = dvrManager;
		this.streamName = streamName;
		this.properties.putAll(dvrManager.getApplicationInstance().getDvrProperties());
	}

	/**
	 * Setup order: settings from properties, then converter and chunker, then the subclass hooks
	 * for storage, purge controller and manifest, so the hooks run after these fields are set.
	 */
	public void init()
	{
		maxRecordingLengthSeconds = properties.getPropertyInt("maxRecordingLength", maxRecordingLengthSeconds);
		dvrStorageWindowSeconds = properties.getPropertyInt("windowDuration", dvrStorageWindowSeconds);
		manifestPersisterClass = properties.getPropertyStr("manifestPersisterClass", com.lanteza.wms.dvr.io.DvrManifestWriterFactory.DEFAULT_PERSISTER);
		purgeControlClass = properties.getPropertyStr("purgeControllerClass", DEFAULT_PURGE_CONTROLLER);
		// Chunk groups default to one hour of DVR time.
		chunker = new TimeChunker(properties.getPropertyLong("chunkGroupDuration", 3600000L));
		String converterClass = properties.getPropertyStr("packetConverterClass", DEFAULT_PACKET_CONVERTER);
		try
		{
			packetConverter = (IDvrPacketConverter)Class.forName(converterClass).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.class).error("DvrStreamStoreBase.init[" + getContextStr() + "]: packet converter [" + converterClass + "]: " + e.toString());
		}
		initializeStorageSystem();
		initPurgeController();
		createManifest();
	}

	protected abstract void initializeStorageSystem();

	protected abstract void initPurgeController();

	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry);

	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);

	protected void stopIfMaximumRecordingReached()
	{
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getContextStr()
	{
		return dvrManager.getContextStr() + "/" + streamName;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public IDvrChunker getChunker()
	{
		return chunker;
	}

	public IDvrFileSystem getFileSystem()
	{
		return fileSystem;
	}

	public IDvrPurgeController getPurgeController()
	{
		return purgeController;
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	public boolean isLive()
	{
		return isLive;
	}

	public boolean isRecording()
	{
		// A paused recording counts as not recording, which also makes storeChunks and
		// storeOnMetadata do nothing.
		return isRecording && !isRecordingPaused;
	}

	public boolean hasAudio()
	{
		return manifest != null && manifest.getManifestChannel(IDvrConstants.CHANNEL_AUDIO).size() > 0;
	}

	public boolean hasVideo()
	{
		return manifest != null && manifest.getManifestChannel(IDvrConstants.CHANNEL_VIDEO).size() > 0;
	}

	public boolean hasEncryption()
	{
		return hasEncryption;
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrStorageWindowSeconds;
	}

	public boolean startRecording()
	{
		// canRecord is set by subclasses; starting also clears a pause and marks the store live.
		if (!canRecord)
			return false;
		isRecording = true;
		isRecordingPaused = false;
		isLive = true;
		return true;
	}

	public boolean stopRecording()
	{
		boolean wasRecording = isRecording;
		isRecording = false;
		isRecordingPaused = false;
		isLive = false;
		// The main manifest is persisted only when a recording was running and a writer exists.
		if (wasRecording && manifestWriter != null)
			manifestWriter.persistMainManifest();
		return wasRecording;
	}

	// stream names as directory names: letters, digits, '.', '-' and '_'
	public String normalizeStreamName(String name)
	{
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	// the media name of the segment playlists' chunk URLs
	public String getCupertinoMediaName()
	{
		return LiveStreamPacketizerCupertinoUtils.DEFAULT_MEDIANAME;
	}

	public synchronized String getSanJoseRandomString()
	{
		return getRandomString();
	}

	public synchronized String getSmoothRandomString()
	{
		return getRandomString();
	}

	private String getRandomString()
	{
		if (randomString == null)
		{
			// Six random bytes give a 12-character hex string; the synchronized getters make sure
			// it is created only once.
			byte[] bytes = new byte[6];
			new SecureRandom().nextBytes(bytes);
			randomString = com.lanteza.util.BufferUtils.encodeHexString(bytes);
		}
		return randomString;
	}

	// where the DVR time line goes on: the end of the last stored media chunk
	protected long getDvrEndTime()
	{
		// Takes the largest stop timecode over the video, audio and data channels, for example
		// 12023 when video ends at 12000 and audio at 12023; an empty manifest gives 0. The
		// manifest must not be null.
		long end = 0;
		int[] channels = {IDvrConstants.CHANNEL_VIDEO, IDvrConstants.CHANNEL_AUDIO, IDvrConstants.CHANNEL_DATA};
		for (int channel : channels)
		{
			DvrManifestEntry last = manifest.getManifestChannel(channel).getLastEntry();
			if (last != null)
				end = Math.max(end, last.getStopTimecode());
		}
		return end;
	}

	// stores the tracks of one chunk; the tracks start on the DVR time line at their packet time offsets from the earliest track
	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		// Returns -1 when not recording or not set up, or when nothing was stored; otherwise the
		// DVR start of this set.
		if (!canRecord || !isRecording() || manifest == null || packetConverter == null)
			return -1;
		synchronized (lock)
		{
			long dvrStart = getDvrEndTime();
			// Long.MAX_VALUE stays when no holder has a timecode; negative timecodes are ignored.
			long packetStart = Long.MAX_VALUE;
			DvrPacketHolder[] holders = {videoHolder, audioHolder, dataHolder};
			for (DvrPacketHolder holder : holders)
			{
				if (holder != null && holder.getPacketTimecode() >= 0)
					packetStart = Math.min(packetStart, holder.getPacketTimecode());
			}
			List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
			// A codec entry, when needed, goes into the list first, at the same dvrStart as the
			// chunks.
			addCodecEntry(entries, dvrStart, videoHolder, audioHolder);
			storeChunk(entries, IDvrConstants.CHANNEL_VIDEO, dvrStart, packetStart, videoDuration, videoHolder);
			storeChunk(entries, IDvrConstants.CHANNEL_AUDIO, dvrStart, packetStart, audioDuration, audioHolder);
			storeChunk(entries, IDvrConstants.CHANNEL_DATA, dvrStart, packetStart, dataDuration, dataHolder);
			// A codec change alone makes the list non-empty, so it is stored and dvrStart is
			// returned even when no track chunk was written.
			if (entries.isEmpty())
				return -1;
			manifest.addEntries(entries);
			// Purging uses the end time after the new entries were added.
			purge(getDvrEndTime());
			// a maximum recording length of 0 is no limit
			if (maxRecordingLengthSeconds > 0)
				stopIfMaximumRecordingReached();
			return dvrStart;
		}
	}

	private void addCodecEntry(List<DvrManifestEntry> entries, long dvrStart, DvrPacketHolder videoHolder, DvrPacketHolder audioHolder)
	{
		// A missing holder, or codec info of the wrong type, keeps the last known codec, so an
		// entry never drops a track's codec just because that track had no chunk.
		MediaCodecInfoVideo video = videoHolder != null && videoHolder.getCodecInfo() instanceof MediaCodecInfoVideo ? (MediaCodecInfoVideo)videoHolder.getCodecInfo() : lastCodecInfoVideo;
		MediaCodecInfoAudio audio = audioHolder != null && audioHolder.getCodecInfo() instanceof MediaCodecInfoAudio ? (MediaCodecInfoAudio)audioHolder.getCodecInfo() : lastCodecInfoAudio;
		// An entry is made only when a present codec differs from the last one written; after
		// resetStream both are null, so any codec forces a new entry.
		boolean changed = (video != null && !video.equals(lastCodecInfoVideo)) || (audio != null && !audio.equals(lastCodecInfoAudio));
		if (!changed)
			return;
		lastCodecInfoVideo = video;
		lastCodecInfoAudio = audio;
		IDvrChannelManifest channel = manifest.getManifestChannel(IDvrConstants.CHANNEL_CODEC);
		DvrManifestEntry last = channel.getLastEntry();
		// Indexes continue per channel: a last index of 4 gives 5, and an empty channel starts at
		// 0.
		int index = last == null ? 0 : last.getIndex() + 1;
		entries.add(new DvrManifestCodecEntry(IDvrConstants.CHANNEL_CODEC, index, dvrStart, dvrStart, System.currentTimeMillis(), audio, video));
	}

	private void storeChunk(List<DvrManifestEntry> entries, int type, long dvrStart, long packetStart, int duration, DvrPacketHolder holder)
	{
		// A duration of 0 is accepted; only no holder, no packets or a negative duration skip the
		// track.
		if (holder == null || holder.getPacketCount() <= 0 || duration < 0)
			return;
		// Tracks keep their offset from the earliest packet: video at packet time 5000 and audio
		// at 5020, with dvrStart 60000, start at 60000 and 60020. A holder without a timecode
		// starts at dvrStart.
		long start = dvrStart + (holder.getPacketTimecode() >= 0 && packetStart != Long.MAX_VALUE ? holder.getPacketTimecode() - packetStart : 0);
		IDvrChannelManifest channel = manifest.getManifestChannel(type);
		DvrManifestEntry last = channel.getLastEntry();
		int index = last == null ? 0 : last.getIndex() + 1;
		DvrChunk chunk = null;
		if (type == IDvrConstants.CHANNEL_VIDEO)
			chunk = packetConverter.createDvrVideoChunk(start, index, duration, holder);
		else if (type == IDvrConstants.CHANNEL_AUDIO)
			chunk = packetConverter.createDvrAudioChunk(start, index, duration, holder);
		else
			chunk = packetConverter.createDvrDataChunk(start, index, duration, holder);
		if (chunk == null || chunk.getBytes() == null)
			return;
		String container = chunker.determineChunkGroupIdentifier(start);
		// For example, video index 5 in the first group is written to "g0/c9_5.dvr".
		String path = container + IDvrFileSystem.separator + "c" + type + "_" + index + CHUNK_FILE_SUFFIX;
		// No manifest entry is made for a chunk whose file was not written.
		if (!writeArtifact(container, path, chunk.getBytes()))
			return;
		DvrEncryptionInfoHolder encryptions = chunk.getEncrypts();
		if (encryptions != null && !encryptions.isEmpty())
			hasEncryption = true;
		entries.add(new DvrManifestChunkEntry(type, index, start, start + duration, holder.getUtcTimecode(), new DvrChunkArtifact(container, path), encryptions, chunk.getBitrate()));
	}

	private boolean writeArtifact(String container, String path, byte[] bytes)
	{
		if (fileSystem == null)
			return false;
		// The container is created on first use; if it cannot be created, the write is skipped.
		if (!fileSystem.exists(container) && !fileSystem.createContainer(container))
			return false;
		try
		{
			// Writes straight to the absolute local path, replacing any existing file of that
			// name.
			OutputStream out = new FileOutputStream(fileSystem.getAbsolutePath(path));
			try
			{
				out.write(bytes);
			}
			finally
			{
				// Closing in finally releases the file even when the write throws.
				out.close();
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.class).error("DvrStreamStoreBase.writeArtifact[" + getContextStr() + "/" + path + "]: " + e.toString());
			return false;
		}
	}

	// the stream's metadata message: a metadata chunk file and a metadata entry at the current DVR time
	public void storeOnMetadata(long timecode, long utcTime, AMFPacket packet)
	{
		if (!canRecord || !isRecording() || manifest == null || packetConverter == null)
			return;
		synchronized (lock)
		{
			// Metadata sits at the current end of the DVR time line with zero length.
			long dvrStart = getDvrEndTime();
			IDvrChannelManifest channel = manifest.getManifestChannel(IDvrConstants.CHANNEL_ONMETADATA);
			DvrManifestEntry last = channel.getLastEntry();
			int index = last == null ? 0 : last.getIndex() + 1;
			DvrChunk chunk = packetConverter.createDvrOnMetadataChunk(dvrStart, timecode, packet);
			String container = chunker.determineChunkGroupIdentifier(dvrStart);
			// The manifest entry is added even if no chunk was produced or the write failed,
			// because the entry carries its own copy of the packet bytes.
			if (chunk != null && chunk.getBytes() != null)
				writeArtifact(container, container + IDvrFileSystem.separator + "m_" + index + CHUNK_FILE_SUFFIX, chunk.getBytes());
			byte[] data = new byte[packet.getSize()];
			// Only the first getSize() bytes of the packet data are copied, into an array that
			// belongs to the entry.
			System.arraycopy(packet.getData(), 0, data, 0, data.length);
			List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
			entries.add(new DvrManifestOnMetadataEntry(IDvrConstants.CHANNEL_ONMETADATA, index, dvrStart, dvrStart, utcTime, data));
			manifest.addEntries(entries);
		}
	}

	// a new publish: the codecs are written again with the next chunk
	public void resetStream()
	{
		// Under the lock, a concurrent storeChunks sees both codecs cleared or neither.
		synchronized (lock)
		{
			lastCodecInfoAudio = null;
			lastCodecInfoVideo = null;
		}
	}

	public void purge(long currentDvrTime)
	{
		if (purgeController == null || manifest == null)
			return;
		// The controller decides from the current DVR time and the wall clock; any negative limit
		// means nothing is purged now.
		long limit = purgeController.checkPurge(currentDvrTime, System.currentTimeMillis());
		if (limit < 0)
			return;
		List<DvrManifestEntry> removed = manifest.removeEntriesBefore(limit);
		// Files are deleted only for the entries the manifest actually removed.
		if (!removed.isEmpty())
			removeArtifacts(removed);
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		return manifest == null ? null : manifest.getRecordedEntryByIndex(type, index);
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTimecode, int limit)
	{
		List<DvrManifestEntry> entries = manifest.getManifestChannel(type).getEntries(startTimecode, -1);
		// A longer list is cut to its first limit entries and copied; a list that fits is returned
		// as the manifest gave it.
		return entries.size() > limit ? new ArrayList<DvrManifestEntry>(entries.subList(0, limit)) : entries;
	}

	public DvrChunk getDvrChunkByIndex(int type, int index)
	{
		DvrManifestEntry entry = getRecordedEntryByIndex(type, index);
		// Codec and metadata entries are not chunk entries, so they give null.
		if (!(entry instanceof DvrManifestChunkEntry))
			return null;
		return retrieveChunkFromDvrStore((DvrManifestChunkEntry)entry);
	}

	// the chunk starting within tolerance of the time
	public DvrChunk getDvrChunkNearTime(int type, long timecode, long tolerance)
	{
		// Finds the entry that covers timecode + tolerance and accepts it only if it starts within
		// tolerance on either side: for timecode 10000 and tolerance 500, an entry starting at
		// 9600 passes and one starting at 9000 does not.
		DvrManifestEntry entry = manifest.getManifestChannel(type).getEntryForTime(timecode + tolerance);
		if (!(entry instanceof DvrManifestChunkEntry) || Math.abs(entry.getStartTimecode() - timecode) > tolerance)
			return null;
		return retrieveChunkFromDvrStore((DvrManifestChunkEntry)entry);
	}

	@Override
	public String toString()
	{
		return "DvrStreamStore[" + getContextStr() + ", recording=" + isRecording + ", live=" + isLive + "]";
	}
}
