/*
 * Dispatches work items to a pool of Worker threads so that no two items with the same work item
 * id run at once. Callers hand items to queueWorkItem, and the manager's own run loop moves each
 * one onto the waiting list. If a worker is idle, the loop gives it the first waiting item whose
 * id is not already in progress. A finishing worker calls notifyCompletion, which frees its item
 * id and either gives the same worker the next eligible item or parks it in the idle map. The
 * maps, lists and peak statistics are changed under one mutex, and items leave the incoming queue
 * only while this thread is started.
 */
package com.dalrenex.tam.pool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoolManager extends TAMThread
{
    private final static Logger lgr = LoggerFactory.getLogger(PoolManager.class);

    /**
     * Idle workers, keyed by the UUID string each was created with.
     */
    private HashMap <String, Worker> availableWorkerThreads;
    /**
     * Workers currently holding an item, keyed the same way; notifyCompletion expects to find the
     * finishing worker here.
     */
    private HashMap <String, Worker> busyWorkerThreads;
    private int poolSize = 0;
    /**
     * Hand-off from callers to the run loop; created without a capacity, so put does not wait for
     * space.
     */
    private LinkedBlockingQueue<WorkItem> incomingWorkItems;

    /** Work items waiting for a free worker. */
    private LinkedList<WorkItem> queuedWorkItems;
    /** Work item ids get added to this list right before execution and are removed on completion. */
    private LinkedList<String> workItemIdentifierList;

    /**
     * Guards both worker maps, both lists and the peak counters; handleNextQueuedWorkItem relies
     * on its callers holding it.
     */
    private Object mutex = new Object();
    
    // Track the max number of simultaneous busy threads
    private int maxSimultaneousWorkerBusyCount = 0;
    private long maxSimultaneousWorkerBusyTimestamp;
    
    /**
     * Counts every queueWorkItem call, including calls whose put was interrupted, because it is
     * incremented first.
     */
    private AtomicLong totalScheduled;
    
    // Track the maximum number of items queued up.
    private int maxQueued;
    private long maxQueuedTimestamp;

    public PoolManager (int poolSize) 
    {
        incomingWorkItems = new LinkedBlockingQueue<WorkItem>();
        queuedWorkItems = new LinkedList<WorkItem>();
        
        availableWorkerThreads = new HashMap <String, Worker>();
        busyWorkerThreads = new HashMap <String, Worker>();
        
        workItemIdentifierList = new LinkedList<String> ();
        totalScheduled = new AtomicLong(0);

        reInit(poolSize);
    }
    
    /**
     * Only grows the pool: going from 4 to 6 creates 2 workers, while a size equal to or smaller
     * than the current one changes nothing. Each new worker is started, placed in the busy map and
     * passed through notifyCompletion with no item id. This sends it down the same path a
     * finishing worker takes, so it either picks up a waiting item at once or lands in the idle
     * map.
     */
    public void reInit (int poolSize) 
    {
        synchronized (mutex) 
        {
            if (lgr.isInfoEnabled ())
            {
                lgr.info ("Current pool size is " + this.poolSize + " and the incoming pool size is " + poolSize);
            }
            if (this.poolSize < poolSize)
            {
                int currentSize = this.poolSize;
                this.poolSize = poolSize;
                for (int i = 0; i < poolSize - currentSize; i++)
                {
                    String guid = UUID.randomUUID ().toString ();
                    if (lgr.isInfoEnabled ())
                    {
                        lgr.info ("Creating a worker thread with id " + guid);
                    }
                    Worker workerThread = new Worker (guid, this);
                    workerThread.start ();
                    // Must come before notifyCompletion, which removes the worker from the busy
                    // map and does not reuse it if it is missing.
                    this.busyWorkerThreads.put (guid, workerThread);
                    this.notifyCompletion (guid, null);
                }
            }
        }
    }
    
    public int getAvailableWorkerThreadCount ()
    {
        return availableWorkerThreads.size ();
    }
    
    public int getBusyWorkerThreadCount ()
    {
        return busyWorkerThreads.size ();  
    }
    
    public int getPoolSize ()
    {
        return poolSize;
    }
    
    /**
     * Returns a copy made under the mutex, so the caller can iterate it while the manager keeps
     * changing the real list.
     */
    public LinkedList <WorkItem> getQueuedWorkItems ()
    {
        LinkedList <WorkItem> copy = null;
        synchronized (mutex) 
        {
            copy = new LinkedList <WorkItem> (this.queuedWorkItems);
        }
        return copy;
    }
    
    public LinkedList <String> getWorkItemIdentifierList ()
    {
        LinkedList <String> copy = null;
        synchronized (mutex) 
        {
            copy = new LinkedList <String> (this.workItemIdentifierList);
        }
        return copy;
    }
    
    public int getIncomingWorkItemsSize ()
    {
        return incomingWorkItems.size ();
    }

    public void queueWorkItem (WorkItem item)
    {
        try
        {
            totalScheduled.incrementAndGet();
            incomingWorkItems.put (item);
        }
        catch (final InterruptedException e)
        {
            lgr.error ("Should never happen.", e);
        }
    }

    public HashMap <String, Worker> getBusyWorkerThreads ()
    {
        HashMap <String, Worker> copy = null;
        synchronized (mutex) 
        {
            copy = new HashMap <String, Worker> (busyWorkerThreads);
        }
        return copy;
    }

    /**
     * Called from a Worker thread after each item and from reInit for new workers. Removing the id
     * first makes waiting items with that id eligible in the scan that follows.
     */
    public void notifyCompletion (String workerId, String workItemId)
    {
        if (lgr.isDebugEnabled ())
        {    
            lgr.debug ("Worker " + workerId + " done with work item " + workItemId);
        }

        synchronized (mutex) 
        {
            workItemIdentifierList.remove (workItemId);
            Worker workerThread = busyWorkerThreads.remove (workerId);
            if (workerThread != null)
            {
                handleNextQueuedWorkItem (workerId, workerThread);
            }
            else
            {
                lgr.error ("MAJOR ERROR: Cannot find worker thread " + workerId + "!!!");
            }
        }

    }

    /**
     * Caller must hold the mutex. Hands at most one item per call, choosing the first waiting
     * item, in arrival order, whose id is not running. For example, with waiting items [A(id x),
     * B(id y)] and x running, B is taken and A keeps its place for a later scan.
     */
    private void handleNextQueuedWorkItem (String workerId, Worker workerThread)
    {
        int queuedWorkSize = queuedWorkItems.size ();
        WorkItem itemToWorkOn = null;
        if (queuedWorkSize > 0)
        {
            for (int i = 0; i < queuedWorkSize; i++)
            {
                WorkItem item = queuedWorkItems.get (i);
                if (workItemIdentifierList.contains (item.getWorkItemId()))
                {
                    if (lgr.isInfoEnabled ())
                    {    
                        lgr.info ("Work Item " + item.getWorkItemId() + " is not workable as another event for " +
                                "this item is being worked on.");
                    }
                }
                else
                {
                    itemToWorkOn = queuedWorkItems.remove (i);
                    if (lgr.isDebugEnabled ())
                    {    
                        lgr.debug ("Found new work item " + itemToWorkOn.getWorkItemId () + " for worker " + workerId);
                    }
                    break;
                }
            }
        }
        if (itemToWorkOn != null)
        {
            // Recorded before hand-off, so later scans skip other items with this id until this
            // one completes.
            workItemIdentifierList.add (itemToWorkOn.getWorkItemId());
            // Back into the busy map, because notifyCompletion or run removed the worker before
            // calling here.
            busyWorkerThreads.put (workerId, workerThread);
            workerThread.executeWorkItem (itemToWorkOn); 
            int busyCount = busyWorkerThreads.size();
            // Using >= moves the timestamp to the most recent moment the peak was reached again.
            if ( busyCount >= maxSimultaneousWorkerBusyCount )
            {
                maxSimultaneousWorkerBusyCount = busyCount;
                maxSimultaneousWorkerBusyTimestamp = System.currentTimeMillis();
            }
        }
        else
        {
            if (lgr.isDebugEnabled ())
            {    
                lgr.debug ("No work items found for worker " + workerId + ". Returning it to available pool.");
            }
            //There are no work items to work on, return the worker to the pool.
            availableWorkerThreads.put (workerId, workerThread);
        }
    }

    @Override
    public void run ()
    {
        // Runs until the process ends; an exception for one item is logged and the loop continues.
        while (true)
        {
            WorkItem workItem = null;
            try
            {
                workItem = incomingWorkItems.take ();
                if (lgr.isDebugEnabled ())
                {
                    lgr.debug ("Got a new work item: " + workItem.getWorkItemId ());
                }
                synchronized (mutex) 
                {
                    // Every item joins the waiting list first, even when a worker is free, so the
                    // same id check and arrival order apply to all items.
                    queuedWorkItems.add (workItem);

                    if (availableWorkerThreads.size () > 0)
                    {
                        // Takes whichever idle worker the map iterates first; one worker is woken
                        // per incoming item. If every waiting item is blocked by a running id,
                        // that worker goes straight back to the idle map.
                        Iterator <String> itr = availableWorkerThreads.keySet ().iterator ();                        
                        String workerId = null;                 

                        if (itr.hasNext ())
                        {
                            workerId = itr.next ();
                        }
                        if (workerId != null)
                        {
                            Worker workerThread = availableWorkerThreads.remove (workerId);
                            handleNextQueuedWorkItem (workerId, workerThread);                            
                        }
                    }
                    // Measured after dispatch, so the peak counts only items still waiting.
                    int currentQueued = queuedWorkItems.size();
                    if ( currentQueued >= maxQueued )
                    {
                        maxQueued = currentQueued;
                        maxQueuedTimestamp = System.currentTimeMillis();
                    }
                }
            }
            catch (Exception e)
            {
                lgr.error ("Error while handling work item " + workItem, e);
            }
        }
    }
    
    public int getMaxSimultaneousWorkerBusyCount ()
    {
        return maxSimultaneousWorkerBusyCount;
    }
    
    public long getMaxSimultaneousWorkerBusyTimestamp ()
    {
        return maxSimultaneousWorkerBusyTimestamp;
    }
    
    public long getTotalScheduled ()
    {
        return totalScheduled.get ();
    }
    
    public int getMaxQueued () {
        return maxQueued;
    }
    
    public long getMaxQueuedTimestamp () {
        return maxQueuedTimestamp;
    }

}
