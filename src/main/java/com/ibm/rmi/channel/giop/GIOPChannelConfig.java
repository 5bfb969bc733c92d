package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.rmi.ORB;

import java.util.Map;

/**
 * The configuration of a GIOP channel, read from its property bag, which holds the ORB under "ORB".
 */
public class GIOPChannelConfig
{
    /**
     * Key of the ORB Connection in the state map of an outbound virtual connection.
     */
    public static final String CONNECTION = "GIOPChannelConfig.CONNECTION";

    /**
     * Buffer mode in which the TCP channel allocates the buffer of each read just in time (mode 3
     * would hand it a buffer allocated here).
     */
    private static final int JIT_BUFFERS = 1;

    private final Map propertyBag;

    public GIOPChannelConfig(Map propertyBag)
    {
        this.propertyBag = propertyBag;
    }

    public ORB getOrb()
    {
        // Null when the bag has no "ORB" entry, and getGIOPPlugin then fails on it.
        return (ORB) propertyBag.get("ORB");
    }

    public GIOPChannelPlugin getGIOPPlugin() throws Exception
    {
        return (GIOPChannelPlugin) getOrb().getPlugin(GIOPChannelPlugin.class.getName());
    }

    public int getGIOPBufferMode()
    {
        // Always the just-in-time mode, whatever the property bag holds.
        return JIT_BUFFERS;
    }
}
