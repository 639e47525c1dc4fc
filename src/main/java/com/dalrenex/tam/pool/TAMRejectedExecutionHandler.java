package com.dalrenex.tam.pool;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When a job cannot be executed for a thread pool, 
 * then this handler is used to handle the jobs
 */
public class TAMRejectedExecutionHandler implements
		RejectedExecutionHandler {
	
	private static Logger lgr = LoggerFactory.getLogger("com.dalrenex.tam.pool.TAMRejectedExecutionHandler");

	/**
	 * Only logs. The rejected job is dropped and the submitter gets no exception.
	 */
	@Override
	public void rejectedExecution(Runnable job, ThreadPoolExecutor pool) {
		lgr.error("ERROR: Not able to execute job " + job
				+ " for thread pool " + pool);
	}

}
