package com.ibm.CORBA.iiop;

/**
 * Given to ORB.init as the property com.ibm.CORBA.ObjectResolver; ORB.register needs one.
 */
public interface ObjectResolver
{
}
