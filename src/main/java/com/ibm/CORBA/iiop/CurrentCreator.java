package com.ibm.CORBA.iiop;

import org.omg.CORBA.Current;

/**
 * Makes the Current an ORB hands out for the name the creator is registered under
 * (ORB.registerCurrentCreator); each resolve_initial_references of that name gets a new one.
 */
public interface CurrentCreator
{
    /**
     * Called on every resolve_initial_references of the name; the result is not cached.
     */
    Current create_current();
}
