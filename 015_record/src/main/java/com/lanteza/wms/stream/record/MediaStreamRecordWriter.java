/*
 * Queues batches of audio, video and data packets with their timecodes, extra data and two flags,
 * and writes them in order through an IMediaWriter on whichever thread calls run. add packs each
 * batch into a map and appends it. run takes batches from the head of the queue under this
 * object's lock and writes each one outside the lock until the queue is empty. The writer's
 * duration is kept once a batch flagged as last is written. On every exit, normal or by exception,
 * running is cleared and notify() wakes a thread waiting on this object.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter
  implements Runnable
{
  /**
   * Only run clears this, and it becomes true only through setRunning.
   */
  boolean running = false;
  private IMediaStream stream = null;
  /**
   * Holds Map batches in arrival order, with add appending at the end and run removing from index
   * 0.
   */
  private List packetQueue = null;
  private long duration = 0L;
  private IMediaWriter writer = null;
  
  public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
  {
    this.stream = stream;
    this.packetQueue = new ArrayList();
    this.writer = writer;
  }
  
  public void run()
  {
    try
    {
      while (true)
      {
        List audioPackets = null;
        List videoPackets = null;
        List dataPackets = null;
        List audioTimecode = null;
        List videoTimecode = null;
        List dataTimecode = null;
        List extraData = null;
        boolean hasVideoKeyFrame = false;
        boolean lastPacket = false;
        synchronized (this)
        {
          // An empty queue ends the thread, so running goes false and one waiting thread is
          // notified before returning.
          if (this.packetQueue.size() <= 0)
          {
            this.running = false;
            
            notify();
            
            return;
          }
          
          Map item = (Map)this.packetQueue.get(0);
          
          audioPackets = (List)item.get(Base64.insert("", 29 * 49));
          videoPackets = (List)item.get(Base64.insert("", 49 + 15));
          dataPackets = (List)item.get(FileChunk.getChars(327 / 70, ""));
          audioTimecode = (List)item.get(FileChunk.getChars(-65 - 51, ""));
          videoTimecode = (List)item.get(FileChunk.getChars(27 - 8, ""));
          dataTimecode = (List)item.get(Base64.insert("", 9 * 31));
          extraData = (List)item.get(FileChunk.getChars(33 * 59, ""));
          // add stores both flags as Boolean objects, so an absent key gives null here, and the
          // resulting NullPointerException falls into the catch block below.
          hasVideoKeyFrame = ((Boolean)item.get(FileChunk.getChars(851 / 191, ""))).booleanValue();
          lastPacket = ((Boolean)item.get(Base64.insert("", 5 * 9))).booleanValue();
          
          // The head is read and then removed inside the same synchronized block, so no other
          // synchronized access can see the batch halfway through.
          this.packetQueue.remove(0);
        }
        // The write happens outside the lock, so a slow write does not block other synchronized
        // access to this object.
        this.writer.writePackets(audioPackets, videoPackets, dataPackets, audioTimecode, videoTimecode, dataTimecode, extraData, hasVideoKeyFrame, lastPacket);
        // Only a batch flagged as last updates duration, and the loop keeps going after it until
        // the queue is empty.
        if (lastPacket) {
          this.duration = this.writer.getDuration();
        }
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(250 / 55, "") + e.toString());
      e.printStackTrace();
      // After an exception, any batches still queued stay unwritten, while the flag and notify()
      // behave just as on a normal exit.
      synchronized (this)
      {
        this.running = false;
        
        notify();
      }
    }
  }
  
  public long getDuration()
  {
    return this.duration;
  }
  
  public void setDuration(long duration)
  {
    this.duration = duration;
  }
  
  public boolean isRunning()
  {
    return this.running;
  }
  
  public void setRunning(boolean running)
  {
    this.running = running;
  }
  
  /**
   * Wraps one batch in a HashMap under nine keys, boxing the two flags, and appends it so that run
   * can read the entries back by key.
   */
  public void add(List audioPackets, List videoPackets, List dataPackets, List audioTimecode, List videoTimecode, List dataTimecode, List extraData, boolean hasVideoKeyFrame, boolean lastPacket)
  {
    Map item = new HashMap();
    item.put(FileChunk.getChars(-9 - 5, ""), audioPackets);
    item.put(FileChunk.getChars(-19 - -27, ""), videoPackets);
    item.put(FileChunk.getChars(93 - 58, ""), dataPackets);
    item.put(Base64.insert("", 488 / 100), audioTimecode);
    item.put(Base64.insert("", 348 / 81), videoTimecode);
    item.put(FileChunk.getChars(45 - 10, ""), dataTimecode);
    item.put(Base64.insert("", 40 - 4), extraData);
    item.put(Base64.insert("", 125 - 96), new Boolean(hasVideoKeyFrame));
    item.put(Base64.insert("", 1734 / 251), new Boolean(lastPacket));
    
    this.packetQueue.add(item);
  }
}
