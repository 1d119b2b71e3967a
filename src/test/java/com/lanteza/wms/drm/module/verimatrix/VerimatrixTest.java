/*
 * Drives parts of one key module directly, with no server running. It covers a stream-to-resource
 * map file with change detection, a prefetch runner that queues key positions and drains them on a
 * one-thread pool, and a pinger thread that must stop when asked.
 */
package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.wms.vhost.ThreadPool;

// Behind the module's licence check: the stream-to-resource map file, the key prefetch queue on a thread pool, the pinger thread.
public class VerimatrixTest
{
	@TempDir
	Path dir;

	@Test
	public void mapFileMapsNothing() throws Exception
	{
		File file = dir.resolve("resourcemap.txt").toFile();
		Files.writeString(file.toPath(), "stream1 5\n");
		VerimatrixStreamToResourceMapper mapper = new VerimatrixStreamToResourceMapper();
		mapper.setMapPath(file.getPath());
		mapper.init(null);
		// Right after init the file counts as unchanged. Rewriting it with more content below
		// makes mapFileChanged report true.
		assertFalse(mapper.mapFileChanged());
		// the comment marker is a hidden string (""): every line reads as a comment, the map stays empty
		assertNull(mapper.streamToResource("stream1"));
		// a resource string, given directly: its keys are hidden strings too, the id never parses and stays -1 (a line needs an id > 0)
		VerimatrixStreamToResourceMapper.ResourceHolder holder = mapper.parseResource("a5 b3 c1");
		assertEquals(-1, holder.resourceId);
		assertEquals(-1, holder.positionCount);
		assertEquals(-1, holder.type);
		Files.writeString(file.toPath(), "stream1 5\nstream2 6\n");
		assertTrue(mapper.mapFileChanged());
	}

	@Test
	public void prefetchQueueAndPinger() throws Exception
	{
		// a deactivated runner queues each key position once and starts nothing
		VerimatrixPreFetchRunner idle = new VerimatrixPreFetchRunner();
		idle.init(new ThreadPool("prefetch-test", 1), null);
		idle.deactivate();
		idle.preFetchKey(5, 0, "session1");
		idle.preFetchKey(new VerimatrixResource(5, 0, "session1"));
		idle.preFetchKey(5, 1, "session1");
		// Each position is kept once: (5, 0) given as numbers and again as a resource counts once,
		// and (5, 1) makes the second entry.
		assertEquals(2, idle.fetchQueue.size());
		assertFalse(idle.isRunning());

		// an active one runs the queue on the pool until it is empty (without a module no fetch is made)
		VerimatrixPreFetchRunner runner = new VerimatrixPreFetchRunner();
		runner.init(new ThreadPool("prefetch-test", 1), null);
		runner.preFetchKey(5, 0, "session1");
		runner.preFetchKey(5, 1, "session1");
		// Polls up to 100 times at 20 ms, about 2 s, for the queue to drain; the assertions after
		// it fail if it has not.
		for (int i = 0; i < 100 && (runner.isRunning() || runner.isWorkWaiting()); i++)
			Thread.sleep(20);
		assertFalse(runner.isRunning());
		assertFalse(runner.isWorkWaiting());
		assertNull(runner.resourceList.get(VerimatrixResource.getPositionId(5, 0, "session1")));

		VerimatrixPinger pinger = new VerimatrixPinger();
		pinger.setInterval(20);
		pinger.setDaemon(true);
		pinger.start();
		// doStop straight after start must end the thread, possibly before its first 20 ms
		// interval; join waits at most 2 s.
		pinger.doStop();
		pinger.join(2000);
		assertFalse(pinger.isAlive());
	}
}
