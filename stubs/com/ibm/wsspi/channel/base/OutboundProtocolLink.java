// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel.base;

import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * The link of a protocol channel on an outbound connection.
 */
public abstract class OutboundProtocolLink extends ConnectionLinkBase
{
    /** Called when the connection below is established: sets up this link, then the one above. */
    public void ready(VirtualConnection vc)
    {
        postConnectProcessing(vc);
        getApplicationCallback().ready(vc);
    }

    protected abstract void postConnectProcessing(VirtualConnection vc);
}
