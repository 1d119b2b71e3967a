/*
 * Queues pass-through data and onMetadata packets for one transcoder destination and forwards them
 * from a worker thread. Producers append to frameQueue under the session lock shared through
 * sessionData and call runIfNeeded, and run later drains the queue outside that lock. Each queued
 * data packet goes either to the session's packet sorter, tagged with this destination's
 * sort-adder worker, or straight to the destination publisher when no sorter exists. Metadata
 * entries are applied through the session destination's updateOnMetadata instead.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String name = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;

	private TranscoderSessionDestination sessionDestination = null;

	private long timecode = -1;
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = true;
	private ITranscoderWorkerSorterSender sortAdderWorker = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData dstDataStream)
	{
		super.init(liveStreamTranscoder);
		name = dstDataStream.getDestination().getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(name);
		sortAdderWorker = transcodingSession.getSortAdderWorker(name);
		// Sharing the session data lock means queue changes here are serialized with every other
		// worker that uses the same lock.
		this.lock = sessionData.getLock();

		this.passThrough = dstDataStream.isPassThrough();
		this.destinationData = dstDataStream;
	}

	public void addPassThroughOnMetadataPacket(AMFPacket onMetadata, long timecode, boolean isSetDataFrame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(onMetadata, timecode, isSetDataFrame));		
			this.runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket onMetadata)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(onMetadata));		
			this.runIfNeeded();
		}
	}

	/**
	 * onMetadata packets are dropped here, so metadata only reaches the queue through the two
	 * metadata methods above.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		if (!FLVUtils.isOnMetadataPacket(packet))
		{
			synchronized(lock)
			{
				frameQueue.add(new TranscoderEncodeFrameHolder(packet));		
				this.runIfNeeded();
			}
		}
	}

	/**
	 * Returns false while the worker is inactive, even when frames are still queued.
	 */
	protected boolean isWorkWaiting()
	{
		boolean retValue = false;
		synchronized(lock)
		{
			if (!active)
				return false;
			
			if (frameQueue.size() > 0)
			{
				retValue =  true;
			}
		}
		return retValue;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns false only when updateOnMetadata throws; the exception is logged and printed, not
	 * rethrown.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket onMetadata, long timecode, boolean isSetDataFrame)
	{
		boolean sendOK = false;
		try
		{
			sessionDestination.updateOnMetadata(onMetadata, timecode, isSetDataFrame);
			sendOK = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(9 * 25, "")+this.name+FileChunk.getChars(19 + 43, "")+e.toString());
			e.printStackTrace();
		}
		return sendOK;
	}
	
	/**
	 * With a sorter, the packet bytes are copied as one fragment into a holder stamped with its
	 * absolute timecode, so the sorter can order it against audio and video. Without a sorter, the
	 * write happens under the destination lock, and a null publisher means the packet is dropped
	 * while the method still returns true.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean sendOK = false;
		try
		{
			TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
			if (sorterSession != null)
			{
				// 18 is the FLV data packet type
				TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sortAdderWorker, 18, packet.getAbsTimecode());
				packetSorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				sorterSession.addDataPacket(name, packetSorterHolder);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}				
			}
			
			sendOK = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-52 - -41, "")+name+Base64.insert("", 9 + 59)+e.toString());
			e.printStackTrace();
		}
		return sendOK;
	}
	
	
	/**
	 * Each pass takes at most one entry under the lock and sends it after the lock is released, so
	 * producers are not blocked while sending. Because the check is cycleCount > maxCycleCount,
	 * one run handles up to maxCycleCount + 1 entries; with maxCycleCount 2 it pops three, and the
	 * fourth pass ends the run.
	 */
	public void run()
	{
		int cycleCount = 0;
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder encoderFrameHolder = null;
				
				boolean endWork = false;
				synchronized(lock)
				{
					if (!active || cycleCount > this.maxCycleCount)
						endWork = true;
					else if (frameQueue.size() > 0)
					{
						encoderFrameHolder = frameQueue.remove(0);
						cycleCount++;
					}
					else
						endWork = true;
					if (endWork)
					{
						// isRunning is cleared before runIfNeeded while the lock is still held, so
						// entries left behind by the cycle limit can be offered for another run.
						this.isRunning = false;
						this.runIfNeeded();
						break;
					}
				}

				if (encoderFrameHolder.packet != null)
					sendPassThroughPacket(encoderFrameHolder.packet);

				if (encoderFrameHolder.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(encoderFrameHolder.onMetadataPacket, encoderFrameHolder.timecode, encoderFrameHolder.isSetDataFrame);
					
				// Called after every entry, whether it held a packet or metadata.
				sessionDestination.sendOnMetadataUpdate();

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(-32 - -44, "")+e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}
	

}
