// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel.framework;

import com.ibm.websphere.channel.framework.ChainGroupData;
import com.ibm.wsspi.channel.framework.exception.ChannelException;
import com.ibm.wsspi.runtime.ThreadPool;

import java.util.Map;

/**
 * Keeps the chains and chain groups, starts and stops them, and gives the connection factories of
 * outbound chains. Looking up a name that was never defined throws IllegalArgumentException.
 */
public interface ChannelFramework
{
    /**
     * Defines (or redefines) a chain. Its channels are made by the factory types, device side
     * (TCP) first, each with its property bag; they are made and started when the chain starts.
     */
    void addChain(String chainName, Class[] factoryTypes, Map[] propertyBags);

    /** Defines (or redefines) a group of chains that are started and stopped together. */
    void addChainGroup(String groupName, String[] chainNames);

    /** The group, or null when there is none of that name. */
    ChainGroupData getChainGroup(String groupName);

    /**
     * Starts the chains of the group that are not running. An inbound TCP channel is listening,
     * with its bound port in "listeningPort", when this returns.
     */
    void startChainGroup(String groupName) throws ChannelException;

    /** Stops the chains of the group: listeners and their connections are closed. */
    void stopChainGroup(String groupName) throws ChannelException;

    /** The connection factory of an outbound chain, which is started if need be. */
    VirtualConnectionFactory getOutboundVCFactory(String chainName) throws ChannelException;

    ThreadPool getDefaultThreadPool();
}
