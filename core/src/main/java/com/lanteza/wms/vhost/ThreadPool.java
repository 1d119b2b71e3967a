/*
 * Wraps a fixed-size executor whose daemon threads are named name-1, name-2 and so on, with one
 * wrapper that logs task failures and one that does not.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool
{
	private final ExecutorService executor;

	public ThreadPool(final String name, int threads)
	{
		final AtomicInteger count = new AtomicInteger();
		executor = Executors.newFixedThreadPool(threads, r -> {
			Thread t = new Thread(r, name + "-" + count.incrementAndGet());
			// Daemon threads don't keep the JVM running at shutdown.
			t.setDaemon(true);
			return t;
		});
	}

	/**
	 * Runs the task on one of the pool's threads.
	 */
	public void executeRaw(Runnable task)
	{
		executor.execute(task);
	}

	/**
	 * Runs the task on one of the pool's threads; an exception it throws is logged.
	 */
	public void execute(final Runnable task)
	{
		executor.execute(() -> {
			try
			{
				task.run();
			}
			catch (RuntimeException e)
			{
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(ThreadPool.class).error("ThreadPool.execute: " + e.toString(), e);
			}
		});
	}
}
