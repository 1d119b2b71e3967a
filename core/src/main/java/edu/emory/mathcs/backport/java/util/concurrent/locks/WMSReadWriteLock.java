package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The program's read/write lock (readLock()/writeLock(), each with lock() and unlock()).
 */
public class WMSReadWriteLock extends ReentrantReadWriteLock
{
	private static final long serialVersionUID = 1L;
}
