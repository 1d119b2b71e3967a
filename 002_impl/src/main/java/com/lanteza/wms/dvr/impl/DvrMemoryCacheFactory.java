/*
 * Creates a chunk memory cache by reflection from a class name and calls init(store) on it before
 * returning it. A class that is not an IDvrChunkMemoryCache is logged and yields null. Any
 * reflection or init exception is also logged and yields null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;
	
	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String className) 
	{
		IDvrChunkMemoryCache cacher = null;
		try
		{
			@SuppressWarnings("rawtypes")
			Class clz = Class.forName(className);
			// The class needs an accessible no-argument constructor.
			Object instance = clz.newInstance();
						
			if (!(instance instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 35 * 43) + className + FileChunk.getChars(-48 + 99, ""));
				// Setting this to null makes the cast below yield null and skips init.
				instance = null;
			}
			
			cacher =  (IDvrChunkMemoryCache)instance;
			if (cacher != null)
				cacher.init(store);
			
		} catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(303 / 71, "") + ex.toString());
			ex.printStackTrace();
		}				
		
		return cacher;		
	}
		

}
