/*
 * Checks TaskSerializer on a pool of four threads: queued tasks run one at a time in queue order
 * though threads are free, and flush drops waiting tasks while waiting for the running one. Pool
 * threads append to a CopyOnWriteArrayList, so the test thread can read it safely.
 */
package com.dalrenex.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

public class TaskSerializerTest {

	ExecutorService executor = Executors.newFixedThreadPool(4);
	List<String> log = new CopyOnWriteArrayList<String>();

	/**
	 * The interrupt is swallowed, so "end" is logged whatever happens during the sleep.
	 */
	Runnable task(final String name, final long millis) {
		return new Runnable() {
			public void run() {
				log.add(name + " start");
				try {
					Thread.sleep(millis);
				} catch (InterruptedException e) {
				}
				log.add(name + " end");
			}
		};
	}

	@Test
	public void runsTasksOneAtATimeInOrder() throws Exception {
		TaskSerializer serializer = new TaskSerializer(executor);
		serializer.queueTask(task("a", 50));
		serializer.queueTask(task("b", 10));
		serializer.queueTask(task("c", 0));
		while (log.size() < 6)
			Thread.sleep(10);
		// "a" sleeps longest, so running in parallel would interleave the entries.
		assertEquals(Arrays.asList("a start", "a end", "b start", "b end", "c start", "c end"), log);
	}

	@Test
	public void flushDropsWaitingTasksAndWaitsForTheRunningOne() throws Exception {
		TaskSerializer serializer = new TaskSerializer(executor);
		serializer.queueTask(task("a", 200));
		serializer.queueTask(task("b", 0));
		// Waits until "a" has started, so flush meets it running.
		while (log.isEmpty())
			Thread.sleep(5);
		serializer.flush();
		assertEquals(Arrays.asList("a start", "a end"), log);
		Thread.sleep(100);
		// After another 100 ms, still two entries shows "b" was dropped, not delayed.
		assertEquals(2, log.size());
	}
}
