/*
 * Caches Verimatrix key resources by position id and fetches missing keys from the key server.
 * getKey answers from the cache or, on a miss, requests the key synchronously and caches a good
 * one. preFetchKey instead queues the position and has runIfNeeded hand this runner to the thread
 * pool, whose run drains the queue one resource at a time. trim evicts entries not accessed within
 * trimTimeout. The queue, the cache map and both flags are read and written only inside
 * synchronized(lock), and init must supply the pool and module before any key is requested.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * True from the moment runIfNeeded submits this runner until run finds nothing left to do, so
	 * at most one run drains the queue at a time.
	 */
	protected boolean isRunning = false;
	protected boolean active = true;
    protected Object lock = new Object();
    protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
    protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String,VerimatrixResource> resourceList = new HashMap<String,VerimatrixResource>();
	/**
	 * Milliseconds, compared with now minus lastAccessTime; 600000 is ten minutes.
	 */
	protected int trimTimeout = 600000;	
	
	public VerimatrixPreFetchRunner()
	{
	}

	public void init(ThreadPool threadPool,ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}

	/**
	 * A cache hit is returned without refreshing lastAccessTime. On a miss the request runs
	 * outside the lock, so two callers missing the same position may both fetch it, and the later
	 * put wins. Returns null when the server is unavailable, the key is not good, or the request
	 * throws.
	 */
	public VerimatrixResource getKey(long resourceId, long positionCount, String streamName)
	{
		VerimatrixResource resource = null;

		String positionId = VerimatrixResource.getPositionId(resourceId,positionCount,streamName);

		if(resource == null)
		{
            synchronized(lock)
            {
            	resource = resourceList.get(positionId);
            	
            }
            
            if(resource != null)
            {
                if(module.debugLog)
                {
                	WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.insert("", 73 + 26) + positionId);
                }
            }
		}
		
		if(resource == null)
		{
			try
			{
				if(module.isServerAvailable())
				{
					VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress,module.serverPort,module.pingTimeout,module.serverSecure,resourceId,streamName,positionCount);
					if(keyResponse.isGoodKey())
					{			
						resource = new VerimatrixResource(resourceId,positionCount,streamName);
						resource.keyBytes = keyResponse.key;
						resource.keyUrl = keyResponse.location;
	                    resource.keyPath = keyResponse.locationBase;	                    
						resource.lastAccessTime = System.currentTimeMillis();
			            synchronized(lock)
			            {
			            	resourceList.put(positionId,resource);
			            }
					}
				}
				
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.getChars(19 - 43, "")+e.toString());
			}
			
            if((resource != null && module.debugLog))
            {
            	WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.getChars(8 + 1, "") + positionId);
            }
		}
		
        if((resource == null && module.debugLog))
        {
        	WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.insert("", 46 + 67) + positionId);
        }

		return resource;
	}

	public void preFetchKey(long resourceId, long positionCount, String streamName)
	{
		VerimatrixResource resource = new VerimatrixResource(resourceId,positionCount,streamName);
		preFetchKey(resource);
	}

	/**
	 * A cached position only gets its lastAccessTime refreshed. An uncached one is queued unless
	 * the queue already holds an equal resource. A position that run has already dequeued but not
	 * yet cached can be queued again.
	 */
	public void preFetchKey(VerimatrixResource resource)
	{
		String positionId = resource.getPositionId();
		long now = System.currentTimeMillis();
		
        synchronized(lock)
        {
        	VerimatrixResource cachedResource = resourceList.get(positionId);
        	
        	if(cachedResource != null)
        	{
        		// This is here to keep the position from being deleted right as it is getting used
        		cachedResource.lastAccessTime = now;
        	}
        	else
        	{
        		if(!fetchQueue.contains(resource))
        			fetchQueue.add(resource);
        	}
        	
        	runIfNeeded();
        }
	}

	public void clearCache()
	{
        synchronized(lock)
        {
        	resourceList.clear();
        }
	}
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int v)
	{
		trimTimeout = v;
	}
	
	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	/**
	 * isRunning is set before execute, inside the lock, so a concurrent preFetchKey cannot submit
	 * a second run. The lock is reentrant, so calling this from preFetchKey's synchronized block
	 * does not deadlock.
	 */
	protected void runIfNeeded()
	{
        synchronized(lock)
        {
			if(active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
                threadPool.execute(this);
			}
        }
	}

	public boolean isWorkWaiting()
	{
        synchronized(lock)
        {
        	return fetchQueue.size() > 0; 	
        }
	}

	/**
	 * Stops runIfNeeded from starting new runs and makes run and trim return at their next check;
	 * queued resources stay in the queue.
	 */
	public void deactivate()
	{
        synchronized(lock)
        {
        	active = false;        	
        }
	}

	/**
	 * Values are copied under the lock, and each entry is then checked under a short lock of its
	 * own, so lookups are not blocked for the whole pass. Example: with trimTimeout 600000, an
	 * entry last used 700000 ms ago is removed and one used 500000 ms ago stays.
	 */
	public void trim()
	{
		List<VerimatrixResource> trimList = new ArrayList<VerimatrixResource>();
		
        synchronized(lock)
        {
        	if(!active)
        		return;
        	
        	trimList.addAll(resourceList.values());        	
        }

        long now = System.currentTimeMillis();
        
        for(VerimatrixResource resource : trimList)
        {
        	String positionId = resource.getPositionId();
        	
        	boolean isTrimmed = false;
        	
            synchronized(lock)
            {
            	if(now - resource.lastAccessTime > trimTimeout) 
            	{
            		resourceList.remove(positionId);
            		isTrimmed = true;
            	}
            	
            	if(!active)
            		return;
            }
            
            if(isTrimmed && module.debugLog)
            {
            	WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.insert("", -9 - 3) + positionId);
            }
        }
	}
	
	/**
	 * Each pass fetches the resource dequeued by the previous pass; the first pass has none and
	 * only dequeues. A resource dequeued while the server is unavailable, or whose key is not
	 * good, is dropped and not requeued.
	 */
	public void run()
	{
		VerimatrixResource resource = null;
		
		while(true)
		{
			try
			{
				if(resource != null && module.isServerAvailable())
				{
					VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress,module.serverPort,module.pingTimeout,module.serverSecure,resource.resourceId,resource.resourceStreamName,resource.positionIndex);
					if(keyResponse.isGoodKey())
					{
						String positionId = resource.getPositionId();
						
						resource.keyBytes = keyResponse.key;
						resource.keyUrl = keyResponse.location;
						resource.keyPath = keyResponse.locationBase;
						resource.lastAccessTime = System.currentTimeMillis();
			            synchronized(lock)
			            {
			            	resourceList.put(positionId,resource);
			            }
					}
				}
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.getChars(-64 - 15, "")+e.toString());
			}

            // Testing the queue and clearing isRunning in one locked step means a resource queued
            // by preFetchKey is either dequeued here or, once isRunning is false, starts a new run
            // through runIfNeeded.
            synchronized(lock)
            {
            	if(!active || fetchQueue.size() <= 0)
            	{
            		isRunning = false;
            		break;
            	}
            	
            	resource = fetchQueue.remove(0);
            }
		}
	}

}
