// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel.framework;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A virtual connection. An inbound one is made by the TCP channel that accepted it; an outbound one
 * by its chain, which it asks to connect.
 */
public class VirtualConnectionImpl implements OutboundVirtualConnection
{
    private final Map stateMap = Collections.synchronizedMap(new HashMap());
    private final ChannelFrameworkImpl.Chain chain;
    private boolean reading = false;
    private boolean writing = false;
    private boolean closing = false;

    public VirtualConnectionImpl()
    {
        this(null);
    }

    VirtualConnectionImpl(ChannelFrameworkImpl.Chain chain)
    {
        this.chain = chain;
    }

    public Map getStateMap()
    {
        return stateMap;
    }

    public void connect(Object address) throws Exception
    {
        chain.connect(this, address);
    }

    public synchronized boolean requestPermissionToRead()
    {
        if (reading || closing)
            return false;
        return reading = true;
    }

    public synchronized void setReadStateToDone()
    {
        reading = false;
    }

    public synchronized boolean requestPermissionToWrite()
    {
        try {
            while (writing && !closing)
                wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return !closing && (writing = true);
    }

    public synchronized void setWriteStateToDone()
    {
        writing = false;
        notifyAll();
    }

    public synchronized boolean requestPermissionToClose(long waitTime)
    {
        closing = true;
        notifyAll();
        long end = System.currentTimeMillis() + waitTime;
        try {
            for (long left = waitTime; writing && left > 0; left = end - System.currentTimeMillis())
                wait(left);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return !writing;
    }
}
