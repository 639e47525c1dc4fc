/*
 * Checks TAMThreadPool's counters with three threads: seven tasks block on a latch, filling all
 * workers and queueing four, and an eighth makes the queue five. After release it waits for all
 * eight to be processed and checks that the pool is free again. A second test hands one
 * TAMWorkerThread two runnables in turn.
 */
package com.dalrenex.tam.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TAMThreadPoolTest {

	@Test
	public void runsAllAndKeepsItsCounters() throws Exception {
		TAMThreadPool pool = new TAMThreadPool(3);
		// release holds every task until the counters are checked; done counts the eight
		// completions.
		final CountDownLatch release = new CountDownLatch(1), done = new CountDownLatch(8);
		Runnable blocked = new Runnable() {
			public void run() {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				done.countDown();
			}
		};
		for (int i = 0; i < 7; i++)
			pool.execute(blocked);
		// Waits until three workers are busy and the four other tasks are queued.
		while (pool.currentBusyCount() < 3 || pool.currentQueueSize() > 4)
			Thread.sleep(10);
		pool.execute(blocked);
		assertEquals(3, pool.getMaxUsed());
		assertEquals(5, pool.currentQueueSize());
		assertEquals(0, pool.currentFreeCount());

		release.countDown();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Completion is counted inside the task, so the test waits for the processed count before
		// checking free workers.
		while (pool.getProcessedCount() < 8)
			Thread.sleep(10);
		assertEquals(3, pool.currentFreeCount());
		assertEquals(0, pool.currentQueueSize());
		pool.shutdown();
	}

	@Test
	public void workerThreadRunsTheRunnableItIsHanded() throws Exception {
		TAMWorkerThread worker = new TAMWorkerThread(new TAMThreadPool(1));
		worker.start();
		CountDownLatch ran = new CountDownLatch(2);
		worker.setRunnable(ran::countDown);
		// Waits for the first runnable to run before handing the worker a second one.
		while (ran.getCount() == 2)
			Thread.sleep(10);
		worker.setRunnable(ran::countDown);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}
}
