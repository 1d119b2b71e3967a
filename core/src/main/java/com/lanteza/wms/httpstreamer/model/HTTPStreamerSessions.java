/*
 * Keeps the live HTTP streaming sessions by id and expires them. The first addSession starts a
 * daemon thread that calls removeTimedOut once a second. Expired sessions are taken out of the map
 * under this registry's monitor and are shut down afterwards, outside it.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessions
{
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private ScheduledExecutorService reaper = null;

	public synchronized IHTTPStreamerSession getSession(String sessionId)
	{
		return sessions.get(sessionId);
	}

	public synchronized void addSession(IHTTPStreamerSession session)
	{
		// A session whose id is already present replaces the earlier one.
		sessions.put(session.getSessionId(), session);
		if (reaper == null)
		{
			reaper = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread thread = new Thread(r, "HTTPStreamerSessionReaper");
				thread.setDaemon(true);
				return thread;
			});
			// Fixed delay, so one pass never overlaps the next.
			reaper.scheduleWithFixedDelay(() -> removeTimedOut(System.currentTimeMillis()), 1, 1, TimeUnit.SECONDS);
		}
	}

	/** Shuts down and removes every session idle longer than its timeout. */
	public void removeTimedOut(long now)
	{
		List<IHTTPStreamerSession> expired = new ArrayList<IHTTPStreamerSession>();
		synchronized (this)
		{
			for (IHTTPStreamerSession session : sessions.values())
			{
				// With a timeout of 20000 and a last touch at 1000, a check at 21000 sees a gap of
				// exactly 20000 and keeps the session; a check at 21001 expires it.
				if (!session.isActive() || now - session.getLastTouch() > session.getSessionTimeout())
					expired.add(session);
			}
			for (IHTTPStreamerSession session : expired)
				sessions.remove(session.getSessionId());
		}
		for (IHTTPStreamerSession session : expired)
		{
			try
			{
				// A failing shutdown is logged, and the remaining sessions are still shut down.
				session.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("removeTimedOut[" + session.getSessionId() + "]: " + e.toString());
			}
		}
	}
}
