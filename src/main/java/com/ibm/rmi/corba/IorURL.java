package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.rmi.SubcontractRegistry;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * An "IOR:" string, or an IOR already read. It resolves to null for the nil reference, to the
 * object itself when this ORB serves it and the server subcontract hands out servants, and
 * otherwise to a new reference whose delegate comes from the subcontract registry.
 */
public class IorURL implements ObjectURL
{
    private final String url;
    private final IOR ior;

    public IorURL(String url)
    {
        this.url = url;
        this.ior = null;
    }

    public IorURL(IOR ior, ORB orb)
    {
        this.url = null;
        this.ior = ior;
    }

    public boolean isIOR()
    {
        return true;
    }

    public boolean isRir()
    {
        return false;
    }

    public String getKeyString()
    {
        return null;
    }

    public org.omg.CORBA.Object resolve(ORB orb)
    {
        // A string is parsed only now, against the ORB passed to resolve.
        com.ibm.rmi.IOR ref = (ior != null) ? (com.ibm.rmi.IOR) ior : new com.ibm.rmi.IOR(orb, url);
        // The nil reference resolves to null, not to a stub.
        if (ref.isNil())
            return null;
        // Searched by the object key of the reference's profile.
        org.omg.CORBA.Object obj = ((com.ibm.CORBA.iiop.ORB) orb).lookupLocalObject(null, null, ref,
                                                      ref.getProfile().getObjectKeyObject());
        if (obj == null) {
            ObjectImpl stub = new _ObjectStub();
            // The delegate is the client subcontract the registry picks for this IOR.
            stub._set_delegate(((SubcontractRegistry) orb.getSubcontractRegistry()).getClientSubcontract(ref));
            obj = stub;
        }
        return obj;
    }

    public String toString()
    {
        // A URL built from an IOR prints that IOR.
        return (url != null) ? url : ior.toString();
    }
}
