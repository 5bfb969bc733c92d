package com.ibm.CORBA.iiop;

/**
 * What a transport may ask of the ORB.
 */
public interface ORBForTransports {

    /**
     * createORBConnectionForServer is the one for the server side; this one is for the other.
     */
    ORBConnection createORBConnection();

    ORBConnection createORBConnectionForServer();

    /**
     * In milliseconds.
     */
    int getConnectTimeout();

    Object getTransportData();

    void setTransportData(Object data);

    String getUserSpecifiedLocalHost();

    String getProperty(String name);
}
