/*
 * Plays a playlist of media files onto one client stream, a batch of packets per call to play().
 * Each pass opens or reuses a media reader for the current node and applies any posted stream
 * switch. It then either starts the node (fresh play, seek or unpause) by writing a fill buffer,
 * or writes a paced batch up to a computed maximum timecode. When the reader hits the end it moves
 * to the next node. Other threads' seek, pause, reset, start and shutdown calls change a shared
 * PlaylistCursor under the stream's monitor, and play() acts on them on its next pass. A linked
 * list of PlaylistTracker records, attached to the client's write trackers, lets later passes
 * estimate client lag and pick video and audio filtering.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{
	/**
	 * Values stored as the cursor's seek type and dispatched at the start of play(): NONE starts a
	 * node fresh, SEEK follows seek(), UNPAUSE follows a resume through pause().
	 */
	public static final int SEEKTYPE_NONE 		= 0;
	public static final int SEEKTYPE_SEEK 		= 1;
	public static final int SEEKTYPE_UNPAUSE 	= 2;
	
	private Playlist playlist = null;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * Index of the node being played; finishNode advances it and clamps it back to the last index
	 * once the playlist has ended, so playlist.get(nodeIndex) stays in range.
	 */
	private int nodeIndex = 0;
	/**
	 * Set when the last node finishes or a zero-length play completes; while true the paced
	 * writing branch of play() is skipped and finishNode does nothing.
	 */
	private boolean playlistEnded = false;
	/**
	 * Scratch buffer handed to StreamUtils.directOutput; ensureBufferCapacity only grows it, to at
	 * least the current chunk size.
	 */
	private byte[] outputBuffer = null;
	/**
	 * Reused header for direct packet writes: slot 0 holds the packet type, slot 1 the payload
	 * length and slot 2 the timecode cut to its low 32 bits.
	 */
	private int[] packetHeader = null;
	/**
	 * Guards bufferTime and the read-then-record of the cursor's last sent buffer time, which are
	 * updated from other threads through setBufferTime.
	 */
	private Object bufferTimeLock = null;
	private int bufferTime = 0;
	/**
	 * Cleared only by shutdown; play, length, size and updateLoggingValues return early once it is
	 * false.
	 */
	private boolean running = true;

	/**
	 * Refreshed by startPlay from the player's throttled flag; when false, paced writes always
	 * look ahead exactly currentBaseTime instead of following wall-clock pacing.
	 */
	private boolean dynamicBuffering = true;
	
	/**
	 * True once a play-start, seek or unpause notice has gone out for the current node, so that
	 * exactly one play-stop is sent later by finishNode, the zero-length path or the next node's
	 * start.
	 */
	private boolean playStopPending = false;
	
	/**
	 * Lag thresholds in milliseconds of estimated send delay: above Min, Mid and High the video
	 * filter drops to 3, 1 and 0, and above audioThreshold audio is dropped. Filtering is held off
	 * until minSeqCount batches have gone out, and seqCountBypass keeps it off entirely.
	 */
	private boolean seqCountBypass = false;
	private int filterThresholdMin = 1000;
	private int filterThresholdMid = 2000;
	private int filterThresholdHigh = 3000;
	private int audioThreshold = 3000;
	private int minSeqCount = 2;
	/**
	 * Configured look-ahead values; currentBufferTime, currentBaseTime and currentMinTime copy
	 * them at each node start.
	 */
	private int defaultBufferTime = 2000;
	private int baseBufferTime = 2000;
	private int minBufferTime = 1000;
	
	
	/**
	 * Working look-ahead values for the current play, reset at each start and replaced by 1000,
	 * 1000 and 500 when the client has set no buffer time.
	 */
	private int currentBufferTime = 0;
	private int currentBaseTime = 0;
	private int currentMinTime = 0;
	
	/**
	 * Upper limit applied both to the fill-buffer maximum timecode and to the look-ahead of each
	 * paced batch.
	 */
	private int maxTimecode = 8000;

	/**
	 * Source of increasing tracker ids, so an older tracker always has a smaller id than a newer
	 * one; the list walks depend on this ordering.
	 */
	private long trackerCounter = 0;
	/**
	 * Id of the seek-marker tracker created when the current play, seek or unpause started; -1
	 * after a reload.
	 */
	private long lastTrackerId = -1;
	/**
	 * Newest tracker; the list runs from newest to oldest through next and is trimmed once the
	 * client has drained older entries.
	 */
	private PlaylistTracker trackerHead = null;
	
	/**
	 * Video filter applied on the last paced pass; 7 is the unfiltered level and lower values
	 * filter more.
	 */
	private int currentVideoFilter = 7;
	
	private long unusedTimestamp = 0;

	/**
	 * When above zero, seekInternal refuses a seek or unpause while more than this many
	 * seek-marker trackers are still undrained by the client.
	 */
	private int maxConcurrentPlays = 4;
	
	/**
	 * Holds the latest requested switch; switchName may set it from any thread, and play() takes
	 * and clears it atomically, so only the most recent unconsumed request is applied.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

	/**
	 * Decided once, on the first pass of play(), from burstAllowed and the client's capability;
	 * when true, each batch is wrapped in the stream's burst start and end bytes.
	 */
	private boolean burstActive = false;
	private boolean burstAllowed = true;
	
	private boolean firstPlay = true;
	
	/**
	 * Parameters of a requested switch to another stream; play() uses only name and streamExt from
	 * it.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String query = null;
		String streamExt = null;
		String source = null;
		
		double playStart = 0;
		double playLen = 0;
		int playReset = 0;
		
		public PlaylistSwitch(String name, String query, String streamExt, String source, double playStart, double playLen, int playReset)
		{
			this.name = name;
			this.query = query;
			this.streamExt = streamExt;
			this.source = source;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}
		
		@Override
		public String toString()
		{
			return FileChunk.getChars(580/179, "") + name + FileChunk.getChars(21*19, "");
		}
	}
	
	/**
	 * Record of one batch written by play(): byte total, first and last timecode written, and the
	 * buffer time in force. seekMarker is true for the batch that began a play, seek or unpause.
	 */
	class PlaylistTracker
	{
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		long trackerId = 0;
		boolean seekMarker = false;
		int sendBufferTime = 0;

		PlaylistTracker next = null;
		
		public PlaylistTracker()
		{
			// Ids come from the enclosing player's counter, so ids are unique per player and rise
			// with creation order.
			trackerId = ++trackerCounter;
		}
	}

	/**
	 * Stores the playlist and stream, sets up initial playback state, then loads tuning values
	 * from the stream's properties. Any property that is missing keeps the field's default.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		this.packetHeader = new int[5];
		this.bufferTimeLock = new Object();

		// The stream object is the monitor every state-changing method of this class synchronizes
		// on.
		synchronized(this.stream)
		{
			nodeIndex = 0;	
			playlistEnded = false;
			cursor.setFirstStream(true);
		}
		
		// Logger is kept only when debug is enabled, so the later null tests stand in for repeated
		// isDebugEnabled checks.
		WMSLogger logger = null;
		if(WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
		{
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		}

		if (this.stream != null)
		{
			WMSProperties props = this.stream.getProperties();
			String seekTarget = props.getPropertyStr(Base64.insert("",17-10), null);
			String videoSeekTarget = props.getPropertyStr(Base64.insert("",35 - -44), null);

			seqCountBypass = props.getPropertyBoolean(Base64.insert("", 23*35), seqCountBypass);
			filterThresholdMin = props.getPropertyInt(Base64.insert("", 10 - 17), filterThresholdMin);
			filterThresholdMid = props.getPropertyInt(Base64.insert("", 45+82), filterThresholdMid);
			filterThresholdHigh = props.getPropertyInt(FileChunk.getChars(-44 - -4, ""), filterThresholdHigh);
			// audioThreshold first takes the configured high filter threshold, so it follows that
			// value unless its own property overrides it.
			audioThreshold = filterThresholdHigh;
			audioThreshold = props.getPropertyInt(Base64.insert("", 40-20), audioThreshold);
			minSeqCount = props.getPropertyInt(Base64.insert("", 61*47), minSeqCount);
			maxConcurrentPlays = props.getPropertyInt(FileChunk.getChars(71+45, ""), maxConcurrentPlays);
			defaultBufferTime = props.getPropertyInt(Base64.insert("", 889/147), defaultBufferTime);
			baseBufferTime = props.getPropertyInt(Base64.insert("", 29+90), baseBufferTime);
			minBufferTime = props.getPropertyInt(FileChunk.getChars(622/98, ""), minBufferTime);
			maxTimecode = props.getPropertyInt(FileChunk.getChars(5*33, ""), maxTimecode);
			burstAllowed = props.getPropertyBoolean(FileChunk.getChars(-50 - -44, ""), burstAllowed);
			
			// Start values match the configured ones until the first node start resets them again.
			currentBufferTime = defaultBufferTime;
			currentBaseTime = baseBufferTime;
			currentMinTime = minBufferTime;
			
			if(logger!=null)
			{
				logger.debug(FileChunk.getChars(40-24,"")+seqCountBypass);
				logger.debug(FileChunk.getChars(1283/235,"")+filterThresholdMin);
				logger.debug(Base64.insert("",1048/185)+filterThresholdMid);
				logger.debug(Base64.insert("",64+8)+filterThresholdHigh);
				logger.debug(Base64.insert("",25+92)+audioThreshold);
				logger.debug(FileChunk.getChars(757/201,"")+minSeqCount);
				logger.debug(Base64.insert("",61 - -19)+maxConcurrentPlays);
				logger.debug(Base64.insert("", 893/140)+defaultBufferTime);
				logger.debug(FileChunk.getChars(3*7,"")+baseBufferTime);
				logger.debug(FileChunk.getChars(59*3,"")+minBufferTime);
				logger.debug(FileChunk.getChars(74+34,"")+maxTimecode);
			}
			
			// The seek-target property selects a pair of cursor settings (seek target and video
			// seek target); an unrecognised value is logged as an error and leaves the cursor's
			// defaults.
			if (seekTarget != null)
			{
				if (seekTarget.trim().equalsIgnoreCase(FileChunk.getChars(23*45, "")))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekTarget.trim().equalsIgnoreCase(Base64.insert("",-36-42)))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekTarget.trim().equalsIgnoreCase(Base64.insert("", 42-36)))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.insert("",185/36)+ seekTarget);
				}
				
				if(logger!=null)
					logger.debug(Base64.insert("",579/168)+seekTarget);
				
			}

			// Evaluated after the pair above, so a separate video seek target property overrides
			// the video part of that pair.
			if (videoSeekTarget != null)
			{
				if (videoSeekTarget.equalsIgnoreCase(FileChunk.getChars(123-7, "")))
				{
					cursor.setSeekVideoTarget(3);
				}
				else if (videoSeekTarget.equalsIgnoreCase(FileChunk.getChars(1448/208, "")))
				{
					cursor.setSeekVideoTarget(1);
				}
				else if (videoSeekTarget.equalsIgnoreCase(Base64.insert("", 15*53)))
				{
					cursor.setSeekVideoTarget(2);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.insert("",15*23)+ videoSeekTarget);
				}

				if(logger!=null)
					logger.debug(Base64.insert("",43*3)+videoSeekTarget);
			}
			
		}
	}

	/**
	 * True only when the stream has a client and that client's version test, given an empty array,
	 * returns zero or more.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		boolean burstCapable = false;
		
		IClient client = stream.getClient();
		if (client != null)
		{
			int i = client.testFlashVersion(new int[] {}); 
			if ( i >= 0)
			{
				burstCapable = true;
			}
		}
		
		return burstCapable;
	}
	
	/**
	 * Writes the stream's burst-start bytes only while bursting is active; a write failure is
	 * swallowed so the packet write that follows still runs.
	 */
	protected void sendBurstStart( OutputStream outputStream, IMediaStream stream )
	{
		if (burstActive)
		{
			byte[] txBytes = stream.getBurstStartStop(true);
			try
			{ 
				outputStream.write(txBytes);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Counterpart of sendBurstStart, writing the burst-end bytes under the same condition and with
	 * the same error handling.
	 */
	protected void sendBurstEnd( OutputStream outputStream, IMediaStream stream)
	{
		if (burstActive)
		{
			byte[] txBytes = stream.getBurstStartStop(false);
			try
			{ 
				outputStream.write(txBytes);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Posts the switch for play() to apply on its next pass, replacing any earlier request that
	 * has not yet been taken.
	 */
	public void switchName(String name, String query, String streamExt, String source, double playStart, double playLen, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name, query, streamExt, source, playStart, playLen, playReset));
	}
	
	/**
	 * Publishes the node as a global log value around a log call; callers remove it again with
	 * removeNodeLogValue straight after.
	 */
	private void putNodeLogValue(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("",3 - -26), node);
	}

	/**
	 * Prefers a node currently published as a global log value and falls back to the playlist node
	 * at nodeIndex.
	 */
	private PlaylistNode getCurrentNode()
	{
		PlaylistNode node = null;
		node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(17*55, ""));
		if (node == null)
			node = playlist.get(nodeIndex);
		return node;
	}
	
	private void removeNodeLogValue()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -50 - -57));
	}

	/**
	 * Replaces the buffer only when it is missing or shorter than requested; the old contents are
	 * not carried over, which is fine because each write fills it fresh.
	 */
	private final void ensureBufferCapacity(int bufferCapacity) 
	{
		boolean outputBufferInit = false;

		if (outputBuffer == null)
			outputBufferInit = true;
		else if (outputBuffer.length < bufferCapacity)
			outputBufferInit = true;
		
		if( outputBufferInit )	
			outputBuffer = new byte[bufferCapacity];
	}
	
	
	/**
	 * Interrupts the cursor and clears running under the stream monitor, so a concurrent play()
	 * bails out at its next check, then closes and drops the reader.
	 */
	public void shutdown()
	{
		synchronized (this.stream)
		{
			cursor.setInterruptPlay();
			running = false;

			if (reader != null)
			{
				reader.close();
			}
			reader = null;
		}
	}

	/**
	 * With reload, rewinds to the first node, closes the reader, requests a play-reset notice and
	 * clears the tracker list and filter so lag estimates start fresh. Either way the ended flag
	 * is cleared so play() resumes.
	 */
	public void reset(boolean reloadPlaylist)
	{
		synchronized (this.stream)
		{
			if (reloadPlaylist)
			{
				nodeIndex = 0;
				if (reader != null)
				{
					reader.close();
				}
				reader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				lastTrackerId = -1;
				trackerHead = null;
				currentVideoFilter = 7;
			}
			playlistEnded = false;
		}
	}
	
	/**
	 * Asks the next play() pass to start the node and write a fill buffer.
	 */
	public void playStart()
	{
		synchronized (this.stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}
	
	/**
	 * Writes a data message announcing metadata, then each metadata buffer from the reader as a
	 * type 18 packet at the given timecode. Each buffer adds its bytes to playbackStats[4] and one
	 * to playbackStats[5]. Returns 0 when there is no reader or it has no metadata.
	 */
	public int sendMetadata(OutputStream outputStream, long[] playbackStats, AMFObj respAMFDataObj, long timeCode)
	{
		int totalBytes = 0;

		if (reader == null) return 0;
		
		List<ByteBuffer> metaDataList = reader.getMetadata();
		if (metaDataList != null)
		{
			int chunkSize = this.cursor.getWriteControl().getChunkSize();
			ensureBufferCapacity(chunkSize); 

			byte[] buffer = null;
			byte[] metaData = null;
			ResponseFunction function = new ResponseFunction(this.stream.getClient(), this.stream.getRespAMFDataObj());
			function.createSeekMessage(FileChunk.getChars(35*41, ""));
			function.setSrc(stream.getSrc());
			function.setType(18);
			function.setTimecode(timeCode);
			AMFDataObj params = new AMFDataObj();
			params.put(Base64.insert("",27*41), new AMFDataItem(Base64.insert("", -22 - -33))); 
			function.addBody(params);
			totalBytes += function.write(outputStream, true, chunkSize);
			
			Iterator<ByteBuffer> i = metaDataList.iterator();
			while(i.hasNext())
			{
				ByteBuffer byteBuffer = i.next();
				
				metaData = byteBuffer.array();
				
				// The whole backing array of each buffer becomes the payload, so slot 1 carries
				// its full length.
				packetHeader[0] = 18;
				packetHeader[1] = metaData.length;
				// Only the low 32 bits of the timecode are kept; for example 4294967297 becomes 1.
				packetHeader[2] = (int)(timeCode & 0xffffffffL);

				int bytesWritten = StreamUtils.directOutput(metaData, packetHeader, true, this.stream.getSrc(), outputStream, respAMFDataObj, outputBuffer, chunkSize);
				
				totalBytes += bytesWritten;
				playbackStats[4] += bytesWritten;
				playbackStats[5]++;
			}
		}
		
		return totalBytes;
	}

	private int finishNode(OutputStream outputStream, PlaylistNode node)
	{
		return finishNode(outputStream, node, true);
	}

	/**
	 * Ends the current node unless the playlist has already ended. With mapping it logs the stop,
	 * advances nodeIndex and either closes out the playlist or prepares the cursor for the next
	 * node; without mapping it only sends a pending stop and resets the cursor.
	 */
	private int finishNode(OutputStream outputStream, PlaylistNode node, boolean doMapping)
	{
		String srcName = node.getName();
		long totalBytes = 0;
		if (!playlistEnded)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if(!logger.isDebugEnabled())
			{
				logger = null;
			}
			
			if (doMapping)
			{
				// The stop log event is emitted once per start, because the flag is cleared here
				// and set again only when a play or unpause is logged.
				if(this.stream.isSendPlayStopLogEvent())
				{
					putNodeLogValue(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("",27*63), "", 200, srcName);
					removeNodeLogValue();
					stream.notifyActionStop();
					stream.setSendPlayStopLogEvent(false);
				}

				int chunkSize = cursor.getWriteControl().getChunkSize();
				ensureBufferCapacity(chunkSize); 
				
				nodeIndex++;
				if (nodeIndex >= playlist.size())
				{
					// Playlist-wide end time: the node-local last timecode plus this node's
					// offset; for example lastTC 5000 with offset 12000 gives 17000.
					long endOffset = this.cursor.getLastTC() + cursor.getStartTCOffset();

					// Copied and cleared before use so a stop is sent at most once for this start.
					boolean playStopPending = this.playStopPending;
					this.playStopPending = false;
					
					if(logger!=null)
					{
						logger.debug(Base64.insert("",59*31)+this.cursor.getLastTC()+Base64.insert("",531/123)+endOffset);
					}

					// An empty audio packet stamped with the end time closes the node's audio
					// before any status or stop message.
					packetHeader[0] = 8;
					packetHeader[1] = 0;
					packetHeader[2] = (int) (endOffset & 0xffffffffL);
					
					totalBytes += StreamUtils.directOutput((byte[])null, packetHeader, true, this.stream.getSrc(), outputStream, this.stream.getRespAMFAudioObj(), outputBuffer, chunkSize);
					
					if(playStopPending)
					{
						totalBytes += stream.sendPlayStatus(outputStream, endOffset, 2, 0, 0);
						
						if(logger!=null)
							logger.debug(FileChunk.getChars(-2-8, "")+this.cursor.getLastTC()+Base64.insert("",34+32)+endOffset);
						
						totalBytes += stream.sendPlayStop(outputStream, endOffset, srcName);
					}

					// Clamps the index back to the last node so later get(nodeIndex) calls stay in
					// range after the end.
					nodeIndex = playlist.size() - 1;
					playlistEnded = true;
				}
				else
				{
					long endOffset = this.cursor.getLastTC() + cursor.getStartTCOffset();
					// Cleared without a stop message; moving to the next node is reported only
					// through the status message below.
					playStopPending = false;
					
					if(logger!=null)
					{
						logger.debug(Base64.insert("",1355/229)+this.cursor.getLastTC()+FileChunk.getChars(121-38,"")+endOffset);
					}

					// send an empty audio packet at the end of the item
					packetHeader[0] = 8;
					packetHeader[1] = 0;
					packetHeader[2] = (int) (endOffset & 0xffffffffL);
					
					totalBytes += StreamUtils.directOutput((byte[])null, packetHeader, true, this.stream.getSrc(), outputStream, this.stream.getRespAMFAudioObj(), outputBuffer, chunkSize);
					
					totalBytes += stream.sendPlayStatus(outputStream, endOffset, 1, 0, 0);
					
					// Closing and dropping the reader makes the next play() pass create and open
					// one for the new nodeIndex.
					if (reader != null)
					{
						reader.close();
					}
					reader = null;

					// Requests a fresh start with absolute timecodes so the next node's first
					// packets carry full timestamps.
					cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);					
				}
			}
			else
			{
				long endOffset = this.cursor.getLastTC() + cursor.getStartTCOffset();

				boolean playStopPending = this.playStopPending;
				this.playStopPending = false;
				if(playStopPending)
				{
					if(logger!=null)
						logger.debug(Base64.insert("",43 - -14)+this.cursor.getLastTC()+FileChunk.getChars(48-19,"")+endOffset);
					
					totalBytes += stream.sendPlayStop(outputStream, endOffset, srcName);
				}
				
				cursor.reset();
			}
		}

		return (int)totalBytes;
	}

	private IMediaReader createReader(PlaylistNode node)
	{
		return createReader(node, false);
	}

	/**
	 * Picks a reader from the factory by lower-cased extension and returns null when none matches,
	 * which every caller checks. It is initialised with the storage path and node name, and opened
	 * only when asked.
	 */
	private IMediaReader createReader(PlaylistNode node, boolean open)
	{
		String streamExt = node.getStreamExt();
		streamExt = streamExt.toLowerCase();
		
		IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (reader != null)
		{
			IApplicationInstance application = stream.getStreams().getAppInstance();
			String root = application.getStreamStoragePath();
			
			reader.init(application, stream, node.getStreamExt(), root, node.getName());
			
			if (open)
			{
				reader.open(root, node.getName());
			}
		}
		
		return reader;
	}

	/**
	 * Works out and caches the node's start and stop timecodes, opening a short-lived reader only
	 * for values not yet valid. It returns stop minus start, never below zero. For example,
	 * playStart 2000 and playLen 5000 ask for a stop at 7000. If the seeks snap start to 1960 and
	 * stop to 6960, the result is 5000.
	 */
	private long computeNodeDuration(PlaylistNode node)
	{
		long retValue = 0;
		IMediaReader mr = null; 
		
		if (!node.isStartTCValid())
		{
			long newStartTC = 0;
			// Without a positive playStart the start stays 0 and no reader is opened for it.
			if (node.getPlayStart() > 0)
			{
				newStartTC = Math.round(node.getPlayStart());
				if (mr == null) mr = createReader(node, true);
				PlaylistSeekResult psr = mr.seek(newStartTC, 1);
				if (psr != null)
					newStartTC = psr.getResultTimecode();
				if (mr != null) {mr.close();}
				mr = null;
			}
			node.setStartTC(newStartTC);
		}

		if (!node.isStopTCValid())
		{
			long newStopTC = 0;
			if (node.getPlayLen() > 0)
			{
				long newStartTC = 0;
				
				if (node.getPlayStart() > 0)
				{
					newStartTC = Math.round(node.getPlayStart());
				}
				// Stop is requested as playStart plus playLen, then moved by a mode 4 seek to a
				// position the reader can actually end on.
				newStopTC = newStartTC + Math.round(node.getPlayLen());

				if (mr == null) mr = createReader(node, true);
				PlaylistSeekResult psr = mr.seek(newStopTC, 4);
				if (psr != null)
					newStopTC = psr.getResultTimecode();
				if (mr != null) {mr.close();}
				mr = null;
			}
			else
			{
				// Without a play length the node runs to the media's end, so the reader's full
				// duration becomes the stop timecode.
				if (mr == null) mr = createReader(node, true);
				newStopTC = mr.getDuration();
				if (mr != null) {mr.close();}
				mr = null;
			}
			node.setStopTC(newStopTC);
		}

		
		retValue = node.getStopTC() - node.getStartTC();
		
		if (retValue < 0)
			retValue = 0; 
		
		return retValue;
	}
	
	/**
	 * Sums the durations of every node before testIndex and subtracts the node's own start
	 * timecode. Adding a node-local timecode to the result gives a playlist-wide one. With
	 * durations 10000 and 8000 and a start of 3000 for node 2, the offset is 15000, so local 3000
	 * maps to 18000.
	 */
	public long getNodeOffset(Playlist playlist, int testIndex)
	{
		long offset = 0;
		
		for (int i=0; i<testIndex; i++)
		{
			offset += computeNodeDuration(this.playlist.get(i));
		}
		
		offset -= (this.playlist.get(testIndex)).getStartTC();
		
		return offset;
	}

	/**
	 * Creates a tracker only when none exists yet, so the seekMarker flag is fixed by the first
	 * call in a pass; the later call with false reuses the start tracker unchanged.
	 */
	private final PlaylistTracker getOrCreateTracker( PlaylistTracker tracker, boolean seekMarker )
	{
		if(tracker==null)
		{
			tracker = new PlaylistTracker();
			tracker.seekMarker = seekMarker;
		}
		return tracker;
	}
	
	/**
	 * Counts seek-marker trackers that the client has not yet drained. It finds the id of the
	 * tracker attached to the client's last write tracker and walks from trackerHead.next back to
	 * that id. With no visible tracker the bound stays -1 and every older entry is counted. An
	 * exception is logged and the count reached so far is returned.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int res = 0;
		
		try
		{
			long firstVisibleTracker = -1;
			
			if (stream!=null)
			{
				String trackerKey = FileChunk.getChars(8-1, "") + stream.getSrc();
				Client client = (Client)stream.getClient();
				if(client!=null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if(writeListener!=null)
					{
						ClientResponseTracker lastTracker = writeListener.getLastTracker();
						if(lastTracker!=null)
						{
							PlaylistTracker tracker = (PlaylistTracker)lastTracker.getInfo(trackerKey);
							if(tracker!=null)
								firstVisibleTracker = tracker.trackerId;
						}
					}
				}
			}

			if (trackerHead!=null)
			{
				PlaylistTracker t = trackerHead.next;			
				while(t!=null)
				{
					if(t.trackerId<firstVisibleTracker)
						break;
						
					if(t.seekMarker)
						res++;
							
					t = t.next;
				}
			}
			
		}
		catch( Exception ex ){
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.insert("",30+63)+ex.toString());
		}

		return res;
	}
	
	/**
	 * One pass of playback: opens the node, applies a pending switch, handles a start or seek,
	 * then writes either the fill buffer or one paced batch. It records a tracker for what was
	 * written and returns the bytes written. The labelled block lets every early exit still reach
	 * leaveReader and tracker storage below.
	 */
	@SuppressWarnings("incomplete-switch")
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] playbackStats)
	{
		long totalBytes = 0;
		
		if (playlist == null)
		{
			return 0;
		}

		if (playlist.size() <= 0)
		{
			return 0;
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if(!logger.isDebugEnabled())
		{
			logger = null;
		}
		
		synchronized (this.stream)
		{
			// These checks run before enterReader, so returning here leaves no enterReader
			// unmatched; after it, exits only break out of playBlock.
			if (cursor.isBreakLoop())
			{
				return 0;
			}

			if (!running)
			{
				return 0;
			}

			cursor.enterReader();
		}
		
		
		Client client = (Client)stream.getClient();

		// The chunk size is refreshed from the client on every pass, so writes follow any change
		// the client made.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		
		boolean didPlay = false;

		// for diagnostics
		int _videoFiler = -1;
		long _threshold = -1;
		long _timecode = -1;
		long _maxSeqCount = -1;

		PlaylistTracker trackerToStore = null;
		PlaylistReaderWriteResults writeResults = null;
		
		ClientWriteListener writeListener = client.getWriteListener();

		// Trackers are stored on the client's write trackers under a key that includes the stream
		// source, keeping different streams on one client apart.
		String trackerKey = FileChunk.getChars(395/60, "") + stream.getSrc();

		PlaylistNode node = playlist.get(nodeIndex);
		playBlock:
		if (node != null)
		{
			if (reader == null)
			{
				reader = createReader(node);
			}

			if (reader != null)    
			{
				// Opening happens under the monitor so it cannot race shutdown or a seek. If the
				// file cannot be opened, a not-found notice is sent once per node and finishNode
				// moves on to the next node.
				if (!reader.isOpen())
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop())
						{
							// special break case
							break playBlock;
						}
						
						// if service stopping, book out
						if (!running)
						{
							break playBlock;
						}

						cursor.reset();
						
						String root = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						
						try
						{
							reader.open(root, node.getName());
							cursor.setStartPlaying(true);
							
							// if not found message, send and set flag
							if (!reader.isOpen() && !node.isSentStreamNotFound())
							{
								totalBytes += this.stream.sendStreamNotFound(node.getName());
								node.setSentStreamNotFound(true);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.insert("",749/141)+root+""+node.getName()+Base64.insert("",754/228)+e.toString());
							e.printStackTrace();
						}
						
						if (!reader.isOpen())
						{
							totalBytes += finishNode(outputStream, node);
							break playBlock;
						}
					}
				}
				
				PlaylistWriteControl writeControl = this.cursor.getWriteControl();
				// The write control and results are reset per pass, so limits and counts describe
				// this pass only.
				writeControl.reset();
								
				writeResults = cursor.getWriteResults();
				
				FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
				boolean fastPlay = (fastPlaySettings != null);

				// Only a node reset value above 1 is treated as a play reset by the reader.
				boolean playReset = node.getPlayReset() > 1;
				boolean flashOutput = this.stream.getClient().getProtocol() == 1;

				// Burst capability is probed only once for the life of this player.
				if( firstPlay )
				{
					if( burstAllowed )
					{
						burstActive = isBurstCapable(this.stream);		
					}
					
					firstPlay=false;
				}
					
				// A switch falls into one of three cases. If nothing has played yet (lastTC at
				// most 0), the new reader replaces the old one. If only non-video has played, the
				// new reader is discarded. Otherwise the new stream is sought to the current video
				// timecode, and the old stream is written up to the keyframe found before the
				// swap.
				PlaylistSwitch currentSwitch = pendingSwitch.getAndSet(null);
				if(currentSwitch!=null)
				{
					PlaylistNode tnode = new PlaylistNode();
					tnode.setName(currentSwitch.name);
					tnode.setStreamExt(currentSwitch.streamExt);
					
					IMediaReader newReader = createReader(tnode, true);
					
					if(newReader!=null)
					{
						long ltc = this.cursor.getLastTC();
						long vtc = this.cursor.getLastVideoTC();

						// we're not playing anything, so just switch
						if( ltc <= 0 )
						{
							node.setName(currentSwitch.name);
							node.setStreamExt(currentSwitch.streamExt);
							
							if(this.reader!=null)
							{
								this.reader.close();
							}
							
							// Nulling newReader after adopting it keeps the final close from
							// closing the reader now in use.
							this.reader = newReader;
							
							newReader = null;
						}
						else if( ltc > 0 && vtc <= 0)
						{
							// do nothing
						}
						else 
						{
							if(logger!=null)
								logger.debug(Base64.insert("",41*63)+vtc);
						
							// find seek location in new reader
							PlaylistSeekResult psr = newReader.seek(vtc, 2);
							if(psr!=null)
							{
								IMediaReaderStreamPosition vsrc = psr.getVideoStreamPos();
								
								if( vsrc != null )
								{
									long switchVideoTC = psr.getResultVideoTimecode();
									
									if(logger!=null)
										logger.debug(Base64.insert("",40+111) +vtc +""+switchVideoTC);
									
									// Writing the old reader up to the switch keyframe's timecode
									// leaves no gap between the two streams.
									writeControl.setMaxTC(switchVideoTC);
									
									totalBytes += reader.writePackets(stream, outputStream, amfAudioObj, amfVideoObj, amfDataObj, cursor, writeControl, writeResults, playbackStats, fastPlaySettings, playReset);
									cursor.incSendSeqCount();
									
									// if we were filtering at all, reset to next keyframe
									if (writeControl.getVideoFilter() != 7)
									{
										cursor.setWaitForKeyFrame( true );
									}

									if( cursor.isDelayedFillBuffer() )
									{
										cursor.setDelayedFillBuffer(false);
									}

									if(logger!=null)
										logger.debug(FileChunk.getChars(106+20, ""));
								
									node.setName(currentSwitch.name);
									node.setStreamExt(currentSwitch.streamExt);
									
									if(this.reader!=null)
									{
										this.reader.close();
									}
									
									this.reader = newReader;
																		
									newReader = null;
									
									// The new reader resumes at the video keyframe found by the
									// seek, and the sample descriptions are reset so the next
									// packets carry fresh codec setup.
									this.reader.setStreamPosition(vsrc);
									this.stream.sendVODPlaySwitch(outputStream, currentSwitch.name, switchVideoTC);
									cursor.resetSampleDesc();
								}
							}
						}

						if(newReader!=null)
						{
							newReader.close();
						}
					}
				}

				boolean wroteFillBuffer = false;
				boolean writeKeyFrameOnStart = false;
				boolean playLenZero = false;
				IMediaReaderStreamPosition writeKeyFrameSeekPosition=null;
				
				// Start block: sends the right notice for a fresh start, seek or unpause, resets
				// cursor counters to the start timecode and prepares the fill-buffer limits.
				if ( cursor.isStartPlaying() )
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop())
						{
							// special break case
							break playBlock;
						}
						// if service stopping, book out
						if (!running)
						{
							break playBlock;
						}

						cursor.setFastPlaySettings(fastPlaySettings);
						
						// broadcast a PlayReset
						if (cursor.isPlaylistReset())
						{
							totalBytes += this.stream.sendPlayReset(outputStream, node.getName());
							cursor.setPlaylistReset(false);
						}
						
						// start timecode for this play
						long startTC = 0;
						long endTC = -1;

						int seekType = cursor.getSeekType();
						
						switch (seekType)
						{
							case SEEKTYPE_NONE:
							{
								// A fresh start seeks only when a start offset is given or the
								// node's duration is zero; a failed seek falls back to the
								// beginning of the file.
								if (node.getPlayStart() > 0 || node.getDuration() == 0)
								{
									startTC = Math.round(node.getPlayStart());

									long seekBeginTime = System.currentTimeMillis();
									PlaylistSeekResult psr = reader.seek(startTC, 1);
									long seekEndTime = System.currentTimeMillis();
									if(psr==null)
									{
										startTC = 0;
										reader.rewind();
									}
									else
									{
										// Targets 3 and 4 take the combined result and keep the
										// video keyframe position for the keyframe write. Target 1
										// starts from the video keyframe when one is valid, and
										// otherwise from the combined position.
										switch( cursor.getSeekTarget() )
										{
											case 4:
											case 3:
											{
												startTC = psr.getResultTimecode();
												writeKeyFrameSeekPosition = psr.getVideoStreamPos();
												reader.setStreamPosition(psr.getStreamPos());
												break;
											}
											
											case 1:
											{
												IMediaReaderStreamPosition psrVideoPos = psr.getVideoStreamPos();
												if (psrVideoPos != null && psrVideoPos.isValid())
												{
													startTC = psr.getResultVideoTimecode();
													writeKeyFrameSeekPosition = psrVideoPos;
									
													reader.setStreamPosition(psr.getVideoStreamPos());
												}
												else
												{
													startTC = psr.getResultTimecode();
													reader.setStreamPosition(psr.getStreamPos());
												}
												
												
												// don't send beginning keyframe when node has a playLen					
												if (node.getPlayLen() != 0)
												{
													writeKeyFrameSeekPosition = null;
												}
												break;
											}
										}
									}
									
									if(logger!=null)
										logger.debug(Base64.insert("",990/210)+(seekEndTime-seekBeginTime)+FileChunk.getChars(58+6,"")+startTC);
									
									cursor.setSeekReqLocation(startTC);
									cursor.setSeekResLocation(startTC);
								}

								// Keeps the playlist-wide start from going negative; for example
								// with an offset of -3000 and startTC 1000, startTC becomes 3000.
								if (startTC + cursor.getStartTCOffset() < 0)
								{
									startTC = -cursor.getStartTCOffset();
								}

								cursor.setFillBuffer(true);

								node.setStartTC(startTC);
								cursor.setEndTC(endTC);
	
								// A positive play length gives an end timecode snapped by a mode 4
								// seek and stored on both cursor and node. A length of exactly 0
								// marks a zero-length play, which sends only start packets and
								// then ends.
								if (node.getPlayLen() > 0)
								{
									long newStartTC = 0;

									if (node.getPlayStart() > 0)
									{
										newStartTC = Math.round(node.getPlayStart());
									}
									endTC = newStartTC + Math.round(node.getPlayLen());
									PlaylistSeekResult psr = reader.seek(endTC, 4);
									if(psr!=null)
										endTC = psr.getResultTimecode();
									cursor.setEndTC(endTC);
									node.setStopTC(endTC);
								}
								else if(node.getPlayLen() == 0)
								{
									playLenZero = true;
								}

								cursor.setSendAbsVideoTC(true);
								cursor.setSendAbsBroadcastTC(true);
								cursor.setSendAbsAudioTC(true);
	
								// offset of this item within the playlist
								long localOffset = getNodeOffset(playlist, nodeIndex);
								cursor.setStartTCOffset(localOffset);
								
								if( fastPlaySettings != null )
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
								
								// A stop still owed for the previous node goes out, without a
								// timecode, before this node's start is announced.
								if(playStopPending)
								{
									PlaylistNode stopNode = cursor.getNode();
									if(stopNode!=null)
									{
										totalBytes += this.stream.sendPlayStop(outputStream, -1, stopNode.getName());
										putNodeLogValue(stopNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(1081/159,""), "", 200, stopNode.getName());
										removeNodeLogValue();
										stream.notifyActionStop();
									}
									
									playStopPending = false;
								}
								
								long offsetTC = startTC + cursor.getStartTCOffset();
								// The first stream flag is passed inverted, so only starts after
								// the first are reported as continuing; playStopPending then arms
								// the single stop for this start.
								totalBytes += this.stream.sendPlayStart(outputStream, node.getName(), !cursor.isFirstStream(), offsetTC, cursor.getSeekTypes());
								playStopPending = true;
									
								if( !playLenZero )
								{
									writeKeyFrameOnStart = true;
								}
								
								break;
							}
							// Seek and unpause use the positions seekInternal already found,
							// clamped to zero and then so that the playlist-wide time is not
							// negative.
							case SEEKTYPE_SEEK:
							{
								startTC = cursor.getSeekResLocation();
								writeKeyFrameSeekPosition = cursor.getSeekVideoStreamPos();
								
								if (startTC < 0)
								{
									startTC = 0;
								}
								if (startTC + cursor.getStartTCOffset() < 0)
								{
									startTC = -cursor.getStartTCOffset();
								}
								
								long offsetTC = startTC + cursor.getStartTCOffset();
								if( fastPlaySettings != null )
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}	
								totalBytes += this.stream.sendPlaySeek(outputStream, cursor.getSeekReqLocation(), offsetTC, node.getName(), cursor.getSeekTypes());
								playStopPending = true;
								
								break;
							}
							case SEEKTYPE_UNPAUSE:
							{
								startTC = cursor.getSeekResLocation();
								writeKeyFrameSeekPosition = cursor.getSeekVideoStreamPos();
								
								if (startTC < 0)
								{
									startTC = 0;
								}
								if (startTC + cursor.getStartTCOffset() < 0)
								{
									startTC = -cursor.getStartTCOffset();
								}
								
								long offsetTC = startTC + cursor.getStartTCOffset();
								if( fastPlaySettings != null )
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}	
								totalBytes += this.stream.sendUnpauseNotify(outputStream, offsetTC, node.getName(), cursor.getSeekTypes());
								
								playStopPending = true;

								break;
							}
						}
						
						// arbitrate whether to send playStart/playStop log events
						List<Integer> seekTypes = cursor.getSeekTypes();
						// Play log events and action notifications fire only for a fresh start or
						// when no seek type was recorded, not for a plain seek or unpause.
						if (seekTypes.size() == 0 || seekTypes.contains(PlaylistPlayer.SEEKTYPE_NONE))
						{
							stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
							stream.setSendPlayStopLogEvent(true);
							WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -15 - 36), startTC);
							putNodeLogValue(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("",11+89), "", 200, node.getName());
							removeNodeLogValue();
						}
	
						if(!client.isConnected())
						{
							// special break case
							break playBlock;
						}
	
						// set initial values from stream/playlist properties
						currentBufferTime = defaultBufferTime;
						currentBaseTime = baseBufferTime;
						currentMinTime = minBufferTime;
						
						// if we don't have a buffer time, use fixed defaults
						if (getBufferTime() <= 0)
						{
							currentBufferTime = 1000;
							currentBaseTime = 1000;
							currentMinTime = 500;
							WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.insert("",674/135));
						}
						
						// set defaults for this play object
						cursor.setLastAudioWasZero(false);
						
						cursor.resetPacketCounts();
						cursor.setNode(node);
					
						// Every last-timecode field starts equal to startTC, so pacing and lag
						// measure from the start point.
						cursor.setLastAudioTC(startTC);
						cursor.setLastVideoTC(startTC);
						cursor.setLastBroadcastTC(startTC);
						cursor.setLastVideoFastTC(startTC);
						cursor.setLastTC(startTC);
						cursor.setStartTC(startTC);
						cursor.setFirstStream(false);
						cursor.setSeekType(SEEKTYPE_NONE);
						cursor.clearSeekTypes();
						cursor.setDelayedFillBuffer(false);
						cursor.setWaitForKeyFrame(false);
						cursor.setForceVideoTC( -1 );
						cursor.setLastSendBufferTime(0);
						cursor.setSendSeqCount(0);
						cursor.setAudioSampleDesc(-1);
						cursor.setVideoSampleDesc(-1);
						cursor.setLastAudioCodecConfig(null);
						cursor.setLastVideoCodecConfig(null);

						playlistEnded = false; // just in case we've rewound the playlist
						
						// The start tracker is marked as a seek marker and its id remembered,
						// letting later passes tell whether the client has reached this play yet.
						trackerToStore = getOrCreateTracker(trackerToStore,true);
						lastTrackerId = trackerToStore.trackerId;

						reader.startPlayback();
						
						// Sends one empty audio packet stamped with the playlist-wide start time
						// (clamped to zero) when not in fast play and the client receives audio.
						// It counts as an audio packet, which matters for the count checked after
						// the fill.
						if (cursor.isSendAbsAudioTC())
						{
							// if no fast play settings and audio is enabled, send zero length packet with timecode
							if (!fastPlay)
							{
								if (this.stream.isReceiveAudio())
								{
									int chunkSize = this.cursor.getWriteControl().getChunkSize();
									ensureBufferCapacity(chunkSize); 

									packetHeader[0] = 8;
									packetHeader[1] = 0;
									packetHeader[2] = (int) (startTC & 0xffffffffL);
									packetHeader[2] += cursor.getStartTCOffset();
									if (packetHeader[2] < 0)
									{
										packetHeader[2] = 0;
									}
									
									totalBytes += StreamUtils.directOutput((byte[])null, packetHeader, true, stream.getSrc(), outputStream, amfAudioObj, outputBuffer, chunkSize);
													
									writeResults.incAudioPackets();
								}
							}

							cursor.setLastAudioTC(startTC);
							cursor.setSendAbsAudioTC(false);
						}


						// if no fast play settings, send metadata
						if (!fastPlay)
						{
							long metaTC = startTC;
							metaTC += cursor.getStartTCOffset();
							if (metaTC < 0)
								metaTC = 0;
							
							totalBytes += sendMetadata(outputStream, playbackStats, amfDataObj, metaTC);
						}

						// buffer time, limited by the client's maximum
						int diff = 0;
						synchronized (bufferTimeLock)
						{
							diff = getBufferTime();
							int max = client.getMaximumSetBufferTime();
							if(max>0 && diff>max)
							{
								diff = max;
							}
							cursor.setLastSendBufferTime(diff);
						}

						if (cursor.isFillBuffer()) 
						{
							writeControl.setVideoFilter(7);
							writeControl.setAudioFilter(false);

							if (this.stream.isPlaying() && playLenZero == false)
							{
								long maxTC = 0;
	
								// The fill reaches ahead of the start by the larger of the client
								// buffer and currentBufferTime. For example startTC 0, buffer 3000
								// and currentBufferTime 2000 give 3000; an end at 2500 cuts it to
								// 2499.
								maxTC = startTC + Math.max(diff, (long)currentBufferTime);
								if (cursor.getEndTC() >= 0)
								{
									if (maxTC > cursor.getEndTC())
									{
										maxTC = cursor.getEndTC();
										if (maxTC > 0)
											maxTC--;
									}
								}
								
								// limits fill buffer
								if( maxTC > maxTimecode )
									maxTC = maxTimecode;
								
								writeControl.setMaxTC(maxTC);
							}
							else
							{
								// empty fill buffer for audio and video
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio( true );
							}

							// A seek while playing writes nothing now: the fill is deferred to the
							// next paced pass and the client is told to go idle immediately.
							if( seekType == SEEKTYPE_SEEK )
							{	
								if( this.stream.isPlaying() )
								{
									writeControl.setMaxTC(0);
									writeControl.setSkipAudio( true );
									cursor.setDelayedFillBuffer( true );							
									((Client)this.stream.getClient()).setImmediateIdle(true);
								}
							}
						}

						didPlay = cursor.isFillBuffer();
					}
				}
				
				long totalBytesFiller = 0;
				boolean didSendKeyFrame = false;
				boolean packetHeaderDiscontinuityInit = false;
				// Records the real start time used for pacing, then writes the fill buffer,
				// preceded by a generated keyframe when the seek produced a valid keyframe
				// position.
				if (didPlay)
				{
					// record real start of playback
					cursor.setRealStartTC(cursor.getStartTC());
					cursor.setRealStartTime(System.currentTimeMillis());
	
					_videoFiler = writeControl.getVideoFilter();
					_threshold = 0;
					_maxSeqCount = cursor.getSendSeqCount();
	
					// write fill buffer
					long timecode2 = writeControl.getMaxTC();
					IMediaReaderStreamPosition savedPos = reader.getStreamPosition();

					// The keyframe is written from its seek position with a maxTC of 0 and a
					// forced video timecode. The reader's position and maxTC are then restored so
					// the regular fill continues from the start point.
					if (writeKeyFrameSeekPosition != null && writeKeyFrameSeekPosition.isValid())
					{
						// create burst, if not already set
						if (!packetHeaderDiscontinuityInit)
						{
							packetHeaderDiscontinuityInit = true;
							
							sendBurstStart(outputStream, stream);
						}
						
						// seek to position
						reader.setStreamPosition(writeKeyFrameSeekPosition);

						writeControl.setMaxTC(0);
						
						// set forceVideoTC to what we've seeked to
						cursor.setForceVideoTC(cursor.getStartTC());
						cursor.setSeekStartStreamPos(savedPos);

						// send it
						totalBytes += reader.writeGeneratedKeyFrame(stream, outputStream, amfAudioObj, amfVideoObj, amfDataObj, cursor, writeControl, writeResults, playbackStats, fastPlaySettings, playReset);
						
						writeControl.setSkipAudio( false );

						// clean up
						cursor.setSeekStartStreamPos(null);
						
						// reset stream position
						reader.setStreamPosition(savedPos);
							
						// restore timecode we set previously
						writeControl.setMaxTC(timecode2);
						
						// wait for next keyframe depending on seek target
						cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
						
						// indicate we've sent this already
						didSendKeyFrame = true;
					}
	
					// The regular fill runs unless a keyframe was already sent and the fill limit
					// is not positive; in that case a zero-length play sends just an empty video
					// packet.
					if(!didSendKeyFrame || (didSendKeyFrame && timecode2> 0))
					{
						// create burst, if not already set
						if (!packetHeaderDiscontinuityInit)
						{
							packetHeaderDiscontinuityInit = true;
							
							sendBurstStart(outputStream, stream);
						}
						
						// send write filter to stream
						totalBytesFiller += reader.writePackets(stream, outputStream, amfAudioObj, amfVideoObj, amfDataObj, cursor, writeControl, writeResults, playbackStats, fastPlaySettings, playReset);

						writeControl.setSkipAudio( false );
					}
					else if (didSendKeyFrame && timecode2<=0 && playLenZero)
					{
						// create burst, if not already set
						if (!packetHeaderDiscontinuityInit)
						{
							packetHeaderDiscontinuityInit = true;
							
							sendBurstStart(outputStream, stream);
						}
						
						totalBytesFiller += reader.sendZeroLengthPacket(9, 0, false, stream, outputStream, amfVideoObj, cursor, writeControl, writeResults, playbackStats, false);
					}
	
					totalBytes += totalBytesFiller;
				
					// A deferred fill is not counted as a sent sequence, so filtering stays held
					// off until real batches go out.
					if( !cursor.isDelayedFillBuffer() )
					{
						cursor.incSendSeqCount();
					}
					
					wroteFillBuffer = true;
				}
	
				if (cursor.isStartPlaying())
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop())
						{
							// special break case
							break playBlock;
						}
						// if service stopping, book out
						if (!running)
						{
							break playBlock;
						}
						
						// If the fill produced only the synthetic audio packet and the stream is
						// paused or zero-length, empty audio and video packets are sent at 0.
						// Control bytes 1 are added when paused.
						if (wroteFillBuffer && writeResults.getAudioPackets() == 1)
						{
							if(!this.stream.isPlaying()||(this.stream.isPlaying()&&playLenZero))
							{
	
								int chunkSize = this.cursor.getWriteControl().getChunkSize();
								ensureBufferCapacity(chunkSize); 
	
								if (!fastPlay)
								{
									if (this.stream.isReceiveAudio())
									{
										packetHeader[0] = 8;
										packetHeader[1] = 0;
										packetHeader[2] = 0;
										totalBytes += StreamUtils.directOutput((byte[])null, packetHeader, false, stream.getSrc(), outputStream, amfAudioObj, outputBuffer, chunkSize);
									}
								}
									
								if (writeResults.getVideoPackets() > 0)
								{
									if (this.stream.isReceiveVideo())
									{
										totalBytes += reader.sendZeroLengthPacket(9, 0, false, stream, outputStream, amfVideoObj, cursor, writeControl, writeResults, playbackStats, false);
									}
								}
	
								if(!this.stream.isPlaying())
								{
									// indicate startPlaying has begun
									totalBytes += stream.sendControlBytes(1, outputStream);
								}
							}
						}
		
						// Clearing both flags sends the following passes to the paced branch.
						cursor.setFillBuffer(false);
						cursor.setStartPlaying(false);
						
						// A zero-length play ends right after its start: it logs the stop, sends
						// status 2 and the stop, resets the cursor and marks the playlist ended.
						if(playLenZero)
						{
							boolean playStopPending = this.playStopPending;
							this.playStopPending = false;
							
							long endOffset = cursor.getLastTC() + cursor.getStartTCOffset();								
	
							if (stream.isSendPlayStopLogEvent())
							{
								putNodeLogValue(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", -5 - 32), "", 200, node.getName());
								removeNodeLogValue();
								
								stream.setSendPlayStopLogEvent(false);
								
								stream.notifyActionStop();
							}
							
							if(playStopPending)
							{
								totalBytes += this.stream.sendPlayStatus(outputStream, endOffset, 2, 0, 0);
								totalBytes += this.stream.sendPlayStop(outputStream, endOffset, node.getName());
							}
							
							cursor.reset();
							playlistEnded = true;
						}
						else if (writeResults.isHitEnd())
						{
							totalBytes += finishNode(outputStream, node);
						}
					}
				}
				
				// end the burst if one was started
				if(wroteFillBuffer)
				{
					if (packetHeaderDiscontinuityInit)
					{
						sendBurstEnd(outputStream, stream);
					}
				}
				else if (!playlistEnded)
				{
					long mtc;
					
					synchronized (this.stream)
					{
						int maxVideoFilter = 7;
						boolean dropAudio = false;
						boolean lagging = false;
						long elapsedTime = 0;
						long realDiff = 0;
						long realElasped = 0;
						long adj = 0;
						long sendDelay = 0;
						int lastSendBufferTime = 0;
						int diff = 0;
						
						if (cursor.isBreakLoop())
						{
							// special break case
							break playBlock;
						}
						// if service stopping, book out
						if (!running)
						{
							// special break case
							break playBlock;
						}
	
						// don't generate packets if stream not playing
						if(!this.stream.isPlaying())
						{
							break playBlock;
						}
	
						// The previous recorded buffer time is read before the new one is stored,
						// so growth can be detected below.
						synchronized (bufferTimeLock)
						{
							diff = getBufferTime();
							int max = client.getMaximumSetBufferTime();
							if(max>0 && diff>max)
								diff = max;
							lastSendBufferTime = cursor.getLastSendBufferTime();
							cursor.setLastSendBufferTime(diff);
						}
						
						long timecode = System.currentTimeMillis();
	
						adj = Math.max(currentBufferTime, diff);
	
						// reset sequence counter whenever the buffer time grows
						if(cursor.isDelayedFillBuffer()||diff>lastSendBufferTime)
						{
							cursor.setSendSeqCount(0);
						}
	
						// elapsed time since we started streaming
						elapsedTime = timecode - cursor.getRealStartTime();
					
						// timecode elapsed since the start of this item
						realElasped = cursor.getLastTCAdj() - cursor.getStartTC();
	
						// real difference between elapsed time and elapsed timecode
						realDiff = elapsedTime - realElasped;
	
						// maximum allowed timecode is real difference plus buffer time, could be negative number
						mtc = realDiff + adj;

						diff = 0;
						
						// Lag is estimated from the tracker attached to the client's last write
						// tracker. The walk takes the largest buffer time among newer trackers,
						// cuts off trackers older than the client's one and counts pending seek
						// markers.
						ClientResponseTracker lastTracker = writeListener.getLastTracker();
						if(lastTracker!=null)
						{
							PlaylistTracker tracker = (PlaylistTracker)lastTracker.getInfo(trackerKey);
							if(tracker!=null)
							{
								diff = trackerHead.sendBufferTime;
								
								PlaylistTracker t = trackerHead.next;
								PlaylistTracker seekTracker = null;
								int seekCount = 0;
								// If the client is still on a batch from before this play began,
								// the walk substitutes this play's start tracker so the estimate
								// refers to the current play.
								boolean wasUnread = tracker.trackerId < lastTrackerId;
								
								while(t!=null)
								{
									if( t.sendBufferTime > diff )
										diff = t.sendBufferTime;
									
									if(t.trackerId<tracker.trackerId)
									{
										t.next = null;
										break;
									}
									
									if(wasUnread&&t.trackerId==lastTrackerId)
										seekTracker = t;
									
									if(t.seekMarker)
										seekCount++;
									
									t = t.next;
								}
								
								// only re-use if we haven't started new seek tracker
								if( seekTracker != null )
									tracker = seekTracker;
								
								if (tracker.trackerId >= lastTrackerId)
								{
									long sent = lastTracker.getSent();
									long size = lastTracker.getSize();
									long diff2 = tracker.lastTC-tracker.firstTC;
									// Estimates the timecode the client has received by
									// interpolating bytes sent across the batch's timecode span;
									// for example firstTC 20000, lastTC 22000 and 3000 of 6000
									// bytes sent give 21000.
									long drainedTC = (sent*diff2/size) + tracker.firstTC;
								
									// how far behind the current broadcast timecode
									sendDelay = trackerHead.lastTC - drainedTC - diff - currentBaseTime;
									
									// lagging if several seek requests are pending or too far behind
									if (seekCount>=2 || sendDelay > Math.max(audioThreshold, filterThresholdHigh)) 
									{
										lagging = true;
									}
	
									// Filtering starts only after more than one batch since the
									// last reset; the filter steps down as the delay passes the
									// Min, Mid and High thresholds.
									if( cursor.getSendSeqCount() > 1 )
									{
										if( sendDelay > audioThreshold )
										{
											dropAudio = true;
										}
	
										if( sendDelay > filterThresholdHigh)
										{
											maxVideoFilter = 0;
										}
										else if( sendDelay > filterThresholdMid )
										{
											maxVideoFilter = 1;
										}
										else if (sendDelay > filterThresholdMin )
										{
											maxVideoFilter = 3;
										}
									}
								}
							}
						}
						
						if(currentVideoFilter!=maxVideoFilter)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.insert("",9*55)+trackerKey+Base64.insert("",-114+122)+currentVideoFilter+""+maxVideoFilter+FileChunk.getChars(-25-7,"")+sendDelay+Base64.insert("",11-44)+diff);
						}
	
						// Fast play, the bypass flag and an early sequence count each force the
						// unfiltered level and keep audio.
						if( fastPlay )
						{
							// fast play ignores any dropped frames;
							maxVideoFilter = 7;
							dropAudio = false;
						}
						else if ( seqCountBypass || cursor.getSendSeqCount() < minSeqCount )
						{
							maxVideoFilter = 7;
							dropAudio = false;
						}
						
						// Negative receive frame rate codes cap the filter: -2 turns the
						// unfiltered level into 3, and -3 turns 7 or 3 into 1 and waits for a
						// keyframe.
						int codecFrameRate = this.stream.getReceiveVideoFPS();
						if ( codecFrameRate < -1 )
						{
							if ( codecFrameRate == -2 )
							{
								if ( maxVideoFilter == 7 )
									maxVideoFilter = 3;
							}
							else if ( codecFrameRate == -3 )
							{
								if ( maxVideoFilter == 7 || maxVideoFilter == 3 )
								{
									maxVideoFilter = 1;							
									cursor.setWaitForKeyFrame(true);
								}
							}
						}
						
						writeControl.setVideoFilter(maxVideoFilter);
						writeControl.setAudioFilter(dropAudio);
						currentVideoFilter = maxVideoFilter;
						
						_videoFiler = writeControl.getVideoFilter();
						_threshold = realDiff;
						_maxSeqCount = cursor.getSendSeqCount();
						_timecode = mtc;
	
						// this is the place we determine how far ahead we want to write packets 
						if (!cursor.isBreakLoop() && running)
						{
							if (dynamicBuffering)
							{
								// A look-ahead below minus currentMinTime means the client is far
								// enough ahead, so nothing is written this pass; a smaller value
								// is raised to currentBaseTime.
								if (mtc < -currentMinTime)
								{
									break playBlock; // don't fill buffer
								}
								
								if (mtc < currentBaseTime)
								{
									mtc = currentBaseTime;
								}
								
								// When lagging, nothing is written and the real start time moves
								// forward, so the next pass's look-ahead begins near zero and is
								// then raised to currentBaseTime.
								if (lagging)
								{
									// do not read ahead, but move the real start time forward
									cursor.setRealStartTime(timecode - realElasped + adj);
									break playBlock;
								}

								if (mtc > maxTimecode)
								{
									mtc = maxTimecode;
								}
							}
							else
							{
								mtc = currentBaseTime;
							}
						}
						else
						{
							// special break case
							break playBlock;
						}
					}
	
					// The batch limit is relative to the adjusted last timecode; reaching the
					// node's end timecode cuts it to one below and flags the end.
					long maxTC = cursor.getLastTCAdj() + mtc;
					
					boolean _hitEnd = false;
					
					if (cursor.getEndTC() >= 0)
					{
						if (maxTC > cursor.getEndTC())
						{
							_hitEnd = true;
							maxTC = cursor.getEndTC();
							if (maxTC > 0)
								maxTC--;
						}
					}
	
					// write filter to stream 
					writeControl.setMaxTC(maxTC);
	
					if (!packetHeaderDiscontinuityInit)
					{
						// create burst, if not already set
						sendBurstStart(outputStream, stream);						
					}
					
					long ttb = reader.writePackets(stream, outputStream, amfAudioObj, amfVideoObj, amfDataObj, cursor, writeControl, writeResults, playbackStats, fastPlaySettings, playReset);
	
					sendBurstEnd(outputStream, stream);
					totalBytes += ttb;
	
					// indicate another sequence of packets were sent
					cursor.incSendSeqCount();
					
					// if filtering video, wait for the next key frame
					if (writeControl.getVideoFilter() != 7)
					{
						cursor.setWaitForKeyFrame( true );
					}

					if( cursor.isDelayedFillBuffer() )
					{
						cursor.setDelayedFillBuffer(false);
					}
							
					// check for hitting end during write packets or if hitting our buffer time
					synchronized (this.stream)
					{
						// If the end came from the media itself rather than a set stop, the last
						// written timecode becomes the node's stop, so later duration and offset
						// sums use the real end.
						if (!cursor.isBreakLoop() && running)
						{

							if (_hitEnd)
							{
								writeResults.setHitEnd(true);
							}
							
							if (writeResults.isHitEnd())
							{

								// if this is true, then we didn't hit endTC with the reader
								// means we're using the end of the node, not the play len or clipped length
								if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
								{
									node.setStopTC(cursor.getLastTC());
								}

								totalBytes += finishNode(outputStream, node);
							}
						}
					}
				}
			}
		}
		
		// Matches the enterReader above; every path through playBlock reaches this point.
		synchronized (this.stream)
		{
			cursor.leaveReader();
		}

		// generate debugging message
		if( totalBytes > 0 && logger != null )
		{
			
			String msg = "";
			msg += FileChunk.getChars(126+66, "") + _videoFiler ;
			msg += Base64.insert("", 1192/229) + _timecode;
			msg += Base64.insert("", 15*5) + _threshold + "" + filterThresholdMin + "" + filterThresholdMid + "" + filterThresholdHigh + "" + audioThreshold + "";
			msg += Base64.insert("", 45+44) + _maxSeqCount + "" + minSeqCount + "";
			
			logger.debug(Base64.insert("", 45*9)+totalBytes+FileChunk.getChars(1320/220,"")+cursor.getLastTC()+FileChunk.getChars(12-49,"")+(cursor.getLastTC()+cursor.getStartTCOffset()));
			logger.debug(msg);
		}
		
		// A pass that wrote bytes stores a tracker with its bytes, timecode span and buffer time.
		// It pushes the tracker onto the list and attaches it to the client's pending write
		// tracker, so later passes can see how much the client has drained.
		if(writeResults!=null && totalBytes > 0)
		{
			trackerToStore = getOrCreateTracker(trackerToStore, false);
		
			trackerToStore.packetCount = totalBytes;
			trackerToStore.firstTC = writeResults.getFirstTC();
			trackerToStore.lastTC = writeResults.getLastTC();

			trackerToStore.sendBufferTime = cursor.getLastSendBufferTime();
			
			trackerToStore.next = trackerHead;
			trackerHead = trackerToStore;
			
			writeListener.getPendingTracker().putInfo(trackerKey, trackerToStore);
		}
		
		return (int)totalBytes;
	}
	
	/**
	 * Handles seek and unpause under the monitor. It maps a playlist-wide timecode to a node and a
	 * node-local time, seeks the reader and records the result on the cursor for play() to pick
	 * up. Nothing changes when the limit on pending seeks is exceeded or the reader cannot be
	 * opened.
	 */
	private final void seekInternal(long timecode, int seekType)
	{
		if (playlist == null) return;

		if (playlist.size() <= 0) return;

		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
			synchronized (stream)
			{
				// check for max concurrent plays
				if( seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE )
				{
					// Refuses the request when more undrained seek-marker trackers are pending
					// than maxConcurrentPlays allows, logging a warning.
					if( maxConcurrentPlays > 0 )
					{
						int p = countPendingTrackers(stream);
						if(p > maxConcurrentPlays)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("",41*61)+p+""+maxConcurrentPlays+"", stream, FileChunk.getChars(124+62, ""), "", 500, node.getName());
							return;
						}
					}
				}
				
				// seek is relative with playlist, we could be actually at another PLItem
				int pcount = playlist.size();
				long reltime = timecode;
				long l = 0;
				
				// Finds the node holding the time, and the last node takes any time beyond the
				// end. For example durations 10000, 8000 and 5000 with timecode 15000 select node
				// 1 at local time 5000.
				if( pcount > 1 )
				{
					int newIndex = -1;
					for (int i=0; i<pcount; i++)
					{
						long d = computeNodeDuration(playlist.get(i));
						if( timecode <= l + d || i ==  pcount -1 ) {
							reltime -= l;
							newIndex = i;
							break;
						}
						l += d;
					}
					
					// Moving to another node closes the old reader so a new one is created for it
					// below.
					if( nodeIndex != newIndex )
					{
						if (reader != null)
						{
							reader.close();
						}
						reader = null;
	
						nodeIndex = newIndex;
						node = playlist.get(nodeIndex);
					}
				}
				
				// create reader if none exists
				if (reader == null)
				{
					reader = createReader(node);
				}
				
				if (reader != null)
				{
					// open reader if not open
					if (!reader.isOpen())
					{
						String root = stream.getStreams().getAppInstance().getStreamStoragePath();
						
						try
						{
							reader.open(root, node.getName());
							cursor.setStartPlaying(true);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.insert("",7*15)+root+""+node.getName()+FileChunk.getChars(754/209,"")+e.toString());
						}
					}
					
					if (reader.isOpen())
					{
						// Interrupting the current play makes play() notice the seek on its next
						// pass.
						cursor.setSeeking(true);
	
						cursor.setInterruptPlay();
		
						if (!node.isStartTCValid())
						{
							computeNodeDuration(node);
						}
		
						// The local time is shifted by the node's start timecode to give a
						// position in the media file itself.
						long seekTC = reltime + node.getStartTC();
						long newSeekTC = seekTC;

						IMediaReaderStreamPosition streamPos = null;
						IMediaReaderStreamPosition videoPos = null;
						
						int videoTarget = cursor.getSeekVideoTarget();
						
						// on unpause with keyframe seek target, override the video seek target
						if( cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE )
						{
							videoTarget = 1;
						}
						
						PlaylistSeekResult psr = reader.seek(seekTC, videoTarget);
						
						if (psr != null)
						{
							switch( cursor.getSeekTarget() )
							{
								case 1:
								{
									IMediaReaderStreamPosition vsrc = psr.getVideoStreamPos();
									if (vsrc != null && vsrc.isValid())
									{
										newSeekTC = psr.getResultVideoTimecode();
										videoPos = psr.getVideoStreamPos();
										reader.setStreamPosition(psr.getVideoStreamPos());
									}
									else
									{
										newSeekTC = psr.getResultTimecode();
										streamPos = psr.getStreamPos();
										
										reader.setStreamPosition(streamPos);
									}
									break;
								}
								case 4:
								case 3:
								{
									newSeekTC = psr.getResultTimecode();
									
									videoPos = psr.getVideoStreamPos();
									
									streamPos = psr.getStreamPos();
									
									reader.setStreamPosition(streamPos);
		
									break;
								}
							}
						
						}
						else
						{
							// A failed seek rewinds to the start of the file and reports 0.
							newSeekTC = 0;
							reader.rewind();
						}
						
						// The type is stored as current and appended to the seek-type list, which
						// decides later notices and play logging.
						cursor.setSeekType(seekType);
						cursor.addSeekType(seekType);
						cursor.setSeekReqLocation(seekTC);
						cursor.setSeekResLocation(newSeekTC);
						
						cursor.setSeekVideoStreamPos(videoPos);

						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);

						long endTC = -1;
						// A positive play length gives an end timecode, reused from the node when
						// its stop is already set; otherwise it is computed and snapped like a
						// fresh start. -1 means no end.
						if (node.getPlayLen() > 0)
						{
							if (node.getStopTC() == -1)
							{
								long newStartTC = 0;
	
								if (node.getPlayStart() > 0)
								{
									newStartTC = Math.round(node.getPlayStart());
								}
								endTC = newStartTC + Math.round(node.getPlayLen());
								psr = reader.seek(endTC, 4);
								if(psr!=null)
									endTC = psr.getResultTimecode();
								node.setStopTC(endTC);
							}
							else 
							{
								endTC = node.getStopTC();
							}
						}
						cursor.setEndTC(endTC);
		
						// offset of this item within the playlist
						long localOffset = getNodeOffset(playlist, nodeIndex);
						cursor.setStartTCOffset(localOffset);
		
						cursor.setSeeking(false);

						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(63*41, ""), newSeekTC);

						// An unpause re-arms stop logging and logs a resume; a plain seek logs
						// only a seek event.
						if(seekType==SEEKTYPE_UNPAUSE)
						{
							stream.setSendPlayStopLogEvent(true);
							putNodeLogValue(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("",5*35), "", 200, node.getName());
							removeNodeLogValue();
						}
						else
						{
							putNodeLogValue(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(941/135,""), "", 200, node.getName());
							removeNodeLogValue();
						}
					}
				}
			}
		}
	}
	
	public void seek(long timecode)
	{
		seekInternal(timecode, SEEKTYPE_SEEK);
	}

	
	public void pauseRaw(int pauseLocation, long timecode)
	{
		
	}
	
	/**
	 * A pauseLocation of -1 toggles: it pauses when playing. Otherwise 1 pauses and any other
	 * value resumes. Pausing sends a pause notice and logs it; resuming goes through seekInternal
	 * at the given timecode as an unpause.
	 */
	public void pause(int pauseLocation, long timecode)
	{
		synchronized (stream)
		{
			boolean newPauseState;
			if (pauseLocation == -1)
			{
				newPauseState = stream.isPlaying();
			}
			else
			{
				newPauseState = (pauseLocation == 1);
			}

			stream.setIsPlaying(!newPauseState);
			if (newPauseState)
			{
				PlaylistNode node = playlist.get(nodeIndex);
				stream.sendPauseNotify(timecode, (node == null ? stream.getName() : node.getName()));
				if (node != null)
					putNodeLogValue(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(118+87, ""), "", 200, (node == null ? stream.getName() : node.getName()));
				if (node != null)
					removeNodeLogValue();
			}
			else
			{	
				seekInternal(timecode, SEEKTYPE_UNPAUSE);
			}
		}
	}

	/**
	 * Reports only whether the playlist has any nodes.
	 */
	public boolean play()
	{
		boolean retValue = false;

		if (playlist.size() > 0)
		{
			retValue = true;
		}
		
		return retValue;
	}

	public void setBufferTime(int bufferTime)
	{
		synchronized (bufferTimeLock)
		{
			this.bufferTime = bufferTime;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	/**
	 * Returns the stored buffer time read under its lock.
	 */
	public int getBufferTime(boolean forceGetTime)
	{
		int retValue = 0;
		
		synchronized (bufferTimeLock)
		{
			retValue = this.bufferTime;
		}
		
		return retValue;
	}
	
	public void interruptPlay()
	{
		synchronized (stream)
		{
			cursor.setInterruptPlay();
		}
	}

	/**
	 * Requests a fresh start of the current node on the next pass, and takes dynamic buffering
	 * from the stream's player, which must be a MediaStreamFilePlay.
	 */
	public void startPlay()
	{
		synchronized (stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			
			dynamicBuffering = ((MediaStreamFilePlay)stream.getPlayer()).isThrottled();
		}
	}
	
	public void switchPlay()
	{
		
	}

	/**
	 * Returns the current node's duration in seconds, opening its reader if needed; for example
	 * 95500 ms gives 95.5. It returns 0 when stopping, interrupted or the open fails.
	 */
	public double length()
	{
		double duration = 0;
		
		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
			if (reader == null)
			{
				reader = createReader(node);
			}
			
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized (stream)
					{
						// special break case
						if (cursor.isBreakLoop()) return duration;
		
						// if service stopping, book out
						if (!running) return duration;
		
						String root = stream.getStreams().getAppInstance().getStreamStoragePath();
						
						try
						{
							reader.open(root, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}
				
				if (reader.isOpen())
				{
					duration = reader.getDuration();
					duration = duration/1000;
				}
			}
		}
		
		return duration;
	}

	/**
	 * Returns the reader's length for the current node under the same open rules as length(), or 0
	 * when it cannot be opened.
	 */
	public long size()
	{
		long length = 0;
		
		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
			if (reader == null)
			{
				reader = createReader(node);
			}
			
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized (stream)
					{
						// special break case
						if (cursor.isBreakLoop()) return length;
		
						// if service stopping, book out
						if (!running) return length;
		
						String root = stream.getStreams().getAppInstance().getStreamStoragePath();
						
						try
						{
							reader.open(root, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}
				
				if (reader.isOpen())
				{
					length = reader.getLength();
				}
			}
		}
		
		return length;
	}
	
	/**
	 * Opens the current node's reader if needed and publishes its path, extension, length,
	 * duration in seconds, node name, URI and query as global log values for later log lines.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getCurrentNode();
		if (node != null)
		{
			if (reader == null)
			{
				reader = createReader(node);
			}
			
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized (stream)
					{
						// special break case
						if (cursor.isBreakLoop()) return;
		
						// if service stopping, book out
						if (!running) return;
		
						String root = stream.getStreams().getAppInstance().getStreamStoragePath();
						
						try
						{
							reader.open(root, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}
				
				if (reader.isOpen())
				{
					// set dynamic logging values
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -9 - 43), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(31*11, ""), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(728/106, ""), reader.getLength());

					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 11*45), reader.getDuration()/1000.0);
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(15*11, ""), node.getName());
					// One entry is copied from an existing global value when that is set, and
					// otherwise falls back to the node name.
					if (WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 5*31)) != null)
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-42 - -54, ""), WMSLoggerFactory.getGlobalLogValue(""));
					}
					else
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 55*3), node.getName());
					}
					// The last timecode is published only when no value has been set yet, leaving
					// one set elsewhere untouched.
					if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.getChars(53*53, "")))
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 45*19), cursor.getLastTC());
					}
										
					// The URI joins the client URI, node name and media extension; a non-empty
					// query is published and appended, and an empty one removes the query entries.
					String uri = stream.getClient().getUri()+""+node.getName()+""+reader.getMediaExtension();
					
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(147/37, ""), uri);
					
					String query = node.getQueryStr();
					if (query.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -59 - 8), query);
						
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("",20+42), query);
						
						uri += ""+query; 
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-29 - -56, ""));
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(65+66, ""));						
					}
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 71+109), uri);		
				}
			}
		}
	}

	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}

	/**
	 * Closes any reader still held when the player is collected, ignoring errors from the close.
	 */
	@Override
	protected void finalize()
		throws Throwable
	{
		try 
		{
			if(reader!=null)
			{
				reader.close();
			}
			reader = null;
		} catch( Exception e ){}
		super.finalize();
	}

}
