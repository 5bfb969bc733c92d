// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel.base;

/**
 * The top link of an inbound connection; the link itself is what the layer below talks to.
 */
public abstract class InboundApplicationLink extends ConnectionLinkBase
{
    public Object getChannelAccessor()
    {
        return this;
    }
}
