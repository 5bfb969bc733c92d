package com.ibm.CORBA.channel.giop;

import com.ibm.rmi.channel.giop.GIOPClientChannel;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.ChannelFactory;

/**
 * Factory of the GIOP channel of an outbound chain.
 */
public class GIOPOutboundChannelFactory implements ChannelFactory
{
    public Channel create(ChannelData data)
    {
        // Each call makes a new client-side GIOP channel from the given data.
        return new GIOPClientChannel(data);
    }
}
