/*
 * Wraps a reply message so that the service-context getter and setter, which the base context
 * rejects with UnsupportedOperationException, go to the ReplyMessage held in replyMsg.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.util.buffer.ByteBuffer;

import java.io.IOException;
import java.io.ObjectInput;

public final class GIOPReplyContext extends GIOPMessageContextBase {

    public ReplyMessage replyMsg;

    public GIOPReplyContext(ReplyMessage m, ByteBuffer buffer) throws Exception {
        super(m, buffer);
        this.replyMsg = m;
    }

    public GIOPReplyContext(ReplyMessage m, byte[] msgBytes, int headerEndOffset) {
        super(m, msgBytes, headerEndOffset);
        this.replyMsg = m;
    }

    public GIOPReplyContext() {}

    public com.ibm.CORBA.iiop.ServiceContextList getServiceContexts()
        throws UnsupportedOperationException {
        return replyMsg.getServiceContexts();
    }
    
    
    public void setServiceContexts(com.ibm.CORBA.iiop.ServiceContextList context)
        throws UnsupportedOperationException {
        // Casts to this package's ServiceContextList, so any other implementation passed in throws
        // ClassCastException.
        replyMsg.setServiceContexts((ServiceContextList) context);
    }

    public void readExternal(ObjectInput stream)
        throws IOException, ClassNotFoundException {
        super.readExternal(stream);
        // The no-arg constructor leaves replyMsg null, so it is taken again from the message the
        // base class just read.
        replyMsg = (ReplyMessage)super.msg;
    }


}
