/*
 * Stand-in for the maker's util library, which can not be had: the ThreadPoolManager service interface.
 */
package com.zalnoren.util.threadpool;

public interface ThreadPoolManager {
	/** Runs the job on a pooled thread that carries the given name while it runs. */
	void execute(Runnable job, String name);
}
