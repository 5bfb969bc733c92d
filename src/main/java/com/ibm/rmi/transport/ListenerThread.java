package com.ibm.rmi.transport;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.TransportBase;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Accepts the connections of one server socket and hands each to the transport, until shut down.
 */
public class ListenerThread extends Thread {

    private final TransportBase transport;
    private final ServerSocket serverSocket;
    private final int acceptTimeout;
    private volatile boolean shutdownPending = false;

    public ListenerThread(TransportBase transport, ServerSocket serverSocket, int acceptTimeout, String name) {
        super(name);
        this.transport = transport;
        this.serverSocket = serverSocket;
        this.acceptTimeout = acceptTimeout;
    }

    public void run() {
        try {
            // The timeout makes accept return now and then, so the loop rechecks shutdownPending.
            // If setting it fails, the listener runs on without a timeout.
            serverSocket.setSoTimeout(acceptTimeout);
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "run:52", e);
        }
        while (!shutdownPending) {
            try {
                Socket socket = serverSocket.accept();
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this, "run:58", "accepted " + socket);
                // Small GIOP messages are sent at once rather than held back for coalescing.
                socket.setTcpNoDelay(true);
                // A failure here falls into the general catch below, and the listener goes on
                // accepting.
                transport.createTransportConnection(socket, this);
            } catch (SocketTimeoutException e) {
                // look at the shutdown flag again
            } catch (Exception e) {
                // A closed server socket ends the loop; any other failure is logged and the
                // listener goes on accepting.
                if (serverSocket.isClosed())
                    break;
                ORBRas.orbTrcLogger.exception(4104L, this, "run:68", e);
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "run:72", "listener ends " + serverSocket);
    }

    /**
     * Flags the listener to stop and closes its server socket, which ends a pending accept.
     */
    public void setShutdownPending(boolean shutdownPending) {
        // The flag is set before the close. The loop then stops whether accept ends through the
        // close or through a timeout. Passing false does not reopen a closed socket.
        this.shutdownPending = shutdownPending;
        if (shutdownPending) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, this, "setShutdownPending:85", e.toString());
            }
        }
    }
}
