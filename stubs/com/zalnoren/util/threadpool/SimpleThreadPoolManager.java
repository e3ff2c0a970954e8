/*
 * Stand-in for the platform's ThreadPoolManager service, which the start command and the tests
 * register: a cached pool of daemon threads.
 */
package com.zalnoren.util.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SimpleThreadPoolManager implements ThreadPoolManager {
	private final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "pool");
			thread.setDaemon(true);
			return thread;
		}
	});

	public void execute(final Runnable job, final String name) {
		pool.execute(new Runnable() {
			public void run() {
				Thread.currentThread().setName(name);
				job.run();
			}
		});
	}

	/** Stops the pool's threads. */
	public void shutdown() {
		pool.shutdownNow();
	}
}
