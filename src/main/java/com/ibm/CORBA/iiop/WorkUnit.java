package com.ibm.CORBA.iiop;

/**
 * A received message for a worker thread to process.
 */
public interface WorkUnit {

    /**
     * Runs on a ThreadPool worker thread.
     */
    void doWork();
}
