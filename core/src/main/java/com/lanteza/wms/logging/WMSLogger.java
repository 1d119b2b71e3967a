/*
 * Thin wrapper around a log4j Logger. The plain level methods forward unchanged. log and the
 * stream-aware info and warn build a single access-log style line by appending the category,
 * event, status and context in brackets.
 */
package com.lanteza.wms.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WMSLogger
{
	private final Logger logger;

	public WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	public boolean isDebugEnabled()
	{
		return logger.isDebugEnabled();
	}

	public void debug(Object message)
	{
		logger.debug(message);
	}

	public void info(Object message)
	{
		logger.info(message);
	}

	public void warn(Object message)
	{
		logger.warn(message);
	}

	public void error(Object message)
	{
		logger.error(message);
	}

	public void error(Object message, Throwable t)
	{
		logger.error(message, t);
	}

	public void fatal(Object message)
	{
		logger.fatal(message);
	}

	/** An access-log style entry: the message with its category, event, status and context. */
	public void log(Level level, String message, Throwable t, String category, String event, int status, String context)
	{
		// A message "play" with category "session", event "start", status 200 and context "app"
		// becomes "play [session start 200 app]"; null parts print as "null".
		logger.log(level, message + " [" + category + " " + event + " " + status + " " + context + "]", t);
	}

	/** An access-log style entry about a stream. */
	public void info(String message, com.lanteza.wms.stream.IMediaStream stream, String category, String event, int status, String context)
	{
		// A null message becomes empty, and a stream adds " stream=" followed by its source and
		// name; with no stream, info("x", null, ...) logs "x [...]".
		log(Level.INFO, (message == null ? "" : message) + (stream == null ? "" : " stream=" + stream.getSrc() + ":" + stream.getName()), null, category, event, status, context);
	}

	public void warn(String message, com.lanteza.wms.stream.IMediaStream stream, String category, String event, int status, String context)
	{
		log(Level.WARN, (message == null ? "" : message) + (stream == null ? "" : " stream=" + stream.getSrc() + ":" + stream.getName()), null, category, event, status, context);
	}
}
