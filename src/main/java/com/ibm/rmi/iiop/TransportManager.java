package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientSubcontract;

/**
 * Every delegating method dereferences the Transport, so setTransport must be called before any of
 * them is used.
 */
public class
TransportManager implements ORBForTransports,TransportInterface {
    // Indicates that a transport interface
    // has not been bound to transport yet.

    private Transport theTransport = null;
    private GIOPImpl theGIOPImpl = null;
    private ORB theORB = null;
    private boolean serverHasBeenInitialized = false;

    /**
     * This maintains a reference to the unchanging handle to GIOPImpl.
     */
    public TransportManager( ORB orb, GIOPImpl giopImpl ){
        theGIOPImpl = giopImpl;
        theORB = orb;
    }

    /**
     * Client side: get a connection for the given profile from the
     * transport and record the partner version on it.
     */
    public Connection get(Profile profile, ClientSubcontract csc, String codebase)
    {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.trace(4112L, this, "get:81",
                    "before calling Transport.getConnection");
        }

        // When profile is null the connection's partner version is left as it was.
        Connection c = (Connection) theTransport.getConnection(profile, codebase, csc);
        if (profile != null) {
            int pver = profile.getPartnerVersion();
            // The partner version is packed with the major in the high 16 bits and the minor in
            // the low 16. For example, 0x00050003 gives major 5 and minor 3.
            c.setPartnerVersion((short) (pver >>> 16), (short) (pver & 0xFFFF),
                    profile.getPartnerExtended());
        }
        return c;
    }
    
    /** 
     * This is called during initialization of a transport.  It gives a 
     * handle to a transport for communication during next phases.
     * The Transport provided here must be an implementation of the
     * Transport interface in package com.ibm.CORBA.transport.
     */
    public void setTransport(Transport t){
        theTransport = t;
    }
    
    /**
     * Creates a client side ORBConnection.
     */
    public ORBConnection createORBConnection(){
        // false marks a client-side connection; createORBConnectionForServer passes true.
        ORBConnection returnValue = new Connection(theORB, theGIOPImpl, false);
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.trace(4112L, this, "createORBConnection:112", " created " + returnValue);
        }
        return returnValue;
    }
    
    /**
     * Creates an ORBConnection specialized for being a server connection,
     * for a Transport setting up to receive a connection from a client.
     */
    public ORBConnection createORBConnectionForServer(){
        ORBConnection returnValue = new Connection(theORB, theGIOPImpl, true);
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.trace(4112L, this, "createORBConnectionForServer:129", " created " + returnValue);
        }
        return returnValue;
    }

    
    /**
     * This handles all the initialization required by the transports following
     * their binding to an ORB. The transports are only initialized once.
     */
    public void initTransports(){
        if(!serverHasBeenInitialized)
        {
            if (ORBRas.isTrcLogging){
                ORBRas.orbTrcLogger.trace(4112L, this, "initTransports:144", 
                        "before calling Transport.initTransports");
            }
            theTransport.initTransports();
            // The flag is set only after initTransports returns, so if that call throws it is
            // tried again on the next call.
            serverHasBeenInitialized = true;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.rmi.iiop.TransportInterface#getServerIIOPProfile()
     */
    public Profile getServerIIOPProfile() {
    	// check to see if transports have been initialized and initialize if needed.
	    initTransports();
        // Transports are initialized first, so the profile can be requested before any explicit
        // initialization.
        return (Profile)theTransport.getIIOPProfile();
    }

    public String getProperty(String propname)
    {
        return theORB.getProperty(propname);
    }

    public void createListener(int port) {
        theTransport.createListener(port);
    }
    
    public void shutdown(){
        theTransport.shutdown();
    }
    
    public String getHostIPAddress(String hostToResolve){
        return theTransport.getHostIPAddress(hostToResolve);
    }
    
    public String getLocalHost(){
        return theTransport.getLocalHost();
    }
    
    public void setTransportData(Object data){
        theTransport.setTransportData(data);
    }
    
    public Object getTransportData(){
        return theTransport.getTransportData();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.CORBA.iiop.ORBForTransports#getConnectTimeout()
     */
    public int getConnectTimeout() {
        return theORB.getConnectTimeout();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.CORBA.iiop.ORBForTransports#getUserSpecifiedLocalHost()
     */
    public String getUserSpecifiedLocalHost() {
        return theORB.getUserSpecifiedLocalHost();
    }
}
