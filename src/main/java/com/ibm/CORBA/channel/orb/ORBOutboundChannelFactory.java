package com.ibm.CORBA.channel.orb;

import com.ibm.rmi.channel.orb.ORBClientChannel;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.ChannelFactory;

/**
 * Factory of the ORB channel at the top of an outbound chain.
 */
public class ORBOutboundChannelFactory implements ChannelFactory
{
    public Channel create(ChannelData data)
    {
        // Each call makes a new client-side ORB channel from the given data.
        return new ORBClientChannel(data);
    }
}
