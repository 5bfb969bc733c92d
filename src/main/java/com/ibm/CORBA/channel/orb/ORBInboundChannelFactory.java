package com.ibm.CORBA.channel.orb;

import com.ibm.rmi.channel.orb.ORBServerChannel;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.ChannelFactory;

/**
 * Factory of the ORB channel at the top of an inbound chain. TransportService finds that
 * channel's property bag through this factory type.
 */
public class ORBInboundChannelFactory implements ChannelFactory
{
    public Channel create(ChannelData data)
    {
        // Each call makes a new server-side ORB channel from the given data; channels are not
        // shared.
        return new ORBServerChannel(data);
    }
}
