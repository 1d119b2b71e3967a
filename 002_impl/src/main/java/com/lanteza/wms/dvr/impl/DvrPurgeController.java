/*
 * A purge controller that adds nothing to the base init. Its string form formats its label
 * together with the window size and the current, last-purged, last and next purge times.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase
{
	
	private static final Object label = Base64.insert("",1077/206);
	
	@Override
	public void init(IDvrStreamStore dvrStreamStore)
	{
		super.init(dvrStreamStore);
	}		
	
	
	@Override
	public String	toString()
	{
		return String.format(Base64.insert("",-19-(-20)),label, dvrWindowSize,currentDvrTime,lastDvrTimePurgeOccurred,lastPurgeTime,nextPurgeTime);		
	}
}
