package com.ibm.rmi.corba;

import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.Servant;

/**
 * _is_a on a local servant: every object is a CORBA::Object, and otherwise one of its type ids.
 */
public class IsA extends SpecialMethod
{
    public boolean execute(Object tie, String repositoryId)
    {
        if (tie instanceof Servant)
            return ((Servant) tie)._is_a(repositoryId);
        // The CORBA::Object base id is checked before the tie's own ids, which may not list it.
        if (repositoryId.equals("IDL:omg.org/CORBA/Object:1.0"))
            return true;
        String[] ids = ((ObjectImpl) tie)._ids();
        // Exact string match only.
        for (int i = 0; i < ids.length; i++) {
            if (repositoryId.equals(ids[i]))
                return true;
        }
        return false;
    }
}
