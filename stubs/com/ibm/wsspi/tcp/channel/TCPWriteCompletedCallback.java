// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

/**
 * Told when an asynchronous write has finished or failed.
 */
public interface TCPWriteCompletedCallback
{
    void complete(VirtualConnection vc, TCPWriteRequestContext context);

    void error(VirtualConnection vc, TCPWriteRequestContext context, IOException ioe);
}
