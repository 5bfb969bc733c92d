package com.ibm.rmi.iiop;

/**
 * The bytes read on a connection are no GIOP message of a version this ORB speaks; the
 * connection answers with MessageError and is given up.
 */
public class GIOPVersionException extends java.io.IOException
{
    /**
     * A fixed serialVersionUID keeps serialized instances readable across recompiles.
     */
    private static final long serialVersionUID = 0L;

    public GIOPVersionException(String message)
    {
        super(message);
    }
}
