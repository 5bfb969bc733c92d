// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * A channel's part of one connection. Links are stacked: each has a device link below it and an
 * application link (callback) above it.
 */
public interface ConnectionLink
{
    /** What the link above uses to talk to this one. */
    Object getChannelAccessor();

    /** The connection below is established and this link may start work. */
    void ready(VirtualConnection vc);

    /** Closes the connection, downwards. */
    void close(VirtualConnection vc, Exception e);

    void destroy(Exception e);
}
