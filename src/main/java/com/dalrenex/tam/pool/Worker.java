/*
 * Pool thread owned by PoolManager that runs the items handed to it one at a time. executeWorkItem
 * puts an item on a private queue. The run loop takes it, records its id and start time for
 * monitoring, runs it, and always reports completion to the parent. During that report the parent
 * may call executeWorkItem on this same worker, from this same thread, to give it the next item.
 */
package com.dalrenex.tam.pool;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Worker extends TAMThread
{
    private final static Logger lgr = LoggerFactory.getLogger(Worker.class);
    private String workerId;
    private LinkedBlockingQueue<WorkItem> workItemQueue;
    private PoolManager parent;
    private long beginTimestamp;
    /**
     * Id of the item currently running; null between items.
     */
    private String workItemId;

    public Worker(String workerId, PoolManager parent) 
    {
        this.workerId = workerId;
        this.parent = parent;
        this.workItemQueue = new LinkedBlockingQueue <WorkItem> ();
    }
    
    public String getWorkerId () 
    {
        return workerId;
    }

    public void setWorkerId (String workerId) 
    {
        this.workerId = workerId;
    }
    
    /**
     * Called by PoolManager while it holds its mutex; the queue has no capacity limit, so put does
     * not wait.
     */
    public void executeWorkItem (WorkItem item)
    {
        try
        {
            workItemQueue.put (item);
        }
        catch (final InterruptedException e)
        {
            lgr.error ("Should never happen.", e);
        }
    }
    
    public long getBeginTimestamp () 
    {
        return beginTimestamp;
    }
    
    public String getWorkItemId ()
    {
        return workItemId;
    }
    
    @Override
    public void run()
    {
        while (true)
        {
            WorkItem item = null;
            try
            {
                item = workItemQueue.take ();
                this.workItemId = item.getWorkItemId ();
                this.beginTimestamp = System.currentTimeMillis ();
                if (lgr.isDebugEnabled ())
                {    
                    lgr.debug ("Going to handler work item " + item.getWorkItemId ());
                }
                item.run ();
            }
            catch (Exception e)
            {
                lgr.error ("Error while executing work item "+ item, e);   
            }
            finally 
            {
                // Cleared before notifying, because the notification can queue the next item for
                // this worker.
                this.workItemId = null;
                try
                {
                    // Skipped when take was interrupted, since there is then no item id to report.
                    if (item != null)
                    {
                        // workerId must still equal the key PoolManager stored this worker under;
                        // otherwise the parent logs an error and does not reuse the worker.
                        parent.notifyCompletion (this.workerId, item.getWorkItemId ());
                    }
                }
                catch (Exception ex)
                {
                    lgr.error ("Error while notifying completion "+ this.workerId, ex);   
                }
            }
        }
    }

}
