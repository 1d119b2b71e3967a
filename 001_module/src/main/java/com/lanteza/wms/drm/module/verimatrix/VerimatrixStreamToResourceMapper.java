/*
 * Maps stream names to a Verimatrix resource id, position count and type read from a text file at
 * mapPath. loadMapFile splits each line at the delimiter into a stream name and a resource part
 * parsed by parseResource. It builds a fresh map and swaps it in under the lock only if the file
 * was read without error. streamToResource reloads whenever the file's modification time or size
 * differs from the last load, then copies the matching entry. mapPath and the delimiter must be
 * set before init, which performs the first load.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{

	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object(); 
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	/**
	 * These stay -1 until a successful load records the file's values, which mapFileChanged then
	 * compares against.
	 */
	protected long mapFileLastModDate = -1;	
	protected long mapFileLastSize = -1;	

	/**
	 * A field left at -1 was missing or did not parse as a number.
	 */
	class ResourceHolder
	{
		String streamName = null;
		long resourceId = -1;
		long positionCount = -1;	
		int type = -1;
	}
	protected String delimiter = "";	
	
	public VerimatrixStreamToResourceMapper()
	{
	}

	/**
	 * Splits the trimmed text into pairs, matches each key case-insensitively against three names,
	 * and stores the parsed value in resourceId, positionCount or type. Unknown keys and pairs
	 * without a separator are ignored, and type is cast from long to int.
	 */
	public ResourceHolder parseResource(String resourceStr)
	{
		ResourceHolder rh = new ResourceHolder();
		
		resourceStr = resourceStr.trim();
		if(resourceStr.startsWith(""))
			resourceStr = resourceStr.substring(1);
		if(resourceStr.endsWith(""))
			resourceStr = resourceStr.substring(0, resourceStr.length()-1);

		String kv[] = resourceStr.split("");
		for(int i=0;i<kv.length;i++)
		{
			String kvstr = kv[i].trim();
			if(kvstr.length() > 0)
			{
				int pcIndex = kvstr.indexOf("");
				if(pcIndex >= 0)
				{
					String kstr = kvstr.substring(0, pcIndex).trim();
					String vstr = kvstr.substring(pcIndex+1).trim();
					if(kstr.equalsIgnoreCase(FileChunk.getChars(767 / 202, "")))
					{
						long v = -1;
						try
						{
							v = Long.parseLong(vstr);
						}
						catch(Exception e)
						{
						}
		        		rh.resourceId = v;
					}
					else if(kstr.equalsIgnoreCase(Base64.insert("", 63 * 27)))
					{
						long v = -1;
						try
						{
							v = Long.parseLong(vstr);
						}
						catch(Exception e)
						{
						}
		        		rh.positionCount = v;
					}
					else if(kstr.equalsIgnoreCase(FileChunk.getChars(9 * 11, "")))
					{
						long v = -1;
						try
						{
							v = Long.parseLong(vstr);
						}
						catch(Exception e)
						{
						}
		        		rh.type = (int)v;
					}
				}
			}
		}
		
		return rh;
	}
	
	/**
	 * A missing file only logs a warning and leaves the current map in place. Lines without the
	 * delimiter are skipped. A repeated stream name keeps the later line, because HashMap.put
	 * replaces the earlier entry.
	 */
	public void loadMapFile()
	{
		Map<String, ResourceHolder> newMap = new HashMap<String, ResourceHolder>();
		long modDate = -1;
		long fsize = -1;
		boolean success = false;
		BufferedReader br = null;
		
		try
		{
			File mpFile = new File(mapPath);
			
	    	if(!mpFile.exists())
	    	{
	    		WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.insert("", 29 * 15)+mapPath+FileChunk.getChars(118 + 102, ""));
	    	}
			else
			{
				br = new BufferedReader(new FileReader(mpFile));
	            String line;
	            while ((line = br.readLine()) != null)
	            {
	            	line = line.trim();
	            	if(line.startsWith("") || line.length() == 0)
	            		continue;
	            	
	            	String streamName = null;

	            	int endIndex = line.indexOf(delimiter);
	            	if(endIndex >= 0)
	            	{
		            	streamName = line.substring(0, endIndex).trim();
		            	String resourceStr = line.substring(endIndex+1).trim();
		            	if(streamName != null && resourceStr != null)
		            	{
		            		ResourceHolder rh = parseResource(resourceStr);
		            		rh.streamName = streamName;
		            		// An id of zero, a negative id, or the -1 left by a missing or
		            		// unparsable id rejects the line with a warning.
		            		if(rh.resourceId > 0)
		            			newMap.put(streamName, rh);
		            		else
		            			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.getChars(15 * 39, "")+streamName);
		            	}
	            	}
	            }
	            br.close();
	            br = null;
	            
	            // File.lastModified returns 0 if the time cannot be read. The modDate > 0 test
	            // below then keeps the previously recorded time and size.
	            modDate = mpFile.lastModified();
				fsize = mpFile.length();	            
	            
				success = true;
			}
			

			
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.insert("", 1287 / 197)+e.toString());
            e.printStackTrace();
		}
		
		// Closes the reader when an exception skipped the close inside the try block.
		try
		{
			if(br != null)
			{
				br.close();
				br = null;
			}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.getChars(109 + 10, "")+e.toString());			
		}
        
        // On failure the old map is kept. On success it is replaced in one locked step, so lookups
        // never see a half-filled map.
        if(success)
        {
        	int mapsize = 0;
        	
            synchronized(lock)
            {
            	map.clear();
            	map.putAll(newMap);
            	if(modDate > 0)
            	{
            		mapFileLastModDate = modDate;
            		mapFileLastSize  = fsize;
            	}
            	mapsize = map.size();
            }
            
    		WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.insert("", 3 * 47)+ mapsize);
        }
	}
	
	/**
	 * A missing file leaves both values at -1 and returns false, so deleting the file keeps the
	 * last loaded map. Example: if the file was loaded at 120 bytes and then edited to 140 bytes
	 * with the same timestamp, this returns true. An empty file relies on the timestamp alone.
	 */
	public boolean mapFileChanged()
	{
		long modDate = -1;
		long fsize = -1;
		try
		{
			File mpFile = new File(mapPath);
			
	    	if(mpFile.exists())
	    	{
				modDate = mpFile.lastModified();
				fsize = mpFile.length();
	    	}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(Base64.insert("", 39 - 8)+e.toString());			
		}

		return (modDate > 0 && modDate != mapFileLastModDate) || (fsize > 0 && fsize != mapFileLastSize);		
	}	

	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		loadMapFile();
	}	

	public void setDelimiter(String delim)
	{
		this.delimiter = delim;
	}
	
	public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String v)
	{
		mapPath = v;
	}

	/**
	 * The session is not used; both overloads delegate to the stream-name lookup.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
	{
		return streamToResource(streamName);
	}

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer streamPacketizer)
	{
		return streamToResource(streamName);
	}

	/**
	 * The file check and reload run outside the lock on every call. Returns null for an unknown
	 * stream. positionCount and type are copied only when they are at least 0; otherwise
	 * VerimatrixResourceToStream keeps its own values.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if(mapFileChanged())
			loadMapFile();
		
		ResourceHolder rh = null;
        synchronized(lock)
        {
        	rh = map.get(streamName);
        	
        }
        VerimatrixResourceToStream vrs = null;
        if(rh != null)
        {
        	vrs = new VerimatrixResourceToStream();
        	vrs.streamName = rh.streamName;
        	vrs.resourceId = rh.resourceId;
        	if(rh.positionCount >= 0)
        		vrs.positionCount = rh.positionCount;
        	if(rh.type >= 0)
        		vrs.type = rh.type;
        }
        
		return vrs;
	}
	
}
