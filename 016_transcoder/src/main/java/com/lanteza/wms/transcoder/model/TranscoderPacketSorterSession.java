/*
 * Reorders audio, video and data packets from named streams into one packet-timecode order after a
 * fixed delay, and sends them from a background thread. Callers record submit timecodes per media
 * type through the add*SubmitTimecode methods, then queue packets with addVideoPacket,
 * addAudioPacket or addDataPacket, which stamp each packet with the wall-clock time found in the
 * matching SorterTimecodeMap. The run loop calls flush every flushInterval milliseconds; flush
 * drains packets whose submit time is older than bufferSize, sends them, then wakes the session's
 * sort-adder workers. The shared lock guards sorterStreams, the queues, addIndex and running, and
 * shutdown makes run exit after its current pass.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * Pairs one live queue with its owning stream and a type code, which flush sets to 18, 8 or 9
	 * for the data, audio and video queues.
	 */
	class SorterListHolder
	{
		LinkedList<TranscoderPacketSorterHolder> packets = null;
		SorterStream stream = null;
		int type = 0;
		
		public SorterListHolder(SorterStream stream, int type, LinkedList<TranscoderPacketSorterHolder> packets)
		{
			this.stream = stream;
			this.type = type;
			this.packets = packets;
			
		}
	}

	class SorterItemHolder
	{
		SorterListHolder listHolder = null;
		TranscoderPacketSorterHolder packet = null;
		
		public SorterItemHolder(SorterListHolder listHolder, TranscoderPacketSorterHolder packet)
		{
			this.listHolder = listHolder;
			this.packet = packet;
		}
	}
	
	/**
	 * Maps each submitted packet timecode to the wall-clock time it was submitted, keeping at most
	 * the enclosing session's timcodeMapCount entries.
	 */
	class SorterTimecodeMap
	{
		/**
		 * The list keeps insertion order so the oldest entry can be evicted, while the sorted map
		 * gives nearest-key lookup; a repeated timecode overwrites its time in the map but is
		 * listed again.
		 */
		List<Long> timecodes = new ArrayList<Long>();
		SortedMap<Long, Long> timecodeMap = new TreeMap<Long, Long>();
		/**
		 * This lock belongs to the map alone, so lookups from the add*Packet methods run before,
		 * not inside, the session lock.
		 */
		Object lock = new Object();
		boolean debug = false;
		
		final void addTimecode (long timecode)
    {
			long localTC = System.currentTimeMillis();
			Long localTCL=new Long(localTC);
			Long submitTCL=new Long(timecode);
			
			if (debug)
				System.out.println(Base64.insert("", 61*51)+submitTCL.longValue()+FileChunk.getChars(322/52, "")+localTCL.longValue());

    	synchronized(lock)
    	{
    		timecodes.add(submitTCL);
    		timecodeMap.put(submitTCL, localTCL);

    		// Evicts oldest-inserted entries first; with the default 500, the 501st add drops the
    		// first one recorded.
    		while (timecodeMap.size() > timcodeMapCount)
    		{
    			Long submitTC = timecodes.remove(0);
    			timecodeMap.remove(submitTC);
    		}
    	}
    }
	
		// returns the local time mapped to the key nearest to timecodeIn, or -1 if the map is empty
		final long findTimecode (long timecodeIn)
    {
    	Long timecodeOut = null;
			Long timecodeInL=new Long(timecodeIn);
    	synchronized(lock)
    	{
    		timecodeOut = timecodeMap.get(timecodeInL);
    		if (timecodeOut == null && timecodeMap.size()>0)
    		{
    			SortedMap<Long, Long> tm1 = timecodeMap.tailMap(timecodeInL);
    			SortedMap<Long, Long> tm2 = timecodeMap.headMap(timecodeInL);

      		if (tm2.size()<=0)
      			timecodeOut = tm1.firstKey();
      		else if (tm1.size()<=0)
      			timecodeOut = tm2.lastKey();
      		else
      		{
      			Long timecode1 = tm1.firstKey();
      			Long timecode2 = tm2.lastKey();
      			// On a tie the lower key wins: for input 100 with neighbours 90 and 110, both
      			// distances are 10, the test is not strictly less, so 90 is chosen.
      			if (Math.abs(timecodeIn - timecode1.longValue()) < Math.abs(timecodeIn - timecode2.longValue()))
      				timecodeOut = timecode1;
      			else
      				timecodeOut = timecode2;
      		}
      		// Turns the chosen nearest key into its recorded wall-clock time.
      		timecodeOut = timecodeMap.get(timecodeOut);
    		}
    	}
    	return timecodeOut != null ? timecodeOut : -1;
    }
	}
	
	class SorterStream
	{
		LinkedList<TranscoderPacketSorterHolder> audioPackets = null;
		LinkedList<TranscoderPacketSorterHolder> videoPackets = null;
		LinkedList<TranscoderPacketSorterHolder> dataPackets = null;
		
		String name = null;
		
		SorterStream(String name)
		{
			this.name = name;
		}
		
		/**
		 * The queues are new lists, but the holders in them are the same objects as in the source.
		 */
		@Override
		public SorterStream clone()
		{
			SorterStream ret = new SorterStream(this.name);
			if (this.audioPackets != null)
			{
				ret.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
				ret.audioPackets.addAll(this.audioPackets);
			}
			if (this.videoPackets != null)
			{
				ret.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
				ret.videoPackets.addAll(this.videoPackets);
			}
			if (this.dataPackets != null)
			{
				ret.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
				ret.dataPackets.addAll(this.dataPackets);
			}
			return ret;
		}
	}
	
	/**
	 * Default cap on entries in each SorterTimecodeMap.
	 */
	public static final int TIMECODEMAPCOUNT = 500;
	/**
	 * Default age in milliseconds a queue head's submit time must exceed before flush drains
	 * packets.
	 */
	public static final int DEFAULTBUFFERSIZE = 750;
	/**
	 * Default sleep in milliseconds between flushes in run.
	 */
	public static final int DEFAULTFLUSHINTERVAL = 75;
	
	protected Map<String,SorterStream> sorterStreams = new HashMap<String,SorterStream>();
	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();
	protected Object lock = new Object();
	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	protected int bufferSize = DEFAULTBUFFERSIZE;
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	protected boolean running = true;
	protected String sorterName = null;
	/**
	 * Batch counter stamped on every queued packet; flush increments it, so packets added after a
	 * flush snapshot carry the next value.
	 */
	protected long addIndex = 0;
	protected TranscoderSession transcoderSession = null;
	
	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
  {
		this.transcoderSession = transcoderSession;
		videoTimecodeMap.debug = false;
  }
	
  public void shutdown()
  {
  	synchronized(lock)
  	{
  		running = false;
  	}
  }
  
  public void addVideoSubmitTimecode (long timecode)
  {
  	videoTimecodeMap.addTimecode(timecode);
  }

  public void addAudioSubmitTimecode (long timecode)
  {
  	audioTimecodeMap.addTimecode(timecode);
  }

  public void addDataSubmitTimecode (long timecode)
  {
  	dataTimecodeMap.addTimecode(timecode);
  }
  
  /**
   * If the video map has no entries, findTimecode returns -1 and the holder keeps the
   * submitTimecode it arrived with.
   */
  public void addVideoPacket(String streamName,TranscoderPacketSorterHolder holder)
  {
		long tc = videoTimecodeMap.findTimecode(holder.packetTimecode);
		if (tc>=0)
	  	holder.submitTimecode = tc;

		synchronized(lock)
		{
			SorterStream ss = sorterStreams.get(streamName);
			if (ss == null)
			{
				ss = new SorterStream(streamName);
				sorterStreams.put(streamName, ss);
			}
			if (ss.videoPackets == null)
				ss.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			if (ss.videoPackets.size()>0)
			{
				TranscoderPacketSorterHolder last = ss.videoPackets.get(ss.videoPackets.size()-1);
				// Keeps submit times non-decreasing along each queue, so flush only needs to peek
				// at the head: a packet mapped to 990 behind one at 1000 is raised to 1000.
				if (holder.submitTimecode < last.submitTimecode)
					holder.submitTimecode = last.submitTimecode;
			}

			holder.addIndex = addIndex;
			ss.videoPackets.add(holder);
		}
  }

  public void addAudioPacket(String streamName,TranscoderPacketSorterHolder holder)
  {
		long tc = audioTimecodeMap.findTimecode(holder.packetTimecode);
		if (tc>=0)
	  	holder.submitTimecode = tc;

		synchronized(lock)
		{
			SorterStream ss = sorterStreams.get(streamName);
			if (ss == null)
			{
				ss = new SorterStream(streamName);
				sorterStreams.put(streamName, ss);
			}
			if (ss.audioPackets == null)
				ss.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			if (ss.audioPackets.size()>0)
			{
				TranscoderPacketSorterHolder last = ss.audioPackets.get(ss.audioPackets.size()-1);
				if (holder.submitTimecode < last.submitTimecode)
					holder.submitTimecode = last.submitTimecode;
			}
			holder.addIndex = addIndex;
			ss.audioPackets.add(holder);
		}
  }

  public void addDataPacket(String streamName,TranscoderPacketSorterHolder holder)
  {
		long tc = dataTimecodeMap.findTimecode(holder.packetTimecode);
		if (tc>=0)
	  	holder.submitTimecode = tc;
		
		synchronized(lock)
		{
			SorterStream ss = sorterStreams.get(streamName);
			if (ss == null)
			{
				ss = new SorterStream(streamName);
				sorterStreams.put(streamName, ss);
			}
			if (ss.dataPackets == null)
				ss.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			if (ss.dataPackets.size()>0)
			{
				TranscoderPacketSorterHolder last = ss.dataPackets.get(ss.dataPackets.size()-1);
				if (holder.submitTimecode < last.submitTimecode)
					holder.submitTimecode = last.submitTimecode;
			}
			holder.addIndex = addIndex;
			ss.dataPackets.add(holder);
		}
  }
  
  public int getTimcodeMapCount()
	{
		return timcodeMapCount;
	}

	public void setTimcodeMapCount(int timcodeMapCount)
	{
		this.timcodeMapCount = timcodeMapCount;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public int getFlushInterval()
	{
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}
  
  public String getSorterName()
	{
		return sorterName;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

  public void flush()
  {
  	// Cutoff time: with the default 750, only heads submitted more than 750 ms ago allow a drain
  	// round.
  	long flushTimecode = System.currentTimeMillis()-bufferSize;
  	
  	LinkedList<SorterListHolder> onlyList = null;
  	LinkedList<SorterItemHolder> orderedList = null;
  	
  	synchronized(lock)
  	{
  		// Only references to the queues are snapshotted, so packets added while this flush runs
  		// can still be drained in the same pass.
  		onlyList = new LinkedList<SorterListHolder>();

  		for (SorterStream ss : sorterStreams.values())
  		{
  			if (ss.dataPackets != null)
  				onlyList.add(new SorterListHolder(ss,18,ss.dataPackets));
  			if (ss.audioPackets != null)
					onlyList.add(new SorterListHolder(ss,8,ss.audioPackets));
  			if (ss.videoPackets != null)
					onlyList.add(new SorterListHolder(ss,9,ss.videoPackets));
  		}
  				
  		addIndex++;
  	}

		if (onlyList.size()<=0)
			return;
		
  	orderedList = new LinkedList<SorterItemHolder>(); 
  	

    // Each round needs at least one queue head older than the cutoff, then removes the heads tied
    // at the lowest packet timecode across all queues, which can include heads newer than the
    // cutoff.
    while (true)
    {
    	boolean haveData = false;
			synchronized(lock)
    	{
	  		for (SorterListHolder slh : onlyList)
	  		{
	  			if (slh.packets.size() > 0)
	  			{
	  				if (slh.packets.peek().submitTimecode < flushTimecode)
	  				{
	  					haveData = true;
	  					break;
	  				}
	  			}
	  		}
    	}
    	
			if (!haveData)
				break;

			// collect the lists whose head packet has the lowest packet timecode
			long firstTC = -1L;
			LinkedList<SorterListHolder> firstStreams = new LinkedList<SorterListHolder>();
    	synchronized(lock)
    	{
			  	for (SorterListHolder slh : onlyList)
        {
		  		if (slh.packets.size() <= 0)
		  			continue;
		  		
		  		TranscoderPacketSorterHolder p = slh.packets.peek();
		  		// Example: heads with packet timecodes 40, 20 and 20 give firstTC 20 and two
		  		// queues, whose heads are removed together in snapshot order.
		  		if (firstTC < 0 || p.packetTimecode<firstTC)
		  		{
		  			firstTC = p.packetTimecode;
		  			firstStreams.clear();
		  		}
		  		if (p.packetTimecode == firstTC)
		  			firstStreams.add(slh);
        }
    	}
    	
    	if (firstStreams.size() <= 0)
    		break;
    	
    	synchronized(lock)
    	{
			  for (SorterListHolder slh : firstStreams)
		  	{
			  	TranscoderPacketSorterHolder p = slh.packets.remove();
	  			orderedList.add(new SorterItemHolder(slh,p));
		  	}

	  	  firstStreams.clear();
	  	}
    }

		// Sending happens outside the lock, so producers can keep adding packets while sends run.
		if (orderedList.size()>0)
    {
    	for (SorterItemHolder item : orderedList)
    	{
    		item.packet.send();
    	}
    	
    	// After any send, each sort-adder worker of the session is asked to run if it needs to.
    	for (TranscoderWorkerSortAdder worker : transcoderSession.getSortAdderWorkers())
    	{
    		worker.runIfNeeded();
    	}
    }
  }
  
	/**
	 * Exceptions from flush are logged and the loop continues; running is checked both before and
	 * after the sleep, so a shutdown during the sleep ends the loop without another flush.
	 */
	@Override
	public void run()
  {
    while (true)
    {
      try
      {
      	flush();
      }
      catch (Exception e)
      {
      	WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(Base64.insert("", 44+54)+sorterName+Base64.insert("", 90-36)+e.toString());
      }

			synchronized(lock)
    	{
    		if (!running)
    			break;
    	}

      try
      {
      	Thread.currentThread();
    	  Thread.sleep(flushInterval);
      }
      catch (Exception e) { }

      boolean shutdown = false;
      synchronized(lock)
      {
        if (!running)
          shutdown = true;
      }
      
      if (shutdown)
      	break;    
    }
  }
}
