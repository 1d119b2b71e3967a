package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/** 	
	 * the block size
	 */
	public static final int BLOCKSIZE = 100;
	
	H264ReadAheadPacket[] audioPackets = null;
	long audioBase = 0;
	int audioCount = 0;
	
	H264ReadAheadPacket[] videoPackets = null;

	long videoBase = 0;
	int videoCount = 0;

	H264ReadAheadPacket[] dataPackets = null;
	long dataBase = 0;
	int dataCount = 0;
	
	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null ;
	private boolean complete = false;
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;
	
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;

	
	/**
	 * Gets the cursor position for this readahead request
	 * 
	 * @return a H264CursorPosition object 
	 */
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;	
	}


	/**
	 * Clears the readahead buffers from memory
	 */
	public void clear()
	{
		audioBase = 0;
		audioCount = 0;
		videoBase = 0;
		videoCount = 0;
		dataBase = 0;
		dataCount = 0;
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}
	

	/**
	 * Sets the cursor position for this readahead request
	 * 
	 * @param cursorPosition the cursor position
	 */
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;	}


	/**
	 * Adds a readahead packet to the request queue. 
	 * 
	 * 
	 * @param trackType the track type: 8 for audio, 9 for video, anything else for data
	 * @param sample the sample number, used as index into the track's packet list
	 * @param fileOffset file offset 
	 * @param sampleSize sample size
	 * @param sampleDesc sample description index
	 */
	
	public void addPacket(int trackType, long sample, long fileOffset, long sampleSize, long sampleDesc)
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(fileOffset, sampleSize, sampleDesc);
		if (trackType == 8)
		{
			if (audioPackets == null)
			{
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			}
			
			if (audioCount == 0)
				audioBase = sample;
			
			int index = (int)(sample - audioBase);
			
			if (index >= audioPackets.length)
			{
				H264ReadAheadPacket[] ra = new H264ReadAheadPacket[audioPackets.length+BLOCKSIZE];
				System.arraycopy(audioPackets, 0, ra, 0, audioPackets.length);
				audioPackets = ra;
			}
			
			audioPackets[index] = packet;
			audioCount++;
		}
		else if (trackType == 9)
		{
			if (videoPackets == null)
			{
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			}
			
			if (videoCount == 0)
				videoBase = sample;
			
			int index = (int)(sample - videoBase);
			
			if (index >= videoPackets.length)
			{
				H264ReadAheadPacket[] ra = new H264ReadAheadPacket[videoPackets.length+BLOCKSIZE];
				System.arraycopy(videoPackets, 0, ra, 0, videoPackets.length);
				videoPackets = ra;
			}
			
			videoPackets[index] = packet;
			videoCount++;
		}
		else 
		{
			if (dataPackets == null)
			{
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			}
			
			if (dataCount == 0)
				dataBase = sample;
			
			int index = (int)(sample - dataBase);
			
			if (index >= dataPackets.length)
			{
				H264ReadAheadPacket[] ra = new H264ReadAheadPacket[dataPackets.length+BLOCKSIZE];
				System.arraycopy(dataPackets, 0, ra, 0, dataPackets.length);
				dataPackets = ra;
			}
			
			dataPackets[index] = packet;
			dataCount++;
		}
	}
	
	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}

	/**
	 * Sets the file stream for the readahead request
	 * 
	 * @param fs file stream for the readahead request
	 */
	public void setFileStream(IRandomAccessReader fs)
	{
		this.fileStream = fs;
	}
	
	/**
	 * Gets the byte buffer with the readahead data
	 * 
	 * @return a byte buffer
	 */
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Gets a readahead packet for a specified track type and sample
	 * 
	 * @param trackType the track type: 8 for audio, 9 for video, anything else for data
	 * @param sample the sample number as passed to addPacket
	 * @return a reference to the packet or null if the sample is out of range
	 */
	public H264ReadAheadPacket getReadAheadPacket(int trackType, long sample)
	{
		if (trackType == 8)
		{
			int index = (int)(sample - audioBase);
			if (index >= 0 && index < audioCount)
				return audioPackets[index];
		} 
		else if (trackType == 9)		
		{
			int index = (int)(sample - videoBase);
			if (index >= 0 && index < videoCount)
				return videoPackets[index];
		} 
		else
		{
			int index = (int)(sample - dataBase);
			if (index >= 0 && index < dataCount)
			{
				H264ReadAheadPacket packet = dataPackets[index];
				if (dataDataToAMFHandler != null)
				{
					byte[] data = dataDataToAMFHandler.dataDataToAMF(dataTrack, dataPackets[index].getBuffer(), dataPackets[index].getBufferOffet(), (int)dataPackets[index].getSize());
					if (data != null)
					{
						packet = packet.clone();
						packet.buffer = data;
						packet.boffset = 0;
						packet.size = data.length;
					}
				}
				return packet;
			}
		}
		return null;
	}
	
	/**
	 * Waits for the readahead packet creation with this request to complete
	 */
	public void waitForComplete()
	{
		if (complete)
			return;
		synchronized(this)
		{
			if (!complete)
			{
				try
				{
					this.wait();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(FileChunk.getChars(9 - 23, "")+e.toString());
				}
			}
		}
	}
	
	public void run()
	{
		synchronized(this)
		{
			H264ReadAheadPacket[] allPackets = new H264ReadAheadPacket[audioCount + videoCount + dataCount];
			int audioTrack = 0;
			int videoTrack = 0;
			int dataTrack = 0;
			int index = 0;
			long totalSize = 0;
			do
			{
				long videoSampleOffset = videoTrack < videoCount ? videoPackets[videoTrack].foffset : Long.MAX_VALUE; 
				long audioSampleOffset = audioTrack < audioCount ? audioPackets[audioTrack].foffset : Long.MAX_VALUE; 
				long dataSampleOffset = dataTrack < dataCount ? dataPackets[dataTrack].foffset : Long.MAX_VALUE; 
				
				if (audioSampleOffset <= videoSampleOffset && audioSampleOffset <= dataSampleOffset)
				{
					allPackets[index] = audioPackets[audioTrack];
					audioTrack++;
				}
				else if (videoSampleOffset <= audioSampleOffset && videoSampleOffset <= dataSampleOffset)
				{
					allPackets[index] = videoPackets[videoTrack];
					videoTrack++;
				} 
				else
				{
					allPackets[index] = dataPackets[dataTrack];
					dataTrack++;
				}				
				totalSize += allPackets[index].size;

				index++;
			} while(index<allPackets.length);
			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			
			if (buffer == null)
				buffer = new byte[(int)totalSize];
			
			if (buffer.length<totalSize)
			{
				buffer = new byte[(int)totalSize];
			}
			
			// contiguous file ranges are merged and read in one call
			int boffset = 0;
			long lastOffset = -1;
			long lastLength = 0;
			int lastBufOffset = 0;
			for(int o=0;o<allPackets.length;o++)
			{
				H264ReadAheadPacket packet = allPackets[o];
				
				if (lastOffset<0)
				{
					lastOffset = packet.foffset;
					lastLength = packet.size;
					lastBufOffset = 0;
				}
				else if (packet.foffset == lastOffset+lastLength)
				{
					lastLength += packet.size;
				}
				else
				{
					try
					{
						synchronized(fileStream)
						{
							fileStream.seek(lastOffset);
							fileStream.read(buffer, lastBufOffset, (int)lastLength);
						}
					}
					catch(Exception e) 
					{
						logger.error(FileChunk.getChars(1608 / 236, "")+e.toString());
					}
					lastOffset = packet.foffset;
					lastBufOffset += lastLength;
					lastLength = packet.size;
				}

				try
				{
					packet.boffset = boffset;
					packet.isAfterTrigger = (boffset >= readAheadTrigger);
					packet.buffer = buffer;
					boffset += packet.size;
				}
				catch(Exception e) 
				{
					logger.error(FileChunk.getChars(103 + 28, "")+e.toString());
				}
			}

			if (lastOffset >= 0)
			{
				try
				{
					synchronized(fileStream)
					{
						fileStream.seek(lastOffset);
						fileStream.read(buffer, lastBufOffset, (int)lastLength);
					}
				}
				catch(Exception e)
				{
					logger.error(FileChunk.getChars(845 / 170, "")+e.toString());
				}
			}

			complete = true;
			try
			{
				this.notify();
			}
			catch(Exception e) 
			{
				logger.error(Base64.insert("", 53-4)+e.toString());
			}
		}
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
}
