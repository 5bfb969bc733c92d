package com.ibm.rmi.transport;

import com.ibm.CORBA.transport.ConnectionKey;

/**
 * The end point a TCP connection goes to: host and port, the host compared without case.
 */
public class ConnectionKeyImpl implements ConnectionKey {

    private final String host;
    private final int port;

    public ConnectionKeyImpl(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public boolean equals(Object other) {
        return other instanceof ConnectionKeyImpl
            && port == ((ConnectionKeyImpl) other).port
            && host.equalsIgnoreCase(((ConnectionKeyImpl) other).host);
    }

    public int hashCode() {
        // Lower-casing matches equals, which ignores case, so equal keys hash alike. The host must
        // not be null.
        return host.toLowerCase().hashCode() ^ port;
    }

    public String toString() {
        return host + ":" + port;
    }
}
