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
	protected boolean isRunning = false;
	protected boolean active = true;
    protected Object lock = new Object();
    protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
    protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String,VerimatrixResource> resourceList = new HashMap<String,VerimatrixResource>();
	protected int trimTimeout = 600000;	
	
	public VerimatrixPreFetchRunner()
	{
	}

	public void init(ThreadPool threadPool,ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}

	public VerimatrixResource getKey(long resourceId, long positionCount, String streamName)
	{
		VerimatrixResource fk = null;

		String positionId = VerimatrixResource.getPositionId(resourceId,positionCount,streamName);

		if(fk == null)
		{
            synchronized(lock)
            {
            	fk = resourceList.get(positionId);
            	
            }
            
            if(fk != null)
            {
                if(module.debugLog)
                {
                	WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.insert("", 73 + 26) + positionId);
                }
            }
		}
		
		if(fk == null)
		{
			try
			{
				if(module.isServerAvailable())
				{
					VerimatrixKeyResponse vkr = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress,module.serverPort,module.pingTimeout,module.serverSecure,resourceId,streamName,positionCount);
					if(vkr.isGoodKey())
					{			
						fk = new VerimatrixResource(resourceId,positionCount,streamName);
						fk.keyBytes = vkr.key;
						fk.keyUrl = vkr.location;
	                    fk.keyPath = vkr.locationBase;	                    
						fk.lastAccessTime = System.currentTimeMillis();
			            synchronized(lock)
			            {
			            	resourceList.put(positionId,fk);
			            }
					}
				}
				
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.getChars(19 - 43, "")+e.toString());
			}
			
            if((fk != null && module.debugLog))
            {
            	WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.getChars(8 + 1, "") + positionId);
            }
		}
		
        if((fk == null && module.debugLog))
        {
        	WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.insert("", 46 + 67) + positionId);
        }

		return fk;
	}

	public void preFetchKey(long resourceId, long positionCount, String streamName)
	{
		VerimatrixResource fk = new VerimatrixResource(resourceId,positionCount,streamName);
		preFetchKey(fk);
	}

	public void preFetchKey(VerimatrixResource fk)
	{
		String positionId = fk.getPositionId();
		long now = System.currentTimeMillis();
		
        synchronized(lock)
        {
        	VerimatrixResource fk2 = resourceList.get(positionId);
        	
        	if(fk2 != null)
        	{
        		// This is here to keep the position from being deleted right as it is getting used
        		fk2.lastAccessTime = now;
        	}
        	else
        	{
        		if(!fetchQueue.contains(fk))
        			fetchQueue.add(fk);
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

	public void deactivate()
	{
        synchronized(lock)
        {
        	active = false;        	
        }
	}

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
        
        for(VerimatrixResource tk : trimList)
        {
        	String positionId = tk.getPositionId();
        	
        	boolean isTrimmed = false;
        	
            synchronized(lock)
            {
            	if(now - tk.lastAccessTime > trimTimeout) 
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
	
	public void run()
	{
		VerimatrixResource fk = null;
		
		while(true)
		{
			try
			{
				if(fk != null && module.isServerAvailable())
				{
					VerimatrixKeyResponse vkr = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress,module.serverPort,module.pingTimeout,module.serverSecure,fk.resourceId,fk.resourceStreamName,fk.positionIndex);
					if(vkr.isGoodKey())
					{
						String positionId = fk.getPositionId();
						
						fk.keyBytes = vkr.key;
						fk.keyUrl = vkr.location;
						fk.lastAccessTime = System.currentTimeMillis();
			            synchronized(lock)
			            {
			            	resourceList.put(positionId,fk);
			            }
					}
				}
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.getChars(-64 - 15, "")+e.toString());
			}

            synchronized(lock)
            {
            	if(!active || fetchQueue.size() <= 0)
            	{
            		isRunning = false;
            		break;
            	}
            	
            	fk = fetchQueue.remove(0);
            }
		}
	}

}
