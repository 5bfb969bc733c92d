// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel.framework;

/**
 * Makes the connections of one outbound chain; named after the chain.
 */
public interface VirtualConnectionFactory
{
    String getName();

    VirtualConnection createConnection();
}
