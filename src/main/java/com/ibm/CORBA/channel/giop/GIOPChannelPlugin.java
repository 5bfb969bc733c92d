package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.Channel;

/**
 * Plugin hook into GIOP message processing, covering both raw buffers and parsed message contexts.
 */
public interface GIOPChannelPlugin extends Plugin
{
    /**
     * Read interval levels; READ_INTERVAL_SLOW and the fast and medium levels are small ordinals.
     */
    int READ_INTERVAL_FAST = 0;
    int READ_INTERVAL_MEDIUM = 1;
    int READ_INTERVAL_SLOW = 2;
    /**
     * Integer.MAX_VALUE marks the special case where every read is done in the calling thread, so
     * it must stay distinct from the other levels.
     */
    int READ_INTERVAL_DEAD_SLOW = Integer.MAX_VALUE;
    
    /**
     * Method registerAppChannel
     *
     * @param application
     */
    void registerAppChannel(Channel application);
    
    /**
     * Process an incoming message, meaning parse it, and do anything else
     * that has to be done for ALL incoming messages, such as LTPA or send
     * fragment reply to client.
     *
     * will modify bufIn
     *
     * @param giopContext
     * @param bufIn
     *
     * @return the byte buffer that remains to be read (partial buffer or null)
     */
    WsByteBuffer[] processIncomingMsg(GIOPConnectionContext giopContext, WsByteBuffer[] bufIn) throws Exception;
    
    /**
     * do something to process an outgoing message just before it gets
     * written or sent
     *
     * @param giopContext
     * @param bufOut
     *
     * @return The buffers that should be written
     */
    WsByteBuffer[] processOutgoingMsg(GIOPConnectionContext giopContext, WsByteBuffer[] bufOut) throws Exception;
    
    /**
     * Counterpart of processIncomingMsg for an incoming message context.
     *
     * @param giopContext
     * @param orbContext
     *
     * @return processed context, if it should be routed
     */
    GIOPMessageContext processIncomingContext(GIOPConnectionContext giopContext, GIOPMessageContext orbContext) throws Exception;
    
    /**
     *
     * @param entryLink
     * @param context
     * @param orbContext
     *
     * @return processed context, if it should be sent
     */
    GIOPMessageContext processOutgoingContext(CallLink entryLink, GIOPConnectionContext context, GIOPMessageContext orbContext) throws Exception;
    
    /**
     * call back method to route incoming requests to the ORB application
     * layer through the app channel
     *
     * @param giopContext
     * @param context
     */
    void routeIncomingRequest(GIOPConnectionContext giopContext, GIOPMessageContext context) throws Exception;
    
    /**
     * call back method to route incoming replies to the ORB application
     * layer through the app channel
     *
     * @param giopContext
     * @param context
     */
    void routeIncomingReply(GIOPConnectionContext giopContext, GIOPMessageContext context) throws Exception;
    
    /**
     * @return the read interval to be used by the IIOP TCP inbound channel,
     * or READ_INTERVAL_DEAD_SLOW to indicate that all reads are to be done in this thread
     */
    int getReadInterval();
    
}
