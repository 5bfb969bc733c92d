package com.ibm.CORBA.channel.giop;

import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

/**
 * Callback notified when a GIOP read finishes, either with a message context or with the I/O
 * error.
 */
public interface GIOPReadCompletedCallback
{
    void completeRead(VirtualConnection conn, GIOPMessageContext context);
    
    void errorRead(VirtualConnection conn, IOException ioe);
}
