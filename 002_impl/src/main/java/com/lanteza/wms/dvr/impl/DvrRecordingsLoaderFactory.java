/*
 * Creates a DVR recordings loader from a class name given at run time: the class is loaded, built
 * through its no-argument constructor, checked against IDvrRecordingsLoader and then initialized
 * with the stream manager. Any failure is logged and yields null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory {
	private final static Class<DvrRecordingsLoaderFactory> loggerClass = DvrRecordingsLoaderFactory.class;

	public static IDvrRecordingsLoader createInstance(IDvrStreamManager dvrStreamManager, String recordingsLoaderClass) {
		IDvrRecordingsLoader recordingsLoader = null;
		try {
			Object dvrRecordingsLoaderObj = Class.forName(recordingsLoaderClass).newInstance();
			// A loaded class of the wrong type is logged and dropped, so the cast below sees null
			// and init is skipped.
			if (!(dvrRecordingsLoaderObj instanceof IDvrRecordingsLoader)) {
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 361 / 105) + recordingsLoaderClass + FileChunk.getChars(-15 - -35, ""));
				dvrRecordingsLoaderObj = null;
			}

			recordingsLoader = (IDvrRecordingsLoader) dvrRecordingsLoaderObj;
			if (recordingsLoader != null) {
				recordingsLoader.init(dvrStreamManager);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 59 * 53) + e.toString());
			e.printStackTrace();
		}
		return recordingsLoader;
	}
}
