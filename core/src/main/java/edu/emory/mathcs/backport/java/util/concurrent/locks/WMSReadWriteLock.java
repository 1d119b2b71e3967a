/*
 * A ReentrantReadWriteLock under its own name, adding no behavior.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WMSReadWriteLock extends ReentrantReadWriteLock
{
	private static final long serialVersionUID = 1L;
}
