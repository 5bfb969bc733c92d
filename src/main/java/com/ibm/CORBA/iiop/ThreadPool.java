package com.ibm.CORBA.iiop;

/**
 * The ORB's pool of worker threads, which run the requests its connections receive.
 */
public interface ThreadPool {

    /**
     * The pool calls doWork on one of its worker threads.
     */
    void startWorkerThread(WorkUnit work);

    void cleanup();
}
