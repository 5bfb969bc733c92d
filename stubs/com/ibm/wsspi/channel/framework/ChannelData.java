// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel.framework;

/**
 * The configuration a channel is made with.
 */
public interface ChannelData extends com.ibm.websphere.channel.framework.ChannelData
{
    /** The weight of the channel's discriminator among those of the same layer. */
    int getDiscriminatorWeight();
}
