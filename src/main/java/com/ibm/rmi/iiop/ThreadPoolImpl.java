package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.WorkUnit;
import com.ibm.CORBA.ras.ORBRas;

/**
 * The setters only take effect if called before init, because init reads the fields once to build
 * the worker pool.
 */
public class ThreadPoolImpl implements ThreadPool, Plugin {

    /**
     * Plugin so we know we are being configured
     */
    public void init(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;

        // Initialize the worker pool and the work queue

        workerPool = new WorkerPool(minPoolSize, maxPoolSize, inactivityTimeout, isGrowable);
        // The pool and the queue hold references to each other. Both links must be set before
        // initializeThreads starts workers that read from the queue.
        workQueue = new WorkQueue();
        // Set Work Queue in worker pool
        workerPool.setWorkQueue(workQueue);
        // Set the worker pool in work queue
        workQueue.setWorkerPool(workerPool);
        //Now start the workers. Start minPoolSize workers
        workerPool.initializeThreads();
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.trace(4128L, this, "init:441",
                    "ThreadPool initialization completed. The ThreadPool properties are set as follows:"
                    + " MinimumSize=" + minPoolSize + " threads,"
                    + " MaximumSize=" + maxPoolSize + " threads,"
                    + " InactivityTimeout=" + inactivityTimeout+" milliseconds ,"
                    + " IsGrowable=" + isGrowable + ".");
        }
    }

    /**
     * This must only be called after init; before that workQueue is null.
     */
    public void cleanup() {
        workQueue.shutdown();
    }

    /**
     * Queue a WorkUnit to be dispatched by a worker thread.
     */
    public void startWorkerThread(WorkUnit work) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "startWorkerThread:464");
        }

        // No thread is started here. The work is queued for an existing or newly grown worker.
        workQueue.addWorkToDo(work);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "startWorkerThread:474");
        }
    }

    /**
     * Get the inactivity timeout.
     * 
     * @return inactivity timeout, in milliseconds.
     */
    public long getInactivityTimeout() {
        return inactivityTimeout;
    }

    /**
     * Get whether thread pool is growable.
     * 
     * @return true if thread pool is growable.
     */
    public boolean isGrowable() {
        return isGrowable;
    }

    /**
     * Get maximum pool size.
     * 
     * @return the maximum pool size.
     */
    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    /**
     * Get minimum pool size.
     * 
     * @return the minimum pool size.
     */
    public int getMinPoolSize() {
        return minPoolSize;
    }

    /**
     * Set the inactivity timeout.
     * 
     * @param inactivityTimeout Inactivity timeout, in milliseconds.
     */
    public void setInactivityTimeout(long inactivityTimeout) {
        this.inactivityTimeout = inactivityTimeout;
    }

    /**
     * Set whether thread pool is growable.
     * 
     * @param isGrowable true if thread pool can grow.
     */
    public void setGrowable(boolean isGrowable) {
        this.isGrowable = isGrowable;
    }

    /**
     * set the maximum pool size.
     * 
     * @param maxPoolSize maximum pool size.
     */
    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    /**
     * set the minimum pool size.
     * 
     * @param minPoolSize minimum pool size.
     */
    public void setMinPoolSize(int minPoolSize) {
        this.minPoolSize = minPoolSize;
    }

    // Our fields
    private com.ibm.CORBA.iiop.ORB orb;

    private int minPoolSize;

    private int maxPoolSize;

    private long inactivityTimeout;

    private boolean isGrowable;

    private WorkerPool workerPool;

    private WorkQueue workQueue;

}
