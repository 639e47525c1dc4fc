package com.dalrenex.tam.pool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The worker thread in the thread pool. This thread
 * runs the assigned runnable. It just sits
 * in an idle state when not assigned
 * a job.
 */
public class TAMWorkerThread extends TAMThread {
	
	
	private static Logger lgr = LoggerFactory.getLogger("com.dalrenex.tam.pool.TAMWorkerThread");

	private boolean newRunnable = false;
	private TAMThreadPool owner;
	private Runnable runnable;
	private Object mutex = new Object();
	private long execStartTS;

	/**
	 * Daemon, so an idle worker does not keep the JVM running.
	 */
	public TAMWorkerThread(TAMThreadPool owner) {
		setDaemon(true);
		this.owner = owner;
	}

	/**
	 * Hands the passed in runnable to this thread and wakes
	 * it up. Does not wait for the runnable to finish.
	 * @param runnable
	 */
	public void setRunnable(Runnable runnable) {
		this.runnable = runnable;
		newRunnable = true;
		synchronized (mutex) {
			mutex.notify();
		}
		if (lgr.isDebugEnabled()) {
			lgr.debug("WorkerThread.notify executed.");
		}
	}
        
        public long getExecStartTimestamp() {
            return execStartTS;
        }

	@Override
	public void run() {
		while (true) {
			try {
				synchronized (mutex) {
					// The loop guards against spurious wakeups. The flag is cleared under the lock
					// before the runnable runs.
					while (newRunnable != true) {
						if (lgr.isTraceEnabled()) {
							lgr.trace("Worker thread waiting...");
						}
						mutex.wait();
					}
					newRunnable = false;
				}
				try {
					if (runnable != null) {
						if (lgr.isTraceEnabled()) {
							lgr.trace("Executing runnable.");
						}
                                                execStartTS = System.currentTimeMillis();
						runnable.run();
                                                long e = System.currentTimeMillis();
                                                if (lgr.isDebugEnabled()) {
                                                 lgr.debug("TAMWorkerThread exec time: "+(e-execStartTS));
                                                }
					}
				} catch (Exception e) {					
					lgr.error("Error in the worker thread:", e);
				} finally {
					// Always reset, even after a failure, so execStartTS of 0 means idle. The
					// owner is notified after every job.
					runnable = null;
                                        this.execStartTS = 0;
					owner.notifyThreadFree(this);
				}

			} catch (Exception e) {
				// Keeps the thread alive after an interrupt while waiting or an error from the
				// owner callback.
				lgr.error("Error in the worker thread:", e);
			}
		}
	}

}
