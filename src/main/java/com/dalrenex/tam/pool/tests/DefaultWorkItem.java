/*
 * A Runnable for the pool tests. It logs a start line, sleeps for its stored number of
 * milliseconds, then logs a finish line, and both lines are tagged with its sid and count.
 */
package com.dalrenex.tam.pool.tests;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work item that logs, sleeps for the given time and logs again.
 * 
 */
public class DefaultWorkItem implements Runnable {

	private static final Logger lgr = LoggerFactory
			.getLogger(DefaultWorkItem.class);

	private int count;
	private int sleepTime;
	private String sid;

	public DefaultWorkItem(String sid, int count, int sleepTime) {
		this.count = count;
		this.sid = sid;
		this.sleepTime = sleepTime;
	}

	@Override
	public void run() {
		lgr.info(sid + " count " + count + " going to sleep for " + sleepTime
				+ " ms.");
		try {
			// An interruption is printed and swallowed, so the finish line is logged either way.
			Thread.sleep(sleepTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		lgr.info(sid + " count " + count + " done sleeping for " + sleepTime
				+ " ms.");
	}

}
