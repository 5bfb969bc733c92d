// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel.base;

import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * What every link keeps: its connection and the links below and above it, which the framework
 * sets when it stacks the links of a connection.
 */
public abstract class ConnectionLinkBase implements ConnectionLink
{
    protected VirtualConnection vc;
    private ConnectionLink deviceLink;
    private ConnectionLink applicationCallback;

    public void init(VirtualConnection vc)
    {
        this.vc = vc;
    }

    public VirtualConnection getVirtualConnection()
    {
        return vc;
    }

    public ConnectionLink getDeviceLink()
    {
        return deviceLink;
    }

    public void setDeviceLink(ConnectionLink link)
    {
        deviceLink = link;
    }

    public ConnectionLink getApplicationCallback()
    {
        return applicationCallback;
    }

    public void setApplicationCallback(ConnectionLink link)
    {
        applicationCallback = link;
    }
}
