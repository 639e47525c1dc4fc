package com.dalrenex.tam.pool.tests;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named runnable that logs, sleeps a second and logs again.
 */
public class MyRunnable implements Runnable {

	private static final Logger lgr = LoggerFactory.getLogger(MyRunnable.class);

	private String name;

	public MyRunnable(String name) {
		this.name = name;
	}

	@Override
	public void run() {
		lgr.info(name + " running.");
		// An interrupt only cuts the one-second sleep short; "done" is still logged afterwards.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		lgr.info(name + " done.");
	}
}
