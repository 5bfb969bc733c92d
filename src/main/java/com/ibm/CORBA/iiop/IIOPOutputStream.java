package com.ibm.CORBA.iiop;

/**
 * An output stream that writes one GIOP message.
 */
public interface IIOPOutputStream
{
}
