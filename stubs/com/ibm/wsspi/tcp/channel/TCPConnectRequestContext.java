// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.tcp.channel;

import java.net.InetSocketAddress;

/**
 * Where an outbound connection goes, the address it is made from, and how long connecting may take.
 */
public interface TCPConnectRequestContext
{
    InetSocketAddress getLocalAddress();

    InetSocketAddress getRemoteAddress();

    /** Milliseconds; -1 for no limit. */
    int getConnectTimeout();
}
