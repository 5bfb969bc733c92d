package com.ibm.CORBA.iiop;

/**
 * The ORB's portable interceptor manager, as handed out by the ORB; the work is done by
 * com.ibm.rmi.pi.InterceptorManager.
 */
public interface InterceptorManager
{
}
