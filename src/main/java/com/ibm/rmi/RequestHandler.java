package com.ibm.rmi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

/**
 * Processes the requests and locate requests a connection receives.
 */
public interface RequestHandler {

    /**
     * Returns the reply to send for the request.
     */
    ServerResponse process(ServerRequest request);

    /**
     * Returns null when the object is here, or the IOR it moved to.
     */
    IOR locate(ObjectKey key);
}
