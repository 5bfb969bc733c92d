// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.runtime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A named pool of daemon threads that grows as work arrives.
 */
public class ThreadPool
{
    private final ExecutorService executor;

    public ThreadPool(final String name)
    {
        executor = Executors.newCachedThreadPool(work -> {
            Thread thread = new Thread(work, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public void execute(Runnable work)
    {
        executor.execute(work);
    }

    /**
     * The pool never refuses work, so the blocking mode makes no difference.
     *
     * @return 0, meaning the work was accepted
     */
    public int execute(Runnable work, int blockingMode)
    {
        execute(work);
        return 0;
    }
}
