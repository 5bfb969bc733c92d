/*
 * Builds the GIOP layer of an outbound chain: start wraps the channel data's property bag in a
 * GIOPChannelConfig, and getConnectionLink passes that one config to a new GIOPClientLink for each
 * virtual connection.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * The GIOP channel of an outbound chain. Each virtual connection gets its own GIOPClientLink.
 */
public class GIOPClientChannel implements Channel
{
    private final ChannelData config;
    private GIOPChannelConfig giopConfig;

    public GIOPClientChannel(ChannelData config)
    {
        this.config = config;
    }

    public ConnectionLink getConnectionLink(VirtualConnection vc)
    {
        // giopConfig stays null until start has run, so a link made before start gets a null
        // config.
        return new GIOPClientLink(vc, giopConfig);
    }

    public void start()
    {
        giopConfig = new GIOPChannelConfig(config.getPropertyBag());
    }

    public void stop(long millisec)
    {
    }
}
