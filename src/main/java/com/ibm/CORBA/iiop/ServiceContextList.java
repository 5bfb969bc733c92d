package com.ibm.CORBA.iiop;

/**
 * The service contexts carried by one GIOP message.
 */
public interface ServiceContextList
{
}
