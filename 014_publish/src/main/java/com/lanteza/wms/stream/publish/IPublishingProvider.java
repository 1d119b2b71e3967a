/*
 * A provider that feeds a Publisher through repeated play calls and is released by close.
 */
package com.lanteza.wms.stream.publish;

public interface IPublishingProvider
{
	// false when the item is finished
	public boolean play(Publisher publisher);

	public void close();
}
