package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.channel.orb.ORBServerCallLink;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;

import java.io.IOException;

/**
 * A TCP connection context extended with GIOP message writes, fragment access and exception
 * replies.
 */
public interface GIOPConnectionContext extends TCPConnectionContext
{
    /**
     * The int force_sync arguments below are passed through as given; only the boolean
     * allow_queueing controls async queueing.
     */
    VirtualConnection getVirtualConnection();
    
    /**
     * Returns the buffers of the next fragment belonging to the given request id.
     */
    WsByteBuffer[] getNextFragment(int request_id);
    
    /**
     * Write/send a message in sync mode.
     *
     * @param context
     * @param force_sync
     */
    void writeMessage(GIOPMessageContext context, int force_sync) throws IOException;
    
    /**
     * Write/send a message in sync mode.
     *
     * @param entryLink
     * @param context
     * @param force_sync
     */
    void writeMessage(CallLink entryLink, GIOPMessageContext context, int force_sync) throws IOException;
    
    /**
     * Write/send a message in async mode, thus we need a call back to
     * be notified
     *
     * @param context
     * @param callback
     * @param allow_queueing
     * @param force_sync
     */
    VirtualConnection writeMessage(GIOPMessageContext context, GIOPWriteCompletedCallback callback,
            boolean allow_queueing, int force_sync) throws IOException;
    
    /**
     * Write/send a message in async mode, thus we need a call back to
     * be notified
     *
     * @param entryLink
     * @param context
     * @param callback
     * @param allow_queueing
     * @param force_sync
     */
    
    VirtualConnection writeMessage(CallLink entryLink, GIOPMessageContext context, GIOPWriteCompletedCallback callback,
            boolean allow_queueing, int force_sync) throws IOException;
    
    /**
     * writes a logical CloseConnection message to the peer,
     * making sure that all queued response messages have been sent
     *
     * @param e -
     */
    void waitForPermissionToClose(Exception e);
    
    /**
     * Sends a GIOP Exception reply to the client.
     *
     * @param e
     * @param context -
     *                Generally, this parameter will be a GIOPClientRequestMessageContext  that     contains all of the information needed for addressing the exception response.
     */
    public VirtualConnection sendExceptionResponse(Exception e, GIOPMessageContext context,
            GIOPWriteCompletedCallback cb, boolean isValidateConnection, int force_sync) throws IOException;
    
    /**
     * Sends a GIOP Exception reply to the client.
     *
     * @param e
     * @param context -
     *                Generally, this parameter will be a GIOPClientRequestMessageContext  that     contains all of the information needed for addressing the exception response.
     */
    public void sendExceptionResponse(Exception e, GIOPMessageContext context, int force_sync) throws IOException;
    
    /**
     * Service contexts that apply to the whole connection rather than to a single request.
     */
    ServiceContext[] getConnectionServiceContext();
    
    String getLocalHostName();
    
    String getLocalHost();
    
    String getRemoteHostName();
    
    String getRemoteHost();
    
    String toString();
    
    /**
     * Completes server-side handling of a request on the given virtual connection.
     */
    void finishRequest(VirtualConnection vc, ORBServerCallLink appLink);
    
}
