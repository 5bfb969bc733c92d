package com.ibm.CORBA.iiop;

/**
 * A GIOP Request message.
 */
public interface RequestMessage extends Message
{
}
