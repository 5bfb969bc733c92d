// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.websphere.channel.framework;

/**
 * The configuration of a chain: its channels, the device-side (TCP) one first.
 */
public interface ChainData
{
    String getName();

    ChannelData[] getChannelList();
}
