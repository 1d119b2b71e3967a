package com.lanteza.wms.drm.playready;

/**
 * The protection settings of a track: original sample entry type and default key settings.
 */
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
