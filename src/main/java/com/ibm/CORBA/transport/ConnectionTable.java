package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;

/**
 * The cache of open connections of a transport, keyed by end point.
 */
public interface ConnectionTable {

    /**
     * Files the connection so a later getConnection for an equal key can return it.
     */
    void addConnection(ConnectionKey key, ORBConnection connection);

    /**
     * Returns a connection for the key that the caller may use, or null when a new one should be
     * opened.
     */
    ORBConnection getConnection(ConnectionKey key);

    /**
     * Cleans up when the table holds more connections than its high-water mark.
     */
    void checkConnectionTable();

    /**
     * Drops stale connections; returns whether anything was done.
     */
    boolean cleanUp();

    void removeConnection(ORBConnection connection);

    /**
     * For callers that hold the key but not the connection.
     */
    void removeConnection(ConnectionKey key);

    /**
     * Closes every connection once it is no longer busy.
     */
    void shutdown();
}
