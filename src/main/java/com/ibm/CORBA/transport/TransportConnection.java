package com.ibm.CORBA.transport;

/**
 * The transport end of one ORB connection: a socket (TransportConnectionBase), or a channel
 * framework link.
 */
public interface TransportConnection {

    void connect();

    /**
     * Closes the connection and takes it out of its connection table.
     */
    void removeConnection();

    String getConnectionParameterString();

    /**
     * Stands in for equals and hashCode of the connection, for example the socket.
     */
    Object getConnectionData();

    String getLocalHost();

    String getLocalHostName();

    int getLocalPort();

    /**
     * The peer's address; getRemoteHostName gives its name.
     */
    String getRemoteHost();

    String getRemoteHostName();

    int getRemotePort();

    /**
     * Called with the output locked, before a whole request (true) or reply (false) is written.
     */
    void preWrite(boolean isRequest);

    /**
     * Called with the output locked, before a reply is written.
     */
    void preReply();
}
