/*
 * Creates a playlist request delegate by loading a class by name and calling its no-argument
 * constructor.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
	private static final Class<DvrPlaylistRequestDelegateFactory> loggerClass = DvrPlaylistRequestDelegateFactory.class;

	/**
	 * Returns null after logging when the class cannot be loaded or instantiated, or when the
	 * object is not a DvrBasePlaylistRequestDelegate.
	 */
	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		DvrBasePlaylistRequestDelegate dvrBasePlaylistRequestDelegate = null;
		
		try
		{
			Object instance = Class.forName(className).newInstance();
			if (!(instance instanceof DvrBasePlaylistRequestDelegate))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(33*57,"")+className+Base64.insert("",29*39));
				// Clearing the reference lets the cast below give null instead of throwing
				// ClassCastException.
				instance = null;
			}
			dvrBasePlaylistRequestDelegate = (DvrBasePlaylistRequestDelegate)instance;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("",788/221)+e.toString());
		}

		return dvrBasePlaylistRequestDelegate;		
	}
}
