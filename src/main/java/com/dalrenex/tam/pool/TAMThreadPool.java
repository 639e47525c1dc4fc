/*
 * ThreadPoolExecutor whose core and maximum sizes are equal, so it never grows past maxCapacity;
 * further tasks wait in the queue. Every constructor starts all threads at once. Each synchronized
 * execute call submits the task and then updates the highest active count, with its time, and the
 * longest queue length seen. The remaining methods read executor counters or these recorded peaks.
 */
package com.dalrenex.tam.pool;

import java.sql.Timestamp;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread pool. Requests for worker threads are held
 * up in a queue if all worker threads are busy.
 */
public class TAMThreadPool extends ThreadPoolExecutor {

	private static Logger lgr = LoggerFactory.getLogger("com.dalrenex.tam.pool.TAMThreadPool");
	private int maxUsed = 0;
        private long maxUsedTimestamp = 0;
        private int maxQueueLength = 0;
	private Queue blockingQueue = null;

	/**
	 * A pool with maximum capacity of thread pool and using default
	 * threads 
	 *
	 * @param maxCapacity
	 */
	public TAMThreadPool(int maxCapacity) {
		// Integer.MAX_VALUE as the queue bound makes the queue effectively unbounded.
		this(maxCapacity,Integer.MAX_VALUE);
	}
        // A constructor to allow an initial blocking queue max capacity
	public TAMThreadPool(int maxCapacity, int maxQueueLength) {
		// With a bounded queue, once that many tasks are waiting and all threads are busy, execute
		// falls to the executor's default rejection handler, which throws
		// RejectedExecutionException.
		super(maxCapacity, maxCapacity, Long.MAX_VALUE, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue(maxQueueLength), new TAMThreadFactory(
						"default thread factory"));
		// Kept so execute can read the queue length after each submission.
		blockingQueue = getQueue();
		prestartAllCoreThreads();
		lgr.info("Created thread pool with max capacity: " + maxCapacity);

	}
        // A constructor to allow a custom blocking queue implementation
	public TAMThreadPool(int maxCapacity, BlockingQueue<Runnable> blockingQueue) {
		super(maxCapacity, maxCapacity, Long.MAX_VALUE, TimeUnit.MILLISECONDS,
				blockingQueue, new TAMThreadFactory(
						"default thread factory"));
		this.blockingQueue = getQueue();
		prestartAllCoreThreads();
		lgr.info("Created thread pool with max capacity: " + maxCapacity);

	}

	/**
	 * Constructor with thread factory and maximum
	 * capacity
	 * @param tfactory
	 * @param maxCapacity
	 */
	public TAMThreadPool(ThreadFactory tfactory, int maxCapacity) {
		// Only this constructor installs TAMRejectedExecutionHandler, so a rejected job here is
		// logged instead of raising an exception.
		super(maxCapacity, maxCapacity, Long.MAX_VALUE, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue(), tfactory,
				new TAMRejectedExecutionHandler());
		blockingQueue = getQueue();
		prestartAllCoreThreads();
		lgr.info("Created thread pool with max capacity: " + maxCapacity + " and thread factory " + tfactory);
	}


	/**
	 * The first call sets maxUsed to 1 whatever getActiveCount returns, because the task may not
	 * be active yet right after hand-off. Later, 3 active threads against a maxUsed of 2 raises it
	 * to 3 and stamps the time. Synchronization makes the read-compare-write of these fields
	 * atomic across callers.
	 */
	@Override
	public synchronized void execute(Runnable object) {
            super.execute(object);
            int max = getActiveCount();
            if(maxUsed==0) {
                maxUsed=1;
                maxUsedTimestamp=System.currentTimeMillis();
            }
            else {
                if ( max >= maxUsed ) {
                    maxUsed = max;
                    maxUsedTimestamp= System.currentTimeMillis();
                }
            }
            // Only growth is recorded, with no timestamp, and the length is read after the new
            // task was queued.
            int mql = blockingQueue.size();
            if (mql>0) {
                if ( mql > maxQueueLength) {
                    maxQueueLength = mql;
                }
            }
	}
        public void notifyThreadFree (TAMWorkerThread thread) {
        }
	
	public int currentBusyCount() {
		return getActiveCount();
	}
	
	public int currentFreeCount() {
		return getCorePoolSize()-getActiveCount();
	}

	public synchronized int currentQueueSize() {
            return getQueue().size();
	}
        public synchronized int workerThreadSize() {
            return getCorePoolSize();
        }
	/**
	 * Max used so far. Will be from 0 to maxCapacity.
	 * @return
	 */
	public synchronized int getMaxUsed() {
            return maxUsed;
	}
        
        public synchronized int getMaxQueueLength() {
            return maxQueueLength;
        }
	
	public long getProcessedCount() {
		return super.getCompletedTaskCount();
	}

        public synchronized long getMaxUsedTimestamp() {
            return maxUsedTimestamp;
        }
        /**
         * Shows " - " until the first execute call, otherwise the millisecond value formatted by
         * java.sql.Timestamp.
         */
        public String getMaxUsedTimestampAsString() {
            String s = " - ";
            if (maxUsedTimestamp>0) {
                s = (new Timestamp(maxUsedTimestamp)).toString();
            }
            return s;
        }


}
