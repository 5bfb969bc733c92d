// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

/**
 * Told when an asynchronous read has its bytes, or has failed (the connection is then closed).
 */
public interface TCPReadCompletedCallback
{
    void complete(VirtualConnection vc, TCPReadRequestContext context);

    void error(VirtualConnection vc, TCPReadRequestContext context, IOException ioe);
}
