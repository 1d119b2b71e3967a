package com.lanteza.wms.module;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

// Base of an application module: the application creates it by class name and hands it its events (see ModuleFunctions).
public class ModuleBase
{
	// the logger of the module's own class
	public WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(getClass());
	}
}
