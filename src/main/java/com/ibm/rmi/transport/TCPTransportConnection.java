/*
 * Plain TCP connections for the ORB's transport: the client constructor hands its table, key,
 * reader pool and profile to the base, and the server constructor wraps a socket that has already
 * been accepted. Client sockets are made by resolving host and port into an address, binding an
 * optional local address and connecting within the connect timeout. Keys compare the host without
 * case.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.TransportConnectionBase;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A plain TCP socket connection; connects within the ORB's connect timeout.
 */
public class TCPTransportConnection extends TransportConnectionBase {

    /**
     * Client side: the socket is opened by connect().
     */
    public TCPTransportConnection(ORBForTransports orbForTransports, ConnectionTable table, ConnectionKeyImpl key,
                                  ORBConnection conn, ReaderPool readerPool, Profile profile) {
        super(orbForTransports, table, key, conn, readerPool, profile);
    }

    /**
     * Server side: an accepted socket, cached and read from at once.
     */
    public TCPTransportConnection(ConnectionTable table, Socket socket, ReaderPool readerPool,
                                  ORBForTransports orbForTransports) {
        super(table, socket, readerPool, orbForTransports);
        activateServer();
    }

    public ConnectionKey createKey(String remoteHostName, int remotePort) {
        // Because keys ignore case, host "Example.com" and "example.com" on port 2809 give equal
        // keys with equal hash codes.
        return new ConnectionKeyImpl(remoteHostName, remotePort);
    }

    public Socket createSocket(String remoteHostName, int remotePort) throws Exception {
        // InetSocketAddress resolves the name now; an unresolvable host makes connect throw
        // UnknownHostException.
        return createSocket(new InetSocketAddress(remoteHostName, remotePort), null);
    }

    public Socket createSocket(InetSocketAddress remote, InetSocketAddress local) throws Exception {
        Socket socket = new Socket();
        // With no local address the system picks the local address and port when connecting.
        if (local != null)
            socket.bind(local);
        // A timeout of 0 waits without limit; otherwise SocketTimeoutException ends the attempt.
        socket.connect(remote, getConnectTimeout());
        return socket;
    }

    public Object getConnectionData() {
        return getSocket();
    }
}
