/*
 * Exercises TAMThreadPool with three threads by submitting fourteen MyRunnable tasks in bursts of
 * three and four, logging the queue size after each burst. Two ten-second pauses give the threads
 * time to work between rounds, and the last line also logs the free and busy thread counts. The
 * test only logs and asserts nothing.
 */
package com.dalrenex.tam.pool.tests;

import com.dalrenex.tam.pool.TAMThreadPool;

import junit.framework.TestCase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purpose: Unit tests for TAMThreadPool.
 * 
 */
public class ThreadPoolTests extends TestCase {
	/**
	 * Named by a package string rather than by the class, so it follows that package's log
	 * configuration.
	 */
	private static Logger lgr = LoggerFactory
			.getLogger("com.dalrenex.tam.pool.tests");

	public ThreadPoolTests() {
	}

	/**
	 * The name-taking constructor lets a JUnit 3 runner build this case for one named test method.
	 */
	public ThreadPoolTests(String name) {
		super(name);
	}

	/**
	 * Queues runnables on a pool of three threads and logs the queue size.
	 * 
	 * @throws Exception
	 */
	public void testThreadPool() throws Exception {
		lgr.info("Creating thread pool with size 3");
		TAMThreadPool threadPool = new TAMThreadPool(3);

		threadPool.execute(new MyRunnable("Runnable1"));
		threadPool.execute(new MyRunnable("Runnable2"));
		threadPool.execute(new MyRunnable("Runnable3"));

		lgr.info("Number of queued requests: " + threadPool.currentQueueSize());

		// These four bring the submissions to seven on a pool of three threads.
		threadPool.execute(new MyRunnable("Runnable4"));
		threadPool.execute(new MyRunnable("Runnable5"));
		threadPool.execute(new MyRunnable("Runnable6"));
		threadPool.execute(new MyRunnable("Runnable7"));

		lgr.info("Number of queued requests: " + threadPool.currentQueueSize());

		Thread.sleep(10000);

		lgr.info("Number of queued requests: " + threadPool.currentQueueSize());

		threadPool.execute(new MyRunnable("Runnable8"));
		threadPool.execute(new MyRunnable("Runnable9"));
		threadPool.execute(new MyRunnable("Runnable10"));

		lgr.info("Number of queued requests: " + threadPool.currentQueueSize());

		threadPool.execute(new MyRunnable("Runnable11"));
		threadPool.execute(new MyRunnable("Runnable12"));
		threadPool.execute(new MyRunnable("Runnable13"));
		threadPool.execute(new MyRunnable("Runnable14"));

		lgr.info("Number of queued requests: " + threadPool.currentQueueSize());

		Thread.sleep(10000);

		lgr.info("Number of queued requests: " + threadPool.currentQueueSize()
				+ ", Number of free threads: " + threadPool.currentFreeCount()
				+ ", Number of busy threads: " + threadPool.currentBusyCount());

		lgr.info("Done executing.");
	}
}
