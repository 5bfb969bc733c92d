package com.ibm.CORBA.channel;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.wsspi.channel.framework.ChannelFramework;

/**
 * Plugin that configures how the IIOP channel queues work and builds outbound connection keys.
 */
public interface IIOPChannelPlugin extends Plugin
{
    /**
     * Work queue modes returned by getWorkQueueMode; only these three values are defined.
     */
    int QUEUE_WORK_NEVER = 0;
    int QUEUE_WORK_SOMETIMES = 1;
    int QUEUE_WORK_ALWAYS = 2;
    
    /**
     * Gets the configuration setting for how the threadpool
     * work queueing should be configured (IIOP plugin specific)
     * Return values can be:<p>
     *
     *  <code>QUEUE_WORK_NEVER</code> meaning always do work in the read/write thread<br>
     *  <code>QUEUE_WORK_SOMETIMES</code> meaning queue work for fragmented messages but otherwise do work<br>
     *  <code>QUEUE_WORK_ALWAYS</code> meaning always queue work<br>
     *
     * @return the iiop configuration setting for queueing work
     */
    int getWorkQueueMode();
    
    /**
     * @return the TCP chain group name for this plugin
     */
    String getChainGroupName();
    
    /**
     * @return the connection key to use for outbound connections
     */
    GIOPConnectionKey getConnectionKey(Profile profile, ClientDelegate del, String factoryName);
    
    /**
     * Returns plugin-specific data for a server-side connection, or whatever the implementation
     * chooses for the given context.
     */
    Object getServerConnectionData(GIOPConnectionContext context);
    
    void shutdown();
    
    ChannelFramework getChannelFramework();
    
    /**
     * Hands out the next GIOP request id for requests sent over the given connection.
     */
    int nextRequestId(GIOPConnectionContext context);

}
