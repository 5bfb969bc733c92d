package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.Message;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.base.InboundProtocolLink;
import com.ibm.wsspi.channel.base.OutboundProtocolLink;

/**
 * The default GIOPChannelPlugin. Messages and contexts pass through unchanged. Every message a
 * connection reads is routed to the ORB call link of that connection (the application link
 * above its GIOP link), except Fragment messages: those go into the FragmentQueue that is stored
 * under the request id of the message they continue, for the stream that reads that message.
 */
public class GIOPChannelPluginImpl implements GIOPChannelPlugin
{
    private static final String CLASS = GIOPChannelPluginImpl.class.getName();

    private com.ibm.CORBA.iiop.ORB orb;

    public void init(com.ibm.CORBA.iiop.ORB orb)
    {
        // Must run before any message is routed, since route reads the fragment timeout from this
        // ORB.
        this.orb = orb;
    }

    /**
     * The application channel is reached through the links of each connection, so none is kept.
     */
    public void registerAppChannel(Channel application)
    {
    }

    public WsByteBuffer[] processIncomingMsg(GIOPConnectionContext giopContext, WsByteBuffer[] bufIn)
    {
        return bufIn;
    }

    public WsByteBuffer[] processOutgoingMsg(GIOPConnectionContext giopContext, WsByteBuffer[] bufOut)
    {
        return bufOut;
    }

    public GIOPMessageContext processIncomingContext(GIOPConnectionContext giopContext, GIOPMessageContext orbContext)
    {
        return orbContext;
    }

    public GIOPMessageContext processOutgoingContext(CallLink entryLink, GIOPConnectionContext context,
                                                     GIOPMessageContext orbContext)
    {
        return orbContext;
    }

    /**
     * Every read is done by the reader thread of the connection.
     */
    public int getReadInterval()
    {
        return READ_INTERVAL_DEAD_SLOW;
    }

    public void routeIncomingRequest(GIOPConnectionContext giopContext, GIOPMessageContext context)
    {
        GIOPConnection giopConn = (GIOPConnection) giopContext;
        // Requests arrive on inbound links only, so the cast expects an InboundProtocolLink.
        route(giopConn, context, ((InboundProtocolLink) giopConn.getConnectionLink()).getApplicationCallback());
    }

    public void routeIncomingReply(GIOPConnectionContext giopContext, GIOPMessageContext context)
    {
        GIOPConnection giopConn = (GIOPConnection) giopContext;
        // Replies arrive on outbound links, so the cast expects an OutboundProtocolLink.
        route(giopConn, context, ((OutboundProtocolLink) giopConn.getConnectionLink()).getApplicationCallback());
    }

    private void route(GIOPConnection giopConn, GIOPMessageContext context, ConnectionLink appLink)
    {
        // The request id keys both the queue stored for a fragmented message and the lookup of its
        // later fragments.
        int requestId = context.getRequestId();
        Trc.info("routing ", context.getTypeName(), " requestId=", requestId, CLASS, "route:82");

        switch (context.getType()) {
        case Message.GIOPFragment:
            FragmentQueue queue = (FragmentQueue) giopConn.retrieveRequestData(requestId);
            if (queue != null) {
                // The fragment without the to-follow flag is added as the last one, so finished()
                // turns true once it is taken.
                queue.add(context.removeMessageBody(), !context.isFragmentToFollow());
            } else {
                // A fragment with no queue under its request id is dropped after this warning.
                Trc.warn("No fragmented message waits for this fragment: ", context, CLASS, "route:90");
            }
            break;
        case Message.GIOPCloseConnection:
        case Message.GIOPMessageError:
            // Close and error messages tear down the whole connection and never reach the call
            // link.
            giopConn.removeConnection();
            break;
        default:
            if (context.isFragmentToFollow()) {
                // Stored before the message is handed on: the thread that reads it waits on this
                // queue for the fragments that this reader thread reads next.
                giopConn.storeRequestData(requestId, new FragmentQueue(orb.getFragmentTimeout()));
            }
            CallLink link = (CallLink) appLink;
            // Set before processMessage so the call link handles the message against this
            // connection.
            link.setGIOPConnectionContext(giopConn);
            link.processMessage(context);
        }
    }
}
