package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;

import org.omg.CORBA.portable.RemarshalException;

/**
 * The client delegate of an object reference. The subcontract registry makes one from the class
 * its server subcontract names (public no-argument constructor), then calls unmarshal and setOrb.
 */
public abstract class ClientSubcontract
    extends org.omg.CORBA_2_3.portable.Delegate
    implements com.ibm.CORBA.iiop.Delegate
{
    /**
     * The registry calls this before setOrb, so the ORB is not set while unmarshalling.
     */
    public abstract void unmarshal(IOR ior);

    public abstract IOR marshal();

    /**
     * Called after unmarshal; until then the delegate has no ORB.
     */
    public abstract void setOrb(com.ibm.CORBA.iiop.ORB orb);

    /**
     * isOneway (named responseExpected in the implementations) is true for a request that expects
     * no reply.
     */
    public abstract ClientRequest createRequest(org.omg.CORBA.Object target, String operation, boolean isOneway);

    /**
     * Sends the request, following forwards and retrying as configured; a reply carrying an
     * exception is returned, not thrown.
     */
    public abstract ClientResponse invoke(ClientRequest request) throws RemarshalException;
}
