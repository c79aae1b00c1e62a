/*
 * Wraps a fixed-size executor. execute queues tasks for corePoolSize threads, and destroy calls
 * shutdownNow, interrupting running tasks and discarding queued ones.
 */
package com.huawei.mjet.request;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
	private ExecutorService executor;

	public ThreadPool(int corePoolSize) {
		executor = Executors.newFixedThreadPool(corePoolSize);
	}

	public void execute(Runnable runnable) {
		executor.execute(runnable);
	}

	public void destroy() {
		executor.shutdownNow();
	}
}
