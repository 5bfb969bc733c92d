package com.ibm.CORBA.iiop;

/**
 * An outgoing request; it is also the stream the arguments are marshalled into.
 */
public interface ClientRequest extends Request
{
    /**
     * Sends the request; returns the reply, or null for a oneway.
     */
    ClientResponse invoke();

    /**
     * Sends the marshalled request again, to the target of the given IOR.
     */
    void reInvoke(IOR ior);

    int getRetryCount();

    int incRetryCount();

    int setRetryCount(int retryCount);

    /**
     * The IOR that a retry goes to, as set by setRetryIOR.
     */
    IOR getRetryIOR();

    void setRetryIOR(IOR ior);

    long getMarshalStartTime();

    void setMarshalStartTime(long time);

    /**
     * Marshals a string argument into the request body, the request being its own output stream.
     */
    void write_string(String value);
}
