package com.ibm.CORBA.iiop;

/**
 * Marks the streams that unmarshal CDR data for the ORB.
 */
public interface MarshalInputStream
{
}
