package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.Plugin;

/**
 * Reads the incoming messages of the connections of a transport.
 */
public interface ReaderPool extends Plugin {

    /**
     * Starts reading the connection; returns the handle removeConnection takes.
     */
    Object addConnection(ORBConnection connection);

    /**
     * handle must be the value addConnection returned for this same connection.
     */
    void removeConnection(ORBConnection connection, Object handle);
}
