package com.ibm.rmi.corba;

import org.omg.PortableServer.Servant;

/**
 * _non_existent on a local servant: a tie that is still reachable exists.
 */
public class NonExistent extends SpecialMethod
{
    public boolean execute(Object tie)
    {
        // A tie that is not a Servant always answers false.
        return tie instanceof Servant && ((Servant) tie)._non_existent();
    }
}
