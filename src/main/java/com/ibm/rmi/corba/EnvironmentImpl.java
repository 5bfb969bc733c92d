package com.ibm.rmi.corba;

import org.omg.CORBA.Environment;

/**
 * Holds the exception a DII request ended with.
 */
public class EnvironmentImpl extends Environment
{
    private Exception exception;

    public Exception exception()
    {
        return exception;
    }

    public void exception(Exception exception)
    {
        this.exception = exception;
    }

    public void clear()
    {
        // doInvocation calls this first, so an exception from an earlier invocation is not
        // reported again.
        exception = null;
    }
}
