/*
 * Stands in for an object's delegate once the object has been disconnected. Each method here
 * throws a new OBJECT_NOT_EXIST built by disconnected(), except non_existent, which answers
 * without throwing.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.OutputStream;

/**
 * The delegate of an object that was disconnected from its ORB: the object no longer exists, so
 * every operation raises OBJECT_NOT_EXIST and non_existent answers true.
 */
public class DisconnectedDelegate extends Delegate
{
    private static OBJECT_NOT_EXIST disconnected()
    {
        // COMPLETED_NO, since the call fails locally before any request could be sent; a new
        // exception is built for each throw.
        return new OBJECT_NOT_EXIST("Object has been disconnected", 1229126693, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self)
    {
        throw disconnected();
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self)
    {
        throw disconnected();
    }

    public void release(org.omg.CORBA.Object self)
    {
        // release throws as well, so a caller releasing a disconnected reference must be ready for
        // OBJECT_NOT_EXIST.
        throw disconnected();
    }

    public boolean is_a(org.omg.CORBA.Object self, String repositoryId)
    {
        throw disconnected();
    }

    public boolean non_existent(org.omg.CORBA.Object self)
    {
        // The one method that returns normally, which lets a caller test for disconnection without
        // catching an exception.
        return true;
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other)
    {
        throw disconnected();
    }

    public int hash(org.omg.CORBA.Object self, int maximum)
    {
        throw disconnected();
    }

    public Request request(org.omg.CORBA.Object self, String operation)
    {
        // Both request forms and both create_request forms fail before any request is built, so no
        // stream or Request object is ever returned.
        throw disconnected();
    }

    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected)
    {
        throw disconnected();
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                  NVList arguments, NamedValue result)
    {
        throw disconnected();
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                  NVList arguments, NamedValue result, ExceptionList exceptions,
                                  ContextList contexts)
    {
        throw disconnected();
    }
}
