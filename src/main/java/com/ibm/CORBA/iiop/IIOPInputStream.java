package com.ibm.CORBA.iiop;

/**
 * An input stream that reads one GIOP message.
 */
public interface IIOPInputStream
{
}
