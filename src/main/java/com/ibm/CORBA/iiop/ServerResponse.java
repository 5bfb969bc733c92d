package com.ibm.CORBA.iiop;

/**
 * The reply a server subcontract gives for a request.
 */
public interface ServerResponse extends Response {
}
