package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Message;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContextList;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * View of one GIOP message as it passes through the channel. Many accessors are only valid for
 * particular context types.
 */
public interface GIOPMessageContext
{
    // Message information.
    
    /**
     * Returns the GIOP.Message object associated with this context.
     *
     * @return the GIOP message to which this context refers.
     */
    public Message getMessage();
    
    /**
     * The id that matches replies and fragments to their request.
     */
    int getRequestId();
    
    /**
     * Returns the token representing the context of the current request.
     *
     * @return a token representing the context of the current request.
     */
    Object getRequestIdToken();
    
    /**
     * Returns an int representing the type of this GIOPMessageContext object.
     *
     * @return the type of this GIOPMessageConstants
     */
    public int getType();
    
    /**
     * Readable name for getType, intended for tracing.
     */
    public String getTypeName();
    
    /**
     * Returns true if this context represents a client request and
     * false otherwise.  This notion is distinct from whether the
     * underlying message is a GIOP.Request, since for bidirectional
     * GIOP the message will be a GIOP.Request, but we will still be
     * the client.
     *
     * @return true if this context represents a client request
     */
    public boolean isRequest();
    
    // Request header information.
    /**
     * Returns true if this request expects a response.
     * <br>
     * <b>Note:</b> This method is only valid for ServerRequestX, and ServerResponseX.
     *
     * @return true if the client expects a response to this request,
     *   false otherwise.
     */
    public boolean isResponseExpected();
    
    /**
     * Returns true if this is the not the last fragment.
     *
     * @return true if more fragments will follow
     */
    public boolean isFragmentToFollow();
    
    /**
     * Detaches the body buffers from the context, giving them to the caller; setMessageBody
     * attaches buffers.
     */
    WsByteBuffer[] removeMessageBody();
    
    void setMessageBody(WsByteBuffer[] body);
    
    /**
     * Returns the service contexts for this request.
     * <br>
     * <b>Note:</b> This method is only available for ServerRequestX, and
     * ClientRequestX.
     * @exception UnsupportedOperationException if any other GIOPMessageConstants type doing this operation.
     * @return the service contexts for this request
     */
    public ServiceContextList getServiceContexts() throws UnsupportedOperationException;
    
    /**
     * Sets the service contexts for this request.
     * <br>
     * <b>Note:</b> This method is only available for ServerRequestX, and
     * ClientRequestX.
     * @exception UnsupportedOperationException if any other GIOPMessageConstants type doing this operation.
     */
    public void setServiceContexts(ServiceContextList serviceContexts) throws UnsupportedOperationException;
    
    /**
     * @exception UnsupportedOperationException if any other GIOPMessageConstants type doing this operation.
     */
    public IOR getInitialIOR() throws UnsupportedOperationException;
    
    /**
     * @exception UnsupportedOperationException if any other GIOPMessageConstants type doing this operation.
     */
    public IOR getTargetIOR() throws UnsupportedOperationException;
    
    /**
     * @exception UnsupportedOperationException if any other GIOPMessageConstants type doing this operation.
     */
    public IOR getCurrentIOR() throws UnsupportedOperationException;
    
    /**
     * @exception UnsupportedOperationException if any other GIOPMessageConstants type doing this operation.
     */
    public void setCurrentIOR(IOR ior) throws UnsupportedOperationException;
    
    /**
     * @exception UnsupportedOperationException if any other GIOPMessageConstants type doing this operation.
     */
    public ObjectKey getInitialObjectKeyObject() throws UnsupportedOperationException;
    
    /**
     * @exception UnsupportedOperationException if any other GIOPMessageConstants type doing this operation.
     */
    public ObjectKey getObjectKeyObject() throws UnsupportedOperationException;
    
    /**
     * @exception UnsupportedOperationException if any other GIOPMessageConstants type doing this operation.
     */
    public void setObjectKeyObject(ObjectKey objectKey) throws UnsupportedOperationException;
    
    /**
     * release object keys into the pools
     */
    void release();
    
}
