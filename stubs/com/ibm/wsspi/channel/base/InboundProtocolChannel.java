// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel.base;

import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.DiscriminationProcess;

/**
 * A protocol channel of an inbound chain. The framework gives it the discrimination process that
 * hands its connections to the channel above.
 */
public abstract class InboundProtocolChannel implements Channel
{
    private final ChannelData config;
    private DiscriminationProcess discriminationProcess;

    protected InboundProtocolChannel(ChannelData config)
    {
        this.config = config;
    }

    public ChannelData getConfig()
    {
        return config;
    }

    public DiscriminationProcess getDiscriminationProcess()
    {
        return discriminationProcess;
    }

    public void setDiscriminationProcess(DiscriminationProcess process)
    {
        discriminationProcess = process;
    }
}
