package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServantObject;

/**
 * A local servant of a client delegate. The delegate's own instance counts the local calls in
 * progress, so that an unexported servant is disconnected only once the last one ends; each call
 * gets an instance of its own made on that base.
 */
public class ServantObjectImpl extends ServantObject
{
    /**
     * Set when the server subcontract's preinvoke ran, so its postinvoke must run too.
     */
    public boolean preinvoked;

    /**
     * What the server subcontract's preinvoke returned, handed back to its postinvoke.
     */
    public Object cookie;

    /**
     * The instance that counts the calls; null on the base itself.
     */
    public ServantObjectImpl baseServantObject;

    private int requests;

    /**
     * This constructor leaves baseServantObject null, which makes the instance a base.
     */
    public ServantObjectImpl(com.ibm.CORBA.iiop.ORB orb)
    {
    }

    /**
     * The object of one local call on the servant of base.
     */
    public ServantObjectImpl(com.ibm.CORBA.iiop.ORB orb, ServantObjectImpl base)
    {
        baseServantObject = base;
        // Tie and servant are copied from the base at construction; later changes to the base are
        // not seen here.
        tie = base.tie;
        servant = base.servant;
    }

    public int requestCount()
    {
        return requests;
    }

    public int incrementRequestCounter()
    {
        // Returns the count after the change.
        return ++requests;
    }

    public int decrementRequestCounter()
    {
        // Zero here means the last local call in progress has ended.
        return --requests;
    }
}
