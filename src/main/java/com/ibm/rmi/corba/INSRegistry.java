package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.rmi.iiop.ServerRequestImpl;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

/**
 * The objects published as INS services under their initial reference ids. A request or locate
 * request whose object key is such an id (as corbaloc::host:port/NameService sends it) is
 * answered with a forward to the published object.
 */
public class INSRegistry extends ServerDelegate
{
    private final com.ibm.rmi.iiop.ORB owner;
    /**
     * A Hashtable, so registering and looking up from different threads are each synchronized.
     */
    private final Map<String, org.omg.CORBA.Object> services = new Hashtable<String, org.omg.CORBA.Object>();

    public INSRegistry(com.ibm.rmi.iiop.ORB orb)
    {
        owner = orb;
    }

    public void registerService(String name, org.omg.CORBA.Object obj)
    {
        // A second registration under the same name replaces the first.
        services.put(name, obj);
    }

    public String[] getServiceNames()
    {
        return services.keySet().toArray(new String[0]);
    }

    /**
     * This registry when the key is the id of a published service, else null.
     */
    public ServerSubcontract getSubcontract(byte[] key)
    {
        return services.containsKey(idOf(key)) ? this : null;
    }

    public IOR locate(ObjectKey key)
    {
        return owner.objectToIOR(services.get(idOf(key.getBytes())));
    }

    /**
     * An INS key names no servant of this ORB, so its references are never served locally.
     */
    public boolean isServantSupported()
    {
        return false;
    }

    public ServerResponse dispatch(ServerRequest request)
    {
        // The reply is a location forward to the published object's IOR; no servant of this ORB
        // runs.
        return ((ServerRequestImpl) request).createLocationForward(locate(request.getObjectKeyObject()));
    }

    private static String idOf(byte[] key)
    {
        // ISO-8859-1 maps each byte to one char, so every key converts without decoding errors,
        // and an ASCII id such as NameService matches its registered name.
        return new String(key, StandardCharsets.ISO_8859_1);
    }
}
