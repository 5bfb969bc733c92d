package com.ibm.CORBA.iiop;

/**
 * Holds the ORB's server subcontracts by subcontract type (0 to 3) and finds the one for an
 * object key.
 */
public interface SubcontractRegistry
{
    /**
     * Registers the default subcontract of every type still empty and closes registration.
     */
    void registerDefaultSubcontracts();

    /**
     * A class name rather than an instance, so the registry creates it through the public
     * no-argument constructor; scType is 0 to 3.
     */
    boolean registerServerSubcontract(String serverClassName, int scType, int scId);

    ServerSubcontract getServerSubcontract(int scType);

    /**
     * Null when no subcontract serves the key.
     */
    ServerSubcontract getServerSubcontract(ObjectKey key);
}
