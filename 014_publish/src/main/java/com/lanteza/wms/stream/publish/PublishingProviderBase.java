package com.lanteza.wms.stream.publish;

/**
 * What the publishing providers share: whether the source's onMetaData is sent first.
 */
public abstract class PublishingProviderBase
{
	protected boolean sendOnMetadata = false;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
