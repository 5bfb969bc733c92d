/*
 * Handles a newly accepted inbound connection until its first GIOP message decides which channel
 * takes it. ready builds a GIOPConnection over the TCP device link and asks that connection's
 * reader for the first message, passing this object as the callback. completeRead stores the
 * message on this link and on the connection, then runs the channel's discrimination process with
 * it. On success the application callback's ready is invoked. On failure the device link is
 * closed; when discrimination throws or returns AGAIN, the TCP read buffers are released first.
 * The fields set in ready are used by the later callbacks, so ready must run first.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPReadCompletedCallback;
import com.ibm.CORBA.ras.Trc;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;
import com.ibm.wsspi.channel.base.InboundProtocolLink;
import com.ibm.wsspi.channel.framework.DiscriminationProcess;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;

import java.io.IOException;

/**
 * The GIOPServerLink is created when a new connection is accepted.
 */
public class GIOPServerLink extends InboundProtocolLink implements GIOPReadCompletedCallback {

    private static final String CLASS = GIOPServerLink.class.getName();

    /**
     * Created in ready and returned by getChannelAccessor, so it is null until ready has run.
     */
    private GIOPConnection connCtx;

    /**
     * TCP context of the device link below, taken in ready; errorRead gets its read buffers from
     * it.
     */
    private TCPConnectionContext tcpConnCtx = null;

    private GIOPChannelConfig giopConfig;

    private GIOPChannelPlugin giopPlugin;

    /**
     * First message delivered by the reader; it is the object handed to the discrimination
     * process.
     */
    private GIOPMessageContext firstMessage = null;

    private MessageWriter writer;

    private MessageReader reader;

    private GIOPServerChannel giopChannel;

    /**
     * Constructor for GIOPServerLink.
     */
    public GIOPServerLink(VirtualConnection vc, GIOPChannelConfig gc, GIOPServerChannel sc) {
        init(vc);
        giopConfig = gc;
        giopChannel = sc;
    }

    public Object getChannelAccessor() {

        return connCtx;
    }

    public void ready(VirtualConnection inVC) {

        // Assumes the device link below is a TCP channel
        tcpConnCtx = (TCPConnectionContext) getDeviceLink().getChannelAccessor();
        // Thread pool name from the connection's state map, passed on to GIOPConnection; it is
        // null if the key is absent.
        String threadPoolName = (String) inVC.getStateMap().get("TCP_THREADPOOL_NAME");

        Trc.info("local ", tcpConnCtx.getLocalAddress().getHostName(), ":", tcpConnCtx.getLocalPort(),
                " remote ", tcpConnCtx.getRemoteAddress().getHostName(), ":",
                tcpConnCtx.getRemotePort(), CLASS, "ready:92");

        // A failure to get the plugin is only recorded, so the connection is still built, with
        // giopPlugin left at its earlier value (null on a fresh link).
        try {
            giopPlugin = giopConfig.getGIOPPlugin();
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "ready:98");
        }

        // The reader and writer come from this connection, so they can only be fetched after it is
        // built.
        connCtx = new GIOPConnection(inVC, this, giopConfig, giopPlugin, tcpConnCtx, threadPoolName);
        reader = (MessageReader) connCtx.getReadInterface();
        writer = (MessageWriter) connCtx.getWriteInterface();

        // Perform the first read to get some bytes and establish
        // whether this is a valid IIOP connection.
        reader.readFirstMessage(this);
    }

    public void close(VirtualConnection inVC, Exception t) {
        // The passed exception is not used; the device link is always closed with a discrimination
        // failure.
        getDeviceLink().close(inVC, new Exception("Failed Discrimination"));
    }

    public void destroy(Exception e) {
    }

    /**
     * Use the Discrimination process to determine if this link is the appropriate target to handle
     * the received message.
     */
    private void determineNextChannel(VirtualConnection inVC) {

        Trc.info("Discriminate for ", firstMessage, CLASS, "determineNextChannel:142");

        DiscriminationProcess discProcess = giopChannel.getDiscriminationProcess();
        // Starts as failure, so if discriminate throws, the checks below close the link.
        int action = 0;

        try {
            // On an exception errorRead releases the read buffers and action stays 0, so the link
            // is then closed as well.
            action = discProcess.discriminate(inVC, firstMessage, this);
        } catch (Exception e) {
            IOException ioEx = new IOException("Caught exception: " + e);
            ioEx.initCause(e);
            errorRead(inVC, ioEx);
        }

        // 0 = failure, 1 = success, 2 = again (treated as a failure here)
        if (action == 2) {
            // AGAIN is not supported here: the buffers are released and the value becomes failure,
            // so the next check closes the link.
            errorRead(inVC, new IOException("Unexpected Discriminate AGAIN state"));
            action = 0;
        }
        if (action == 0) {
            Trc.warn("FAILURE", CLASS, "determineNextChannel:193");
            close(inVC, new Exception("Failed Discrimination"));
        }
        if (action == 1) {
            Trc.info("SUCCESS : Callback = ", getApplicationCallback(), CLASS,
                    "determineNextChannel:199");
            // Success hands this link's virtual connection, not inVC, to the application callback
            // above.
            getApplicationCallback().ready(getVirtualConnection());
        }
    }

    /**
     * @see GIOPReadCompletedCallback#completeRead(VirtualConnection, GIOPMessageContext)
     */
    public void completeRead(VirtualConnection inVC, GIOPMessageContext firstMessage) {

        // Kept on both this link and the connection before discrimination, so the chosen channel
        // can reach the message through the connection.
        this.firstMessage = firstMessage;
        connCtx.setFirstMessage(this.firstMessage);

        determineNextChannel(inVC);
    }

    /**
     * @see GIOPReadCompletedCallback#errorRead(VirtualConnection, IOException)
     */
    public void errorRead(VirtualConnection inVC, IOException error) {

        Trc.info(error, CLASS, "error:223");

        // Only releases the TCP read buffers; closing is left to the caller, as
        // determineNextChannel does.
        WsByteBuffer[] bufs = tcpConnCtx.getReadInterface().getBuffers();
        if (null != bufs) {
            WsByteBufferUtils.releaseBufferArray(bufs);
        }
    }
}
