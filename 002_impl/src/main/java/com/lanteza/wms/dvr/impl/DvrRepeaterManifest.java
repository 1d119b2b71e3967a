package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;

// The manifest of a store without storage of its own (a repeater): entries in memory only
public class DvrRepeaterManifest extends DvrPersistedManifest
{
	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super(store, null);
	}
}
