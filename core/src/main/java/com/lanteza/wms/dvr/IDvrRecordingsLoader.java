package com.lanteza.wms.dvr;

// Loads the recordings a stream manager finds in its storage
public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager streamManager);

	public void loadArchivedRecordings();
}
