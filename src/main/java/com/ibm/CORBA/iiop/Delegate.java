package com.ibm.CORBA.iiop;

/**
 * The client delegate a transport is asked for a connection on behalf of.
 */
public interface Delegate
{
}
