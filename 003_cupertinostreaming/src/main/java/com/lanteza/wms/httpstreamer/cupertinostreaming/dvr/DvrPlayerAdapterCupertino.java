/*
 * Turns stored DVR recordings into two things: text playlists that list segment entries, and
 * playable media chunks. For a playlist, the request is converted to the DVR timescale and
 * resolved to manifest entries. Those entries are shifted for multi-bitrate alignment, then
 * written out as header lines, optional key lines and a duration/URL pair per entry. For a chunk,
 * stored audio and video chunks are parsed into FLV-style packets and merged in timecode order.
 * Audio is grouped, and every holder runs through a shared packetizer and optional encryptor into
 * a LiveStreamPacketizerCupertinoChunk. The packetizer, the current encryptor and a one-holder
 * lookahead are instance fields, so chunk conversion is synchronized to keep concurrent calls from
 * mixing them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase {
	/**
	 * Every log call in this class uses this class as its logger key.
	 */
	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Passed as the first format argument of every log message so that all lines from this adapter
	 * share one prefix.
	 */
	private static final Object logPrefix = FileChunk.getChars(-56 - -17, "");

	/**
	 * Orders packets by absolute timecode, earliest first.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket> {
		@Override
		public int compare(AMFPacket o1, AMFPacket o2) {
			// Comparing the sign of a long difference avoids truncating a large difference into an
			// int, which could flip the order.
			long diff = o1.getAbsTimecode() - o2.getAbsTimecode();
			if (diff < 0)
				return -1;
			if (diff > 0)
				return 1;
			return 0;
		}
	}

	/**
	 * Shared across chunk conversions: it keeps counters between chunks (reset only when the
	 * context flag asks) and the video codec config fed in by ingestPacketHolder.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * Set per chunk by convertDvrChunks and left null when no Cupertino encryption info applies;
	 * pushTSHolder encrypts only while it is non-null.
	 */
	private CupertinoEncryptor encryptor;

	/**
	 * One-holder lookahead: a holder is written only when the next one arrives or the chunk is
	 * flushed, so the encryptor can be told which block is last.
	 */
	private CupertinoTSHolder pendingHolder = null;

	/**
	 * Debug is on if the base class says so, or if a boolean property in the streamer's own
	 * properties is set; that property defaults to the base debug flag.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx) {
		if (super.isDebug(appCtx))
			return true;
			
		WMSProperties httpStrProperties = appCtx.getProperties();
		return httpStrProperties.getPropertyBoolean(FileChunk.getChars(1380 / 236, ""), super.debug);
	}


	/**
	 * Entry point for a single-rendition playlist. Returns null for a null store, a null request,
	 * no matching entries, or any exception, which is logged.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, boolean alternate, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment dvrMBRPlaylistInfo) {
		if (streamStore == null) {
			WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).warn(String.format(FileChunk.getChars(-23 - 21, ""), logPrefix, streamStore));
			return null;
		}

		if (isDebug(appCtx))
			WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).info(String.format(FileChunk.getChars(355 / 92, ""), logPrefix, streamStore.getContextStr(), playlistRequest));

		// no DVR playback
		if (playlistRequest == null)
			return null;
		
		IDvrManifest dvrManifest = streamStore.getManifest();
		// Request times are mapped through the manifest time map so they compare directly with
		// stored entry timecodes.
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);

		try {
			// The third argument here is true, whereas the multi-bitrate path passes false.
			List<DvrManifestEntry> playlistEntries = getEntries(streamStore, dvrPlaylistRequest, true);
			if (playlistEntries == null || playlistEntries.isEmpty()) {
				return null;
			}

			return getAbsolutePlaylist(appCtx, streamStore, alternate, playlistEntries, dvrPlaylistRequest, dvrMBRPlaylistInfo);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).error(String.format(Base64.insert("", 9 + 6), logPrefix, streamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Multi-bitrate variant. With alternate set, only audio-channel entries are listed, so the
	 * playlist becomes an audio-only rendition.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, boolean alternate, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment dvrMBRPlaylistInfo) {
		if (isDebug(appCtx))
			WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).info(String.format(FileChunk.getChars(-36 - 2, ""), logPrefix, streamStore.getContextStr(), playlistRequest));

		if (streamStore == null) {
			WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).warn(String.format(FileChunk.getChars(1469 / 223, ""), logPrefix, streamStore));
			return null;
		}

		IDvrManifest dvrManifest = streamStore.getManifest();
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);
		
		try {
			// Both branches hand off to the list-based getAbsolutePlaylist with the same flags;
			// they differ only in which entries they fetch.
			if (alternate) {
				List<DvrManifestEntry> playlistEntries = getEntries(IDvrConstants.CHANNEL_AUDIO, streamStore, dvrPlaylistRequest, false);
				if (playlistEntries == null || playlistEntries.isEmpty()) {
					return null;
				}
			
				return getAbsolutePlaylist(appCtx, streamStore, alternate, playlistEntries, dvrPlaylistRequest, dvrMBRPlaylistInfo);
			} else {
				List<DvrManifestEntry> playlistEntries = getEntries(streamStore, dvrPlaylistRequest, false);
				if (playlistEntries == null || playlistEntries.isEmpty()) {
					return null;
				}

				return getAbsolutePlaylist(appCtx, streamStore, alternate, playlistEntries, dvrPlaylistRequest, dvrMBRPlaylistInfo);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).error(String.format(Base64.insert("", 366 / 109), logPrefix, streamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds the playlist bytes from already selected entries. Returns null for empty entries, a
	 * null request, no shifted entries, or an exception.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, boolean alternate, List<DvrManifestEntry> playlistEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment dvrMBRPlaylistInfo) {
		try {
			if (playlistEntries == null || playlistEntries.isEmpty()) {
				WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).warn(String.format(FileChunk.getChars(50 + 119, ""), logPrefix));
				return null;
			}
			
			if (playlistRequest == null) {
				return null;
			}

			// A request is treated as live only if it asked for live and the store is still
			// receiving; a finished recording therefore always gets the non-live line.
			boolean isLiveRequest = playlistRequest.isLiveRequest();
			DvrPlaylistAlignmentEntry mbrAlignmentEntry = null;
			if (streamStore != null) {
				// but only if the source stream is currently live
				isLiveRequest = isLiveRequest && streamStore.isLive();
				
				// get the MBR alignment info for this stream
				if (dvrMBRPlaylistInfo != null) {
					// Alignment is looked up by stream name, so every rendition of one
					// multi-bitrate group shifts its entries consistently.
					mbrAlignmentEntry = dvrMBRPlaylistInfo.get(streamStore.getStreamName());
				}
			}
			
			// handle force flags
			DvrPlayerAdapterContextCupertino cupdvrAdapterContext = getDvrAdapterContext(appCtx);
			// forceLivePlaylist is checked first and wins if both force flags are set.
			if (cupdvrAdapterContext.forceLivePlaylist)
				isLiveRequest = true;
			else
			if (cupdvrAdapterContext.forceNonLivePlaylist)
				isLiveRequest = false;

			// Shifted entries carry the aligned index, start and stop used for the index, target
			// and per-entry durations below.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appCtx, streamStore, playlistEntries, playlistRequest, mbrAlignmentEntry);
			if (!CollectionUtils.isEmpty(shiftedEntries)) {
				int startIndex = 0;

				// The playlist's starting sequence number is the first shifted entry's index, or 0
				// if that entry is null.
				DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
				if (firstEntry != null)
					startIndex = (int) firstEntry.index;

				int target = getMaxEntrySeconds(shiftedEntries);
				// A non-Cupertino application context falls back to the default version; the
				// version line is written only when the value is above zero.
				int extXVersion = HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;
				if (appCtx != null && appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).getExtXVersion();

				// Header order: fixed opening line, optional version line, another fixed line,
				// target seconds, then starting index.
				StringBuffer sb = new StringBuffer();
				sb.append(Base64.insert("", 32 - 20));
				if (extXVersion > 0)
					sb.append(Base64.insert("", 507 / 127).replace("", extXVersion + "") + "\n");
				sb.append(Base64.insert("", 72 - 5));
				sb.append(FileChunk.getChars(-33 - -32, "") + target + "\n");
				sb.append(FileChunk.getChars(-30 - -4, "") + startIndex + "\n");
				// The extra line appended here for non-live requests is omitted for live ones.
				if (!isLiveRequest)
					sb.append(FileChunk.getChars(-54 - -9, ""));
				

				String streamTag = FileChunk.getChars(63 * 43, "");
				// Alternate renditions use a different stream tag in segment URLs; below, MP3
				// audio (FLV codec id 2) swaps in yet another tag.
				if (alternate) {
					String alternateStreamTag = Base64.insert("", 63 * 17);
					
					// if we have a manifest available
					if (streamStore != null) {
						IDvrManifest dvrManifest = streamStore.getManifest();
						if (dvrManifest != null) {
							// The codec in force at the playlist start decides the tag for the
							// whole playlist.
							DvrManifestCodecEntry codecEntry = dvrManifest.getCodecEntryForTime(playlistRequest.getPlaylistStart());
							if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry) {
								MediaCodecInfoAudio audioCodecInfo = codecEntry.getAudioCodec();
								
								// MP3 audio gets its own stream tag
								if (audioCodecInfo.getCodecId() == 2)
									alternateStreamTag = FileChunk.getChars(991 / 165, "");
							}
						}
					}
					
					sb.append(buildMediaEntries(alternateStreamTag, appCtx, streamStore, shiftedEntries, mbrAlignmentEntry));
				}
				else {
					// add the stream entries
					sb.append(buildMediaEntries(streamTag, appCtx, streamStore, shiftedEntries, mbrAlignmentEntry));
				}
				
				if (isDebug(appCtx))
					WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).info(String.format(FileChunk.getChars(29 * 63, ""), logPrefix, (streamStore == null ? Base64.insert("", 94 - 21) : streamStore.getContextStr()), sb.toString()));

				// Encoded with the platform default charset.
				return sb.toString().getBytes();
			}
		}
		catch(Exception e){
			WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).error(String.format(FileChunk.getChars(1718 / 250, ""), logPrefix, (streamStore == null ? FileChunk.getChars(3 * 39, "") : streamStore.getContextStr())), e);
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Returns the longest entry span in whole seconds for the playlist target line, treating
	 * start/stop as milliseconds. Adding 0.5 before rounding gives 6400 ms -> 6.9 -> 7, but also
	 * 6000 ms -> 6.5 -> 7. An empty list gives 2.
	 */
	private final int getMaxEntrySeconds(List<DvrMbrShiftedEntry> shiftedEntries) {
		if (!shiftedEntries.isEmpty()) {
			long maxLen = 0;
			for(DvrMbrShiftedEntry shiftedEntry : shiftedEntries) {
				// Uses the shifted start/stop, not the raw manifest times, so alignment changes
				// are reflected.
				long len = shiftedEntry.stop - shiftedEntry.start;
				if (len > maxLen)
					maxLen = len;
			}
			
			return (int)Math.round((maxLen / 1000.0)+0.5);
		}

		return 2;
	}
	
	// ingest the given packet holder
	private final void ingestPacketHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder packetHolder, int streamMode) {
		// Type codes follow FLV tag types: 8 audio, 9 video, 18 data.
		CupertinoTSHolder tsHolder = null;
		
		if (packetHolder.getType() == 8) {
			byte[] block = null;
			// A whole group of audio packets becomes one block. The packetizer method depends on
			// the output mode: raw MP3, raw AAC, or transport stream.
			if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3) {
				block = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());				
			}
			else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC) {
				block = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());				
			}
			else {
				block = tsPacketizer.audioPacketsToTS(packetHolder.getHolders());
			}
			// A null block leaves tsHolder null, and pushTSHolder ignores a null holder unless
			// flushing, so nothing is written for that group.
			if (block != null) {
				tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				// dataLen keeps the source payload size, not the packetized block size, for the
				// chunk's data-size total.
				tsHolder.setDataLen(packetHolder.getDataLen());
			}

			pushTSHolder(chunk, tsHolder, false);
		}
		else if (packetHolder.getType() == 9) {
			// Codec config packets produce no output; they only prime the packetizer so later
			// video frames can be packetized.
			if (packetHolder.isCodecConfig()) {
				tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else {
				byte[] block = tsPacketizer.videoPacketToTS(packetHolder);
				if (block != null) {
					tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
					// The key flag is carried so addHolderToChunk can count key frames.
					tsHolder.setKey(packetHolder.isKey());
				}

				pushTSHolder(chunk, tsHolder, false);
			}
		}
		else if (packetHolder.getType() == 18) {
			// data packets are not ingested
		}
	}

	// build the text of the entries
	private final String buildMediaEntries(String streamTag, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, List<DvrMbrShiftedEntry> shiftedEntries, DvrPlaylistAlignmentEntry mbrAlignmentEntry) {
		// Emits, for each shifted entry, an optional key line followed by a duration line and a
		// segment URL line.
		StringBuffer sb = new StringBuffer();
		// Starts empty so the first non-empty encryption URL always writes a key line.
		String currentEncUrl = "";

		int count = shiftedEntries.size();
		String cupertinoMediaName = resolveMediaName(streamStore);

		// find the encryption delegate
		IDvrEncryptionInfo encInfo = null;
		// A null delegate means no entry gets a key line.
		DvrBaseEncryptionInfoDelegate encDelegate = getChunkEncryptionDelegate(streamStore);

		if (count > 0) {
			for (int index = 0; index < count; index++) {
				DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(index);

				DvrManifestEntry entry = shiftedEntry.entry;
				long entryLen = shiftedEntry.stop - shiftedEntry.start;

				String encUrl = null;

				int entryIndex = (int) entry.getIndex();
				// Encryption info is requested only for chunk entries. Info that is not
				// CupertinoEncInfo is logged and dropped, so that entry has no key URL.
				if (encDelegate != null && entry instanceof DvrManifestChunkEntry) {
					encInfo = encDelegate.getEncryptionInfo(1, entryIndex, entry, appCtx, streamStore);
					if (encInfo != null && !(encInfo instanceof CupertinoEncInfo)) {
						WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).warn(String.format(FileChunk.getChars(953 / 214, ""), logPrefix, encInfo));
						encInfo = null;
					}
					if (encInfo != null)
						encUrl = ((CupertinoEncInfo) encInfo).getEncUrl();
				}

				if (encUrl != null && encUrl.length() > 0) {
					// Compared case-insensitively against the last written URL, so consecutive
					// entries sharing a key produce a single key line.
					if (!currentEncUrl.equalsIgnoreCase(encUrl)) {
						String extXKeyTemplate = FileChunk.getChars(43 * 55, "").replace("", FileChunk.getChars(406 / 66, ""));

						String encIV = "";

						if (encUrl.indexOf("") >= 0) {
							encIV = "";
						}

						extXKeyTemplate = extXKeyTemplate.replace(Base64.insert("", 125 + 12), encUrl + encIV + FileChunk.getChars(121 + 21, ""));
						sb.append(extXKeyTemplate + "\n");
						currentEncUrl = encUrl;
					}
				}

				// Duration comes from the shifted span converted from milliseconds to the seconds
				// format used by the packetizer utilities.
				sb.append(FileChunk.getChars(61 * 31, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(entryLen) + "" + "\n");
				
				// The segment URL is filled from a template with the media name, the shifted index
				// (not the manifest index) and the stream tag.
				String url = FileChunk.getChars(-20 - -19, "");
				url = url.replace("", cupertinoMediaName);
				url = url.replace(Base64.insert("", 253 / 61), shiftedEntry.index + "");
				url = url.replace(Base64.insert("", 472 / 89), streamTag);

				String playlist = String.format(FileChunk.getChars(121 + 18, ""), FileChunk.getChars(-14 - 34, ""), FileChunk.getChars(46 + 23, "")).replace(Base64.insert("", 94 - 67), url); 

				sb.append(playlist);
				sb.append("\n");
			}
		}

		return sb.toString();
	}

	/**
	 * With a store present, the name comes from the store, which must be a DvrStreamStoreBase or
	 * the cast throws.
	 */
	private final String resolveMediaName(IDvrStreamStore streamStore) {
		String cupertinoMediaName = FileChunk.getChars(1396 / 220, "");	// default media name
		if (streamStore != null) {
			cupertinoMediaName = ((DvrStreamStoreBase)streamStore).getCupertinoMediaName();
		}

		return cupertinoMediaName;
	}

	// convert the DVR chunks to a Cupertino live chunk. Be aware you could have missing audio or video streams
	public synchronized Object convertDvrChunks(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, int streamMode, DvrManifestEntry videoDvrManifestEntry, DvrChunk videoDvrChunk, DvrManifestEntry audioDvrManifestEntry, DvrChunk audioDvrChunk, long offsetTimecode) {
		// Any exception is logged and yields null, so callers see null for both bad input and
		// failure.
		try {
			boolean isDebug = isDebug(appCtx);
			if (isDebug)
				WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).info(String.format(FileChunk.getChars(41 - -36, ""), logPrefix, streamStore.getContextStr(), streamMode, videoDvrManifestEntry, audioDvrManifestEntry, offsetTimecode));

			// Video is used only when both its manifest entry and chunk exist, and only in TS
			// mode; AAC and MP3 modes carry audio alone.
			boolean hasVideo = (videoDvrManifestEntry != null && videoDvrChunk != null) ? true : false;
			if (streamMode != LiveStreamPacketizerCupertino.STREAMMODE_TS)
				hasVideo = false;

			boolean hasAudio = (audioDvrManifestEntry != null && audioDvrChunk != null) ? true : false;
			if (!hasVideo && !hasAudio) {
				WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).warn(String.format(FileChunk.getChars(53 * 47, ""), logPrefix, streamStore.getContextStr(), audioDvrManifestEntry, videoDvrManifestEntry));
				return null;
			}

			// get the adapter context
			DvrPlayerAdapterContextCupertino cupDvrAdapterContext = getDvrAdapterContext(appCtx);

			// see how many packets per audio holder we should use
			int packetsPerAudioHolder = LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT;
			// Audio packets per holder come from a stream store property, defaulting to the
			// packetizer's group count.
			if (streamStore != null)
				packetsPerAudioHolder = streamStore.getProperties().getPropertyInt(FileChunk.getChars(-14 - 56, ""), packetsPerAudioHolder);

			long startTimecode = 0;
			long stopTimecode = 0;
			int chunkIndex = 0;

			// Chunk timing and index come from the video entry when video is used, otherwise from
			// the audio entry.
			if (hasVideo) {
				if (videoDvrManifestEntry != null) {
					startTimecode = videoDvrManifestEntry.getStartTimecode();
					stopTimecode = videoDvrManifestEntry.getStopTimecode();
					chunkIndex = videoDvrManifestEntry.getIndex();
				}
			}
			else {
				if (audioDvrManifestEntry != null) {
					startTimecode = audioDvrManifestEntry.getStartTimecode();
					stopTimecode = audioDvrManifestEntry.getStopTimecode();
					chunkIndex = audioDvrManifestEntry.getIndex();
				}
			}

			// Only the start is shifted by the offset, so the duration set below is the stop minus
			// the shifted start.
			startTimecode += offsetTimecode;

			MediaCodecInfoVideo videoCodecInfo = null;
			MediaCodecInfoAudio audioCodecInfo = null;

			// assume the worst
			int audioCodecId = -1;
			int videoCodecId = -1;

			int audioFrameSize = -1;
			int audioSampleRate = -1;

			// get the codec info
			if (hasAudio) {
				// Defaults to FLV codec id 10 (AAC) when the chunk has no audio info; sample rate
				// and frame size then stay -1 until parsed from a packet.
				audioCodecId = 10;
				audioCodecInfo = audioDvrChunk.getMediaInfoAudio();

				if (audioCodecInfo != null) {
					audioCodecId = audioCodecInfo.getCodecId();
					audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
					audioFrameSize = audioCodecInfo.getAudioSamplesPerFrame();
				}
			}

			if (hasVideo) {
				// Defaults to FLV codec id 7 (AVC) when the chunk has no video info.
				videoCodecId = 7;
				videoCodecInfo = videoDvrChunk.getMediaInfoVideo();

				if (videoCodecInfo != null) {
					videoCodecId = videoCodecInfo.getCodecId();
				}
			}

			long recordingTime1 = startTimecode * 90L;

			
			// setup the encryption
			IDvrEncryptionInfo encInfo = null;
			// Cleared on every call so a previous chunk's encryptor is never reused.
			encryptor = null;
			String currentEncUrl = null;
			byte[] encRepeaterBytes = null;
			DvrBaseEncryptionInfoDelegate encDelegate = getChunkEncryptionDelegate(streamStore);
			if (encDelegate != null) {
				if (hasVideo && videoDvrManifestEntry instanceof DvrManifestChunkEntry) {
					encInfo = encDelegate.getEncryptionInfo(1, chunkIndex, videoDvrManifestEntry, appCtx, streamStore);
				}
				else if (hasAudio && audioDvrManifestEntry instanceof DvrManifestChunkEntry) {
					encInfo = encDelegate.getEncryptionInfo(1, chunkIndex, audioDvrManifestEntry, appCtx, streamStore);
				}

				// make sure this is Cupertino specific
				if (encInfo != null && !(encInfo instanceof CupertinoEncInfo)) {
					WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).warn(String.format(FileChunk.getChars(3 * 19, ""), logPrefix, encInfo));
					encInfo = null;
				}

				// The encryptor is initialised with the chunk index, tying its state to this
				// chunk.
				if (encInfo != null && encInfo instanceof CupertinoEncInfo) {
					encryptor = new CupertinoEncryptor();
					encryptor.init((CupertinoEncInfo) encInfo, chunkIndex);
					currentEncUrl = ((CupertinoEncInfo) encInfo).getEncUrl();
					encRepeaterBytes = ((CupertinoEncInfo) encInfo).getEncRepeaterBytes();
				}
			}

			// Each conversion builds a fresh, non-cacheable chunk carrying the key URL, repeater
			// bytes, mode, duration and codec info.
			LiveStreamPacketizerCupertinoChunk liveChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			liveChunk.setStartTimecode(startTimecode);
			liveChunk.setCacheable(false); // never cache

			liveChunk.setEncUrl(currentEncUrl);
			liveChunk.setEncRepeaterBytes(encRepeaterBytes);
			liveChunk.setStreamMode(streamMode);

			liveChunk.setDuration(stopTimecode - startTimecode);
			if (hasAudio)
				liveChunk.setCodecInfoAudio(audioCodecInfo);

			if (hasVideo)
				liveChunk.setCodecInfoVideo(videoCodecInfo);

			// A header holder (type 18) is queued first so it precedes all media blocks in the
			// chunk.
			byte[] tsHeader = buildHeaderBytes(cupDvrAdapterContext, streamMode, videoCodecId, audioCodecId, startTimecode);
			if (tsHeader != null) {
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, startTimecode, startTimecode * 90L);
				pushTSHolder(liveChunk, tsHolder, false);
			}

			DvrChunkToAMFPacketParser packetParser = new DvrChunkToAMFPacketParser();
			List<AMFPacket> videoPackets = null;
			if (hasVideo) {
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoDvrChunk, offsetTimecode);
			}

			long audioRefTR = 0;
			List<AMFPacket> audioPackets = null;

			// audioRefTR is the offset between the 90 kHz start and the millisecond start times 90
			// in the audio header. Offsets over 180 ticks (2 ms) are treated as 0.
			if (hasAudio) {
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioDvrChunk, offsetTimecode);
				UUIDDvrHeaderData h = packetParser.extractHeaderInfo(audioDvrChunk);
				if (h != null) {
					audioRefTR = h.packetStart90 - h.packetStart * 90L;
					if (Math.abs(audioRefTR) > 180)
						audioRefTR = 0;
				}
			}

			// When codec info lacked rate or frame size, they are parsed from the first audio
			// packet; if that fails they stay -1.
			if (hasAudio && audioPackets != null && (audioSampleRate == -1 || audioFrameSize == -1)) {
				MediaCodecInfoAudio parsedAudioCodecInfo = extractAudioInfoFromPacket(audioCodecId, audioPackets.get(0));
				if (parsedAudioCodecInfo != null) {
					audioSampleRate = parsedAudioCodecInfo.getAudioSampleFrequency();
					audioFrameSize = parsedAudioCodecInfo.getAudioSamplesPerFrame();
				}
			}

			List<AMFPacket> amfPacketList = new ArrayList<AMFPacket>();
			
			// Audio is added before video, and Collections.sort is stable, so at equal timecodes
			// audio stays ahead of video.
			if (audioPackets != null && !audioPackets.isEmpty()) {
				// drop the first audio packet for MP3
				if (audioCodecId == 2)
					audioPackets.remove(0);
				amfPacketList.addAll(audioPackets);
			}
			
			if (videoPackets != null && !videoPackets.isEmpty())
				amfPacketList.addAll(videoPackets);
			
			// sort ascending to timecode
			Collections.sort(amfPacketList, new PacketTimeComparator());
			
			// Groups consecutive audio packets; audioChunkCount counts the groups ingested.
			CupertinoPacketHolder audioHolder = null;
			int audioChunkCount = 0;
			
			// lastFreq and lastSequence track a running audio sample count, used to derive smooth
			// 90 kHz timestamps from millisecond timecodes.
			int lastFreq = -1;
			long lastSequence = 0;

			// Audio packets are grouped only when sample rate and frame size are both known;
			// otherwise they are skipped. Data packets are never used.
			for (AMFPacket amfPacket : amfPacketList) {
				int amfType = amfPacket.getType();
				CupertinoPacketHolder packetHolder = packetToHolder(amfPacket);
				// Writes the holder's timecode back to the packet.
				amfPacket.setAbsTimecode(packetHolder.getTimecode());

				// group audio packets into holders
				if (amfType == 8 && (audioSampleRate > 0 && audioFrameSize > 0)) {
					long millis = packetHolder.getTimecode();

					// Default 90 kHz stamp: millis*90 plus the reference offset.
					long ts1_90 = (millis*90L) + audioRefTR;
					if (audioCodecId == 2 || audioCodecId == 10) {
						// On the first packet or a rate change, the sample count is reseeded from
						// the timestamp. At 44100 Hz and 1000 ms with zero offset this gives
						// 44100.
						if (lastFreq == -1 || (lastFreq != audioSampleRate)) {
							lastFreq = audioSampleRate;
							lastSequence = Math.round(((millis*90L) + audioRefTR) * lastFreq / 90000.0);
						}
						else {
							// Each later packet advances the count by one frame. With 1024
							// samples, 44100 becomes 45124, which is 1023 ms.
							lastSequence += audioFrameSize;
							
							// If the counted time drifts more than 1 ms from the packet time, the
							// count is reseeded; otherwise the stamp comes from the count:
							// 45124*90000/44100 -> 92090.
							long nms = Math.round(lastSequence * 1000.0 / lastFreq);
							if ((int)Math.abs(nms - millis) > 1) {
								lastSequence = Math.round(((millis*90L) + audioRefTR) * lastFreq / 90000.0);
							}
							else {
								ts1_90 = Math.round((double)(lastSequence * 90000L) / lastFreq);
							}
						}
					}
					packetHolder.setTimecode90(ts1_90);
					
					// A new group takes its type, codec and both timecodes from its first packet.
					if (audioHolder == null) {
						audioHolder = new CupertinoPacketHolder();
						audioHolder.setType(8);
						audioHolder.setCodecInfo(audioCodecInfo);
						audioHolder.setTimecode(millis);
						audioHolder.setTimecode90(ts1_90);
					}
					audioHolder.addHolder(packetHolder);
					
					// A full group is ingested at once and the next audio packet starts a new
					// group.
					if (audioHolder.getHolders().size() == packetsPerAudioHolder) {
						ingestPacketHolder(liveChunk, audioHolder, streamMode);
						audioChunkCount++;
						audioHolder = null;
					}
				}
				else if (amfType == 9) {
					// Video packets are ingested one by one, carrying the chunk's video codec
					// info.
					packetHolder.setCodecInfo(videoCodecInfo);
					ingestPacketHolder(liveChunk, packetHolder, streamMode);
				}
			}
			
			// ingest any remaining audio holder
			if (audioHolder != null) {
				// A final partial group is still ingested, so no trailing audio is lost.
				ingestPacketHolder(liveChunk, audioHolder, streamMode);
				audioChunkCount++;
			}
			
			// Stored count is the number of audio groups; addHolderToChunk also increments audio
			// counts as blocks are added.
			liveChunk.setAudioCount(audioChunkCount);

			// flush the last holder
			pushTSHolder(liveChunk, null, true);

			if (isDebug)
				WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).info(String.format(FileChunk.getChars(27 * 19, ""), logPrefix, streamStore == null ? Base64.insert("", 63 * 53) : streamStore.getContextStr(), liveChunk.getAudioCount(), liveChunk.getVideoCount(), liveChunk.getBlockCount(), liveChunk.getDataSize()));
			
			// The final flush above pushes the last pending holder with the encryptor told it is
			// the last block.
			return liveChunk;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).error(String.format(Base64.insert("", 38 - 1), logPrefix, streamStore == null ? Base64.insert("", 66 + 84) : streamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null for codecs other than AAC (10) and MP3 (2), short packets, or undecodable
	 * headers.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket amfPacket) {
		MediaCodecInfoAudio audioCodecInfo = null;
		if (audioCodecId == 10) {
			AACFrame aacFrame = null;
			// AAC config is read from byte offset 2, after the FLV audio tag byte and the AAC
			// packet-type byte; the config bytes kept are everything from that offset on.
			if (amfPacket.getSize() >= 4) {
				aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
			}
			if (aacFrame != null) {
				byte[] configBytes = new byte[amfPacket.getSize() - 2];
				System.arraycopy(amfPacket.getData(), 2, configBytes, 0, configBytes.length);

				audioCodecInfo = new MediaCodecInfoAudio();
				audioCodecInfo.setCodecId(10);
				audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
				audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				audioCodecInfo.setAudioChannels(aacFrame.getChannels());
				audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
				audioCodecInfo.setCodecConfig(configBytes);
			}
		}
		else if (audioCodecId == 2) {
			// MP3 needs at least the FLV tag byte plus a 4-byte frame header, copied from offset
			// 1.
			if (amfPacket.getSize() >= 5) {
				byte[] headerBytes = new byte[4];
				MP3HeaderData mp3HdrData = new MP3HeaderData();
				System.arraycopy(amfPacket.getData(), 1, headerBytes, 0, 4);
				int hdr = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, mp3HdrData);
				if (hdr != 0) {
					MP3BufferedDecoder.decodeHeader(hdr, 0, mp3HdrData);

					int audioChannels = 2;
					// Header mode 3 (single channel) maps to one channel; every other mode,
					// including unknown values, keeps two.
					switch (mp3HdrData.h_mode) {
						case 0: // stereo
							audioChannels = 2;
							break;
						case 1: // joint stereo
							audioChannels = 2;
							break;
						case 2: // dual channel
							audioChannels = 2;
							break;
						case 3: // single channel
							audioChannels = 1;
							break;
						default:
							break;
					}

					audioCodecInfo = new MediaCodecInfoAudio();
					audioCodecInfo.setCodecId(2);
					audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HdrData.h_layer));
					audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HdrData));
					audioCodecInfo.setAudioChannels(audioChannels);
					audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HdrData));
				}
			}
		}
		return audioCodecInfo;
	}

	/**
	 * Wraps a packet with its type, FLV codec id, codec-config flag, millisecond timecode and 90
	 * kHz timecode. For example, 1000 ms becomes 90000.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket amfPacket) {
		long timecode = amfPacket.getAbsTimecode();
		// One flag covers both audio and video config packets; ingestPacketHolder acts on it only
		// for video.
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket) || FLVUtils.isVideoCodecConfig(amfPacket);
		
		int amfPacketType = amfPacket.getType();
		int codecId = 0;
		if (amfPacketType == 8) {
			codecId = FLVUtils.getAudioCodec(amfPacket);
		}
		else if (amfPacketType == 9) {
			codecId = FLVUtils.getVideoCodec(amfPacket);
		}

		CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(amfPacket, amfPacketType, codecId, isCodecConfig, timecode, timecode * 90L);
		if (amfPacketType == 9) {
			packetHolder.setKey(FLVUtils.isVideoKeyFrame(amfPacket));
		}
		
		return packetHolder;
	}

	/**
	 * TS mode returns a transport-stream header for the codec pair, first resetting counters if
	 * the context asks. AAC and MP3 modes return an ID3 header stamped with the start in 90 kHz
	 * ticks. Any other mode returns null.
	 */
	private final byte[] buildHeaderBytes(DvrPlayerAdapterContextCupertino cupDvrAdapterContext, int streamMode, int videoCodecId, int audioCodecId, long timelineStart) {
		byte[] tsHeader = null;
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS) {
			if (cupDvrAdapterContext.onChunkStartResetCounter)
				tsPacketizer.resetCounters();

			tsHeader = tsPacketizer.getTSHeader(videoCodecId, audioCodecId);
		}
		else {
			if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC || streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
				tsHeader = tsPacketizer.getAudioID3TagHeader(timelineStart * 90L);
		}

		return tsHeader;
	}

	/**
	 * A null holder is ignored unless isLast is set; with isLast it flushes the pending holder and
	 * leaves none pending.
	 */
	private final void pushTSHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder nextHolder, boolean isLast) {
		if (nextHolder == null && !isLast)
			return;

		// The pending block is encrypted only now, when it is known whether another holder follows
		// it.
		if (pendingHolder != null) {
			if (encryptor != null) {
				byte[] buf = pendingHolder.getBlock();
				int off = pendingHolder.getOffset();
				int len = pendingHolder.getLen();

				// A null result from the encryptor keeps the original bytes.
				byte[] newBuf = encryptor.encryptChunk(buf, off, len, nextHolder == null ? true : false);
				if (newBuf != null) {
					pendingHolder.setBlock(newBuf);
					pendingHolder.setOffset(0);
					pendingHolder.setLen(newBuf.length);
				}
			}

			addHolderToChunk(chunk, pendingHolder);
			pendingHolder = null;
		}

		// The new holder waits until the next push or the final flush.
		pendingHolder = nextHolder;
	}

	/**
	 * Updates the chunk's audio, video and key-frame counts, appends the block range, and adds the
	 * source data length. Header holders (type 18) add only the block and data size.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder nextHolder) {
		if (chunk != null) {
			byte[] holderBlock = nextHolder.getBlock();

			int holderType = nextHolder.getType();
			switch (holderType) {
				case 8:
					chunk.incAudioCount();
					break;
				case 9:
					chunk.incVideoCount();
					if (nextHolder.isKey())
						chunk.incVideoKeyCount();
					break;
			}

			chunk.addBlock(holderBlock, nextHolder.getOffset(), nextHolder.getLen());
			chunk.incDataSize(nextHolder.getDataLen());
		}
	}
	
	/**
	 * Builds a new context from the DVR properties on every call, so force flags and counter reset
	 * are read fresh per request.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext appCtx) {
		WMSProperties dvrProperties = getDvrProperties(appCtx);
		return new DvrPlayerAdapterContextCupertino(dvrProperties, appCtx);
	}
}
