package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * A dynamic (proxy) stub; the stub it wraps holds the delegate.
 */
public interface DynamicStub
{
    /**
     * Callers reach the delegate through this stub, not through the proxy.
     */
    ObjectImpl getStub();
}
