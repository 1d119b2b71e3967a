package com.lanteza.wms.module;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ModuleBase
{
	// the logger of the module's own class
	public WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(getClass());
	}
}
