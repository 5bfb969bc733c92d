// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel.framework;

import com.ibm.wsspi.channel.ConnectionLink;

/**
 * Decides, for the links of one inbound channel, which channel above takes a new connection, and
 * then stacks that channel's links (and those of the channels above it) on the given link.
 */
public interface DiscriminationProcess
{
    /**
     * @return 1 when the connection was taken and the links above were built, 0 when it was
     *         refused, 2 when more bytes are needed to decide
     */
    int discriminate(VirtualConnection vc, Object discrimData, ConnectionLink link);
}
