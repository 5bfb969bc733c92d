package com.ibm.CORBA.iiop;

/**
 * The server side of a subcontract: it makes the object references of its objects and dispatches
 * the requests whose object keys carry its subcontract id. Registered by class name through the
 * SubcontractRegistry, so implementations need a public no-argument constructor.
 */
public interface ServerSubcontract {

    /**
     * Passed the ORB before the subcontract makes references or dispatches requests.
     */
    void setOrb(ORB orb);

    /**
     * The id that object keys must carry for their requests to be dispatched here.
     */
    void setId(int scid);

    /**
     * The ClientSubcontract class for the references this subcontract makes.
     */
    Class getClientSubcontractClass();

    /**
     * Makes obj a reference of this subcontract, under the user key if there is one, at the end
     * point of the profile (a null profile makes a headless reference for client callbacks).
     */
    void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile);

    void destroyObjref(org.omg.CORBA.Object obj);

    /**
     * The servant builds its reply through the request, which is also its ResponseHandler.
     */
    ServerResponse dispatch(ServerRequest request);

    /**
     * Returns null when the object is here, or the IOR it moved to; throws OBJECT_NOT_EXIST.
     */
    IOR locate(ObjectKey key);

    boolean isServantSupported();

    Object getServant(ObjectKey key);
}
