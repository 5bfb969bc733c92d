package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Delegate;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;

/**
 * A pluggable transport: the ORB's TransportManager hands it every outbound connection request and
 * asks it for the listening end point that goes into the IORs of this ORB.
 */
public interface Transport extends Plugin {

    /**
     * Returns a connection to the end point of the profile, reusing a cached one where possible.
     */
    ORBConnection getConnection(Profile profile, String operation, Delegate del);

    /**
     * Starts listening on the ORB's listener port.
     */
    void initTransports();

    /**
     * The profile of the default end point, for building IORs.
     */
    Profile getIIOPProfile();

    void createListener(int port);

    void shutdown();

    /**
     * TransportBase resolves a null host to this host's own address.
     */
    String getHostIPAddress(String host);

    String getLocalHost();

    /**
     * TransportBase only stores this value and returns it from getTransportData.
     */
    void setTransportData(Object data);

    Object getTransportData();
}
