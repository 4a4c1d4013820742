/*
 * Creates scheduled thread pools whose threads are daemons named after the pool.
 */
package com.zentezo.commons.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPoolUtil {
	private ThreadPoolUtil() {
	}

	/**
	 * Daemon threads named "name-1", "name-2", ..., so they never keep the JVM alive.
	 */
	public static ScheduledExecutorService newScheduledExecutorService(int threads, final String name) {
		return Executors.newScheduledThreadPool(threads, new ThreadFactory() {
			// Each factory has its own counter, so each pool numbers from 1: the name "poll" gives
			// "poll-1", then "poll-2".
			private final AtomicInteger count = new AtomicInteger();

			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name + "-" + count.incrementAndGet());
				// Daemon status has to be set before the pool starts the thread.
				t.setDaemon(true);
				return t;
			}
		});
	}
}
