/*
 * Runnable wrapper that tags a task with a non-null id, which PoolManager uses to keep items with
 * the same id apart. It records whether the last run threw an Exception and keeps that exception.
 */
package com.dalrenex.tam.pool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkItem implements Runnable {
    private final static Logger lgr = LoggerFactory.getLogger(WorkItem.class);
    
    private Runnable myWork;
    /**
     * Starts true, so an item that has not run yet reports success.
     */
    private boolean workCompletedSuccessfully = true;
    private Throwable error;
    private String workItemId;

    public WorkItem(String workItemId, Runnable myWork) 
    {
        if (workItemId == null)
        {
            throw new NullPointerException ("Work Item Id cannot be null.");
        }
        this.workItemId = workItemId;
        this.myWork = myWork;
    }
    
    public String getWorkItemId ()
    {
        return workItemId;
    }

    public boolean isWorkCompletedSuccessfully () 
    {
        return workCompletedSuccessfully;
    }

    public Throwable getError () 
    {
        return error;
    }

    /**
     * An Exception from the task, including the NullPointerException from a null task, is stored
     * and logged rather than rethrown, so the calling Worker sees a normal return. Throwables that
     * are not Exceptions propagate.
     */
    @Override
    public void run()
    {
        try
        {
            if (lgr.isDebugEnabled ())
            {
                lgr.debug ("Going to execute work item " + this.workItemId);
            }
            myWork.run();
            workCompletedSuccessfully = true;
            if (lgr.isDebugEnabled ())
            {
                lgr.debug ("Work item executed successfully " + this.workItemId);
            }
        }
        catch (Exception e)
        {
            workCompletedSuccessfully = false;
            error = e;
            lgr.error ("Error while executing work item "+ myWork, e);  
        }
    }
}
