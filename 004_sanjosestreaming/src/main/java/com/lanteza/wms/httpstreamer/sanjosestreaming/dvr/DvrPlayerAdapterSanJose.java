/*
 * Turns DVR recordings into what an HTTP client of this streaming format asks for: a binary
 * bootstrap of nested boxes, a text playlist for one stream or several bitrates, and media chunks.
 * The bootstrap and playlist paths start from the base class's getEntries and
 * dvrEntriesToShiftedEntries and read their settings through a fresh adapter context built from
 * DVR properties on each call. The chunk path turns stored audio and video chunks into AMF
 * packets, wraps them as packet holders, and converts, optionally encrypts, and appends each one
 * to a packetizer chunk. The sequence counter and encryptor are instance fields, so every call on
 * the same adapter shares them.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	/**
	 * Used as the logger key by every log call in the class.
	 */
	private static final Class<DvrPlayerAdapterSanJose> ownerClass = DvrPlayerAdapterSanJose.class;

	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * One row of the fragment run table that buildAbst writes: id is the shifted entry's index
	 * plus one, and startTime and duration are in the units buildAbst multiplies by
	 * timeScale/1000.
	 */
	protected class FragmentEntry
	{
		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(Base64.insert("", 952 / 157), id, startTime, duration);
		}

		public long startTime;
		public long duration;
		public long id;
	}

	/**
	 * Result of buildFragmentEntries: entries holds only the rows to be written, while
	 * totalDuration sums the duration of every input entry, including those merged into an earlier
	 * row.
	 */
	protected class FragmentEntries
	{
		@Override
		public String toString()
		{
			return String.format(Base64.insert("", 227 / 70), entries.size(), totalDuration);
		}

		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration;
	}

	/**
	 * Returns true at once when the base class reports debug; otherwise reads a boolean
	 * application property and falls back to the base class's debug field when the property is
	 * absent.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx)
	{
		boolean debug = false;

		if (super.isDebug(appCtx))
			return true;

		WMSProperties props = appCtx.getProperties();
		debug = props.getPropertyBoolean(FileChunk.getChars(1130 / 193, ""), super.debug);

		return debug;
	}

	/**
	 * Width and height pair where 0 means unknown; callers test both for greater than zero before
	 * writing them into a playlist.
	 */
	class DimensionHolder
	{
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}

		public int height;
		public int width;
	}

	/**
	 * Converts a holder to a block with holderToRTMPBlock and passes it on for encryption and
	 * appending. Audio (8) and video (9) holders flagged as codec config are dropped here, while
	 * holders of any other type always pass. The config holders built by generateVideoConfigHolder
	 * and generateAudioConfigHolder carry a false config flag, so they get through. Only video
	 * copies the key-frame flag, which addBlockToChunk uses to count key frames.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder)
	{
		byte[] block = null;

		if (holder.getType() == 8)
		{
			if (!holder.isCodecConfig())
			{
				// A null block means the holder adds nothing to the chunk.
				block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					SanJoseTSHolder h = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					h.setDataLen(holder.getDataLen());
					encryptAndAddTSHolder(chunk, h);
				}
			}
		}
		else if (holder.getType() == 9)
		{
			if (!holder.isCodecConfig())
			{
				block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					SanJoseTSHolder h = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					h.setDataLen(holder.getDataLen());
					if (holder.getType() == 9)
						h.setKey(holder.isKey());
					encryptAndAddTSHolder(chunk, h);
				}
			}
		}
		else
		{
			block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block != null)
			{
				SanJoseTSHolder h = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
				h.setDataLen(holder.getDataLen());
				encryptAndAddTSHolder(chunk, h);
			}
		}
	}

	/**
	 * When non-null, every block passes through encryptChunk before it is added to a chunk.
	 */
	private SanJoseEncryptor encryptor = null;

	/**
	 * Replaces the holder's block with the encrypted bytes and resets offset to 0 and length to
	 * the encrypted length. If encryptChunk returns null, the unencrypted block is kept. In both
	 * cases the holder is then appended.
	 */
	private final void encryptAndAddTSHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder h)
	{
		if (h != null)
		{
			if (encryptor != null)
			{
				byte[] block = h.getBlock();
				int offset = h.getOffset();
				int len = h.getLen();
				byte[] encrypted = encryptor.encryptChunk(block, offset, len, true);
				if (encrypted != null)
				{
					h.setBlock(encrypted);
					h.setOffset(0);
					h.setLen(encrypted.length);
				}
			}
			addBlockToChunk(chunk, h);
		}
	}

	/**
	 * Updates the chunk's per-type counters, then appends the block window. Types other than 8 and
	 * 9, such as the leading type 18 block, are appended without being counted. The data size
	 * grows by the holder's data length taken from the source packet, not by the written block
	 * length.
	 */
	private final void addBlockToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder h)
	{
		if (chunk != null)
		{
			byte[] block = h.getBlock();
			switch (h.getType())
			{
				case 8:
					chunk.incAudioCount();
					break;
				case 9:
					chunk.incVideoCount();
					if (h.isKey())
					{
						chunk.incVideoKeyCount();
					}
					break;
			}

			chunk.addBlock(block, h.getOffset(), h.getLen());
			chunk.incDataSize(h.getDataLen());
		}
	}

	/**
	 * Written into each bootstrap as a 4-byte value and post-incremented, so successive bootstraps
	 * from the same adapter carry 0, 1, 2 and so on.
	 */
	private int sequenceNumber = 0;

	/**
	 * A byte window into a block: buildMetaBlockHolder sets it to skip the first 11 and the last 4
	 * bytes of what holderToRTMPBlock returns.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}

	/**
	 * Like getPlaylistAbst, but it passes false to getEntries and looks up the alignment entry for
	 * this stream name so dvrEntriesToShiftedEntries can apply it. The request is first converted
	 * to the DVR time scale through the manifest's time map. Returns null when there are no
	 * entries or on any exception, which is logged.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignment)
	{
		try
		{
			DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;

			if (alignment != null)
				playlistAlignmentEntry = alignment.get(store.getStreamName());

			IDvrManifest manifest = store.getManifest();

			DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);

			List<DvrManifestEntry> manifestEntries = getEntries(store, dvrRequest, false);
			if (CollectionUtils.isEmpty(manifestEntries))
				return null;

			return buildAbst(appCtx, store, manifestEntries, store.getStreamName(), dvrRequest, playlistAlignmentEntry);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.getChars(544 / 149, ""), Base64.insert("", 53 * 47), store.getContextStr()), ex);
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Converts the request through the manifest time map, gets entries with true as the third
	 * argument, and builds the bootstrap without alignment. Returns null when there are no entries
	 * or on a logged exception.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, DvrPlaylistRequest request)
	{
		try
		{
			IDvrManifest manifest = store.getManifest();

			DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);

			List<DvrManifestEntry> manifestEntries = getEntries(store, dvrRequest, true);
			if (CollectionUtils.isEmpty(manifestEntries))
				return null;

			return buildAbst(appCtx, store, manifestEntries, store.getStreamName(), dvrRequest, null);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.insert("", 63 * 47), Base64.insert("", 914 / 165), store.getContextStr()), ex);
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Bootstrap bytes with their start and stop timecodes, where -1 means not set.
	 */
	class ABSTData
	{
		byte[] data = null;
		long startTimecode = -1;
		long stopTimecode = -1;
	}

	/**
	 * Computes the exact byte length first, allocates a buffer of that size, then writes an outer
	 * box that holds one segment run table and one fragment run table. Each box begins with a
	 * 4-byte size written as zeros; its position is recorded and writeAtomSize fills it once the
	 * box is complete. Returns null for empty entries, a null store, no shifted entries, or any
	 * exception.
	 */
	private final byte[] buildAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, List<DvrManifestEntry> manifestEntries, String streamName, DvrPlaylistRequest request, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		boolean debug = isDebug(appCtx);
		if (CollectionUtils.isEmpty(manifestEntries) || store == null)
			return null;

		DvrPlayerAdapterContextSanJose ctx = getAdapterContext(appCtx);

		// Converts entry times to timescale units: timeScale 1000 gives 1.0, and timeScale 90000
		// gives 90, so 2000 becomes 180000.
		double secDivisor = (double) ctx.timeScale / (double) 1000;

		List<DvrMbrShiftedEntry> entries = dvrEntriesToShiftedEntries(appCtx, store, manifestEntries, request, alignmentEntry);
		int numEntries = entries.size();

		if (numEntries <= 0)
			return null;

		// Live only when the request asks for live and the store is still live.
		boolean live = request.isLiveRequest();
		if (store != null)
			live = live && store.isLive();

		long startTimecode = -1;
		long stopTimecode = -1;

		SanJoseRandomAccessBuffer rabuff = null;
		ABSTData ret = null;

		try
		{
			int len = 0;
			// A single segment run row is written, so streamCount is fixed at 1.
			int streamCount = 1;

			String qualityEntry = Base64.insert("", 112 + 19);
			String drmData = "";
			String metaData = "";
			String segmentQualityEntry = "";
			String fragmentQualityEntry = "";

			DvrMbrShiftedEntry e = entries.get(0);
			DvrMbrShiftedEntry le = entries.get(numEntries - 1);

			if (debug)
			{
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.insert("", 11 - -57), e));
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(FileChunk.getChars(1430 / 211, ""), le));
			}

			// outer box
			len += 8; // box header
			len += 4; // version and flags
			len += 4; // sequence number
			len += 1; // flag byte
			len += 4; // timescale
			len += 8; // current media time
			len += 8; // second 8 byte time field

			len += SanJoseUtilities.getABSTStringLength(streamName); // stream name

			len += 1; // server entry count
			len += 1; // empty server entry
			len += 1; // quality entry count

			len += SanJoseUtilities.getABSTStringLength(qualityEntry);
			len += SanJoseUtilities.getABSTStringLength(drmData);
			len += SanJoseUtilities.getABSTStringLength(metaData);

			// segment box
			len += 1; // segment table count
			len += 8; // box header
			len += 4; // version and flags
			len += 1; // quality entry count
			len += SanJoseUtilities.getABSTStringLength(segmentQualityEntry);

			len += 4; // segment entry count
			// 8 bytes per segment row: a 4-byte first segment and a 4-byte fragments-per-segment
			// count.
			len += (streamCount << 3);

			// fragment box
			len += 1; // fragment table count
			len += 8; // box header
			len += 4; // version and flags
			len += 4; // timescale
			len += 1; // quality entry count
			len += SanJoseUtilities.getABSTStringLength(fragmentQualityEntry);

			len += 4; // fragment entry count
			// Reserves 16 bytes per shifted entry (4 id, 8 start time, 4 duration), which covers
			// the rows buildFragmentEntries returns, since it emits at most one row per entry.
			len += (numEntries << 4);

			rabuff = new SanJoseRandomAccessBuffer(len);

			byte[] array1 = new byte[4];
			byte[] array8 = new byte[8];

			// l0 marks the outer box start so that writeAtomSize(l0) at the end can fill in the
			// 4-byte size written next.
			long l0 = rabuff.getFilePointer();
			rabuff.write(array1);

			// write header
			rabuff.write(FileChunk.getChars(-76 + 109, "").getBytes());

			// version
			BufferUtils.longToByteArray(1, array1, 0, 1);
			rabuff.write(array1, 0, 1);

			// flags
			BufferUtils.longToByteArray(0, array1, 0, 3);
			rabuff.write(array1, 0, 3);

			// sequenceNumber
			BufferUtils.intToByteArray(sequenceNumber++, array1, 0, 4);
			rabuff.write(array1);

			int type = 0;
			boolean preFlightReq = true;

			// Type goes in the top two bits, live sets 32, and preFlightReq sets the lowest bit:
			// type 0, live and preFlightReq give 0 + 32 + 1 = 33, and without live the byte is 1.
			int myByte = (type << 6) + (live ? 32 : 0) + (preFlightReq ? 1 : 0);

			if (debug)
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(FileChunk.getChars(911 / 224, ""), type, live, preFlightReq, myByte));

			BufferUtils.intToByteArray(myByte, array1, 0, 1);
			rabuff.write(array1, 0, 1);

			// timescale
			BufferUtils.longToByteArray(ctx.timeScale, array8, 0, 4);
			rabuff.write(array8, 0, 4);

			// media time in timescale
			long l = Math.round(secDivisor * le.stop);
			BufferUtils.longToByteArray(l, array8, 0, 8);
			rabuff.write(array8);

			if (debug)
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.insert("", 1417 / 214), l));

			// The second 8-byte time field is always written as zero.
			l = 0;
			BufferUtils.longToByteArray(l, array8, 0, 8);
			rabuff.write(array8);

			// stream name
			rabuff.write(streamName.getBytes());
			rabuff.write(0); // null terminate

			// server entry count
			rabuff.write(1);
			rabuff.write(0);

			// quality entry count
			rabuff.write(1);

			rabuff.write(qualityEntry.getBytes());
			rabuff.write(0); // null terminate

			rabuff.write(drmData.getBytes());
			rabuff.write(0); // null terminate

			rabuff.write(metaData.getBytes());
			rabuff.write(0); // null terminate

			// segment table count
			rabuff.write(1);
			// l2 marks the segment box size so it can be filled after the segment rows.
			long l2 = rabuff.getFilePointer();
			rabuff.write(array1);

			rabuff.write(FileChunk.getChars(105 - 18, "").getBytes());

			// version
			BufferUtils.longToByteArray(1, array1, 0, 1);
			rabuff.write(array1, 0, 1);

			// flags
			BufferUtils.longToByteArray(preFlightReq ? 1 : 0, array1, 0, 3);
			rabuff.write(array1, 0, 3);

			// quality entry count
			rabuff.write(1);
			rabuff.write(segmentQualityEntry.getBytes());
			rabuff.write(0); // null terminate

			// segment count
			BufferUtils.longToByteArray(streamCount, array1, 0, 4);
			rabuff.write(array1);

			// With streamCount 1 a single row states that segment 1 holds numEntries fragments,
			// where numEntries counts every shifted entry rather than the fragment rows written
			// later.
			int index0 = 1;
			for (int i = 0; i < streamCount; i++)
			{
				if (debug)
					WMSLoggerFactory.getLogger(ownerClass).info(String.format(FileChunk.getChars(-9 - -46, ""), i, index0, numEntries));

				// firstSegment
				BufferUtils.longToByteArray(index0, array1, 0, 4);
				rabuff.write(array1);

				// fragmentsPerSegment
				BufferUtils.longToByteArray(numEntries, array1, 0, 4);
				rabuff.write(array1);

				index0++;
			}

			// The segment box is closed before the fragment box opens, because l2 is then reused
			// for the fragment box.
			rabuff.writeAtomSize(l2);

			// fragment table count
			rabuff.write(1);
			l2 = rabuff.getFilePointer();

			rabuff.write(array1);
			rabuff.write(Base64.insert("", 121 + 25).getBytes());

			// version
			BufferUtils.longToByteArray(1, array1, 0, 1);
			rabuff.write(array1, 0, 1);

			// flags
			BufferUtils.longToByteArray(preFlightReq ? 1 : 0, array1, 0, 3);
			rabuff.write(array1, 0, 3);

			// timescale
			BufferUtils.intToByteArray(ctx.timeScale, array1, 0, 4);
			rabuff.write(array1);

			// quality entry count
			rabuff.write(1);

			rabuff.write(fragmentQualityEntry.getBytes());
			rabuff.write(0);

			// chunkWindowSize is the tolerance that decides when a new fragment row is needed.
			FragmentEntries frags = buildFragmentEntries(entries, ctx.chunkWindowSize);
			BufferUtils.longToByteArray(frags.entries.size(), array1, 0, 4);
			rabuff.write(array1);

			for (FragmentEntry fe : frags.entries)
			{
				// fragment id
				BufferUtils.longToByteArray(fe.id, array1, 0, 4);
				rabuff.write(array1);

				// For example, with timeScale 1000 a fragment starting at 12000 and lasting 4000
				// is written as 12000 and 4000; with timeScale 90000 it becomes 1080000 and
				// 360000.
				long ts = Math.round(secDivisor * fe.startTime);

				// the fragment duration is in timescale units, not seconds or milliseconds
				int duration = (int) Math.round(secDivisor * fe.duration);

				if (debug)
					WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.insert("", 17 - 1), fe.id, fe.startTime, ts, fe.duration, duration));

				BufferUtils.longToByteArray(ts, array8, 0, 8);
				rabuff.write(array8);

				BufferUtils.intToByteArray(duration, array1, 0, 4);
				rabuff.write(array1);
			}

			if (debug)
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.insert("", 52 + 29), frags.totalDuration));

			// The inner fragment box is sized before the outer box so that each size covers all of
			// its content.
			rabuff.writeAtomSize(l2);

			rabuff.writeAtomSize(l0);

			// The buffer is closed before toArray copies out its bytes.
			rabuff.close();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.insert("", 37 + 15), FileChunk.getChars(55 - 10, ""), streamName), ex);
			ex.printStackTrace();
			return null;
		}

		if (rabuff != null)
		{
			ret = new ABSTData();
			ret.data = rabuff.toArray();
			ret.startTimecode = startTimecode;
			ret.stopTimecode = stopTimecode;
		}

		return rabuff.toArray();
	}

	/**
	 * Writes a row only when an entry's duration differs from the last written duration by more
	 * than chunkWindowSecs, so each row stands for the entries after it that keep about the same
	 * duration. With a tolerance of 10 and durations 4000, 4005, 3000, rows are written for the
	 * first and third entries. Because each duration is compared with the last written duration
	 * rather than the previous entry's, small drifts add up until they exceed the tolerance. An
	 * empty list gives no rows and a total of 0.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> entries, int chunkWindowSecs)
	{
		FragmentEntries ret = new FragmentEntries();

		long totalDur = 0;
		long lastDuration = -1;
		for (DvrMbrShiftedEntry e : entries)
		{
			long duration = e.stop - e.start;
			totalDur += duration;

			if (lastDuration == -1 || Math.abs(duration - lastDuration) > chunkWindowSecs)
			{
				lastDuration = duration;
			}
			else
				continue;
			long sTs = e.start;
			FragmentEntry fe = new FragmentEntry(e.index + 1, sTs, duration);
			ret.entries.add(fe);
		}

		ret.totalDuration = totalDur;
		return ret;
	}

	/**
	 * Builds one packetizer chunk in this order: a leading 8-byte type 18 block, the video config,
	 * the audio config, the remaining video packets, and then the remaining audio packets. Finally
	 * it writes the chunk's total size into the first 4 bytes of the leading block. Returns null
	 * when the store is null or neither track has both its entry and its chunk.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, int chunkIndex, DvrManifestEntry videoEntry, DvrChunk vc, DvrManifestEntry audioEntry, DvrChunk ac, long adjustedTimecode)
	{
		if (store == null)
			return null;
		boolean debug = isDebug(appCtx);
		if (debug)
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(FileChunk.getChars(9 - 8, ""), FileChunk.getChars(7 * 11, ""), store.getContextStr(), chunkIndex, videoEntry, audioEntry, adjustedTimecode));

		boolean hasVideo = false;
		boolean hasAudio = false;

		// A track takes part only when both its manifest entry and its chunk are present.
		if (videoEntry != null && vc != null)
			hasVideo = true;
		if (audioEntry != null && ac != null)
			hasAudio = true;

		if (hasAudio == false && hasVideo == false)
			return null;

		int streamMode = LiveStreamPacketizerSanJose.STREAMMODE_TS;

		long startTimecode = 0;
		long stopTimecode = 0;
		// Video timing is used when there is video; audio timing is used only for audio-only
		// chunks.
		if (hasVideo)
		{
			if (videoEntry != null)
			{
				startTimecode = videoEntry.getStartTimecode();
				stopTimecode = videoEntry.getStopTimecode();
			}
		}
		else if (hasAudio)
		{
			if (audioEntry != null)
			{
				startTimecode = audioEntry.getStartTimecode();
				stopTimecode = audioEntry.getStopTimecode();
			}
		}

		// The start time is shifted by adjustedTimecode, but the duration comes from the unshifted
		// entry: an entry from 10000 to 14000 with an adjustment of 500 gives a start of 10500 and
		// a duration of 4000.
		LiveStreamPacketizerSanJoseChunk out = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		out.setStartTimecode(startTimecode + adjustedTimecode);
		out.setCacheable(false);
		out.setEncUrl(null);
		out.setEncRepeaterBytes(null);
		out.setStreamMode(streamMode);
		out.setDuration(stopTimecode - startTimecode);

		if (ac != null)
			out.setCodecInfoAudio(ac.getMediaInfoAudio());

		if (vc != null)
			out.setCodecInfoVideo(vc.getMediaInfoVideo());

		// leading data block; its size field is filled in once the chunk is complete
		byte[] block = new byte[8];
		// Four bytes of this string fill bytes 4 to 7 of the leading block; bytes 0 to 3 stay zero
		// until the size is written at the end.
		byte[] t = Base64.insert("", 74 - 45).getBytes();
		System.arraycopy(t, 0, block, 4, 4);
		// Type 18 with codec -1, so addBlockToChunk appends it without counting audio or video.
		SanJoseTSHolder h = new SanJoseTSHolder(18, -1, block, 0, block.length, startTimecode + adjustedTimecode);
		encryptAndAddTSHolder(out, h);

		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		// Packet timecodes are shifted by the same adjustedTimecode as the chunk start.
		if (vc != null)
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(vc, adjustedTimecode);
		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if (ac != null)
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(ac, adjustedTimecode);

		SanJosePacketHolder vconfig = null;

		// Packet 0 serves only as the source of codec info; a fresh config packet is built from
		// it, and the later loops start at index 1, so packet 0 itself is never appended.
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			// first up is the codec config, if present
			vconfig = generateVideoConfigHolder(startTimecode + adjustedTimecode, videoPackets.get(0));
			if (vconfig != null)
				addPacketHolder(out, vconfig);
		}

		SanJosePacketHolder aconfig = null;
		if (audioPackets != null && !audioPackets.isEmpty())
		{
			aconfig = generateAudioConfigHolder(startTimecode + adjustedTimecode, audioPackets.get(0));
			if (aconfig != null)
				addPacketHolder(out, aconfig);
		}
		// add the remaining video packets, then the remaining audio packets
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			for (int i = 1; i < videoPackets.size(); i++)
				addPacketHolder(out, toPacketHolder(videoPackets.get(i), 0));
		}
		if (audioPackets != null && !audioPackets.isEmpty())
		{
			for (int i = 1; i < audioPackets.size(); i++)
				addPacketHolder(out, toPacketHolder(audioPackets.get(i), 0));
		}

		// Block 0 is the leading block, because it was appended first; this step comes last so
		// that getSize covers every block.
		LiveStreamingSanJoseBlock bh = out.getBlockList().get(0);
		BufferUtils.longToByteArray(out.getSize(), bh.getBuffer(), bh.getOffset(), 4);

		if (debug)
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(FileChunk.getChars(705 / 134, ""), Base64.insert("", 28 + 88), store.getContextStr(), out.getAudioCount(), out.getVideoCount(), out.getBlockCount(), out.getDataSize()));

		return out;
	}

	/**
	 * Handles only codec 7 when the holder from toPacketHolder carries codec info with config
	 * bytes; toPacketHolder attaches that info for an H.264 config packet whose AVCC decodes.
	 * Anything else returns null. The new packet holds a 5-byte header followed by the AVCC bytes.
	 * Byte 0 is 23 (0x17), byte 1 is 0, and bytes 2 to 4 stay zero from the new array.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket packet)
	{
		SanJosePacketHolder h = null;
		SanJosePacketHolder m = toPacketHolder(packet, 0);
		if (m.getCodec() == 7)
		{
			MediaCodecInfoVideo info = (MediaCodecInfoVideo) m.getCodecInfo();
			if (info != null)
			{
				byte[] avccData = info.getCodecConfig();
				if (avccData != null)
				{
					byte[] packetData = new byte[avccData.length + 5];
					// H.264 key frame, sequence header
					packetData[0] = 23;
					packetData[1] = 0;

					System.arraycopy(avccData, 0, packetData, 5, avccData.length);
					AMFPacket vConfig = new AMFPacket(9, 0, packetData.length);
					vConfig.setAbsTimecode(timecode);
					vConfig.addData(packetData, 0, packetData.length);
					// The config flag is false, so addPacketHolder does not drop this holder.
					h = new SanJosePacketHolder(vConfig, 9, 7, false, timecode);
				}
			}
		}

		return h;
	}

	/**
	 * Handles only codec 10 with codec info and config bytes; otherwise it returns null. The
	 * packet is a 2-byte header (0xAF, then 0) followed by the codec config bytes. As with video,
	 * the holder is built with a false config flag so that it reaches the chunk.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket packet)
	{
		SanJosePacketHolder h = null;
		SanJosePacketHolder m = toPacketHolder(packet, 0);
		if (m.getCodec() == 10)
		{
			MediaCodecInfoAudio info = (MediaCodecInfoAudio) m.getCodecInfo();
			if (info != null)
			{
				byte[] asc = info.getCodecConfig();
				if (asc != null)
				{
					byte[] packetData = new byte[asc.length + 2];
					packetData[0] = (byte) 0xAF; // AAC | 44kHz | 16 bit | stereo
					packetData[1] = 0;

					System.arraycopy(asc, 0, packetData, 2, asc.length);
					AMFPacket aConfig = new AMFPacket(8, 0, packetData.length);
					aConfig.setAbsTimecode(timecode);
					aConfig.addData(packetData, 0, packetData.length);
					h = new SanJosePacketHolder(aConfig, 8, 10, false, timecode);
				}
			}
		}

		return h;
	}

	/**
	 * Classifies a packet by type, codec, config and key flags and shifts its timecode by shift.
	 * For config packets it decodes codec details and attaches them as codec info: H.264 data
	 * after a 5-byte header, AAC data after a 2-byte header, and MP3 header fields from bytes 1 to
	 * 4. A packet that is too short or does not decode leaves the holder without codec info.
	 */
	private final SanJosePacketHolder toPacketHolder(AMFPacket p, long shift)
	{
		long time = p.getAbsTimecode();
		boolean config = FLVUtils.isAudioCodecConfig(p) || FLVUtils.isVideoCodecConfig(p);
		boolean key = FLVUtils.isVideoKeyFrame(p);
		int type = p.getType();
		int codec = 0;

		if (type == 8)
			codec = FLVUtils.getAudioCodec(p);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(p);

		SanJosePacketHolder h = new SanJosePacketHolder(p, type, codec, config, time + shift);
		h.setKey(key);
		if (config)
		{
			if (type == 9 && codec == 7)
			{
				H264CodecConfigInfo h264Info = null;
				// A config packet of 5 bytes or fewer is left undecoded.
				if (p.getSize() > 5)
					h264Info = H264Utils.decodeAVCC(p.getData(), 5);

				if (h264Info != null)
				{
					byte[] avccData = new byte[p.getSize() - 5];
					System.arraycopy(p.getData(), 5, avccData, 0, avccData.length);
					MediaCodecInfoVideo info = new MediaCodecInfoVideo();
					info.setCodecId(7);
					info.setVideoLevel(h264Info.levelIDC);
					info.setVideoProfile(h264Info.profileIDC);
					info.setVideoWidth(h264Info.width);
					info.setVideoHeight(h264Info.height);
					info.setDisplayWidth(h264Info.displayWidth);
					info.setDisplayHeight(h264Info.displayHeight);
					info.setFrameRate(h264Info.frameRate);
					info.setCodecConfig(avccData);
					h.setCodecInfo(info);
				}
			}
			else if (type == 8)
			{
				if (codec == 10)
				{
					byte[] asc = null;
					// At least 4 bytes are required, so the copied config is at least 2 bytes; a
					// 4-byte packet yields a 2-byte array.
					if (p.getSize() >= 4)
						asc = new byte[p.getSize() - 2];
					AACFrame frame = null;
					if (asc != null)
						frame = AACUtils.decodeAACCodecConfig(p.getData(), 2);
					if (frame != null)
					{
						System.arraycopy(p.getData(), 2, asc, 0, asc.length);
						MediaCodecInfoAudio info = new MediaCodecInfoAudio();
						info.setCodecId(10);
						info.setAudioObjectType(frame.getProfileObjectType());
						info.setAudioSamplesPerFrame(frame.getSampleCount());
						info.setAudioChannels(frame.getChannels());
						info.setAudioSampleFrequency(frame.getSampleRate());
						info.setCodecConfig(asc);
						h.setCodecInfo(info);
					}

				}
				else if (codec == 2)
				{
					if (p.getSize() >= 5)
					{
						byte str[] = new byte[4];
						MP3HeaderData header = new MP3HeaderData();
						System.arraycopy(p.getData(), 1, str, 0, 4);
						// A result of 0 means no header was found in the 4 bytes, and nothing
						// further is decoded.
						int h1 = MP3BufferedDecoder.syncHeader((byte) 0, str, header);
						if (h1 != 0)
						{
							MP3BufferedDecoder.decodeHeader(h1, 0, header);

							// The default of 2 also applies to any mode value outside 0 to 3.
							int numChannels = 2;
							// channel mode 3 is single channel
							switch (header.h_mode)
							{
								case 0:
									numChannels = 2;
									break;
								case 1:
									numChannels = 2;
									break;
								case 2:
									numChannels = 2;
									break;
								case 3:
									numChannels = 1;
									break;
							}

							MediaCodecInfoAudio info = new MediaCodecInfoAudio();
							info.setCodecId(2);
							info.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
							info.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
							info.setAudioChannels(numChannels);
							info.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
						}
					}
				}
			}
		}

		return h;
	}

	/**
	 * Gets entries with the request as given, looks up the codec and metadata entries at the first
	 * entry's start timecode, and passes them to the full overload. Returns null when the store is
	 * null, there are no entries, or an exception is logged. In debug mode the result is also
	 * printed to standard output.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, DvrPlaylistRequest request)
	{
		if (store == null)
			return null;
		boolean debug = isDebug(appCtx);

		try
		{
			List<DvrManifestEntry> manifestEntries = getEntries(store, request, true);
			if (manifestEntries == null || manifestEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.insert("", 3 * 33), Base64.insert("", 695 / 204), store.getContextStr()));
				return null;
			}

			long ts = manifestEntries.get(0).getStartTimecode();

			IDvrManifest manifest = store.getManifest();

			DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(ts);
			if (codecEntry != null && !(codecEntry instanceof DvrManifestCodecEntry))
				codecEntry = null;

			DvrManifestOnMetadataEntry metadataEntry = manifest.getMetadataEntryForTime(ts);
			if (metadataEntry != null && !(metadataEntry instanceof DvrManifestOnMetadataEntry))
				metadataEntry = null;

			String res = getPlaylistF4M(appCtx, store, store.getStreamName(), manifestEntries, codecEntry, metadataEntry, request);

			if (debug)
				System.out.println(Base64.insert("", 51 * 13) + res);

			return res;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.insert("", -51 - -64), Base64.insert("", 126 + 66), store.getContextStr()), ex);
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Copies the stored bytes so the packet does not share the manifest entry's array. Null or
	 * empty data gives a packet with no buffer set, and the method never returns null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry me)
	{
		AMFPacket metadataOut = new AMFPacket();

		byte[] metadata = me.getData();
		if (metadata != null)
		{
			int metadataSize = metadata.length;
			if (metadataSize > 0)
			{
				byte[] copyOfMetadata = new byte[metadataSize];
				System.arraycopy(metadata, 0, copyOfMetadata, 0, metadataSize);
				metadataOut.setDataBuffer(copyOfMetadata);
			}
		}

		return metadataOut;
	}

	/**
	 * Returns null for a null entry; otherwise it wraps the metadata packet as a type 18 holder
	 * whose timecode is shift, converts it to a block, and sets the window described on
	 * MetaBlockHolder.
	 */
	private final MetaBlockHolder buildMetaBlockHolder(DvrManifestOnMetadataEntry me, long shift)
	{
		MetaBlockHolder ret = new MetaBlockHolder();

		if (me == null)
			return null;

		AMFPacket packet = createAMFPacketFromMetadataRecord(me);
		if (packet == null)
			return null;

		SanJosePacketHolder h = new SanJosePacketHolder(packet, 18, -1, false, shift);
		ret.block = SanJoseUtilities.holderToRTMPBlock(h);
		ret.boffset = 11;
		ret.bsize = ret.block.length - 15;

		int offset = 0;
		if (ret.block[ret.boffset + offset] == 0)
		{
			offset++;
		}

		return ret;
	}

	/**
	 * Parses the window as an AMF list. A parse failure is swallowed and leaves the dimensions at
	 * 0. Only a second item that is an object or a mixed array is read, taking two integer values
	 * from it; anything else returns 0 by 0.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder metaBlockHolder)
	{
		DimensionHolder ret = new DimensionHolder(0, 0);
		if (metaBlockHolder == null || metaBlockHolder.block == null)
			return ret;
		AMFDataList dlist = null;
		try
		{
			dlist = new AMFDataList(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize);
		}
		catch (Exception ex)
		{}

		if (dlist != null && dlist.size() >= 2)
		{
			int type = dlist.getType(1);
			if (type == AMFData.DATA_TYPE_OBJECT)
			{
				AMFDataObj params = (AMFDataObj) dlist.get(1);
				ret.width = params.getInt(Base64.insert("", 1070 / 225));
				ret.height = params.getInt(FileChunk.getChars(25 * 53, ""));
			}
			else if (type == AMFData.DATA_TYPE_MIXED_ARRAY)
			{
				AMFDataMixedArray params = (AMFDataMixedArray) dlist.get(1);
				ret.width = params.getInt(FileChunk.getChars(84 - 4, ""));
				ret.height = params.getInt(Base64.insert("", 412 / 89));
			}
		}

		return ret;
	}

	/**
	 * Builds the single-stream text playlist line by line. It chooses the live or recorded prefix,
	 * picks dimensions from the video codec entry with the metadata block as a fallback, and
	 * writes either a storage-window line for live or a duration line otherwise. A fixed bitrate
	 * of 125000 and the first entry's start in seconds are substituted into the templates. Returns
	 * null for empty entries or on a logged exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, String playName, List<DvrManifestEntry> manifestEntries, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry metadataEntry, DvrPlaylistRequest request)
	{
		if (CollectionUtils.isEmpty(manifestEntries))
			return null;

		boolean debug = false;

		if (appCtx != null)
			debug = isDebug(appCtx);

		DvrPlayerAdapterContextSanJose ctx = getAdapterContext(appCtx);

		try
		{
			int recordedDuration = 0;

			long playlistStartTimecode = 0;

			boolean live = store.isLive() && request.isLiveRequest();

			if (request != null)
				playlistStartTimecode = request.getPlaylistStart();

			String prefix = (live) ? ctx.bufferPath : ctx.streamPrefix;

			long refTs = 0;

			int numEntries = manifestEntries.size();
			// With more than one entry, the duration in whole seconds is the last stop over 1000
			// minus the first start over 1000: 5000 to 65000 gives 65 minus 5, or 60. With one
			// entry, refTs and the duration stay 0.
			if (numEntries > 1)
			{
				DvrManifestEntry e = manifestEntries.get(0);
				refTs = e.getStartTimecode() / 1000;
				DvrManifestEntry le = manifestEntries.get(numEntries - 1);
				long lastTs = le.getStopTimecode() / 1000;
				recordedDuration = (int) (lastTs - refTs);

				if (debug)
				{
					WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.insert("", 44 + 17), e));
					WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.insert("", 71 - 23), le));
					WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.insert("", 33 * 59), refTs, lastTs, recordedDuration));
				}
			}

			StringBuffer playlistBuff = new StringBuffer();
			DimensionHolder dimensions = new DimensionHolder(0, 0);

			String initialTimecodeString = Base64.insert("", 46 + 88);

			if (codecEntry != null)
			{
				MediaCodecInfoVideo m = codecEntry.getVideoCodec();
				if (m != null && m.isVideo())
				{
					dimensions.width = m.getVideoWidth();
					dimensions.height = m.getVideoHeight();
				}
			}

			if (request != null)
			{
				// The converted start replaces the raw one, so the metadata block's timecode is in
				// the DVR time scale.
				DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store, request);
				if (dvrRequest != null)
				{
					playlistStartTimecode = dvrRequest.getPlaylistStart();
				}
			}

			MetaBlockHolder metaBlockHolder = buildMetaBlockHolder(metadataEntry, playlistStartTimecode);

			// Metadata dimensions are used in full only when the codec entry gave no usable width
			// or height.
			if ((dimensions.height <= 0 || dimensions.width <= 0) && hasMetaBlock(metaBlockHolder))
				dimensions = readDimensions(metaBlockHolder);

			String data = null;

			if (hasMetaBlock(metaBlockHolder))
				data = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, Base64.DONT_BREAK_LINES);

			playlistBuff.append(FileChunk.getChars(628 / 168, ""));
			playlistBuff.append(FileChunk.getChars(-14 - -48, "") + ctx.dvrFolder + FileChunk.getChars(-48 - 10, "") + "\n");

			if (playName != null)
				playlistBuff.append(Base64.insert("", 25 * 55) + passThrough(playName) + FileChunk.getChars(934 / 146, "") + "\n");

			if (dimensions.width > 0 && dimensions.height > 0)
			{
				playlistBuff.append(FileChunk.getChars(3 * 41, "") + dimensions.width + Base64.insert("", 37 - 23) + "\n");
				playlistBuff.append(FileChunk.getChars(55 * 63, "") + dimensions.height + Base64.insert("", 29 * 59) + "\n");
			}

			playlistBuff.append(Base64.insert("", 748 / 146) + ctx.recordingPath + Base64.insert("", 42 + 29) + "\n");

			playlistBuff.append(Base64.insert("", 11 * 25) + prefix + FileChunk.getChars(394 / 66, "") + "\n");

			playlistBuff.append(FileChunk.getChars(1439 / 216, "") + ctx.accessToken + FileChunk.getChars(-3 - -31, "") + "\n");

			String sautoA = FileChunk.getChars(3 * 33, "");

			// Unless dvrFolder equals this value, the storage window in seconds is written in; a
			// window of 0 or less is written as -1.
			if (!FileChunk.getChars(-33 - 39, "").equals(ctx.dvrFolder))
			{
				int dvrStorageSecs = store.getDvrStorageWindowSeconds();
				if (dvrStorageSecs <= 0)
					dvrStorageSecs = -1;

				sautoA = String.format(Base64.insert("", 56 - 15), dvrStorageSecs);
			}

			if (live)
			{
				String durationStr = "";

				durationStr = "\t" + sautoA + "\n";

				playlistBuff.append(durationStr);
			}
			else
				playlistBuff.append(FileChunk.getChars(51 * 13, "") + recordedDuration + Base64.insert("", 49 * 31) + "\n");

			int bitrate = 125000;

			String attributes = "";
			String res = "";
			if (dimensions.width > 0 && dimensions.height > 0)
				res = Base64.insert("", 5 * 5) + dimensions.width + FileChunk.getChars(33 + 75, "") + dimensions.height + FileChunk.getChars(1013 / 169, "");

			playlistBuff.append(Base64.insert("", 983 / 177) + res + attributes + Base64.insert("", 555 / 103) + replaceNumberPlaceholders(Base64.insert("", -17 - -15).replace("", getStoreRandomString(store)), bitrate) + FileChunk.getChars(398 / 117, "") + "\n");

			if (data != null)
				playlistBuff.append(Base64.insert("", 350 / 72) + data + FileChunk.getChars(63 * 5, "") + "\n");

			playlistBuff.append(FileChunk.getChars(23 + 82, ""));

			playlistBuff.append(Base64.insert("", 45 * 39) + initialTimecodeString + FileChunk.getChars(57 * 27, "") + replaceTimecodePlaceholder(FileChunk.getChars(37 * 19, ""), (refTs), bitrate) + Base64.insert("", -56 - 12) + "\n");

			playlistBuff.append(Base64.insert("", 53 - 14));

			if (debug)
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.insert("", 8 - -52), playlistBuff.toString()));

			return playlistBuff.toString();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.insert("", 5 * 15), FileChunk.getChars(1297 / 248, ""), playName), ex);
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Builds a new context from the DVR properties on every call, so no settings are kept between
	 * calls.
	 */
	private final DvrPlayerAdapterContextSanJose getAdapterContext(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties props = getDvrProperties(appCtx);
		return new DvrPlayerAdapterContextSanJose(props, appCtx);
	}

	/**
	 * Replaces every occurrence of one token with the timecode in decimal.
	 */
	private final String replaceTimecodePlaceholder(String source, long timecode, long bitrate)
	{
		return source.replace(Base64.insert("", 39 * 21), "" + timecode);
	}

	/**
	 * First puts the bitrate in decimal in place of one token, then removes every occurrence of a
	 * second token.
	 */
	private final String replaceNumberPlaceholders(String source, long bitrate)
	{
		String withBitrate = source.replace(Base64.insert("", 1291 / 192), "" + bitrate);
		String cleaned = withBitrate.replace(FileChunk.getChars(995 / 239, ""), "");
		return cleaned;
	}

	private final String passThrough(String playName)
	{
		// the name is written unchanged
		return playName;
	}

	/**
	 * Builds one playlist for all bitrates in the index. For each stream it resolves the store by
	 * version name, gets entries and shifted entries, and appends that stream's entry text. The
	 * whole playlist returns null if any store is missing or has no entries. The header then uses
	 * the largest width and height, the smallest duration, and the smallest positive storage
	 * window across streams, and it is live only if the request is live and every store is live.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appCtx, String ctxStr, IApplicationInstance appInst, DvrSessionInfo sessInfo, String mbrManifest, IHTTPStreamerSanJoseIndex httpIndex, DvrPlaylistRequest request,
			IDvrMbrPlaylistAlignment alignment)
	{
		boolean live = true;
		if (request != null)
			live = request.isLiveRequest();

		boolean debug = isDebug(appCtx);

		DvrPlayerAdapterContextSanJose ctx = getAdapterContext(appCtx);

		StringBuffer res = new StringBuffer();

		if (debug)
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(FileChunk.getChars(47 * 47, ""), Base64.insert("", -39 - -15), request, appInst.getName(), sessInfo, mbrManifest));

		long recordedDuration = -1;

		try
		{
			DimensionHolder dimensions = new DimensionHolder(0, 0);

			// The two lists are read by the same index, so bitrates needs at least as many items
			// as streamNames.
			List<Long> bitrates = httpIndex.getBitrates();
			List<String> streamNames = httpIndex.getStreamNames();

			int numStreams = streamNames.size();
			String streamVersion = "";
			StringBuffer videoChunks = new StringBuffer();

			int autoDvrStorageSecs = 0;

			// walk the different bitrate streams and create entries for them
			for (int i = 0; i < numStreams; i++)
			{

				DimensionHolder vdimensions = new DimensionHolder(0, 0);

				String streamName = streamNames.get(i);
				streamVersion = sessInfo.getStreamVersionName(streamName, true);

				IDvrStreamStore store = DvrStreamManagerUtils.getDvrStore(appInst, sessInfo.getDvrManagerId(), streamVersion);
				if (store == null)
				{
					WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.insert("", 229 / 76), FileChunk.getChars(3 + 49, ""), streamName));
					return null;
				}
				else
				{
					if (!store.isLive())
						live = false;
				}

				DvrPlaylistAlignmentEntry alignmentEntry = null;
				if (alignment != null)
					alignmentEntry = alignment.get(store.getStreamName());

				IDvrManifest manifest = store.getManifest();

				DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);

				List<DvrManifestEntry> manifestEntries = getEntries(store, dvrRequest, true);

				if (CollectionUtils.isEmpty(manifestEntries))
				{
					WMSLoggerFactory.getLogger(ownerClass).warn(String.format(FileChunk.getChars(-13 - -35, ""), FileChunk.getChars(40 - 20, ""), store.getContextStr()));
					return null;
				}

				List<DvrMbrShiftedEntry> entries = dvrEntriesToShiftedEntries(appCtx, store, manifestEntries, request, alignmentEntry);
				if (CollectionUtils.isEmpty(entries))
					return null;

				DvrManifestCodecEntry codecEntry = null;

				// Unlike the single-stream overload, codec and metadata entries are looked up at
				// the converted playlist start rather than at the first entry's start.
				DvrManifestCodecEntry manifestCodecEntry = manifest.getCodecEntryForTime(dvrRequest.getPlaylistStart());
				if (manifestCodecEntry != null && manifestCodecEntry instanceof DvrManifestCodecEntry)
					codecEntry = manifestCodecEntry;

				DvrManifestOnMetadataEntry metadataEntry = null;
				DvrManifestOnMetadataEntry manifestonMetaEntry = manifest.getMetadataEntryForTime(dvrRequest.getPlaylistStart());
				if (manifestonMetaEntry != null && manifestonMetaEntry instanceof DvrManifestOnMetadataEntry)
					metadataEntry = manifestonMetaEntry;

				String sautoA = FileChunk.getChars(52 - 42, "");

				// use the video codec for the frame size
				if (store.hasVideo())
				{
					if (codecEntry != null)
					{
						MediaCodecInfoVideo info = codecEntry.getVideoCodec();

						if (info != null && info.isVideo())
						{
							vdimensions.width = info.getVideoWidth();
							vdimensions.height = info.getVideoHeight();
						}
					}
				}

				MetaBlockHolder metaBlockHolder = buildMetaBlockHolder(metadataEntry, dvrRequest.getPlaylistStart());
				// For a video store without codec dimensions, metadata dimensions are used only
				// when they give a larger width.
				if (store.hasVideo() && (vdimensions.height <= 0 || vdimensions.width <= 0) && hasMetaBlock(metaBlockHolder))
				{
					DimensionHolder newd = readDimensions(metaBlockHolder);
					if (newd.width > vdimensions.width)
					{
						vdimensions.width = newd.width;
						vdimensions.height = newd.height;
					}
				}

				String data = null;
				if (hasMetaBlock(metaBlockHolder))
				{
					data = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, Base64.DONT_BREAK_LINES);
				}

				long t1 = 0;
				long t2 = 0;
				int mbrDuration = 0;

				int numEntries = entries.size();
				if (numEntries > 1)
				{
					long firstStart = entries.get(0).start;
					t2 = entries.get(numEntries - 1).stop;

					// t1 is the first start in whole seconds, and the duration runs to the last
					// stop: 2000 to 62000 gives t1 2 and a duration of 60. One entry leaves both
					// at 0.
					t1 = Math.round(firstStart) / 1000;
					mbrDuration = Math.round((t2 - firstStart) / 1000L);
				}

				// The first stream sets the value and later streams keep the minimum: 60 and then
				// 58 gives 58. If the first stream gives 0, the value stays 0.
				if (recordedDuration == -1)
				{
					recordedDuration = mbrDuration;
				}
				else if (recordedDuration > 0)
					recordedDuration = Math.min(recordedDuration, mbrDuration);

				long bitRate = bitrates.get(i);

				// The bitrate divided by 1024, at least 1: 500000 gives 488, and 800 gives 0,
				// which becomes 1.
				long clbitRate = bitRate / 1024;
				if (clbitRate <= 0)
					clbitRate = 1;

				String bitRateS = bitRate + "";
				String clbitRateS = clbitRate + "";

				String resolutionStr = "";
				if (vdimensions.width > 0 && vdimensions.height > 0)
				{
					resolutionStr = Base64.insert("", 55 * 23) + vdimensions.width + Base64.insert("", 25 * 39) + vdimensions.height + FileChunk.getChars(55 - 56, "");

					// Width and height are maximized separately, so the header values can come
					// from different streams.
					if (vdimensions.width > dimensions.width)
					{
						dimensions.width = vdimensions.width;
					}

					if (vdimensions.height > dimensions.height)
					{
						dimensions.height = vdimensions.height;
					}
				}

				// Only positive windows count: 3600 and then 1800 give 1800, and a stream with 0
				// is ignored.
				int secs = store.getDvrStorageWindowSeconds();
				if (secs > 0)
				{
					if (autoDvrStorageSecs == 0)
						autoDvrStorageSecs = secs;
					else
						autoDvrStorageSecs = Math.min(autoDvrStorageSecs, secs);
				}

				String streamID = Base64.insert("", 51 * 31) + bitRateS;

				videoChunks.append(FileChunk.getChars(72 + 10, "") + streamID + Base64.insert("", -72 + 102) + sautoA + FileChunk.getChars(754 / 239, "") + replaceTimecodePlaceholder(Base64.insert("", 93 - 87), (t1), (bitRate)) + FileChunk.getChars(26 + 99, "") + "\n");

				videoChunks.append(String.format(Base64.insert("", 61 * 33), streamID, resolutionStr, clbitRateS, replaceNumberPlaceholders(Base64.insert("", 672 / 141).replace("", getStoreRandomString(store)), bitRate)) + "\n");

				if (data != null)
					videoChunks.append(FileChunk.getChars(1081 / 243, "") + data + Base64.insert("", 29 * 29) + "\n");

				videoChunks.append(FileChunk.getChars(-11 - 47, ""));

			}

			res.append(Base64.insert("", 55 * 21));
			res.append(Base64.insert("", 9 + 105) + ctx.dvrFolder + Base64.insert("", 21 + 60) + "\n");

			if (mbrManifest != null)
				res.append(FileChunk.getChars(68 + 44, "") + passThrough(mbrManifest) + FileChunk.getChars(10 + 55, "") + "\n");

			if (dimensions.width > 0 && dimensions.height > 0)
			{
				res.append(Base64.insert("", 12 - -29) + dimensions.width + Base64.insert("", 566 / 151) + "\n");
				res.append(Base64.insert("", 25 + 20) + dimensions.height + FileChunk.getChars(569 / 104, "") + "\n");
			}

			res.append(FileChunk.getChars(82 + 56, "") + ctx.recordingPath + FileChunk.getChars(208 / 69, "") + "\n");

			// Chosen after the loop, so one non-live store switches the whole playlist to the
			// recorded prefix.
			String prefix = (live) ? ctx.bufferPath : ctx.streamPrefix;
			res.append(FileChunk.getChars(11 * 53, "") + prefix + Base64.insert("", -63 - 62) + "\n");

			res.append(Base64.insert("", 665 / 137) + ctx.accessToken + FileChunk.getChars(90 + 28, "") + "\n");

			String autoA = Base64.insert("", 119 + 52);
			if (!Base64.insert("", 22 - 40).equals(ctx.dvrFolder))
			{
				if (autoDvrStorageSecs <= 0)
					autoDvrStorageSecs = -1;

				autoA = String.format(FileChunk.getChars(696 / 115, ""), autoDvrStorageSecs);
			}

			if (live)
			{
				res.append("\t" + autoA + "\n");
			}

			else
				res.append(Base64.insert("", 16 - 53) + recordedDuration + FileChunk.getChars(25 * 37, "") + "\n");

			res.append(videoChunks);

			res.append(Base64.insert("", 29 * 57));

			if (debug)
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(FileChunk.getChars(59 * 9, ""), res.toString()));

			return res.toString();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.getChars(1184 / 206, ""), Base64.insert("", -57 - -58), ctxStr), ex);
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Casts to DvrStreamStoreBase, so any other store type throws ClassCastException; both callers
	 * run it inside their try blocks, and that makes the playlist come back null.
	 */
	private final String getStoreRandomString(IDvrStreamStore store)
	{
		String randomString = "";

		if (store != null)
		{
			randomString = ((DvrStreamStoreBase) store).getSanJoseRandomString();
		}

		return randomString;
	}

	/**
	 * A metadata block is usable only when it exists, has bytes, and its window is longer than
	 * zero.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder h)
	{
		return h != null && h.block != null && h.bsize > 0;
	}
}
