// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * The repository of named thread pools; a pool is made the first time its name is asked for.
 */
public final class ThreadPoolRepositoryManager
{
    private static final ThreadPoolRepositoryManager repository = new ThreadPoolRepositoryManager();

    private final Map pools = new HashMap();

    public static ThreadPoolRepositoryManager getThreadPoolRepository()
    {
        return repository;
    }

    public synchronized ThreadPool getThreadPool(String name)
    {
        ThreadPool pool = (ThreadPool) pools.get(name);
        if (pool == null)
            pools.put(name, pool = new ThreadPool(name));
        return pool;
    }
}
