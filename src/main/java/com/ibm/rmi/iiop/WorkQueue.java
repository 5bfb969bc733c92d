package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.WorkUnit;

import java.util.LinkedList;

/**
 * The queue between the connections and the worker threads of a ThreadPoolImpl. Worker threads
 * wait on the queue itself; a new worker is started whenever more work waits than workers are idle.
 */
final class WorkQueue {

    private final LinkedList work = new LinkedList();
    private WorkerPool workerPool;
    /**
     * Changed only under the queue's lock, by the workers as they start and stop waiting.
     */
    private int idleWorkers = 0;
    private boolean shutdownPending = false;

    void setWorkerPool(WorkerPool workerPool) {
        this.workerPool = workerPool;
    }

    synchronized void addWorkToDo(WorkUnit unit) {
        work.addLast(unit);
        // A pool at its limit that cannot grow leaves the work queued for the next free worker.
        if (work.size() > idleWorkers)
            workerPool.createThread();
        // Wakes one worker waiting on this queue.
        notify();
    }

    /**
     * Returns the next unit of work, or null when there is none.
     */
    synchronized WorkUnit getWorkToDo() {
        // Never blocks; the worker does its own waiting on the queue.
        return work.isEmpty() ? null : (WorkUnit) work.removeFirst();
    }

    synchronized boolean isShutdownPending() {
        return shutdownPending;
    }

    /**
     * Counts the workers waiting for work.
     */
    synchronized void incrementWorkerCount() {
        idleWorkers++;
    }

    synchronized void decrementWorkerCount() {
        idleWorkers--;
    }

    void removeThread(WorkerThread thread) {
        workerPool.removeWorkerThread(thread);
    }

    synchronized void shutdown() {
        // Set before notifyAll, so every worker it wakes sees the shutdown.
        shutdownPending = true;
        workerPool.shutdown();
        notifyAll();
    }
}
