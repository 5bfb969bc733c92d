package com.ibm.CORBA.iiop;

/**
 * The user part of an object key.
 */
public interface UserKey
{
    /**
     * The user key bytes as they appear in the object key.
     */
    byte[] getBytes();
}
