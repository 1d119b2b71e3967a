/*
 * Reassembles audio, video and data messages that arrive in fragments, turns each packet's
 * timestamp into a delta from the previous packet of the same kind, and queues it in per-kind
 * lists. Each queued packet triggers writeBufferedPackets, which tracks a timeline per kind. Once
 * publishing has begun and the audio and video positions pass the end of the current chunk window,
 * it hands every packet before the window end to a MediaStreamRecordWriter running on a one-thread
 * executor. Later packets stay for the next chunk. Data messages that carry metadata go to the
 * media writer instead of the queue. publish sends the rest, waits for the writer to stop, keeps
 * its duration and clears all state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Chunk length in milliseconds. writeBufferedPackets uses the larger of this and the stream's
	 * buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	
	IMediaStream stream = null;
	
	/**
	 * Buffers for the packet of each kind that is still being filled from fragments; null between
	 * packets.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	/**
	 * Whole packets not yet handed to the writer. Each times list is index-parallel to its buffers
	 * list, and dataTypes is parallel to dataBuffers; entries are added and moved in step.
	 */
	private List audioBuffers 			= new ArrayList();
	private List videoBuffers 			= new ArrayList();
	private List dataBuffers 			= new ArrayList();
	private List audioTimes 			= new ArrayList();
	private List videoTimes 			= new ArrayList();
	private List dataTimes 				= new ArrayList();
	private List dataTypes 				= new ArrayList();
	/**
	 * Last absolute timestamp received per kind, or -1 before the first. Used only to compute
	 * deltas.
	 */
	private long lastAudioTime 			= -1;
	private long lastVideoTime 			= -1;
	private long lastDataTime 			= -1;
	/**
	 * Running sum of queued deltas per kind, which is that kind's position on the timeline. The
	 * first delta is the first absolute timestamp, so first* holds the first absolute timestamp.
	 */
	private long lastVideoTimestamp		= -1;
	private long firstVideoTimestamp	= -1;
	private long lastAudioTimestamp 	= -1;
	private long lastDataTimestamp 		= -1;
	private long firstAudioTimestamp 	= -1;
	private long firstDataTimestamp 	= -1;
	/**
	 * Packets counted by writeBufferedPackets since the last reset; a count of zero means that
	 * kind is ignored in the min calculations.
	 */
	private int videoPacketCount		= 0;
	private int audioPacketCount		= 0;
	private int dataPacketCount			= 0;
	/**
	 * Start of the current chunk window, or -1 until chosen; moved forward by one chunk after each
	 * hand-off.
	 */
	private long startTimestamp 		= -1;
	/**
	 * Earliest first timestamp among kinds with packets, set on the first write and added to
	 * queued time values when splitting off the next chunk.
	 */
	private long baseTimestamp 			= -1;
	/**
	 * True until the first batch goes to the writer; passed along so the writer can tell the first
	 * batch apart.
	 */
	private boolean firstWrite			= true;
	/**
	 * Whether the first queued time of each list has already had timeOffset applied, so it is
	 * subtracted at most once.
	 */
	private boolean firstAudioTimeAdjusted = false;
	private boolean firstVideoTimeAdjusted = false;
	private boolean firstDataTimeAdjusted = false;
	private long timeOffset 			= 0;
	private long duration 				= 0;

	/**
	 * Created on first hand-off and discarded after publish finishes.
	 */
	private ThreadPoolExecutor executor		= null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter		= null;
	/**
	 * Cleared by publish when it ends; while false, queue methods track timestamps but store no
	 * packets.
	 */
	private boolean recording				= true;
	/**
	 * Until startPublishing sets this, writeBufferedPackets accumulates packets but never hands
	 * any off.
	 */
	private boolean publishing				= false;
	private boolean versionFile 			= false;
	private boolean waitForVideoKeyFrame 	= false;
	/**
	 * Guards both codec ids, which are written by the packet path and may be read from other
	 * threads.
	 */
	private Object codecLock                = new Object();
	private int videoCodecId                = -1;
	private int audioCodecId                = -1;
	
	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}
	
    /**
     * Core and maximum size are both one and the queue is unbounded, so submitted writer tasks run
     * one at a time in the order given.
     */
    private final ThreadPoolExecutor getExecutor() {
        if(executor == null) {
        	executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }
        return executor;
    }
    
    /**
     * shutdown lets a running or queued task finish but refuses new ones; nulling the field makes
     * the next getExecutor build a fresh pool.
     */
    private final void shutdownExecutor() {
        if (executor != null) {
	    	try {
	    		executor.shutdown();
	    	} catch (Exception e) {
	    		WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("",0x00e7/0x0033) + e.toString());
	    	}
        }
        executor = null;
    }
    
    /**
     * The writer is picked by the stream's lowercased extension from the virtual host's writers.
     * The two flags are copied only here, so their setters must run before the first packet opens
     * the writer.
     */
    private final IMediaWriter createMediaWriter(IMediaStream stream)
    {    
    	String mediaWriterName = stream.getExt().toLowerCase();
    	IMediaWriter mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(),mediaWriterName,stream);
       	mediaWriter.setVersionFile(this.versionFile);
       	mediaWriter.setWaitForVideoKeyFrame(this.waitForVideoKeyFrame);
    	return mediaWriter;
    }

	public void init()
	{
        recording = true;
	}
	
	/**
	 * A session ended by publish left recording false, so its leftover state is cleared before the
	 * new session starts.
	 */
	public void startPublishing()
	{
		if (!recording)
			resetRecord();
		
		recording = true;
		publishing = true;
	}
	
	public void stopPublishing()
	{
	}
	
	/**
	 * Clears queued packets, timelines and writers so the next packet opens new ones. Partly
	 * filled packet buffers, codec ids, duration and the recording and publishing flags are left
	 * as they are.
	 */
	public void resetRecord()
	{
		audioBuffers 			= new ArrayList();
		videoBuffers 			= new ArrayList();
		dataBuffers 			= new ArrayList();
		audioTimes 				= new ArrayList();
		videoTimes 				= new ArrayList();
		dataTimes 				= new ArrayList();
		dataTypes 				= new ArrayList();
		lastAudioTime 			= -1;
		lastVideoTime 			= -1;
		lastDataTime 			= -1;
		lastVideoTimestamp		= -1;
		firstVideoTimestamp		= -1;
		lastAudioTimestamp 		= -1;
		lastDataTimestamp 		= -1;
		firstAudioTimestamp 	= -1;
		firstDataTimestamp 		= -1;
		videoPacketCount		= 0;
		audioPacketCount		= 0;
		dataPacketCount			= 0;		
		startTimestamp 			= -1;
		baseTimestamp 			= -1;
        firstWrite				= true;
        firstAudioTimeAdjusted = false;
        firstVideoTimeAdjusted = false;
        firstDataTimeAdjusted = false;
        timeOffset 				= 0;
        mediaWriter = null;
        recordWriter = null;
	}
	
	/**
	 * Does nothing while a media writer exists. If createMediaWriter throws, mediaWriter stays
	 * null and the next call tries again.
	 */
	private final void openRecordWriter()
	{
    	if (mediaWriter != null) {
    		return;
    	}
        try {
    		mediaWriter = createMediaWriter(stream);
    		recordWriter = new MediaStreamRecordWriter(stream,mediaWriter);
    		duration = 0;
        }
        catch (Exception e) {
        	WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(0x003d-(-0x0039), "") + e.toString());	
            e.printStackTrace();
        }

	}

	/**
	 * A buffer still present here belongs to a packet whose fragments never all arrived; it is
	 * logged and dropped so the new packet starts empty.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(0x004c+0x004d,""));
			videoBuffer = null;
		}
	}
	
	/**
	 * The first fragment sizes the buffer to exactly bytesTotal; the packet counts as complete
	 * when the write position reaches it. For example, a 300-byte packet sent as 128, 128 and 44
	 * bytes is queued after the third call. Fragments that exceed bytesTotal make put throw, and
	 * that exception is caught and logged below.
	 */
	public void addVideoData(byte[] buffer, int offset, int len, int bytesTotal, long ts)
	{
		openRecordWriter();

		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(bytesTotal);

			videoBuffer.put(buffer, offset, len);
			if (videoBuffer.position() == bytesTotal)
			{
            	// A zero-length packet is complete at once and is queued without reading a codec
            	// id, since get(0) would fail on an empty buffer.
            	if(bytesTotal > 0) {
            		// low nibble of the first byte is the video codec id
            		int codecId = videoBuffer.get(0) & 0x0f;
            		synchronized (codecLock) {
						this.videoCodecId = codecId;
					}
            	}
        		queueVideoPacket(ts);
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(0x003d*0x0005, "") + e.toString());	
			e.printStackTrace();
		}
	}
	
	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("",0x02e9/0x006e));
			dataBuffer = null;
		}
	}
	
	/**
	 * Reassembled like video. A complete packet is then parsed as an AMF list: a metadata command
	 * is copied into the media writer and dropped, and any other message is queued with the
	 * stream's data type.
	 */
	public void addDataData(byte[] buffer, int offset, int len, int bytesTotal, long ts)
	{
		openRecordWriter();

		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(bytesTotal);

			dataBuffer.put(buffer, offset, len);
			if (dataBuffer.position() == bytesTotal)
			{
				// 1 means queue the packet, 0 means it was consumed as metadata.
				int type=1;

				try
				{
					// flip sets the limit to bytesTotal and the position to 0. The backing array
					// has exactly bytesTotal bytes because the allocation was exact.
					dataBuffer.flip();
					byte[] buf = dataBuffer.array();

					if (buf != null && buf.length>0)
					{
						int pos = 0;

						// A leading zero byte is skipped before AMF parsing starts.
						if (buf[0] == 0) pos++;
						
						// 2 = string, 3 = object, 8 = mixed array
						AMFDataList dataList = new AMFDataList(buf, pos, buf.length - pos);
						// Only a list with at least three entries whose first two are strings
						// (type 2) can be a metadata command.
						if (dataList.size() >= 3 && dataList.get(0).getType() == 2 &&
							dataList.get(1).getType() == 2)
						{
							String inCmd =  dataList.getString(0);
							String inCmdDetail =  dataList.getString(1);
							// When both strings match the fixed command values, the packet is
							// treated as metadata and never queued, even if the third entry is
							// neither an object nor a mixed array.
							if (inCmd.equals(Base64.insert("",0x007c+0x006a)) && inCmdDetail.equals(Base64.insert("",0x0002-0x0005)))
							{
								type=0;
								
								// Type 3 is an object and type 8 a mixed array; each key and value
								// is passed on to the media writer as metadata.
								if (dataList.get(2).getType() == 3)
								{
									AMFDataObj params = (AMFDataObj)dataList.get(2);
									List<String> keys = params.getKeys();
				
									for (String key : keys)
									{
										AMFData value = params.get(key);

										if (mediaWriter!=null)
											mediaWriter.putMetaData(key, value);
									}
								}
								else if (dataList.get(2).getType() == 8)
								{
									AMFDataMixedArray params = (AMFDataMixedArray)dataList.get(2);
									List<String> keys = params.getKeys();
				
									for (String key : keys)
									{
										AMFData value = params.get(key);

										if (mediaWriter!=null)
											mediaWriter.putMetaData(key, value);
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// A parse failure leaves type at 1, so the packet is queued unchanged.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.insert("",0x0046-0x0015) + e.toString());
				}

				// queueDataPacket nulls the buffer itself; the metadata branch must do so here, or
				// the next fragment would be appended to this packet.
				if (type != 0)
					queueDataPacket(ts, stream.getDataType());
				else
					dataBuffer = null;
				
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(0x0000+0x02d6/ 0x00bb, "") + e.toString());	
			e.printStackTrace();
		}
	}	
	
	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("",0x0025*0x0003));
			audioBuffer = null;
		}
	}

	/**
	 * Same reassembly as video, except that an empty fragment skips put.
	 */
	public void addAudioData(byte[] buffer, int offset, int len, int bytesTotal, long ts)
	{
		openRecordWriter();
		
		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(bytesTotal);

			if (len > 0)
				audioBuffer.put(buffer, offset, len);
			
			if (audioBuffer.position() == bytesTotal)
			{
		    	// The shift binds tighter than the mask, and the mask removes the sign bits of the
		    	// byte; 0xAF gives 10.
		    	if(bytesTotal > 0) {
		    		// high nibble of the first byte is the audio codec id
		    		int codecId = audioBuffer.get(0) >> 4 & 0x0f;
		    		synchronized (codecLock) {
						this.audioCodecId = codecId;
					}
		    	}
		    	queueAudioPacket(ts);
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("",0x01f2/0x0057) + e.toString());	
			e.printStackTrace();
		}
	}
	
	/**
	 * Only queue*Packet callers reach here, once the buffer holds exactly bytesTotal bytes.
	 */
	private final void queueVideoPacket(long ts)
	{
		// The first packet's delta is its own timestamp and later ones are differences. Timestamps
		// 1000, 1033 and 1066 give deltas 1000, 33 and 33. A timestamp that goes backwards gives a
		// negative delta, which writeBufferedPackets does not count.
		boolean firstTimestamp = lastVideoTime == -1;
		long delta = lastVideoTime == -1 ? 0 : ts - lastVideoTime;
		
		if (firstTimestamp)
			delta = ts;
		
		// Updated even while not recording, so deltas stay continuous.
		lastVideoTime  = ts;
		
		if (recording)
		{
			// Rewinding makes the writer read the packet from its first byte.
			videoBuffer.rewind();			
			videoBuffers.add(videoBuffer);
			videoTimes.add(new Long(delta));
	
			// The -1 values tell writeBufferedPackets that a video packet arrived.
			writeBufferedPackets(-1, delta, -1);
		}
		
		videoBuffer = null;
	}

	/**
	 * Same delta logic as video; the data type is stored at the same index as the buffer.
	 */
	private final void queueDataPacket(long ts, int dataType)
	{
		boolean firstTimestamp = lastDataTime == -1;
		long delta = lastDataTime == -1 ? 0 : ts - lastDataTime;
		
		if (firstTimestamp)
			delta = ts;
		
		lastDataTime  = ts;
		
		if (recording)
		{
			dataBuffer.rewind();			
			dataBuffers.add(dataBuffer);			
			dataTimes.add(new Long(delta));			
			dataTypes.add(new Integer(dataType));	
	
			writeBufferedPackets(-1, -1, delta);
		}
		
		dataBuffer = null;
	}
	
	/**
	 * Same delta logic as video, for audio.
	 */
	private final  void queueAudioPacket(long ts)
	{
		boolean firstTimestamp = lastAudioTime == -1;
		long delta = lastAudioTime == -1 ? 0 : ts - lastAudioTime;
		
		if (firstTimestamp)
			delta = ts;
		
		lastAudioTime  = ts;
		
		if (recording)
		{
			audioBuffer.rewind();
			audioBuffers.add(audioBuffer);
			audioTimes.add(new Long(delta));
	
			writeBufferedPackets(delta, -1, -1);
		}
		
		audioBuffer = null;
	}

	/**
	 * Exactly one argument is expected to be non-negative, naming the kind that just arrived;
	 * all-negative calls update nothing but still test whether a chunk is due.
	 */
	private final void writeBufferedPackets(long audioDeltaTS, long videoDeltaTS, long dataDeltaTS)
	{
		openRecordWriter();

		// A buffer time of 8000 gives 8000-ms chunks; 2000 gives 5000.
		int chunkTime = Math.max(RECORD_CHUNKTIME, stream.getBufferTime());
		
		// With video deltas 1000, 33 and 33, firstVideoTimestamp ends at 1000 and
		// lastVideoTimestamp at 1066.
		if (videoDeltaTS >= 0)
		{
			videoPacketCount++;
			if (firstVideoTimestamp == -1)
			{
				firstVideoTimestamp = videoDeltaTS;
				lastVideoTimestamp = videoDeltaTS;
			}
			else
				lastVideoTimestamp += videoDeltaTS;
		}
		else if (audioDeltaTS >= 0)
		{
			audioPacketCount++;
			if (firstAudioTimestamp == -1)
			{
				firstAudioTimestamp = audioDeltaTS;
				lastAudioTimestamp = audioDeltaTS;
			}
			else
				lastAudioTimestamp += audioDeltaTS;
		}
		else if (dataDeltaTS >= 0)
		{
			dataPacketCount++;
			if (firstDataTimestamp == -1)
			{
				firstDataTimestamp = dataDeltaTS;
				lastDataTimestamp = dataDeltaTS;
			}
			else
				lastDataTimestamp += dataDeltaTS;
		}
		
        // Once all three kinds have packets, the window starts at the earliest first timestamp.
        if (startTimestamp == -1 && videoPacketCount > 0 && audioPacketCount > 0 && dataPacketCount > 0)
    		startTimestamp = Math.min(Math.min(firstVideoTimestamp, firstAudioTimestamp), firstDataTimestamp);
      
        // only the first stream that has packets decides the start
        if (startTimestamp == -1)
        {
            // Otherwise the first kind with packets, checked in the order audio, video, data, must
            // span more than one chunk. With first audio at 0 and 5000-ms chunks, the start is set
            // once the audio position passes 5000.
            if (audioPacketCount > 0)
            {
            	if (lastAudioTimestamp > firstAudioTimestamp + chunkTime)
            		startTimestamp = firstAudioTimestamp;
            }
            else if (videoPacketCount > 0)
            {
            	if (lastVideoTimestamp > firstVideoTimestamp + chunkTime)
            		startTimestamp = firstVideoTimestamp;
            }
            else if (dataPacketCount > 0)
            {
            	if (lastDataTimestamp > firstDataTimestamp + chunkTime)
            		startTimestamp = firstDataTimestamp;
            }
        }
        
        // Before publishing or a chosen start, packets keep accumulating and nothing is written.
        if (!publishing || startTimestamp < 0)
        	return;
        
        long curTime=0;
        // Data positions never hold back a chunk. A missing kind counts as Long.MAX_VALUE so the
        // other decides, and with neither kind present the check below always passes.
        long videoTime = videoPacketCount > 0 ? lastVideoTimestamp : Long.MAX_VALUE;
        long audioTime = audioPacketCount > 0 ? lastAudioTimestamp : Long.MAX_VALUE;
        
        curTime = Math.min(videoTime,audioTime);
        
        // With a start of 0 and 5000-ms chunks, the hand-off waits until both audio and video
        // reach 5000.
        if (curTime < startTimestamp + chunkTime)
        	return;
        
		int audioCount = audioTimes.size();
		int videoCount = videoTimes.size();
		int dataCount = dataTimes.size();
		
		// Lists that were non-empty when adjustFirstPacketTCs ran are marked adjusted. Only a kind
		// whose first packet comes later gets timeOffset subtracted below.
		if (firstWrite)
		{
			baseTimestamp = Math.min(videoPacketCount > 0 ? firstVideoTimestamp : Long.MAX_VALUE, Math.min(audioPacketCount > 0 ? firstAudioTimestamp : Long.MAX_VALUE, dataPacketCount > 0 ? firstDataTimestamp  : Long.MAX_VALUE));
			timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
			firstAudioTimeAdjusted = audioCount > 0;
			firstVideoTimeAdjusted = videoCount > 0;
			firstDataTimeAdjusted = dataCount > 0;
		}	

		// Applied once to the first queued entry of a kind that was empty at the first write.
		if (!firstAudioTimeAdjusted && audioCount > 0)
		{
			long ts = (Long)audioTimes.get(0);
			audioTimes.set(0, new Long(ts - timeOffset));
			firstAudioTimeAdjusted = true;
		}
		if (!firstVideoTimeAdjusted && videoCount > 0)
		{
			long ts = (Long)videoTimes.get(0);
			videoTimes.set(0, new Long(ts - timeOffset));
			firstVideoTimeAdjusted = true;
		}
		if (!firstDataTimeAdjusted && dataCount > 0)
		{
			long ts = (Long)dataTimes.get(0);
			dataTimes.set(0, new Long(ts - timeOffset));
			firstDataTimeAdjusted = true;
		}


        // The old lists go to the writer and the fresh lists take the packets that belong to the
        // next chunk; nothing else holds the old lists after the hand-off.
        List oldAudioBuffers = audioBuffers;
		List oldVideoBuffers = videoBuffers;
		List oldDataBuffers = dataBuffers;
		List oldAudioTimes = audioTimes;
		List oldVideoTimes = videoTimes;
		List oldDataTimes = dataTimes;
		List oldDataTypes = dataTypes;
		
		audioBuffers = new ArrayList();
		videoBuffers = new ArrayList();
		dataBuffers = new ArrayList();
		audioTimes 	 = new ArrayList();
		videoTimes 	 = new ArrayList();
		dataTimes 	 = new ArrayList();
		dataTypes 	 = new ArrayList();
		
        ListIterator li2 = null;
        
        // packets past the chunk end move back into the fresh lists
        ListIterator li1 = oldAudioTimes.listIterator(oldAudioTimes.size());
        ListIterator bufferIter = oldAudioBuffers.listIterator(oldAudioBuffers.size());
        // Walks from the newest packet back. It moves each packet whose base plus time value is at
        // or past the window end to the front of the fresh list, and stops at the first earlier
        // one, so order is kept.
        while (li1.hasPrevious() && bufferIter.hasPrevious())
        {
            Object timeObj = li1.previous();
            Object bufferObj = bufferIter.previous();
            if (baseTimestamp + (Long)timeObj < startTimestamp + chunkTime)
            	break;
            audioTimes.add(0,timeObj);
            audioBuffers.add(0,bufferObj);
            li1.remove();
            bufferIter.remove();
        }
        
        li1 = oldVideoTimes.listIterator(oldVideoTimes.size());
        bufferIter = oldVideoBuffers.listIterator(oldVideoBuffers.size());
        while (li1.hasPrevious() && bufferIter.hasPrevious())
        {
            Object timeObj = li1.previous();
            Object bufferObj = bufferIter.previous();
            if (baseTimestamp + (Long)timeObj < startTimestamp + chunkTime)
            	break;
            videoTimes.add(0, timeObj);
            videoBuffers.add(0,bufferObj);
            li1.remove();
            bufferIter.remove();
        }
        
        li1 = oldDataTimes.listIterator(oldDataTimes.size());
        bufferIter = oldDataBuffers.listIterator(oldDataBuffers.size());
        li2 = oldDataTypes.listIterator(oldDataTypes.size());
        // The same split for data, with the type list walked in step.
        while (li1.hasPrevious() && bufferIter.hasPrevious() && li2.hasPrevious()) {
            Object timeObj = li1.previous();
            Object typeObj = li2.previous();
            Object bufferObj = bufferIter.previous();
            if (baseTimestamp + (Long)timeObj < startTimestamp + chunkTime)
            	break;
            dataTimes.add(0, timeObj);
            dataTypes.add(0, typeObj);
            dataBuffers.add(0,bufferObj);
            li1.remove();
            bufferIter.remove();
         }
        
		// The writer's monitor serialises this hand-off with publish; the writer task is started
		// only when it is not already running.
		if (recordWriter != null) {
        
        	synchronized(recordWriter) {
        		recordWriter.add(oldAudioBuffers, oldVideoBuffers, oldDataBuffers, oldAudioTimes, oldVideoTimes, oldDataTimes, oldDataTypes, firstWrite, false);
        		if (!recordWriter.isRunning()) {
        			recordWriter.setRunning(true);
        			getExecutor().execute(recordWriter);
        		}
	        }
		}
		
        // The next window starts where this one ended, for example 0 becomes 5000.
        firstWrite = false;
        startTimestamp += chunkTime;

	}
	
	/**
	 * Bytes still needed to complete the current audio packet. With no partial buffer the whole
	 * bytesTotal is missing; after 128 of 300 bytes, 172 remain.
	 */
	public int getAudioMissing(int bytesTotal)
	{
		int missingBytes = bytesTotal;
		if (audioBuffer != null)
			missingBytes = bytesTotal - audioBuffer.position();
		return missingBytes;
	}
	
	public int getVideoMissing(int bytesTotal)
	{
		int missingBytes = bytesTotal;
		if (videoBuffer != null)
			missingBytes = bytesTotal - videoBuffer.position();
		return missingBytes;
	}
	
	public int getDataMissing(int bytesTotal)
	{
		int missingBytes = bytesTotal;
		if (dataBuffer != null)
			missingBytes = bytesTotal - dataBuffer.position();
		return missingBytes;
	}

	/**
	 * Flushes every queued packet as the final batch, waits for the writer to finish and keeps its
	 * duration. The finally block ends recording and clears state even on failure.
	 */
	public void publish()
	{
		try
		{    		
    		if (!recording)
    			return;
    		
    		// No packet was ever counted, so nothing is written.
    		if (videoPacketCount + audioPacketCount + dataPacketCount <= 0)
    			return;

    		openRecordWriter();
    		
    		if (recordWriter == null)
    			return;
    		
    		synchronized(recordWriter) {
    		    
				int audioCount = audioTimes.size();
				int videoCount = videoTimes.size();
				int dataCount = dataTimes.size();
				// When no chunk was ever handed off, the base and offset are computed here the
				// same way writeBufferedPackets does.
				if (firstWrite && (audioCount + videoCount + dataCount) > 0)
				{
					baseTimestamp = Math.min(videoPacketCount > 0 ? firstVideoTimestamp : Long.MAX_VALUE, Math.min(audioPacketCount > 0 ? firstAudioTimestamp : Long.MAX_VALUE, dataPacketCount > 0 ? firstDataTimestamp  : Long.MAX_VALUE));
					timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
					firstAudioTimeAdjusted = audioCount > 0;
					firstVideoTimeAdjusted = videoCount > 0;
    				firstDataTimeAdjusted = dataCount > 0;
				}	
			
				if (!firstAudioTimeAdjusted && audioCount > 0)
				{
					long ts = (Long)audioTimes.get(0);
					audioTimes.set(0, new Long(ts - timeOffset));
					firstAudioTimeAdjusted = true;
				}
				if (!firstVideoTimeAdjusted && videoCount > 0)
				{
					long ts = (Long)videoTimes.get(0);
					videoTimes.set(0, new Long(ts - timeOffset));
					firstVideoTimeAdjusted = true;
				}
    			if (!firstDataTimeAdjusted && dataCount > 0)
    			{
    				long ts = (Long)dataTimes.get(0);
    				dataTimes.set(0, new Long(ts - timeOffset));
    				firstDataTimeAdjusted = true;
    			}

				// The live lists are handed over directly with the final flag set; resetRecord in
				// the finally block replaces them, so they are not reused here.
				recordWriter.add( audioBuffers, videoBuffers, dataBuffers, audioTimes, videoTimes, dataTimes, dataTypes, firstWrite, true);
    			if (!recordWriter.isRunning()) {
    				recordWriter.setRunning(true);
    				getExecutor().execute(recordWriter);
    			}
    		}
			// wait releases the monitor and returns only when the writer is notified on, or the
			// thread is interrupted.
			synchronized(recordWriter) {    			
    			if (recordWriter.isRunning())
    				recordWriter.wait();
    		}
    		// The executor is shut down only after the final batch; duration comes from the
    		// writer.
    		shutdownExecutor();
			duration = recordWriter.getDuration();
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("",0x00dd/0x0038) + e.toString());	
			e.printStackTrace();
		}
		finally
		{
			recording = false;
			publishing = false;
			resetRecord();
		}
	}
	
    public long getDuration()
    {
        return duration;
    }

    public void setDuration(long duration)
    {
    	this.duration = duration;
    }
	
    /**
     * Reads a global log value. When it matches a fixed value, the file path, file name, size and
     * duration are published; for any other value, size and duration are published as zero.
     */
    public void updateLoggingValues()
    {
        String recorderType = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(0x00c5/0x0040,""));
        if (recorderType!=null)
        {
        	if (recorderType.equals(FileChunk.getChars(0x0027*0x0023,"")))
        	{
        		File streamFile = stream.getStreamFileForRead();
                String filePath = streamFile.getPath();
                WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 0x016b/0x003c), filePath);
                // The file name is the last piece of the path after splitting on a fixed
                // separator; an empty name is not published.
                String[] fileParts = filePath.split(Base64.insert("",-20-49));
                String fileName = "";
                if (fileParts.length > 0)
                	fileName = fileParts[fileParts.length-1];
                
                if (fileName.length() > 0)
                    WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(0x010c/0x002c, ""), fileName);

                WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(0x0015*0x0009,""), (Long)(streamFile.exists() ? streamFile.length() : 0));
                // Duration in seconds: 12500 ms gives 12.5.
                WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(0x0037*0x0009,""), (Double)((double)(duration)/1000.0));
        	}
        	else
        	{
                WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 0x002a-(-0x002a)), (Long) (long) 0);
                WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 0x003c-(-0x001e)), (Double) 0.0);        	
        	}
        }
    }

    /**
     * Duration in seconds, for example 3200 ms gives 3.2.
     */
    public double length()
    {
    	return ((double)(duration)/1000.0);
    }

    /**
     * Zero when the stream has no file or the file does not exist.
     */
    public long size()
{
    	long size = 0;
    	File streamFile = stream.getStreamFileForRead();
    	if (streamFile != null)
    		size = streamFile.exists() ? streamFile.length() : 0;
    	return size;
    }

	/**
	 * Read only by createMediaWriter when a writer is opened.
	 */
	public boolean isVersionFile() {
		return versionFile;
	}

	public void setVersionFile(boolean versionFile) {
		this.versionFile = versionFile;
	}

	/**
	 * Read only by createMediaWriter when a writer is opened.
	 */
	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * -1 until a non-empty video packet completes or a setter assigns a value.
	 */
	public int getVideoCodecId() {
		synchronized (codecLock) {
			return videoCodecId;
		}
	}

	/**
	 * -1 until a non-empty audio packet completes or a setter assigns a value.
	 */
	public int getAudioCodecId() {
		synchronized (codecLock) {
			return audioCodecId;
		}
	}
    
	public void setVideoCodecId(int videoCodecId) {
		synchronized (codecLock) {
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId) {
		synchronized (codecLock) {
			this.audioCodecId = audioCodecId;
		}
	}

}
