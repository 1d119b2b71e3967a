/*
 * Keeps a registry of stream name groups keyed by group name and starts them when the transcoder
 * starts. One lock object guards the map and is also handed to each added group. init takes a
 * snapshot of the groups and initializes each one. It sends the groups that have members and are
 * already ready, and hands the rest to a daemon DelayStart thread. That thread polls every 75 ms
 * and sends groups as they become ready. After decoding has begun and the timeout has passed, it
 * sends the groups whose bitrate check passes and logs the rest. shutdown clears the thread's
 * running flag and shuts down every group.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	/**
	 * Shared monitor for the map; addNameGroup passes this same object to each group, so the
	 * groups and this registry synchronize on one lock.
	 */
	protected Object lock = new Object();
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	
	/**
	 * Created by init only when some group with members was not ready; cleared by shutdown and by
	 * the thread itself when it exits.
	 */
	protected DelayStart delayStart = null;
	
	public void init(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
		// Snapshot taken under the lock so that group.init, the readiness checks and send run
		// without holding it.
		List<TranscoderStreamNameGroup> allGroups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			allGroups.addAll(members.values());
		}
		
		List<TranscoderStreamNameGroup> delayedGroups = new ArrayList<TranscoderStreamNameGroup>();
		for(TranscoderStreamNameGroup group : allGroups)
		{
			
			group.init(transcoder, stream);
			// Each group gets a fresh readiness object that checkRediness fills in. isComplete
			// then chooses between sending now and deferring, and groups with zero members are
			// neither sent nor deferred.
			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			group.checkRediness(rediness);
			
			// If the group has members, send it now when ready, otherwise wait for the delayed start
			if (group.getMemberCount() > 0)
			{
				if (rediness.isComplete())
				{
					group.send(transcoder);
				}
				else
					delayedGroups.add(group);
			}
		}

		// The thread exists only if at least one group was deferred; when every group is sent
		// here, delayStart stays null.
		if (delayedGroups.size() > 0)
		{
			delayStart = new DelayStart();
			delayStart.setName(Base64.insert("", 207 / 52)+transcoder.getContextStr()+"");
			delayStart.setDaemon(true);
			delayStart.groups = delayedGroups;
			// The transcoder's timeout replaces the field's 5000 ms default.
			delayStart.timeoutMillis = transcoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = transcoder;
			delayStart.start();
		}
	}
	
	/**
	 * Only clears the running flag, which the thread checks after each group and at the end of
	 * each pass, so a send already in progress may finish after this returns.
	 */
	public void shutdown(LiveStreamTranscoder transcoder)
	{
		if (delayStart != null)
			delayStart.running = false;
		
		delayStart = null;
		
		List<TranscoderStreamNameGroup> allGroups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			allGroups.addAll(members.values());
		}
		
		for(TranscoderStreamNameGroup group : allGroups)
		{
			group.shutdown(transcoder);
		}
	}
	
	/**
	 * A group added under a name already in use replaces the stored entry.
	 */
	public void addNameGroup(TranscoderStreamNameGroup group)
	{
		synchronized(lock)
		{
			members.put(group.getName(), group);
			group.setLock(lock);
		}
	}
	
	/**
	 * Removes by the group's name, so it returns whatever group is stored under that name, or null
	 * if there is none.
	 */
	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup group)
	{
		TranscoderStreamNameGroup ret = null;
		synchronized(lock)
		{
			ret = members.remove(group.getName());
		}
		
		return ret;
	}

	public TranscoderStreamNameGroup removeNameGroup(String name)
	{
		TranscoderStreamNameGroup ret = null;
		synchronized(lock)
		{
			ret = members.remove(name);
		}
		
		return ret;
	}
	
	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		TranscoderStreamNameGroup ret = null;
		synchronized(lock)
		{
			ret =  members.get(name);
		}
		
		return ret;
	}

	/**
	 * Returns a copy, so callers can iterate or modify it without holding the lock.
	 */
	public Set<String> getNameGroupNames()
	{
		Set<String> ret = new HashSet<String>();
		synchronized(lock)
		{
			ret.addAll(members.keySet());
		}
		
		return ret;
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> ret = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			ret.addAll(members.values());
		}
		
		return ret;
	}
	
	// Sends the waiting groups once they are ready, or once the timeout after decoding started has passed
	class DelayStart extends Thread
	{
		/**
		 * Groups still waiting; each is removed once sent.
		 */
		List<TranscoderStreamNameGroup> groups = null;
		int sleepMillis = 75;
		long timeoutMillis = 5000;
		LiveStreamTranscoder transcoder = null;
		/**
		 * Cleared by shutdown; checked after each group and in the loop condition.
		 */
		boolean running = true;
		
		public void run()
		{
			// Time decoding was first seen under way, -1 until then, so the timeout clock does not
			// start while the session is missing or idle.
			long decodedTime = -1;
			
			do
			{
				long curTime = System.currentTimeMillis();
				
				if (decodedTime < 0)
				{
					TranscoderSession transcodingSession = transcoder.getTranscodingSession();
					if (transcodingSession != null)
					{
						// Decoding counts as started when both audio and video have more than 2
						// packets processed, or either alone has more than 15. For example, audio
						// 20 with video 0 qualifies, while audio 10 with video 0 does not.
						if ((transcodingSession.getMediaPacketsAudioProcessed() > 2) && (transcodingSession.getMediaPacketsVideoProcessed() > 2))
							decodedTime = curTime;
						else if ((transcodingSession.getMediaPacketsAudioProcessed() > 15) || (transcodingSession.getMediaPacketsVideoProcessed() > 15))
							decodedTime = curTime;
					}
				}
				
				// Iterate a copy because sent groups are removed from groups inside the loop,
				// which would otherwise throw ConcurrentModificationException.
				List<TranscoderStreamNameGroup> tmpGroups = new ArrayList<TranscoderStreamNameGroup>();
				tmpGroups.addAll(groups);
				for(TranscoderStreamNameGroup group : tmpGroups)
				{
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					group.checkRediness(rediness);
					// Past the timeout, an incomplete group is sent if its bitrate check passes;
					// before that, only complete groups are sent.
					if (rediness.isComplete() || (decodedTime >= 0 && (curTime - decodedTime) > timeoutMillis && rediness.isBitrateOk()))
					{
						group.send(transcoder);
						groups.remove(group);
					}
					
					if (!running)
						break;
				}
				
				// Once past the timeout, the thread logs each unsent group with its readiness
				// state, then exits without sending them.
				if (decodedTime >= 0 && (curTime - decodedTime) > timeoutMillis)
				{
					for(TranscoderStreamNameGroup group : groups)
					{
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
						group.checkRediness(rediness);
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
						logger.warn(FileChunk.getChars(869 / 180, "")+transcoder.getContextStr()+Base64.insert("", 119 + 104)+group.getName()+Base64.insert("", -51 - -14)+rediness+"");
					}
					break;
				}
				
				// Exits as soon as every group has been sent.
				if (groups.size() > 0 && running)
				{
					try
					{
						Thread.currentThread().sleep(sleepMillis);
					} catch (Exception e) {}
				}
				else
					break;
				
			} while(running);
			
			delayStart = null;
		}
		
	}
	
}
