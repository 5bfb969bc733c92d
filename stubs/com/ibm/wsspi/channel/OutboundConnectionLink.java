// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel;

/**
 * The device link at the bottom of an outbound chain.
 */
public interface OutboundConnectionLink extends ConnectionLink
{
    /** Connects to the address and then makes the links above ready. */
    void connect(Object address) throws Exception;
}
