// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel.framework;

import com.ibm.wsspi.channel.Channel;

/**
 * Makes a channel from its configuration. A factory class needs a public no-argument
 * constructor; it is named as the factory type of a channel of a chain.
 */
public interface ChannelFactory
{
    Channel create(ChannelData data);
}
