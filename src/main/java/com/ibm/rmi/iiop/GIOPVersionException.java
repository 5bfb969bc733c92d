package com.ibm.rmi.iiop;

/**
 * A GIOP header carries a version this ORB does not speak.
 */
public class GIOPVersionException extends Exception
{
    private static final long serialVersionUID = 0L;

    public GIOPVersionException()
    {
    }

    public GIOPVersionException(String message)
    {
        super(message);
    }
}
