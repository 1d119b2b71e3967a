/*
 * Builds a chunk interceptor from a class name by reflection, using the no-argument constructor,
 * and binds it to the store through init before returning it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory
{
	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore store, String className)
	{
		try
		{
			Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
			// A class that loads but is not an interceptor is logged and yields null, as does any
			// failure to load, construct or init, so callers must handle null.
			if (!(instance instanceof IDvrChunkInterceptorDelegate))
			{
				WMSLoggerFactory.getLogger(DvrChunkInterceptorFactory.class).error("DvrChunkInterceptorFactory: [" + className + "] is not a chunk interceptor");
				return null;
			}
			IDvrChunkInterceptorDelegate interceptor = (IDvrChunkInterceptorDelegate)instance;
			interceptor.init(store);
			return interceptor;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkInterceptorFactory.class).error("DvrChunkInterceptorFactory: [" + className + "]: " + e.toString());
			return null;
		}
	}
}
