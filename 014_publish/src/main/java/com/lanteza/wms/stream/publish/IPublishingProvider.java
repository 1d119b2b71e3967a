package com.lanteza.wms.stream.publish;

/**
 * A source that a Stream plays into its Publisher, one poll at a time.
 */
public interface IPublishingProvider
{
	// false when the item is finished
	public boolean play(Publisher publisher);

	public boolean seek(long position);

	public boolean seek(long position, int seekMode);

	public long getDuration();

	public void setDuration(long duration);

	public void setRealTimeStartTime(long realTimeStart);

	public void close();
}
