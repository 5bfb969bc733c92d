package com.ibm.CORBA.channel.giop;

import com.ibm.rmi.channel.giop.GIOPServerChannel;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.ChannelFactory;

/**
 * Factory of the GIOP channel of an inbound chain. TransportService finds that channel's
 * property bag through this factory type.
 */
public class GIOPInboundChannelFactory implements ChannelFactory
{
    public Channel create(ChannelData data)
    {
        // Each call makes a new server-side GIOP channel from the given data; channels are not
        // shared.
        return new GIOPServerChannel(data);
    }
}
