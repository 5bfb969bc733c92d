package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;

import java.util.LinkedList;

/**
 * This class manages a pool of worker thread objects.
 *
 */
final class WorkerPool {             //Don't make public!!!
	
  /**
   * No default constructor.
   *
   */
  private WorkerPool() {}; //Don't delete, it prevents default construction from being used!!!


  /**
   * Constructs a new ThreadPool instance for managing a pool of worker threads.
   *
   * @param minSize   the desired minimum number of worker threads in the pool
   * @param maxSize   the desired maximum number of worker threads in the pool
   * @param inactivityTimeout the desired inactivity timeout value for worker threads
   * @param isGrowable  false if a hard limit is to be enforced on the maximum number
   *                    of threads in the pool.
   */
  public WorkerPool(int minSize, int maxSize, long inactivityTimeout,
                       boolean isGrowable) {
    
  	//--------------------------------------------------------------------------
  	// Initialize...
  	//--------------------------------------------------------------------------
  	
    pool = new LinkedList();
    this.minSize = minSize;
    this.maxSize = maxSize;
    // The caller's -1 becomes 0, which WorkerThread passes to Object.wait, so an idle thread waits
    // until it is notified. The caller's 0 becomes -1, which fails the wait loop's
    // remainingTimeout >= 0 test, so an idle thread does not wait at all. Positive values are
    // milliseconds.
    if (inactivityTimeout == -1)
      this.inactivityTimeout = 0;
    else if (inactivityTimeout == 0)
      this.inactivityTimeout = -1;
    else
      this.inactivityTimeout = inactivityTimeout;
    this.isGrowable = isGrowable;
  }

  
  /**
   * Assigns the specified work queue to the pool.
   *
   * @param workQueue the work queue into which requests are placed and retrieved
   *                  by the worker threads in the pool.
   */
  synchronized void setWorkQueue(WorkQueue workQueue) {
    this.workQueue = workQueue;
  }

  
  /**
   * Initializes the number of threads defined by minSize by calling createThread.
   *
   */
  synchronized void initializeThreads() {
    // Repeat calls are ignored. setWorkQueue must come first, because each WorkerThread starts
    // running at once against the queue it was given.
    if (!initialized) {
      for (int i=0; i<minSize; i++) {
        createThread();
      }
      initialized=true;
    }
  }
  

  /**
   * Attempts to create and start a new worker thread in the pool.
   * A worker thread will only be created if the pool size is currently less
   * than maxSize, unless isGrowable is set to true (in which case new worker
   * threads can be created regardless of the the current pool size; such
   * threads are not added to the pool).
   * N.B. This doesn't create a new thread when maxSize has been reached
   * but !isGrowable.
   *
   * @return true if a new worker thread has been successfully created and started
   */
  synchronized boolean createThread() {
    if (pool.size() < maxSize)
      return pool.add(createWorkerThread(true));      //If below max, add thread as cache
    else if (isGrowable) {
      // Non-cached threads are not added to pool, so they do not count toward maxSize, and the
      // call still reports success.
      createWorkerThread(false);                      //If dynamic, add thread as non-cache
      return true;
    }
    else {                                            //If NOT dynamic & above max, LEAVE...
    	if (ORBRas.isTrcLogging)
    		ORBRas.orbTrcLogger.trace(4128L,
				  this, "createThread:345",
		"Could not create a new Thread to service the request, " +
		"it will be queued until an existing thread becomes available. " +
		"If you see a lot of these messages, and suspect a Thread " +
		"bottleneck, please review the com.ibm.CORBA.ThreadPoolImpl " +
		"property settings." );

      return false;
    }
  }

  
  /**
   * Attempts to remove the specified worker thread from the pool. 
   * Unless shutdown is pending, a new cached worker thread is then created
   * if the number of worker threads in the pool has fallen below minSize.
   *
   * @param thread the worker thread to be removed from the pool.
   */
  synchronized void removeWorkerThread(WorkerThread thread) {
    if (pool.remove(thread) && ORBRas.isTrcLogging){
         	ORBRas.orbTrcLogger.trace(4160L,
				  this, "removeWorkerThread:364",
                        "Removed WorkerThread " + thread.getName() + " from the ThreadPool.");
    }

    // Only cached threads are replaced, and only up to minSize. Once shutdown is pending the pool
    // is allowed to shrink.
    if (isShutdownPending() == false && pool.size() < minSize) {
      pool.add(createWorkerThread(true));             //If below min, add thread as cache
    }
  }

  
  /**
   * Sets the shutdownPending flag to true.
   *
   */
  void shutdown() {
    setShutdownPending(true);
  }


  private WorkerThread createWorkerThread(boolean isCached) {
    // Names run WT=0, WT=1, and so on. Every caller holds the pool lock, so the read and the
    // increment cannot interleave.
    String threadName = "WT=" + getThreadCounter();
    incrementThreadCounter();
    return new WorkerThread(inactivityTimeout, isCached, workQueue, threadName);
  }


  private LinkedList pool;
  private int minSize;
  private int maxSize;
  private long inactivityTimeout;
  private boolean isGrowable;
  private boolean shutdownPending = false;
  private WorkQueue workQueue = null;

  
  private synchronized void setShutdownPending(boolean isShutdownPending)
  {
    shutdownPending = true;
  }


  private synchronized boolean isShutdownPending()
  {
    return shutdownPending;
  }

  private int threadCounter = 0;

  private synchronized int getThreadCounter() {
      return threadCounter;
  }

  private synchronized void incrementThreadCounter() {
      threadCounter++;
  }

  private boolean initialized = false;

} // class WorkerPool
