// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel.framework;

/**
 * A connection that the chain opens to a remote address.
 */
public interface OutboundVirtualConnection extends VirtualConnection
{
    /**
     * Builds the links of the chain, connects (address is a TCPConnectRequestContext) and makes
     * the links ready; returns once that is done.
     */
    void connect(Object address) throws Exception;
}
