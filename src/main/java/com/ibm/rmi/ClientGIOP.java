package com.ibm.rmi;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ClientDelegate;

import org.omg.CORBA.Request;

/**
 * The client side of GIOP: builds requests on a connection to the target of an IOR.
 */
public interface ClientGIOP
{
    /**
     * isOneway (named responseExpected where the callers pass it on) is true for a request that
     * expects no reply; dii is the DII request being sent, or null.
     */
    ClientRequest createRequest(IOR ior, String operationName, boolean isOneway,
                                org.omg.CORBA.Object target, ClientDelegate delegate, Request dii);

    /**
     * Sends a LocateRequest for ior; returns the IOR the object was found at.
     */
    IOR locate(IOR ior, ClientDelegate delegate);

    /**
     * Each call gives a new id, which ties a reply to its request.
     */
    int allocateRequestId();
}
