/*
 * Serves MP3 files over segmented HTTP streaming. indexFile splits the playable time range into
 * fixed-length chunk entries, and fillChunk later fills one packetizer chunk with the MP3 frames
 * whose timecodes fall in one entry's range. Both run under the inherited lock and share the
 * inherited read position (currentSample, bitstream), so fillChunk seeks only when that position
 * is outside the requested chunk. Settings are read from properties on the first indexFile call,
 * so indexFile must run before fillChunk for a configured chunk length to apply there.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose {
	
	/**
	 * Interval in milliseconds read from the two property sets; it defaults to 500.
	 */
	private int propertyIntervalMs = 500;
	/**
	 * Length of each index entry in milliseconds; half of it is also the tolerance fillChunk
	 * allows before it seeks.
	 */
	private int maxChunkDurationMs = 10000;
	/**
	 * Gate for loadProperties: true until the properties have been read once, then false so later
	 * calls skip the lookups.
	 */
	private boolean propertiesLoaded = true;
	
	/**
	 * Each setting is read first from the application properties and then from the application
	 * instance's HTTP streamer properties, which win; every lookup defaults to the current value,
	 * so a missing key keeps the earlier one. When there is no application context the defaults
	 * stay, but the gate is still cleared.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if(propertiesLoaded)
		{
			IHTTPStreamerApplicationContext applicationContext = indexItem.getIndex().getApplicationContext();
			if (applicationContext != null)
			{
				WMSProperties properties = applicationContext.getProperties();
				WMSProperties tmpHttpStreamerProperties = applicationContext.getAppInstance().getHTTPStreamerProperties();
				
				propertyIntervalMs = properties.getPropertyInt(Base64.insert("", -17 - -23), propertyIntervalMs);
				propertyIntervalMs = tmpHttpStreamerProperties.getPropertyInt(FileChunk.getChars(682 / 178, ""), propertyIntervalMs);
	
				maxChunkDurationMs = properties.getPropertyInt(FileChunk.getChars(619 / 171, ""), maxChunkDurationMs);
				maxChunkDurationMs = tmpHttpStreamerProperties.getPropertyInt(FileChunk.getChars(-12 - -59, ""), maxChunkDurationMs);
			}
				
			propertiesLoaded = false;
		}
	}
	
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);
		
		synchronized(lock)
		{
			try
			{
		        String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
		        
				String mimeType = Base64.insert("", 103 + 126);
		        
				if (metaDataStr != null)
					indexItem.setMetaData(metaDataStr);
				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);
				
				// Bits per second from bytes and milliseconds: 1,250,000 bytes over 100,000 ms
				// gives 1,250,000*8*1000/100,000 = 100,000.
				if (streamSize > 0 && duration > 0)
					indexItem.setCalculatedBitrate((int)(streamSize*8*1000/duration));
				
		    	long playStart = indexItem.getPlayStart();
		    	long playDuration = indexItem.getPlayDuration();
		    	
		    	// Indexing starts at playStart when it is positive, else at zero.
		    	long indexStartTime = 0;
		    	if (playStart > 0)
		    		indexStartTime = playStart;
		    	
		    	int indexNumber = 0;
		    	
		    	// determine the end of the file index
		    	long indexEndTime = duration;
		    	// A positive playDuration caps the end at playStart+playDuration, but never past
		    	// the file's duration.
		    	if (playDuration > 0)
		    		indexEndTime = Math.min(duration, playStart+playDuration);
		    	
				long endTime = 0;
		    	// Cuts the range into maxChunkDurationMs pieces with a shorter last piece: start
		    	// 0, end 25000 and chunk 10000 give 0-10000, 10000-20000 and 20000-25000. An empty
		    	// range adds no entries because indexDuration <= 0 breaks out.
		    	do 
		    	{
		    		long indexDuration = maxChunkDurationMs;
		    		
		    		if (indexStartTime+indexDuration > indexEndTime)
		    			indexDuration = indexEndTime-indexStartTime;
		    		
					if (indexDuration <= 0)
						break;
					
		    		endTime = indexStartTime + indexDuration;
		    		HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
		    		indexNumber++;
		    		item.setIndex(indexNumber);	// 1 based index
		    		item.setStartTimecode(indexStartTime);
		    		item.setStopTimecode(endTime);
		    		// Sample bounds are -1 because fillChunk finds MP3 data by timecode, not by
		    		// sample number.
		    		item.setStartVideoSample(-1);
		    		item.setLastVideoSample(-1);
					indexItem.addIndexItem(item);
					indexStartTime = endTime;
				} while(endTime < indexEndTime);
				
				IHTTPStreamerSession httpStreamerSession = indexItem.getIndex().getHttpStreamerSession();
				// File info is stored only when the index belongs to a session; duration is
				// converted from milliseconds to seconds.
				if(httpStreamerSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration/1000.0);
					httpStreamerSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
	    	}
	    	catch(Exception e)
	    	{  	
	    		WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.getChars(28 - 43, "") + e.toString());
			}
		}
	}
	
	public void fillChunk(HTTPStreamerSanJoseIndexItem streamItem, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized(lock)
		{
			try {
				long chunkStartTime = indexItem.getStartTimecode();
				long chunkStopTime = indexItem.getStopTimecode();
				
				chunk.setStartTimecode(chunkStartTime);
				chunk.setDuration(chunkStopTime-chunkStartTime);
				chunk.setStreamMode(LiveStreamPacketizerSanJose.STREAMMODE_MP3);
				
				// Seeks only if the current position is before the chunk start or at least half a
				// chunk past it. With chunks of 10000 ms and a chunk starting at 20000, the
				// current position is kept for timecodes 20000 to 24999 and a seek is made
				// otherwise.
				long timecode = sample2TC(currentSample);
				if (timecode < chunkStartTime || timecode >= (chunkStartTime + (maxChunkDurationMs/2)))
				{
					PlaylistSeekResult seekResult = seek(chunkStartTime, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						timecode = sample2TC(currentSample);
					}
				}
				
				// Reads one frame per pass and stops at end of input, at a non-positive frame
				// size, or once the next frame's timecode reaches the stop time, so the last frame
				// written is the one that starts before the stop time.
				do {
				    
				    h = bitstream.readFrame();
			
				    if (h == null) 
				    	break;
				    
			    	if (bitstream.framesize <= 0)
			    	{	
			    		// bitrateErrorSent limits this error to one log entry per reader.
			    		if (!bitrateErrorSent)
			    		{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(43 + 121, "") + bitstream.framesize + Base64.insert("", 27 * 61));
							bitrateErrorSent = true;
			    		}
			    		
			    		// break because we're likely at the end of the file
			    		break;
			    	}
		
				    if (bitstream.framesize+5 > 0)
				    {
					    // Each block is one packet-header byte, then the frame's sync header, then
					    // the frame payload, wrapped as an RTMP message of type 8 (audio) stamped
					    // with the frame's start timecode.
					    int bytesToCopy = 1+syncHeader.length+bitstream.framesize;
					    byte[] b = new byte[bytesToCopy];
					    
						h.getSyncHeader(syncHeader);
					    
						int indexFrame = 0;
						b[indexFrame] = packetHeader[0];
						indexFrame++;
						System.arraycopy(syncHeader,0,b,indexFrame,syncHeader.length);
						indexFrame += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes,0,b,indexFrame,bitstream.framesize);
						indexFrame += bitstream.framesize;
						
						chunk.addRTMPHeader(8, b.length, timecode);
						chunk.addBlock(b, 0, b.length);
						chunk.addRTMPFooter(b.length);
				    }
				    bitstream.closeFrame();
				    // Advances by one frame's worth of samples, so the next timecode is derived
				    // from the running sample count.
				    currentSample += samplesPerFrame;
				    
				    timecode = sample2TC(currentSample);
				    
				    if (timecode >= chunkStopTime)
				    {
				        break;
				    }
				} while(true);
	    		
	    	}
	    	catch(Exception e)
	    	{  	
	    		WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.getChars(26 + 88, "") + e.toString());
	    		e.printStackTrace();
			}
		}
	}
}
