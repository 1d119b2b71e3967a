package com.lanteza.wms.dvr;

// A memory cache of a store's chunks
public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore store);
}
