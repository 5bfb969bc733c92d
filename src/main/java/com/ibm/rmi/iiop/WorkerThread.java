package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.WorkUnit;
import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 *  Worker that calls doWork() on WorkUnits taken from the work queue.
 *
 */
final class WorkerThread implements Runnable {

   /**
   * This is the method called when the thread is started (via its call to run). 
   * This method will continue to loop, retrieving work from the queue, until 
   * shutdown is in progress, or a timeout due to inactivity occurs.
   *
   */
  public void run() {
    if (ORBRas.isTrcLogging)
        ORBRas.orbTrcLogger.entry(4100L,
                         this, "run:196");

    if (isCached) {
      // If this is a cache thread stay around until there is no more work.
      try {
        do
        {
          // getWork returns null if there's no work to do notwithstanding
          // waiting the instructed timeout period.
          WorkUnit workUnit = getWork();
          if (workUnit == null) {
            break;
          }
          workUnit.doWork(); // do the work
        } while(true);
      } catch (Throwable t) {
          // could be ThreadDeath OR an exception from the work.
          ORBRas.orbTrcLogger.trace(4104L,
				this, "run:211", "WorkerThread " + threadName +
				" terminated prematurely. Exception text: " + t.getMessage(),
				t);
          // Any other Throwable is traced and ends only this thread. ThreadDeath is rethrown so
          // the thread still stops as requested.
          if (t instanceof ThreadDeath) { 
              throw (ThreadDeath)t;
	  }
      } finally {
        // This runs on normal exit and on every Throwable, so a cached thread always reports its
        // end to the queue.
        workQueue.removeThread(this);
      }
    } else {
      // do only one work unit unless told to die (at which point
      //  workUnit will be null)
      WorkUnit workUnit = getWork();
      // A non-cached thread runs at most one unit and ends without calling removeThread.
      if (workUnit != null) workUnit.doWork();
    }

    if (ORBRas.isTrcLogging)
        ORBRas.orbTrcLogger.exit(4100L,
                         this, "run:231");
  }

  String getName() {return threadName;}

  
  /**
   * Constructs and starts a worker thread.
   *
   * @param inactivityTimeout the desired inactivity timeout value for worker threads
   * @param isCached true if the thread keeps taking work units until none is left,
   *                 false if it handles a single work unit.
   * @param workQueue the work queue into which requests are placed and retrieved
   *                  by the worker threads in the pool.
   * @param threadName the name of the thread
   */
  public WorkerThread(long inactivityTimeout, boolean isCached, 
                      WorkQueue workQueue, 
                      String threadName) {
    
    if (ORBRas.isTrcLogging)
        ORBRas.orbTrcLogger.entry(4132L,
                         this, "<init>:148");

    this.inactivityTimeout = inactivityTimeout;
    this.isCached = isCached;
    this.workQueue = workQueue;
    this.threadName = threadName;
    Thread thread = (Thread) 
        AccessController.doPrivileged ( 
            new PrivilegedAction () 
            {
                public Object run() 
                {
                    // The new thread is placed in the root thread group rather than the caller's
                    // group. This runs in doPrivileged because walking to parent groups and
                    // creating a thread there can need permission under a security manager.
                    ThreadGroup parent = Thread.currentThread().getThreadGroup();
                    ThreadGroup parentsParent = parent.getParent();
                    
                    while ( parentsParent != null )
                    {
                        parent = parentsParent;
                        parentsParent = parent.getParent();
                    }
                    
	                Thread thread = new Thread(parent, WorkerThread.this, WorkerThread.this.threadName);
	                // Daemon worker threads do not keep the JVM alive.
	                thread.setDaemon(true);
	                return (thread);
                }
            }
        );
    
    // All fields are set before start, so the new thread sees them. The thread begins taking work
    // before the constructor returns.
    thread.start();
    if (ORBRas.isTrcLogging)
        ORBRas.orbTrcLogger.exit(4100L,
            this, "<init>:187");
  }


  private final WorkQueue workQueue;
  private final long inactivityTimeout;
  private final boolean isCached;
  private final String threadName;


  /**
   * This method attempts to obtain something from the work queue to do.
   * drop into wait when nothing for us to do.
   * More work may become available later or the wait will time out and then
   * we can return null (and die).  Note it may acquire and lose a 
   * lockout many times until that wait returns successfully with work to do.
   *
   * @return WorkUnit from the work queue, or null if the thread is shutting down or the timeout has elapsed. If null is returned, the thread should terminate.
   */
  private WorkUnit getWork() {
    synchronized(workQueue) {
      
      // Increment this every time this worker thread loops here
      // waiting for work.
      workQueue.incrementWorkerCount();

      WorkUnit workToDo = null;
      workToDo = workQueue.getWorkToDo();

      //-----------------------------------------------------------------
      // Wait until work arrives, the ThreadPool is being shutdown, or
      // the specified timeout period has elapsed.
      //-----------------------------------------------------------------

      long startTimeStamp = inactivityTimeout <= 0 ? 0 : System.currentTimeMillis();
      long remainingTimeout = inactivityTimeout;
      
      while(workToDo == null && !workQueue.isShutdownPending() &&
            remainingTimeout >= 0) {
        // wait for more work
        try {
          // Accept user-specified inactivity timeout...
          workQueue.wait(remainingTimeout);
        } catch (InterruptedException exc) {
          // ignore and wake up to check for shutdownPending
        }
        // In case work hasn't arrived, adjust
        remainingTimeout = inactivityTimeout-
                           (System.currentTimeMillis() - startTimeStamp);
        if (remainingTimeout == 0) // timed out: wait(0) would wait for ever
          remainingTimeout = -1;
        // Look for work again
        workToDo = workQueue.getWorkToDo();
      }
      workQueue.decrementWorkerCount();
      return workToDo;
    } // synchronized(workQueue)
  } // getWork
} // WorkerThread
