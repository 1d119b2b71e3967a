/*
 * Creates a purge controller by loading a class by name, and initialises it against the given
 * stream store.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory
{

	private static final Class<DvrPurgeControllerFactory> loggerClass = DvrPurgeControllerFactory.class;
	


	/**
	 * Returns null after logging when the class cannot be loaded or instantiated, or when it does
	 * not implement IDvrPurgeController. If init itself throws, the error is logged but the
	 * controller that was already created is still returned.
	 */
	public static IDvrPurgeController createInstance(IDvrStreamStore dvrStreamStore, String className)
	{
		IDvrPurgeController purgeController = null;
		
		try
		{
			Object instance = Class.forName(className).newInstance();
			if (!(instance instanceof IDvrPurgeController))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("",9*5)+className+FileChunk.getChars(7*61,""));
				instance = null;
				
			}
			purgeController = (IDvrPurgeController)instance;
			
			if(purgeController != null)
			{
				// init runs only when a valid instance exists, so that it is bound to the store
				// before it is returned.
				purgeController.init(dvrStreamStore);
			}
			
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(14-7,"")+e.toString());
			e.printStackTrace();
		}

		return purgeController;		
	}
	
	
}
