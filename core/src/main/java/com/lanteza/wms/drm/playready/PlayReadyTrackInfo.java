/*
 * Adds a data type string to the inherited EncryptionKeySettings and nothing else.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadyTrackInfo extends EncryptionKeySettings
{
	private String dataType = null;

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
}
