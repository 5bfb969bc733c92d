package com.ibm.CORBA.iiop;

/**
 * An IOP::ServiceContext: a context id and its encapsulated data.
 */
public interface ServiceContext
{
    int getId();

    /**
     * Only the data; the context id comes from getId.
     */
    byte[] getContextData();
}
