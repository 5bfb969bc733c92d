package com.ibm.CORBA.iiop;

/**
 * Location service daemon plugin; the ORB only looks it up.
 */
public interface LSDPlugin extends Plugin
{
}
