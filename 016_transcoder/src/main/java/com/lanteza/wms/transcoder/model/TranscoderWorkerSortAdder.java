/*
 * Receives sorted packet holders for one destination and writes them to that destination's
 * publisher in the order they were queued. Callers hand holders to addSorterPacket, which appends
 * them under the session data lock. run removes them from the front of the list and dispatches
 * each one by its FLV packet type to addAudio, addVideo or addData. Each of these writes one
 * packet fragment by fragment while holding the destination lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{		
	/**
	 * FIFO of holders waiting to be published; guarded by lock.
	 */
	List<TranscoderPacketSorterHolder> holders = new ArrayList<TranscoderPacketSorterHolder>();
	
	String destinationName = null;

	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination dstStream)
	{
		super.init(liveStreamTranscoder);
		destinationName = dstStream.getName();
		
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);

		this.lock = sessionData.getLock();
	}

	/**
	 * Returns false while the worker is inactive, even when holders are still queued.
	 */
	protected boolean isWorkWaiting()
	{
		boolean retValue = false;
		synchronized(lock)
		{
			if (!active)
				return false;

			if (holders.size() > 0)
				retValue = true;
		}
		return retValue;
	}
	
	public void addSorterPacket(TranscoderPacketSorterHolder packetSorterHolder)
	{
		
		synchronized(lock)
		{
			holders.add(packetSorterHolder);
		}
	}

	
	/**
	 * startVideoData is given the fragment count and timecode before any bytes are sent, and the
	 * fragments are then appended in list order. Holding the destination lock for the whole
	 * sequence keeps other writers from interleaving with this packet. A null publisher still
	 * returns true, and an exception returns false after it is logged.
	 */
	public boolean addVideo(TranscoderPacketSorterHolder packetSorterHolder)
	{
		boolean addOK = false;
		
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startVideoData(packetSorterHolder.fragmentList.size(), packetSorterHolder.packetTimecode);
					Iterator<IPacketFragment> fragments = packetSorterHolder.fragmentList.getFragmentsInternal().iterator();
					while(fragments.hasNext())
					{
						IPacketFragment fragment = fragments.next();
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
				addOK = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(FileChunk.getChars(14 - -25, "")+destinationName+Base64.insert("", -64 - -45)+e.toString());
		}
		
		return addOK;
	}

	/**
	 * Same sequence as addVideo, using the publisher's audio calls.
	 */
	public boolean addAudio(TranscoderPacketSorterHolder packetSorterHolder)
	{
		boolean addOK = false;
		
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();

				if (publisher != null)
				{
					publisher.startAudioData(packetSorterHolder.fragmentList.size(), packetSorterHolder.packetTimecode);
					Iterator<IPacketFragment> fragments = packetSorterHolder.fragmentList.getFragmentsInternal().iterator();
					while(fragments.hasNext())
					{
						IPacketFragment fragment = fragments.next();
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			
				addOK = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.insert("", 75 + 104)+destinationName+FileChunk.getChars(55 * 7, "")+e.toString());
		}
		
		return addOK;
	}
	
	/**
	 * Same sequence as addVideo, using the publisher's data calls; unlike the audio and video
	 * paths, it also prints the stack trace on failure.
	 */
	public boolean addData(TranscoderPacketSorterHolder packetSorterHolder)
	{
		boolean addOK = false;
		
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startDataData(packetSorterHolder.fragmentList.size(), packetSorterHolder.packetTimecode);
					Iterator<IPacketFragment> fragments = packetSorterHolder.fragmentList.getFragmentsInternal().iterator();
					while(fragments.hasNext())
					{
						IPacketFragment fragment = fragments.next();
						publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
				addOK = true;
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(FileChunk.getChars(1035 / 150, "")+destinationName+FileChunk.getChars(119 + 26, "")+e.toString());
			e.printStackTrace();
		}
		
		return addOK;
	}
	
	/**
	 * Unlike the other workers, this loop has no cycle limit and no active check; it runs until
	 * the list is empty and then clears isRunning.
	 */
	public void run()
	{
		while(true)
		{
			TranscoderPacketSorterHolder packetSorterHolder = null;
			synchronized(lock)
			{
				if (holders.size() > 0)
				{
					packetSorterHolder = holders.remove(0);
				}
				else
				{
					this.isRunning = false;
					break;
				}
			}
			// FLV packet types: 8 audio, 9 video, 18 data
			switch (packetSorterHolder.packetType)
			{
				case 8:
					addAudio(packetSorterHolder);
					break;
				case 9:
					addVideo(packetSorterHolder);
					break;
				case 18:
					addData(packetSorterHolder);
					break;
			}
		}
	
	}

}
