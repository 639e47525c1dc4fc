/*
 * Queues forty WorkItems spread over three ids into a four-worker PoolManager. Each runnable
 * counts how many items of its id are running at once and flags any overlap. The test waits for
 * all items, then checks that none of one id overlapped, that all forty were scheduled, that no
 * more than three workers were busy at once, and that the pool returns to idle with empty queues.
 */
package com.dalrenex.tam.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PoolManagerTest {

	@Test
	public void runsEveryItemNeverTwoOfOneIdAtOnce() throws Exception {
		PoolManager pool = new PoolManager(4);
		pool.start();
		final Map<String, AtomicInteger> running = new ConcurrentHashMap<String, AtomicInteger>();
		final AtomicBoolean overlap = new AtomicBoolean();
		final CountDownLatch done = new CountDownLatch(40);
		for (int i = 0; i < 40; i++) {
			// i % 3 gives fourteen items of sid-0 and thirteen each of sid-1 and sid-2.
			final String id = "sid-" + (i % 3);
			// Each counter is created before its first item is queued, so a running item always
			// finds it.
			running.putIfAbsent(id, new AtomicInteger());
			pool.queueWorkItem(new WorkItem(id, new Runnable() {
				public void run() {
					// A count above one means another item of the same id is running.
					if (running.get(id).incrementAndGet() > 1)
						overlap.set(true);
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
					}
					running.get(id).decrementAndGet();
					done.countDown();
				}
			}));
		}
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertTrue("two items with one id ran at once", !overlap.get());
		assertEquals(40, pool.getTotalScheduled());
		// With three ids and one item per id at a time, at most three of the four workers can be
		// busy.
		assertTrue(pool.getMaxSimultaneousWorkerBusyCount() <= 3);
		// The latch counts down inside the runnable, before the worker is freed, so the test waits
		// for all four workers before checking the counters.
		while (pool.getAvailableWorkerThreadCount() < 4)
			Thread.sleep(10);
		assertEquals(0, pool.getBusyWorkerThreadCount());
		assertEquals(0, pool.getQueuedWorkItems().size());
		assertEquals(0, pool.getWorkItemIdentifierList().size());
	}
}
