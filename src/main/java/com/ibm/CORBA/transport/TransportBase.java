package com.ibm.CORBA.transport;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.transport.ListenerThread;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

/**
 * Base of the socket transports: listener threads that accept on a server socket and hand each
 * socket to createTransportConnection, and the defaults of the Transport members.
 */
public abstract class TransportBase implements Transport {

    /**
     * Never read by this class; it is only set and returned.
     */
    private Object transportData = null;

    /**
     * Creates (but does not start) the thread that accepts connections on the server socket.
     */
    protected Thread createListenerThread(ConnectionTable table, ServerSocket serverSocket,
                                          int acceptTimeout, String name) {
        // The listener calls createTransportConnection on this transport for each socket it
        // accepts. The caller starts the thread.
        return new ListenerThread(this, serverSocket, acceptTimeout, name);
    }

    /**
     * Wraps an accepted socket; called on the listener thread.
     */
    public abstract TransportConnection createTransportConnection(Socket socket, Thread listener);

    public String getHostIPAddress(String host) {
        try {
            // A null host resolves the local host, so getLocalHost shares this path and its error
            // handling. The result is the literal address, as 127.0.0.1.
            return (host == null ? InetAddress.getLocalHost() : InetAddress.getByName(host)).getHostAddress();
        } catch (UnknownHostException e) {
            // An unresolvable host is recorded and raised as an INTERNAL system exception, so
            // callers handle a CORBA exception only. The UnknownHostException is kept as its
            // cause.
            ORBRas.orbTrcLogger.exception(4104L, this, "getHostIPAddress:61", e);
            INTERNAL ie = new INTERNAL(e.toString(), 1229125046, CompletionStatus.COMPLETED_MAYBE);
            ie.initCause(e);
            throw ie;
        }
    }

    public String getLocalHost() {
        return getHostIPAddress(null);
    }

    public void setTransportData(Object data) {
        transportData = data;
    }

    public Object getTransportData() {
        return transportData;
    }
}
