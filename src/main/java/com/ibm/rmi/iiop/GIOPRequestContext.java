/*
 * Wraps a GIOP request message as a message context and tracks three IORs (initial, target,
 * current) and two object keys (initial, target) for it. The constructors fill these from the
 * request message, and the setters write changes back to that message so the context and the
 * message stay in step. The IOR can only be changed when a target IOR is known. After
 * deserialization, readExternal re-links the typed request field to the message that the
 * superclass restored.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.tcp.channel.TCPWriteCompletedCallback;

import java.io.IOException;
import java.io.ObjectInput;

public final class GIOPRequestContext extends GIOPMessageContextBase
                                      implements GIOPMessageContext, TCPWriteCompletedCallback
{
    /**
     * Typed view of the wrapped message, so request-specific calls need no cast; readExternal sets
     * it again from the superclass's msg.
     */
    public RequestMessage reqMsg;

    public GIOPRequestContext(RequestMessage reqMsg, ByteBuffer buf)
        throws Exception
    {
        super(reqMsg, buf);
        this.reqMsg = reqMsg;
        // The initial IOR comes from getInitialIOR and the target IOR from getIOR; the current IOR
        // starts out equal to the target, and each object key is read from its IOR's profile.
        this.initialIOR = reqMsg.getInitialIOR();
        this.targetIOR = reqMsg.getIOR();
        this.currentIOR = targetIOR;
        this.initialObjectKey = initialIOR.getProfile()
                                          .getObjectKeyObject();
        this.targetObjectKey = targetIOR.getProfile()
                                        .getObjectKeyObject();
    }

    public GIOPRequestContext(RequestMessage reqMsg, byte[] buf, int size)
    {
        super(reqMsg, buf, size);
        this.reqMsg = reqMsg;
        this.initialIOR = reqMsg.getInitialIOR();
        // In this variant the target is the initial IOR, the key comes straight from the message,
        // and currentIOR is not assigned.
        this.targetIOR = initialIOR;
		this.initialObjectKey = reqMsg.getObjectKeyObject();
        this.targetObjectKey = initialObjectKey;
    }
    
    /**
     * Public no-argument constructor needed for Externalizable; reqMsg is filled in by
     * readExternal.
     */
    public GIOPRequestContext()
    {
        
    }
    
    //--------------------------------------------------------------------------
    // com.ibm.CORBA.channel.giop.GIOPMessageContext
    //--------------------------------------------------------------------------
    
	public final  boolean isRequest()
	{
		// Always true, since this context only ever wraps a RequestMessage.
		return true;
	}

	public boolean isResponseExpected()
	{
		return reqMsg.isResponseExpected();
	}

	public com.ibm.CORBA.iiop.Message getMessage()
	{
	    if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(4112L, 
                                      this, "getMessage:115", "msg = " + reqMsg);
		return reqMsg;
	}

    public ObjectKey getInitialObjectKeyObject()
	{
		return initialObjectKey;
	}

    public ObjectKey getObjectKeyObject()
	{
		return targetObjectKey;
	}

	public void setObjectKeyObject(ObjectKey targetObjectKey)
		throws UnsupportedOperationException
	{
        if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "setObjectKeyObject:147",
					"ObjectKey changed from " + this.targetObjectKey + " to  " + targetObjectKey);
		// The message is updated before the cached key, so both report the new key afterwards.
		reqMsg.setObjectKey(targetObjectKey);
		this.targetObjectKey = targetObjectKey;
	}

	public  IOR getInitialIOR()
	{
		return initialIOR;
	}

    public IOR getTargetIOR()
    {
		return targetIOR;
	}

	public IOR getCurrentIOR()
	{
		return currentIOR;
	}

	public void setCurrentIOR(IOR currentIOR)
		throws UnsupportedOperationException
	{
		// With no target IOR there is nothing to replace; the exception text carries the message's
		// addressing disposition.
		if (targetIOR != null)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "setCurrentIOR:189",
                                      "currentIOR changed from " + this.currentIOR + " to " +
                                      currentIOR);
            this.currentIOR = currentIOR;
            // The cast requires the IOR to be com.ibm.rmi.IOR; any other implementation fails here
            // after currentIOR has already changed.
            reqMsg.setIOR((com.ibm.rmi.IOR) currentIOR);
        }
        else
        {
            throw new UnsupportedOperationException(
             "IOR cannot be set for Target Discrimination" + 
              reqMsg.getAddressingDisposition());
        }
	}
	
	public com.ibm.CORBA.iiop.ServiceContextList getServiceContexts()
	    throws UnsupportedOperationException
    {
        return reqMsg.getServiceContexts();
    }
    
    public void setServiceContexts(com.ibm.CORBA.iiop.ServiceContextList sc)
	    throws UnsupportedOperationException
    {
        // Only this package's ServiceContextList is accepted; any other implementation fails the
        // cast.
        reqMsg.setServiceContexts((ServiceContextList)sc); 
    }

    //--------------------------------------------------------------------------
    // java.io.Externalizable
    //--------------------------------------------------------------------------
    
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
        // The superclass restores msg, and this re-links reqMsg to that same object.
        reqMsg = (RequestMessage) super.msg;
    }
    
    // TCPWriteCompletedCallback method inherited from GIOPMessageContextBase
    
}
