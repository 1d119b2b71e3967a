/*
 * Publishes a stored media file through an IMediaReader, paced by wall-clock time. The constructor
 * splits the source name into name and extension, then creates and opens a reader chosen by that
 * extension under the application's storage path. seek moves the reader and records seekTime. Each
 * play call reads packets up to seekTime plus the milliseconds elapsed since the first call. It
 * re-bases them on seekTime, adds offset and forwards them by type, with the file's metadata sent
 * once first. play returns false at end of file, past duration, on an exception or when the reader
 * is not open; close releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String fileName = FileChunk.getChars(30 - -48, "");
	private String fileExtension = FileChunk.getChars(35 * 7, "");
	private long offset = 0;
	/**
	 * Wall-clock start of pacing; -1 until the first play call or setRealTimeStartTime.
	 */
	private long startTime = -1;
	private Publisher publisher = null;
	/**
	 * File timecode that play treats as output time 0; packets before it are skipped.
	 */
	private long seekTime = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor playlistCursor = null;
	/**
	 * Passed to writePackets on every call and kept between calls.
	 */
	private long[] streamPositions = null;
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;

	public PublishingProviderMediaReader(Publisher publisher, long streamTimeOffset, String fileSourceName)
	{
		this.publisher = publisher;

		offset = streamTimeOffset;
		
		// On any exception only an error is logged, and mediaReader can stay null; seek then
		// returns false.
		try
		{
			String[] fileNameParts = null;
			fileNameParts = ModuleUtils.decodeStreamExtension(fileSourceName, Base64.insert("", 4 - 14));
			
			fileName = fileNameParts[0];
			fileExtension = fileNameParts[1];
			
			boolean hasPlayPrefix = fileName.indexOf(Base64.insert("", 55 * 57)) >= 0 ? true : false;
			
			int idx = fileName.indexOf("");
			if(!hasPlayPrefix && idx >= 0)
			{
				fileName.substring(idx+1);
				fileName = fileName.substring(0, idx);
			}
			
			// Must follow the name split, because createMediaReader reads fileName and
			// fileExtension.
			mediaReader = createMediaReader(publisher.getAppInstance());
			playlistCursor = new PlaylistCursor();
			
			streamPositions = new long[8];

			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.insert("", 69 - 51)+e.toString());
		}
	
	}

	/**
	 * Returns null when the virtual host has no reader for the lowercased extension. Otherwise the
	 * reader is initialised with the publisher's stream, so the publisher field must already be
	 * set, and then opened.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance)
	{
		String extension = fileExtension.toLowerCase(); 
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), extension);
		if(reader != null)
		{
			String fileBasePath = appInstance.getStreamStoragePath();
			reader.init(appInstance, publisher.getStream(), fileExtension, fileBasePath, fileName);
			
			reader.open(fileBasePath, fileName);
		}
		
		return reader;
	}

	public boolean seek(long position)
	{
		// Uses seek mode 3 by default.
		return seek(position, 3);
	}

	public boolean seek(long position, int seekMode)
	{
		boolean ret = false;
		
		if(mediaReader != null && mediaReader.isOpen())
		{
			// Returns true only for an open reader and a non-null seek result.
			PlaylistSeekResult result = mediaReader.seek(position, seekMode);

			if(result != null)
			{
				long newSeekTime = 0;
				switch(1)
				{
					case 1:
						// A valid video stream position is preferred, so playback starts at its
						// video timecode; otherwise the general result position and timecode are
						// used.
						if(result.getVideoStreamPos() != null && result.getVideoStreamPos().isValid())
						{
							newSeekTime = result.getResultVideoTimecode();
							mediaReader.setStreamPosition(result.getVideoStreamPos());
						}
						else
						{
							newSeekTime = result.getResultTimecode();
							mediaReader.setStreamPosition(result.getStreamPos());
						}
						break;
					case 3:
						newSeekTime = result.getResultTimecode();
						mediaReader.setStreamPosition(result.getStreamPos());
						break;
					case 4:
						newSeekTime = result.getResultTimecode();
						mediaReader.setStreamPosition(result.getStreamPos());
						break;
					default:
						break;
				}
				
				seekTime = newSeekTime;
				ret = true;
			}
		}
		
		return ret;
	}

	public boolean play(Publisher publisher)
	{
		boolean ret = true;
		if(startTime == -1)
			startTime = System.currentTimeMillis();

		try
		{
			long curTime = System.currentTimeMillis();
			// Example: seekTime 60000 and 2500 ms since startTime gives a read limit of 62500.
			long maxTimestamp = seekTime + (curTime - startTime);
			
			if(mediaReader.isOpen())
			{
				PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
				writeControl.setMaxTC(maxTimestamp);
					
				List<AMFPacket> packets = new ArrayList<AMFPacket>();

				mediaReader.writePackets(packets, playlistCursor, writeControl, writeResults, streamPositions, null);
				
				// Reaching the end makes play return false, but this batch is still forwarded.
				if(writeResults.isHitEnd())
					ret = false;
				
				for(AMFPacket packet : packets)
				{
					long absTimecode = packet.getAbsTimecode();
					long outTimecode = absTimecode - seekTime;
					if(outTimecode < 0)
						continue;
					
					// duration is measured before the stream offset is applied
					if(duration > 0 && outTimecode > duration)
						return false;

					outTimecode+=offset;

					// Sent once, before the first packet that passes the checks above, at that
					// packet's output timecode.
					if(metadataPending)
					{
						if(sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metadataList = mediaReader.getMetadata();
								
								for(ByteBuffer metadataBuffer : metadataList)
								{
									byte[] metadata = metadataBuffer.array();
									if(metadata == null)
										continue;
									if(debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.insert("", 49 - -46)+outTimecode);
									publisher.addDataData(metadata,metadata.length,outTimecode);
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.insert("", 23 * 29)+e.toString());
								e.printStackTrace();
							}
						}

						metadataPending = false;
					}		
					
					
					// Types 9, 8 and 15/18 go to video, audio and data; other types are dropped.
					switch(packet.getType())
					{
						case 9: // video
							if(debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.getChars(1579 / 226, "")+(FLVUtils.isVideoKeyFrame(packet) ? "":"")+""+outTimecode);
							
							publisher.addVideoData(packet.getData(),packet.getSize(), outTimecode);
							
							break;
						case 8: // audio
							if(debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.getChars(465 / 79, "")+outTimecode);
							publisher.addAudioData(packet.getData(),packet.getSize(), outTimecode);
							
							break;
						case 15: // data
						case 18:
							if(debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.getChars(5 - -54, "")+outTimecode);
							publisher.addDataData(packet.getData(), packet.getSize(), outTimecode);
							break;
					}
				}
			}
			else
			{
				ret = false;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.getChars(94 + 1, "")+e.toString());
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	public void close()
	{
		try
		{
			if(mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.insert("", -2 - 39)+e.toString());
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long newDuration)
	{
		duration = newDuration;
	}

	/**
	 * Replaces the pacing start: an earlier time lets the next play read further ahead in the
	 * file.
	 */
	public void setRealTimeStartTime(long newRealTimeStart)
	{
		startTime = newRealTimeStart;
	}

}
