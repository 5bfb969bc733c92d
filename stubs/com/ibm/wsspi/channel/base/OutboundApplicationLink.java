// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel.base;

import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * The top link of an outbound connection; the link itself is what the layer below talks to.
 */
public abstract class OutboundApplicationLink extends ConnectionLinkBase
{
    public Object getChannelAccessor()
    {
        return this;
    }

    /** Called when the connection below is established. */
    public void ready(VirtualConnection vc)
    {
        postConnectProcessing(vc);
    }

    protected abstract void postConnectProcessing(VirtualConnection vc);
}
