/*
 * Logs a DVR packet holder at a chosen log4j level and, for a group, logs each child on its own
 * line with extra indent.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		log(logger, level, prefix + holder);
		if (holder.isGroup())
		{
			for (DvrPacketHolder child : holder.getHolders())
				log(logger, level, prefix + "  " + child);
		}
	}

	private static void log(WMSLogger logger, Level level, String message)
	{
		// Maps the level to the nearest logger method: FATAL goes to error, and TRACE or anything
		// else below INFO goes to debug.
		if (level.isGreaterOrEqual(Level.ERROR))
			logger.error(message);
		else if (level.isGreaterOrEqual(Level.WARN))
			logger.warn(message);
		else if (level.isGreaterOrEqual(Level.INFO))
			logger.info(message);
		else
			logger.debug(message);
	}
}
