package com.ibm.CORBA.iiop;

/**
 * The delegate of a client object reference.
 */
public interface ClientSubcontract
{
    /**
     * The IOR of the reference.
     */
    IOR marshal();
}
