/*
 * Thread factory that creates a plain TAMThread for each task, set to a configured priority. The
 * name appears only in log and toString output and is not given to the threads.
 */
package com.dalrenex.tam.pool;

import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a thread factory
 */
public class TAMThreadFactory implements ThreadFactory {

	private static Logger lgr = LoggerFactory.getLogger("com.dalrenex.tam.pool.TAMThreadFactory");
        
	private String name = "default";
	/**
	 * Priority is not checked here; Thread.setPriority throws IllegalArgumentException at thread
	 * creation for values outside MIN_PRIORITY..MAX_PRIORITY.
	 */
	private int priority = Thread.NORM_PRIORITY;
        
        public TAMThreadFactory (String nm) {
                name=nm;
        }
        
        public TAMThreadFactory (String nm, int p) {
                priority=p;
                name=nm;
        }

	@Override
	public Thread newThread(Runnable target) {
		TAMThread t = new TAMThread(target);
		t.setPriority(priority);
		if (lgr.isDebugEnabled()) {
			lgr.debug("Creating a thread for pool..." + name + " with priority " + priority);
		}
		return t;
	}
        
        @Override
        public String toString () {
                return "ThreadFactory name "+this.name+" priority "+this.priority;
        }

}
