package com.ibm.rmi.corba;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * Base of the ORB's local objects (the interceptor info objects, the Codec). It lives beside the
 * ORB so that its subclasses can reach the ORB members they need through it.
 */
public abstract class LocalObjectImpl extends LocalObject
{
    /**
     * Null for an object made without a full ORB.
     */
    protected ORB orb;

    public LocalObjectImpl()
    {
    }

    public LocalObjectImpl(ORB orb)
    {
        this.orb = orb;
    }

    /**
     * The arguments given to ORB.init.
     */
    protected String[] getOrbArguments()
    {
        // Throws NullPointerException on an object made without an ORB.
        return orb.getArguments();
    }

    protected void registerInitialReferenceWithOrb(String id, org.omg.CORBA.Object obj) throws InvalidName
    {
        // InvalidName from the ORB propagates to the caller.
        orb.register_initial_reference(id, obj);
    }
}
