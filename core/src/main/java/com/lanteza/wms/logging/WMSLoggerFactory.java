/*
 * Creates WMSLogger wrappers, a new one on each call and the root logger for a null argument, and
 * holds per-thread named values that logging code can set, read and remove.
 */
package com.lanteza.wms.logging;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class WMSLoggerFactory
{
	/**
	 * Each thread gets its own map on first use, so a value put on one thread is never seen on
	 * another and stays until it is removed.
	 */
	private static final ThreadLocal<Map<String, Object>> globalLogValues = ThreadLocal.withInitial(HashMap::new);

	public static WMSLogger getLogger(Class<?> logClass)
	{
		return new WMSLogger(logClass == null ? Logger.getRootLogger() : Logger.getLogger(logClass));
	}

	// the logger of an application instance's log entries (named after its context)
	public static WMSLogger getLoggerObj(com.lanteza.wms.application.IApplicationInstance appInstance)
	{
		return new WMSLogger(appInstance == null ? Logger.getRootLogger() : Logger.getLogger(appInstance.getContextStr()));
	}

	public static void putGlobalLogValue(String name, Object value)
	{
		globalLogValues.get().put(name, value);
	}

	public static Object getGlobalLogValue(String name)
	{
		return globalLogValues.get().get(name);
	}

	public static boolean isGlobalLogValueSet(String name)
	{
		return globalLogValues.get().containsKey(name);
	}

	public static void removeGlobalLogValue(String name)
	{
		globalLogValues.get().remove(name);
	}
}
