/*
 * A DVR manifest kept only in memory: it passes no persister, so nothing is written out.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrRepeaterManifest extends DvrPersistedManifest
{
	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super(store, null);
	}
}
