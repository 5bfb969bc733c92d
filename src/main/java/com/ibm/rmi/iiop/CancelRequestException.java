package com.ibm.rmi.iiop;

/**
 * Thrown once a partly sent reply has been cancelled, so that the code marshalling it stops.
 */
public class CancelRequestException extends RuntimeException
{
    /**
     * Declared explicitly, so the serialized form does not depend on a computed default id.
     */
    private static final long serialVersionUID = 0L;
}
