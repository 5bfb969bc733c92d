/*
 * Transport operations that TransportManager implements, mostly by delegating to its bound
 * Transport; asking for the server profile first initializes the transports once.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientSubcontract;

public interface TransportInterface {
    public abstract String getHostIPAddress(String addr);

    public abstract Profile getServerIIOPProfile();

    /**
     * Client side: TransportManager also copies the profile's partner version onto the returned
     * Connection when the profile is non-null.
     */
    public abstract Connection get(Profile p, ClientSubcontract performer,
            String codebase);

    public abstract void createListener(int port);

    public abstract void initTransports();

    public abstract void shutdown();

}
