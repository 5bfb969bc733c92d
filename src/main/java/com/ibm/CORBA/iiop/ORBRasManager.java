package com.ibm.CORBA.iiop;

/**
 * Creates the ORB's loggers. An implementation is named by com.ibm.CORBA.RasManager and needs a
 * public no-argument constructor.
 */
public interface ORBRasManager {

    /**
     * org, prod, comp and name together name the logger being made.
     */
    OrbMsgLogger createOrbMsgLogger(String org, String prod, String comp, String name);

    OrbTrcLogger createOrbTrcLogger(String org, String prod, String comp, String name);
}
