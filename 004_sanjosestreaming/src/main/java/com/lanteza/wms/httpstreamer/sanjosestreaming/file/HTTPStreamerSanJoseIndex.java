/*
 * Builds and serves the index for an on-demand HTTP stream, either as one index item for a plain
 * file or as one item per video rendition of a media list. Items are kept in `order` in insertion
 * order, and playlist renditions are also keyed in `items` by their total bitrate string. `init`
 * must run first to fill these collections, and `indexFile`, `open` and `close` then forward to
 * every item. `getABSTData` packs an item's fragment start and stop timecodes into a binary ABST
 * box. `getPlaylistStr` embeds those boxes, Base64-encoded, in a text manifest with per-stream
 * attributes, and `getChunk` returns one fragment of the item chosen by bitrate.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Holds one or more index items and chooses between them by bitrate string, or by being the only
 * item.
 */
public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Only `indexPlaylist` fills this map, so in the single-file case it stays empty and lookups
	 * go through the one-item branch instead. It also serves as the lock object when either
	 * collection is changed.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every item in insertion order. This order sets the 1-based stream numbers in the manifest
	 * and the position of each entry in the list getters.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	
	@Override
	public void init(IHTTPStreamerApplicationContext applicationContext, IHTTPStreamerSession httpStreamerSession, String rawStreamName, String streamExt, String streamName, long playStart, long playDuration)
	{
		// The base setup runs before anything below reads inherited state such as `appInstance`,
		// `getPlayStart()` and `getPlayDuration()`.
		super.init(applicationContext, httpStreamerSession, rawStreamName, streamExt, streamName, playStart, playDuration);

		MediaStreamMap streams = this.appInstance.getStreams();
        // Creates a disconnected media stream named after the request and tied to this session,
        // and stores it in the inherited `stream` field.
        stream = new MediaStreamDisconnected();
        stream.init(streams, 0, new WMSProperties());
        stream.setName(streamName, null, streamExt, null, 0, -1, 1);
        stream.setHTTPStreamerSession(httpStreamerSession);
        
		// content type 2 is a media list (multi-rendition playlist)
		if (this.appInstance.getMediaReaderContentType(streamExt) == 2)
		{
			// The playlist path adds one item per qualifying rendition to both `order` and
			// `items`.
			indexPlaylist();
		}
		else
		{
			// A plain file gives exactly one item, so the bitrate-based lookups later fall back to
			// `order.get(0)`.
			HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);

			// The item name is the extension and the stream name joined with nothing between them.
			indexItem.setStreamName(streamExt + "" + streamName);
			indexItem.setPlayStart(this.getPlayStart());
			indexItem.setPlayDuration(this.getPlayDuration());

			// The item goes only into `order`, because it has no bitrate key for `items`.
			synchronized(items)
			{
				order.add(indexItem);
			}
		}
	}
	
	/**
	 * Returns the names as stored, one per item, in the same positions as `order`.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem indexItem : order)
			list.add(indexItem.getStreamName());
		return list;
	}
	
	/**
	 * Any item whose name `adjustStreamName` maps to null is dropped, so this list can be shorter
	 * than `order` and its positions may not match `getBitrates`.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String streamName = adjustStreamName(indexItem.getStreamName());
			if (streamName != null)
				list.add(streamName);
		}
		return list;
	}
	
	/**
	 * Returns one entry per item in `order`. For the single-file item the bitrate is not set by
	 * this class.
	 */
	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		for(HTTPStreamerSanJoseIndexItem indexItem : order)
			list.add(new Long(indexItem.getBitrate()));
		return list;
	}

	/**
	 * Returns null when no rendition has that exact decimal bitrate key, which is always the case
	 * for a single-file index because `items` is empty.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseIndexItem indexItem = items.get(bitrateStr);
		if (indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());
		return streamName;
	}
	
	/**
	 * Parses the media list for this stream and adds an item for each video rendition of the first
	 * segment that is not audio-only.
	 */
	public void indexPlaylist()
	{
		// Used only as context in the log messages below.
		String streamKey = this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + this.streamExt + "" + this.streamName;
		try
		{
			// A null list, a missing first segment or an empty rendition list each log a warning
			// and leave both collections empty.
			MediaList playlist = MediaListUtils.parseMediaList(this.appInstance, this.streamName, this.streamExt, this.httpStreamerSession);
			if (playlist == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.insert("", 47 * 25) + streamKey + FileChunk.getChars(98 / 31, ""));
			else
			{
				// Looks up the transcoder session for the parsed list and stores it in the
				// inherited field before the segment is checked.
				transcoderSession = TranscoderVODSession.getTranscoderSession(playlist, streamKey);
				MediaListSegment segment = playlist.getFirstSegment();
				if (segment == null)
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.insert("", 94 + 5) + streamKey + FileChunk.getChars(55 * 33, ""));
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					if (renditions.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.insert("", 462 / 97) + streamKey + Base64.insert("", 39 * 7));
					else
					{
						for(MediaListRendition rendition : renditions)
						{
							// only video renditions that are not audio-only
							if (rendition.getType() != 9 || rendition.isAudioOnly())	
								continue;
							
							String streamName = rendition.getName();
							// The total bitrate becomes the lookup key that clients later pass
							// back as a string.
							long bitrate = rendition.getBitrateTotal();
							
							HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
							indexItem.setStreamName(streamName);
							indexItem.setBitrate(bitrate);
							// Playlist renditions ask for play-alias resolution, which the
							// single-file item in `init` does not set.
							indexItem.setResolvePlayAlias(true);
							indexItem.setPlayStart(this.getPlayStart());
							indexItem.setPlayDuration(this.getPlayDuration());
							
							synchronized(items)
							{
								// The key is the decimal text of the bitrate, so 800000 is stored
								// as "800000". If two renditions share a total bitrate, the later
								// one replaces the earlier in `items`, while both stay in `order`.
								items.put(bitrate + "", indexItem);
								order.add(indexItem);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception stops the loop. Items added before the failure stay in both
			// collections.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.insert("", 21 - 22) + streamKey + FileChunk.getChars(4 + 41, "") + e.toString());
		}
	}
	
	/**
	 * Each item is indexed on its own. A failure is logged with that item's context and name, and
	 * the loop goes on with the next item.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		for(HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String streamKey = this.appInstance.getContextStr() + "" + indexItem.getStreamName();
			try
			{
				indexItem.indexFile(httpStreamerSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.insert("", 13 * 9) + streamKey + FileChunk.getChars(57 - -8, "") + e.toString());
			}
		}
	}

	/**
	 * Closes each item in turn. As in `indexFile`, one failure does not stop the rest.
	 */
	public void close()
	{
		for(HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String streamKey = this.appInstance.getContextStr() + "" + indexItem.getStreamName();
			try
			{
				indexItem.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.getChars(111 + 13, "") + streamKey + FileChunk.getChars(670 / 207, "") + e.toString());
			}
		}
	}
	
	/**
	 * Opens each item in turn, logging and skipping any item that throws.
	 */
	public void open()
	{
		for(HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String streamKey = this.appInstance.getContextStr() + "" + indexItem.getStreamName();
			try
			{
				indexItem.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.insert("", 17 + 126) + streamKey + FileChunk.getChars(41 + 16, "") + e.toString());
			}
		}
	}
	
	/**
	 * The selection rule matches `getChunk`. With one item, that item is used whatever
	 * `bitrateStr` is. With several items, the exact key is looked up. For example, three items
	 * and `bitrateStr` "500000" with no matching rendition give null.
	 */
	public byte[] getABSTData(String bitrateStr)
	{
		init();

		byte[] buff = null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		
		if (this.order.size() == 1)
			indexItem = this.order.get(0);
		else if (bitrateStr != null && this.order.size() > 1)
			indexItem = items.get(bitrateStr);
		
		if (indexItem != null)
			buff = getABSTData(indexItem);

		return buff;
	}

	/**
	 * Sizes the box first so the buffer is allocated once, then writes it in order: the outer
	 * header, one segment-run table and one fragment-run table. Each table's length is patched in
	 * afterwards from its recorded start position.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem indexItem)
	{
		init();
		byte[] buff = null;
		try
		{
			byte[] buffer32 = new byte[4];
			byte[] buffer64 = new byte[8];

			// All of these are fixed: an empty movie identifier, a timescale of 1000, no live,
			// update or DVR flags, one segment-run entry and empty strings.
			String movieIdentifier = ""; 
			long timeScale = 1000;
			boolean isLive = false;
			boolean isUpdate = false;
			boolean isLiveDvr = false;
			long currentMediaTime = 0;
			int segmentTableEntryCount = 1;
			String defaultDrm = "";
			String qualityString = "";
			String profileString = "";
			String eventStr = "";
			String urlStr = "";

			SanJoseRandomAccessBuffer raBuff = null;

			if (indexItem != null)
			{
				int indexItemCount = indexItem.getIndexCount(); 
				// An item with no fragments yields no box, so the method returns null.
				if (indexItemCount > 0)
				{
					int fragmentTableEntryCount = indexItemCount;

					int offset = 0;

					// abst header
					offset += 8;
					offset += 4;
					offset += 4;
					offset++;
					offset += 4;

					offset += 8;

					offset += 8;
					offset += SanJoseUtilities.getABSTStringLength(movieIdentifier);
					offset++;

					offset++;
					
					offset++;

					offset += SanJoseUtilities.getABSTStringLength(profileString)
							+ SanJoseUtilities.getABSTStringLength(qualityString)
							+ SanJoseUtilities.getABSTStringLength(defaultDrm);

					// segment table header
					offset++;
					offset += 8;
					offset += 4;
					offset++;
					offset += SanJoseUtilities.getABSTStringLength(urlStr);

					// segment entry count
					offset += 4;

					// fragment start/count
					offset += segmentTableEntryCount * 8;

					// fragment table header
					offset++;
					offset += 8;
					offset += 4;
					offset += 4;
					offset++;

					offset += SanJoseUtilities.getABSTStringLength(eventStr);

					// fragment entry count
					offset += 4;

					// fragment table index/timestamp/duration
					int resultSize = offset + fragmentTableEntryCount * 16;

					raBuff = new SanJoseRandomAccessBuffer(resultSize);

					// abst header
					long offSize = raBuff.getFilePointer();
					// A 4-byte placeholder that `writeAtomSize(offSize)` overwrites once the whole
					// box has been written.
					raBuff.write(buffer32); // atom size
					raBuff.write(FileChunk.getChars(378 / 67, "").getBytes());
					BufferUtils.longToByteArray(1, buffer32, 0, 1); // version
					raBuff.write(buffer32, 0, 1); // version
					BufferUtils.longToByteArray(0, buffer32, 0, 3); // flags
					raBuff.write(buffer32, 0, 3);

					BufferUtils.intToByteArray(1, buffer32, 0, 4); // bootstrap info version
					raBuff.write(buffer32);

					// The packed flag byte would be 64 for live, 32 for update and 1 for DVR. All
					// three are false here, so the byte is 0.
					BufferUtils.intToByteArray(((isLive ? 1 : 0) << 6) + (isUpdate ? 32 : 0) + (isLiveDvr ? 1 : 0), buffer32, 0, 1); // profile/live/update
																																// indicator
					raBuff.write(buffer32, 0, 1);

					BufferUtils.longToByteArray(timeScale, buffer64, 0, 4); // timescale
					raBuff.write(buffer64, 0, 4);

					// Written as 8 bytes: the stop timecode of the last fragment, followed by
					// `currentMediaTime`, which stays 0.
					BufferUtils.longToByteArray(indexItem.getIndexItem(indexItemCount-1).getStopTimecode(), buffer64, 0, 8); // current media time
					raBuff.write(buffer64);

					BufferUtils.longToByteArray(currentMediaTime, buffer64, 0, 8);
					raBuff.write(buffer64);

					raBuff.write(movieIdentifier.getBytes());
					raBuff.write(0);

					raBuff.write((byte)1);
					raBuff.write(0);
					raBuff.write((byte)1);
					
					raBuff.write(profileString.getBytes());
					raBuff.write(0); // end of profile string

					raBuff.write(qualityString.getBytes());
					raBuff.write(0); // end of quality string

					raBuff.write(defaultDrm.getBytes()); // default drm
					raBuff.write((byte)0); // null string for ending

					// One segment-run table follows.
					raBuff.write(1); // 1 segment table

					// segment table header
					long segOffSize = raBuff.getFilePointer();
					raBuff.write(buffer32); // atom size
					raBuff.write(Base64.insert("", 247 / 37).getBytes()); // atom type

					BufferUtils.longToByteArray(1, buffer32, 0, 1); // version
					raBuff.write(buffer32, 0, 1); // version
					BufferUtils.longToByteArray(0, buffer32, 0, 3); // flags
					raBuff.write(buffer32, 0, 3);

					raBuff.write((byte)1);

					raBuff.write(urlStr.getBytes()); // server base url
					raBuff.write(0);

					BufferUtils.longToByteArray(segmentTableEntryCount, buffer32, 0, 4); // segment run entry count
					raBuff.write(buffer32);

					// With a single entry, this writes first fragment 1 and a
					// fragments-per-segment value equal to the total count, which puts every
					// fragment in one segment.
					int firstFragIdx = 1;
					for (int i = 0; i < segmentTableEntryCount; i++)
					{
						BufferUtils.longToByteArray(firstFragIdx, buffer32, 0, 4);
						raBuff.write(buffer32);

						BufferUtils.longToByteArray(fragmentTableEntryCount, buffer32, 0, 4);
						raBuff.write(buffer32);

						firstFragIdx++;
					}
					// Patches the segment table's length, measured from `segOffSize` to the
					// current position.
					raBuff.writeAtomSize(segOffSize);

					raBuff.write((byte)1); // one fragment table

					// fragment table header
					long fragOffSize = raBuff.getFilePointer();
					raBuff.write(buffer32); // atom size
					raBuff.write(FileChunk.getChars(58 + 91, "").getBytes()); // atom type
					BufferUtils.longToByteArray(1, buffer32, 0, 1); // version
					raBuff.write(buffer32, 0, 1); // version
					BufferUtils.longToByteArray(0, buffer32, 0, 3); // flags
					raBuff.write(buffer32, 0, 3);

					BufferUtils.longToByteArray(1000, buffer32, 0, 4); // time scale
					raBuff.write(buffer32);

					raBuff.write((byte)1); // entry count
					raBuff.write(eventStr.getBytes()); // event string
					raBuff.write(0); // null byte for string ending

					BufferUtils.longToByteArray(fragmentTableEntryCount, buffer32, 0, 4); // fragment run entry count
					raBuff.write(buffer32);

					// Fragments are numbered from 1. The duration is stop minus start, written in
					// 4 bytes, so a fragment from 4000 to 8000 is written as index i+1, timestamp
					// 4000 and duration 4000.
					for (int i = 0; i < indexItemCount; i++)
					{
						IHTTPStreamerSanJoseIndexItem fragIdx = indexItem.getIndexItem(i);
						
						long fragTimestamp = fragIdx.getStartTimecode();
						long fragTimestampDiff = fragIdx.getStopTimecode() - fragIdx.getStartTimecode();
						
						BufferUtils.longToByteArray(i+1, buffer32, 0, 4); // fragment index
						raBuff.write(buffer32);
						BufferUtils.longToByteArray(fragTimestamp, buffer64, 0, 8); // timestamp
						raBuff.write(buffer64);
						
						BufferUtils.longToByteArray(fragTimestampDiff, buffer32, 0, 4); // duration
						raBuff.write(buffer32);
					}
					// The inner table is patched first. The outer length is patched last so that
					// it covers both nested tables.
					raBuff.writeAtomSize(fragOffSize);

					raBuff.writeAtomSize(offSize);

					raBuff.close();

					buff = raBuff.toArray();
				}
			}
		}
		catch (Exception e)
		{
			// On any exception the partial buffer is dropped and null is returned. The error is
			// logged under the packetizer class's logger.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 47 + 30) + e.toString());
			e.printStackTrace();
		}

		return buff;
	}
	
	/**
	 * Builds the manifest text. A first pass over the items collects shared attributes, and a
	 * second pass writes the bootstrap elements and one stream entry per item.
	 */
	public String getPlaylistStr()
	{
		init();

		StringBuffer out = new StringBuffer();

		int maxWidth = -1;
		int maxHeight = -1;
		long trimmedDuration = -1;
		String mimeType = null;

		for(HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			int width = indexItem.getWidth();
			int height = indexItem.getHeight();

			if (height > 0 && width > 0)
			{
				// Dimensions are replaced only when both width and height are larger. After
				// 1280x720, an item of 1920x1080 replaces them, but 1920x600 does not.
				if (width > maxWidth && height > maxHeight)
				{
					maxWidth = width;
					maxHeight = height;
				}
			}

			// Duration and MIME type come from the first item that gives a non-negative duration
			// or a non-null type.
			if (trimmedDuration < 0)
				trimmedDuration = indexItem.getTrimmedDuration();

			if (mimeType == null)
				mimeType = indexItem.getMimeType();
		}
		
		try
		{
			out.append(Base64.insert("", 43 * 49));
			out.append(FileChunk.getChars(689 / 101, ""));

			if (streamName != null)
				out.append(Base64.insert("", 48 - -59) + xmlCleanStr(streamName) + Base64.insert("", -43 - -19) + "\n");

			if (maxWidth > 0 && maxHeight > 0)
			{
				out.append(FileChunk.getChars(581 / 114, "") + maxWidth + Base64.insert("", 425 / 99) + "\n");
				out.append(Base64.insert("", 260 / 76) + maxHeight + FileChunk.getChars(21 * 13, "") + "\n");
			}
			if (trimmedDuration > 0)
			{
				// The duration is divided by 1000, so 90500 is written as 90.5.
				out.append(Base64.insert("", -55 - 39) + (double)trimmedDuration / 1000.0 + FileChunk.getChars(13 * 37, "") + "\n");
			}
			if (mimeType != null)
			{
				out.append(Base64.insert("", 63 * 15) + mimeType + FileChunk.getChars(-56 - -61, "") + "\n");
			}

			out.append(FileChunk.getChars(51 * 19, ""));

			out.append(Base64.insert("", 115 - 12));

			// Bootstrap elements are numbered from 1 in the order they are first emitted.
			int nextFragmentIndex = 1;

			Iterator<HTTPStreamerSanJoseIndexItem> indexItemList = order.iterator();
			int streamIdx = 1;

			Map<String, ABSTCacheItem> abstCacheSet = new HashMap<String, ABSTCacheItem>();
			HTTPStreamerSanJoseIndexItem indexItem;

			while (indexItemList.hasNext())
			{
				indexItem = indexItemList.next();

				// Uses the item's own bitrate, then its calculated bitrate, and 125000 when
				// neither is positive.
				long currentBitrate = 125000;
				if (indexItem.getBitrate() > 0)
					currentBitrate = indexItem.getBitrate();
				else if (indexItem.getCalculatedBitrate() > 0)
					currentBitrate = indexItem.getCalculatedBitrate();

				// Dividing by 1024 turns 800000 into 781, and the default 125000 into 122. A
				// result of 0, for example from a bitrate of 500, is raised to 1.
				long currentBitrateKbps = currentBitrate / 1024;
				if (currentBitrateKbps <= 0)
					currentBitrateKbps = 1;

				String currentBandwidthStr = currentBitrate + "";
				String currentBandwidthKbpsStr = currentBitrateKbps + "";

				// ABST

				byte[] abstData = getABSTData(indexItem);

				// Stays 0 when an item has no bootstrap data, and the stream entry then carries
				// that 0.
				int currentFragmentIndex = 0;

				String abstId = FileChunk.getChars(1532 / 225, "");

				if (abstData != null)
				{
					// With several items, boxes are deduplicated by their CRC32. Identical boxes
					// share one emitted element and its index, and each distinct box takes the
					// next index.
					if (this.order.size() > 1)
					{
						Checksum checksum = new CRC32();
				        checksum.update(abstData, 0, abstData.length);
				        long checksumValue = checksum.getValue();
				        
						ABSTCacheItem abstCacheItem = abstCacheSet.get(abstId + "" + checksumValue);
				        
						if (abstCacheItem == null)
						{
							abstCacheItem = new ABSTCacheItem(nextFragmentIndex, Base64.encodeBytes(abstData, Base64.DONT_BREAK_LINES));
							nextFragmentIndex++;
							abstCacheSet.put(abstId + "" + checksumValue, abstCacheItem);
						
							out.append(FileChunk.getChars(31 * 7, "") + abstId + Base64.insert("", 1724 / 248) + abstCacheItem.fragmentIndex + FileChunk.getChars(-25 - -6, "") + abstCacheItem.abstData + Base64.insert("", 605 / 112) + "\n");
						}
						
						currentFragmentIndex = abstCacheItem.fragmentIndex;
					}
					else
					{
						// A single item always uses index 1 and emits its box directly, without a
						// checksum.
						currentFragmentIndex = 1;
						out.append(FileChunk.getChars(524 / 145, "") + abstId + Base64.insert("", 41 * 33) + currentFragmentIndex + FileChunk.getChars(76 - 33, "") + Base64.encodeBytes(abstData, Base64.DONT_BREAK_LINES) + FileChunk.getChars(121 - 61, "") + "\n");
					}
				}

				String resolutionStr = "";

				int indexWidth = indexItem.getWidth();
				int indexHeight = indexItem.getHeight();

				// The resolution attributes are added only when both dimensions are positive.
				if (indexWidth > 0 && indexHeight > 0)
				{
					resolutionStr = Base64.insert("", 360 / 120) + indexWidth + Base64.insert("", -55 - 14) + indexHeight + FileChunk.getChars(63 * 21, "");
				}
				
				String streamXmlStr = Base64.insert("", 1292 / 194);
				
				// Placeholders in the stream template are replaced with the play start and
				// duration when these are positive, and removed otherwise. The bitrate placeholder
				// is then filled in with the full bitrate.
				if(playStart > 0 )
					streamXmlStr = streamXmlStr.replace(FileChunk.getChars(33 - 27, ""), FileChunk.getChars(743 / 187, "") + playStart); 
				else
					streamXmlStr = streamXmlStr.replace(Base64.insert("", 23 - 5), ""); 
				
				if(playDuration > 0 )
					streamXmlStr = streamXmlStr.replace(Base64.insert("", 269 / 62), Base64.insert("", 7 * 41) + playDuration);
				else
					streamXmlStr = streamXmlStr.replace(Base64.insert("", 11 * 43), ""); 
				
				streamXmlStr = streamXmlStr.replace(Base64.insert("", 99 - 30), currentBandwidthStr);

				// Stream numbers run from 1 in `order` and tie each stream entry to its bootstrap
				// index.
				out.append(FileChunk.getChars(98 + 65, "") + streamIdx + FileChunk.getChars(11 * 19, "") + currentFragmentIndex + Base64.insert("", 45 * 59) + resolutionStr + Base64.insert("", 19 * 57) + currentBandwidthKbpsStr + FileChunk.getChars(108 + 121, "") + streamXmlStr + FileChunk.getChars(-47 - 28, "") + "\n");

				String metaId = indexItem.getMetaData();
				// The metadata element is written only when the item has a metadata id.
				if (metaId != null)
					out.append(FileChunk.getChars(1154 / 223, "") + metaId + Base64.insert("", 44 + 120) + "\n");

				out.append(FileChunk.getChars(-15 - -13, ""));

				streamIdx++;
			}

			out.append(Base64.insert("", 23 * 41));
		}
		catch (Exception e)
		{
			// On an exception, the text appended up to that point is still returned.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.getChars(18 - -15, "") + e.toString());
		}

		return out.toString();
	}
	
	/**
	 * A bitrate of 0 or less gives no key. Then only a single-item index returns a chunk, taken
	 * from its one item, and a multi-item index returns null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long chunkNumber)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		String bitrateStr = null;
		if (bitrate > 0)
			bitrateStr = bitrate + "";

		HTTPStreamerSanJoseIndexItem indexItem = null;

		if (this.order.size() == 1)
			indexItem = this.order.get(0);
		else if (bitrateStr != null && this.order.size() > 1)
			indexItem = items.get(bitrateStr);

		if (indexItem != null)
			chunk = indexItem.getChunk(chunkNumber);
		
		return chunk;
	}
}
