// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.websphere.channel.framework;

/**
 * The chains that are started and stopped together.
 */
public interface ChainGroupData
{
    ChainData[] getChains();
}
