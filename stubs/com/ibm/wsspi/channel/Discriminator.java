// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * A channel that decides from the first bytes of an inbound connection whether it takes it.
 */
public interface Discriminator
{
    /**
     * @return 1 when the channel takes the connection, 0 when it refuses it, -1 when it needs
     *         more bytes to decide
     */
    int discriminate(VirtualConnection vc, Object discrimData);
}
