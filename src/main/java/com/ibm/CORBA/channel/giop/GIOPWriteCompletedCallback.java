package com.ibm.CORBA.channel.giop;

import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

/**
 * Callback notified when an asynchronous GIOP message write finishes, either normally or with the
 * I/O error.
 */
public interface GIOPWriteCompletedCallback
{
    /**
     * Called when the write ended normally; errorWrite is called instead when it failed.
     */
    void completeWrite(VirtualConnection vc, GIOPMessageContext context);
    
    void errorWrite(VirtualConnection vc, GIOPMessageContext context, IOException ioe);
}
