// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel.base;

import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.framework.ChannelData;

/**
 * The top channel of an outbound chain.
 */
public abstract class OutboundApplicationChannel implements Channel
{
    protected ChannelData config;

    protected OutboundApplicationChannel(ChannelData config)
    {
        this.config = config;
    }

    public ChannelData getConfig()
    {
        return config;
    }
}
