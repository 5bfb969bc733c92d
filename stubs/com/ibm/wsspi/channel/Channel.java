// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.exception.ChannelException;

/**
 * One layer of a chain. The framework makes it through its factory, starts it, and asks it for a
 * link on each connection that passes through it.
 */
public interface Channel
{
    ConnectionLink getConnectionLink(VirtualConnection vc);

    void start() throws ChannelException;

    void stop(long millisec) throws ChannelException;
}
