package com.ibm.CORBA.iiop;

/**
 * A reply read by the client; it is also the stream the results are read from.
 */
public interface ClientResponse extends Response
{
    /**
     * The repository id of a user exception, left unread in the body.
     */
    String peekUserExceptionId();

    /**
     * The service contexts that came with the reply.
     */
    ServiceContext[] getServiceContextList();

    /**
     * The GIOP version the reply was sent with.
     */
    byte getGIOPMajor();

    byte getGIOPMinor();

    boolean read_boolean();

    int read_long();

    String read_string();

    org.omg.CORBA.Object read_Object();
}
