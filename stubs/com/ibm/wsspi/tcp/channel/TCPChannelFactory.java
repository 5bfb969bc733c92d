// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.ChannelFactory;

/**
 * Makes TCP channels. An inbound one is configured with "port" (as a String) and "hostname"
 * ("*" for every interface).
 */
public class TCPChannelFactory implements ChannelFactory
{
    public Channel create(ChannelData data)
    {
        return new TCPChannel(data);
    }
}
