package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.ResponseHandler;

/**
 * A request as a server subcontract dispatches it. It is also the ResponseHandler the servant
 * creates its reply through.
 */
public interface ServerRequest extends Request, ResponseHandler {
}
