package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.ClientDelegate;

import org.omg.CORBA.SystemException;

/**
 * Workload management plugin: picks the target IOR of each request of a client delegate and the
 * one to retry on after a failure.
 */
public interface WLMPlugin extends Plugin
{
    /**
     * Returns false when the plugin does not manage this reference.
     */
    boolean initialize(ClientDelegate delegate, IOR ior);

    /**
     * Called for each request, so the target may change from one request to the next.
     */
    IOR getNextTarget(ClientDelegate delegate, IOR ior);

    /**
     * Returns the IOR to retry on, or null to raise the exception.
     */
    IOR handleRemoteException(ClientDelegate delegate, IOR ior, SystemException exception);

    /**
     * Called after an invocation on the picked target.
     */
    void postInvoke(ClientDelegate delegate, IOR ior);
}
