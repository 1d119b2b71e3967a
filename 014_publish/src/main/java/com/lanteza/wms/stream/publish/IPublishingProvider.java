package com.lanteza.wms.stream.publish;

/**
 * A source that a Stream plays into its Publisher, one poll at a time.
 */
public interface IPublishingProvider
{
	// false when the item is finished
	public boolean play(Publisher publisher);

	public void close();
}
