package com.ibm.CORBA.iiop;

/**
 * The server subcontract of the objects given to ORB.register (subcontract type 1): as for
 * connected objects, but the object keys carry the user keys the objects were registered under.
 */
public class ExtendedServerDelegate extends ServerDelegate {
}
