/*
 * A load test for PoolManager. It starts a pool of 100 threads, then submits 10,000 sleeping work
 * items, each wrapped in a WorkItem keyed by one of 100 random UUID sids, so many items share a
 * sid. The manager's counters are logged at start, after every 100th submission, and then once a
 * second without end, so the test never returns and has to be stopped by hand.
 */
package com.dalrenex.tam.pool.tests;

import com.dalrenex.tam.pool.PoolManager;
import com.dalrenex.tam.pool.WorkItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import junit.framework.TestCase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoolTester extends TestCase {

	private static final Logger lgr = LoggerFactory
			.getLogger(PoolTester.class);

	public void testPool() throws Exception {
		int numSids = 100;
		int numRevs = 10000;
		int numThreads = 100;
		List<String> sidList = new ArrayList<String>();

		// Only 100 distinct ids serve 10,000 items, so each sid gets about 100 items on average.
		for (int i = 0; i < numSids; i++) {
			sidList.add(UUID.randomUUID().toString());
		}

		Random rand = new Random();

		PoolManager pmgr = new PoolManager(numThreads);
		pmgr.start();

		// This first stats line is taken after start() and before any item is queued.
		lgr.info("PoolManager Stats:\n\tAvailable Thread Pool Size: "
				+ pmgr.getAvailableWorkerThreadCount() + "\n"
				+ "\tBusy Thread Pool Size: "
				+ pmgr.getBusyWorkerThreadCount() + "\n" + "\tPool Size: "
				+ pmgr.getPoolSize() + "\n" + "\tQueue Work Items: "
				+ pmgr.getQueuedWorkItems().size() + "\n"
				+ "\tWork Item Identifier List Size: "
				+ pmgr.getWorkItemIdentifierList().size() + "\n"
				+ "\tIncoming Work Item size: "
				+ pmgr.getIncomingWorkItemsSize());

		for (int i = 0; i < numRevs; i++) {
			int idx = rand.nextInt(numSids);
			String sid = sidList.get(idx);

			// The pause between submissions is 0 to 19 ms and each item sleeps 0 to 199 ms, since
			// nextInt's bound is exclusive, so arrivals stay staggered.
			Thread.sleep(rand.nextInt(20));
			WorkItem item = new WorkItem(sid, new DefaultWorkItem(sid, i, rand
					.nextInt(200)));
			pmgr.queueWorkItem(item);

			// The test i % 100 == 0 holds for i = 0, 100, ..., 9900, giving 100 snapshots during
			// submission.
			if (i % 100 == 0) {
				lgr.info("PoolManager Stats:\n\tAvailable Thread Pool Size: "
						+ pmgr.getAvailableWorkerThreadCount() + "\n"
						+ "\tBusy Thread Pool Size: "
						+ pmgr.getBusyWorkerThreadCount() + "\n"
						+ "\tPool Size: " + pmgr.getPoolSize() + "\n"
						+ "\tQueue Work Items: "
						+ pmgr.getQueuedWorkItems().size() + "\n"
						+ "\tWork Item Identifier List Size: "
						+ pmgr.getWorkItemIdentifierList().size() + "\n"
						+ "\tIncoming Work Item size: "
						+ pmgr.getIncomingWorkItemsSize());
			}
		}

		// Loops without exit, so queued items can drain while the counters are logged every
		// second.
		while (true) {
			lgr.info("PoolManager Stats:\n\tAvailable Thread Pool Size: "
					+ pmgr.getAvailableWorkerThreadCount() + "\n"
					+ "\tBusy Thread Pool Size: "
					+ pmgr.getBusyWorkerThreadCount() + "\n" + "\tPool Size: "
					+ pmgr.getPoolSize() + "\n" + "\tQueue Work Items: "
					+ pmgr.getQueuedWorkItems().size() + "\n"
					+ "\tWork Item Identifier List Size: "
					+ pmgr.getWorkItemIdentifierList().size() + "\n"
					+ "\tIncoming Work Item size: "
					+ pmgr.getIncomingWorkItemsSize());
			Thread.sleep(1000);
		}
		
	}

	/**
	 * Lets the load test run outside a JUnit runner.
	 */
	public static void main(String[] args) throws Exception {
		PoolTester tester = new PoolTester();
		tester.testPool();
	}
}
