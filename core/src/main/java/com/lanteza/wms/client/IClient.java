/*
 * What other code needs from a connected client: its id, protocol, address and settings, a version
 * check and a direct write.
 */
package com.lanteza.wms.client;

public interface IClient
{
	public int getClientId();

	public int getProtocol();

	public String getUri();

	/**
	 * Returns -1, 0 or 1 as the client's version is older than, equal to or newer than the given
	 * parts.
	 */
	public int testFlashVersion(int[] version);

	public int getSendChunkSize();

	public void sendDirect(byte[] data);

	public void touch();

	/** The client's connect settings (referrer, repeaterOriginUrl, liveRepeaterCapabilities). */
	public com.lanteza.wms.application.WMSProperties getProperties();

	public String getReferrer();

	/** The origin a live repeater edge client pulls from (null: none). */
	public String getRepeaterOriginUrl();

	/** What the client can do as a live repeater (0: it is a player). */
	public int getLiveRepeaterCapabilities();
}
