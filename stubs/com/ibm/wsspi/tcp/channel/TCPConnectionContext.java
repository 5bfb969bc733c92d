// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.tcp.channel;

import java.net.InetAddress;

/**
 * What a TCP connection offers the channel above it.
 */
public interface TCPConnectionContext
{
    TCPReadRequestContext getReadInterface();

    TCPWriteRequestContext getWriteInterface();

    InetAddress getRemoteAddress();

    int getRemotePort();

    InetAddress getLocalAddress();

    int getLocalPort();

    /** Null for a plain TCP connection. */
    SSLConnectionContext getSSLContext();
}
