/*
 * A chunk memory cache, bound to one stream store through init.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore store);
}
