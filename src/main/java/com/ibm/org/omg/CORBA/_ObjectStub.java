package com.ibm.org.omg.CORBA;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Stub of a plain CORBA::Object, for references whose interface is not known.
 */
public class _ObjectStub extends ObjectImpl
{
    private static final String[] ids = { "IDL:omg.org/CORBA/Object:1.0" };

    public String[] _ids()
    {
        // A copy, so callers cannot change the shared static array.
        return ids.clone();
    }
}
