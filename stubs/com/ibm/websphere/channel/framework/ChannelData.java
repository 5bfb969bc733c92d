// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.websphere.channel.framework;

import java.util.Map;

/**
 * The configuration of one channel of a chain.
 */
public interface ChannelData
{
    String getName();

    /** The factory class that makes the channel. */
    Class getFactoryType();

    /** The channel's properties: the live map the channel reads when it starts. */
    Map getPropertyBag();
}
