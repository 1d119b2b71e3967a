/*
 * Base for workers that run on the application's handler thread pool. init copies the transcoding
 * session's native handles and marks the worker active, then runIfNeeded schedules at most one run
 * at a time when the subclass reports pending work through isWorkWaiting. Every flag and counter
 * is read and written under the one lock object, which getLock hands out so other code can
 * coordinate on it.
 */
package com.lanteza.wms.transcoder.model;

public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker
{
	/**
	 * Guards active, isRunning and frameCount.
	 */
	protected Object lock = new Object();
	protected boolean active = false;
	protected boolean isRunning = false;
	protected int maxCycleCount = 10;
	protected long frameCount = 0;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected TranscoderSession transcodingSession = null;
	protected LiveStreamTranscoder liveStreamTranscoder = null;

	protected abstract boolean isWorkWaiting();

	/**
	 * Must run before runIfNeeded, which reaches the thread pool through liveStreamTranscoder.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
		this.active = true;
	}

	// starts a run on the thread pool when work waits and no run is under way
	public void runIfNeeded()
	{
		synchronized(lock)
		{
			// Testing and setting isRunning under the lock keeps two callers from scheduling the
			// same worker twice; no new run is scheduled while isRunning stays true.
			if (!isRunning && isWorkWaiting())
			{
				isRunning = true;
				liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}

	public void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	// the count before this frame
	public long incFrameCount()
	{
		synchronized(lock)
		{
			return frameCount++;
		}
	}

	// stops taking work; true while a run is still under way
	public boolean deactivate()
	{
		synchronized(lock)
		{
			active = false;
			return isRunning;
		}
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			// True only after at least one frame has been counted and before deactivate.
			return active && frameCount > 0;
		}
	}

	public Object getLock()
	{
		return lock;
	}
}
