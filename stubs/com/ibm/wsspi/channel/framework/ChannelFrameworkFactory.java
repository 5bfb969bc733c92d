// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel.framework;

/**
 * Gives the one channel framework of the JVM.
 */
public final class ChannelFrameworkFactory
{
    private static final ChannelFramework framework = new ChannelFrameworkImpl();

    private ChannelFrameworkFactory()
    {
    }

    public static ChannelFramework getChannelFramework()
    {
        return framework;
    }
}
