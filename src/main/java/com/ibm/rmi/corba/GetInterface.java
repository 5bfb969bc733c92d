package com.ibm.rmi.corba;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.PortableServer.Servant;

/**
 * _interface on a local servant. There is no interface repository, so only a POA servant that
 * answers it itself gives a result.
 */
public class GetInterface extends SpecialMethod
{
    public org.omg.CORBA.Object execute(Object tie)
    {
        if (tie instanceof Servant)
            return ((Servant) tie)._get_interface_def();
        // A tie that is not a Servant has no interface definition to return, so the call completes
        // with nothing done.
        throw new NO_IMPLEMENT("_interface: no interface repository", 1229125928, CompletionStatus.COMPLETED_NO);
    }
}
