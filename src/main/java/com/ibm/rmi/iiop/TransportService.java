package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.channel.giop.GIOPInboundChannelFactory;
import com.ibm.CORBA.channel.orb.ORBInboundChannelFactory;
import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.Profile;
import com.ibm.rmi.channel.IIOPChannelPluginImpl;
import com.ibm.rmi.channel.giop.GIOPChannelConfig;
import com.ibm.rmi.channel.giop.GIOPConnectionTable;
import com.ibm.rmi.channel.orb.ORBChannelHelper;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.ChainGroupData;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.ChannelFramework;
import com.ibm.wsspi.channel.framework.OutboundVirtualConnection;
import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;
import com.ibm.wsspi.channel.framework.exception.ChannelException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;

public class TransportService implements ORBForTransports, TransportInterface
{
    private static final String CLASS=TransportService.class.getName();      
    
    private GIOPImpl theGIOP;
    private static ChannelFramework channelFramework = null;
    private static Object initChainLock = new Object();
    private String chainGroupName = null;
    private ORB theORB;
    private GIOPConnectionTable connTable;
    private Profile serverProfile = null;
    private IIOPChannelPlugin iiopChannelPlugin = null;

    public TransportService(ORB theORB, GIOPImpl theGIOP)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4132L,
                this, "<init>:105");

        this.theORB = theORB;
        this.theGIOP = theGIOP;
        this.connTable = new GIOPConnectionTable(theORB);
        // theORB must have an IIOPChannelPlugin registered, because the next line calls it without
        // a null check.
        iiopChannelPlugin = (IIOPChannelPlugin) theORB.getPlugin(IIOPChannelPlugin.class.getName());
        // channelFramework is static, so each new TransportService replaces the value that every
        // instance sees. initTransports and the chain group helpers read this field, while
        // getChannelFramework asks the plugin each time.
        channelFramework = iiopChannelPlugin.getChannelFramework();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                    this, "<init>:116", iiopChannelPlugin + " CFW:" + ((channelFramework == null) ? "null" : "not null") );
    }


    public ChannelFramework getChannelFramework()
    {
        return iiopChannelPlugin.getChannelFramework();
    }


    //=========================================================================
    // getConnectTimeout
    //=========================================================================


    public int getConnectTimeout()
    {
        return (theORB.getConnectTimeout());
    }



    public Connection get(Profile profile,
                          ClientSubcontract subcontract,
                          String codebase)
    {
        return get(profile, (ClientDelegate) subcontract, codebase);
    }

    // These side-step ConnectionTable and make the GIOPConnectionTable
    // a part of TransportService rather than a separate entity.
    public void addConnection(GIOPConnectionKey key, Connection conn)
    {
        connTable.addConnection(key, conn);
    }


    public void removeConnection(Connection conn)
    {
        connTable.removeConnection(conn);
    }

    public Connection getConnection(IOR Ior,
                                    ClientDelegate del,
                                    String codebase)
    {
        return get((Profile)Ior.getProfile(), del, codebase);
    }

    public Connection get(Profile profile,
                          ClientDelegate del,
                          String codebase)
    {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4132L,
                    this, "getConnection:166", "operation: " + codebase);
        Connection conn;
        GIOPConnectionKey key = iiopChannelPlugin.getConnectionKey(profile, del, codebase);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4096L,
                    this, "getConnection:192", "ConnectionKey ", key);

        // Grab a cached connection if one is available.
        synchronized(connTable) {
            conn = connTable.getConnection(key);
            if (conn != null) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L,
                        this, "getConnection:208", conn);
                return conn;
            }

            // Create a new connection to the server.
            conn = new Connection(theORB, theGIOP, key);
            // The new Connection goes into the table while the lock is still held and before it is
            // connected, so a concurrent caller with the same key gets this same Connection
            // instead of opening a second one. The connect itself runs outside the lock, so
            // callers for other keys are not held up by network I/O.
            addConnection(key, conn);
        } // synchronized



        try {
            VirtualConnectionFactory f = key.getVirtualConnectionFactory();
            // A null factory means the outbound chain for this key was not set up. The IOException
            // is caught below and turned into TRANSIENT.
            if(f == null ){
            	IOException e = new IOException("Outbound channel chain may not have been initialized");
            		ORBRas.orbTrcLogger.exception(4104L,
                    this, "getConnection:236", e);
            	throw e;
            }
            OutboundVirtualConnection vc = (OutboundVirtualConnection)f.createConnection();
            Map vcStateMap = vc.getStateMap();
            // The Connection, under both keys, and the ORB are placed in the virtual connection's
            // state map before connect is called.
            vcStateMap.put(ORBChannelHelper.ORBConnection, conn);
            vcStateMap.put(GIOPChannelConfig.CONNECTION, conn);
            vcStateMap.put("ORB", theORB);
            vc.connect(key);
        } catch(Exception e) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L,
                            this, "getConnection:266");
            // On any failure the unconnected Connection is taken back out of the table and
            // aborted, so a later call for the same key starts a fresh connect instead of reusing
            // it.
            connTable.removeConnection(conn);
            conn.abortConnection();
            // CORBA system exceptions pass through unchanged. Anything else becomes TRANSIENT with
            // COMPLETED_NO and the cause attached, and its message ends in
            // ":host=<name>,port=<port>" for the remote address.
            if (e instanceof SystemException) throw (SystemException)e;
            TRANSIENT te = new TRANSIENT( e.toString() + ":host=" + key.getRemoteAddress().getHostName() +
                                     ",port=" + key.getRemoteAddress().getPort(),
                          1229127170, CompletionStatus.COMPLETED_NO);
            te.initCause(e);
            throw te;
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                this, "getConnection:289", conn);
        return conn;
    } // getConnection
    //************************************************************************
    // initTransports - This must be called prior to calling any listeners.
    //************************************************************************

    public void initTransports()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4132L,
                    this, "initTransports:306");
        String serverHost = theORB.getORBServerHost();      //Get server host
        int serverPort = theORB.getListenerPort();          //Get listener (server) port
        int listeningPort = 0;

        
	//--------------------------------------------------------------------------
	// If NO CHFW, LEAVE...
	//--------------------------------------------------------------------------
        if(channelFramework == null){
            // Without a channel framework no chain group is started and serverProfile stays null,
            // so getServerIIOPProfile returns null.
            return;
        }

        //--------------------------------------------------------------------------
        // If already initialized, return
        //--------------------------------------------------------------------------
        synchronized (initChainLock)
        {
            // serverProfile doubles as the initialized flag. It is set only at the end of a fully
            // successful start, so every earlier return leaves it null and a later call tries
            // again. initChainLock is static, so this section is serialized across all
            // TransportService instances.
            if (serverProfile != null)
            {
                return;
            }

            // Only the built-in plugin implementation gets its TCP chain group created from the
            // ORB's host and port. Any other plugin is used as is.
            if (iiopChannelPlugin instanceof IIOPChannelPluginImpl)
            {
                ((IIOPChannelPluginImpl) iiopChannelPlugin).initTCPChainGroup(
                    serverHost, serverPort);
            }

            chainGroupName = iiopChannelPlugin.getChainGroupName();

            if (chainGroupName == null)             //If chain info NOT set, LEAVE...
            {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4096L,

                            this, "initTransports:337", iiopChannelPlugin + ": null chainGroupName");
                return;
            }

            //--------------------------------------------------------------------------
            // If CHFW, get listener information and set in the ORB...
            //--------------------------------------------------------------------------
            try
            {

                // The ORB is written into the group's property bags before the group is started. A
                // missing group or any framework error is logged, and the transport stays
                // uninitialized.
                setORBConfigForChainGroup(chainGroupName, serverPort);      //Set default listener...
                channelFramework.startChainGroup(chainGroupName);
            }
            catch (Exception e)
            {
            	ORBRas.orbTrcLogger.exception(4104L, this, "initTransports:350", e);
            	return;
            }

            // If serverPort was zero when passed into the ORB, then it
            // will be set to the actual port we got from the channel.
            if (serverPort == 0)                                   //If ORB listenerPort NOT set, THEN...
            {
                // A listener port of 0 lets the channel choose the port, so the real port is read
                // back after the start. For example, a configured 0 might become 34567 in the
                // profile. If no port is found, getListeningPort returns 0 and that 0 goes into
                // the profile.
                serverPort = getListeningPort(serverPort);                //Get actual listening port assigned
            }
            listeningPort = serverPort;

            // Cache the server Profile for later use.
            serverProfile = new Profile(theORB, serverHost, listeningPort, null);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                    this, "initTransports:364",
                    "serverHost=" + serverHost + " serverPort=" + serverPort + " listeningPort=" + listeningPort);
    }


    //*************************************************************************
    // getServerIIOPProfile - This is used when creating IORs.
    //*************************************************************************

    public Profile getServerIIOPProfile()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4132L,
                this, "getServerIIOPProfile:380");


	// This check is made without the lock. initTransports repeats it under initChainLock, so
	// callers that race here start the chain group only once.
	if (serverProfile == null)
	{
	    initTransports();
	}


        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                this, "getServerIIOPProfile:388");
        return serverProfile;
    }

    //************************************************************************
    // getHostIPAddress - Get the IP address String for the specified host name
    //************************************************************************

    public String getHostIPAddress(String hostName)
    {
        try
        {
            return InetAddress.getByName(hostName).getHostAddress();
        }
        catch(UnknownHostException e)
        {
            //  Assume an internal problem since a bad host name should have been
            //  caught earlier by initTransports
            ORBRas.orbTrcLogger.exception(4104L,
                    this, "getHostIPAddress:403", e);
            INTERNAL ie =  new INTERNAL(e.toString(), 
                                        1229125046, 
                                        CompletionStatus.COMPLETED_MAYBE);
            ie.initCause(e);
            throw ie;
        }
    }

    //***************************************************************************
    // setORBConfigForChainGroup - Set various ORB configuration params in the
    //                  "ORB" InboundChannel property bag of a named ChainGroup.
    //***************************************************************************

    private void setORBConfigForChainGroup(String chainGroupName,
                                           int serverPort)
        throws Exception        //If CHFW stuff, bombs...
    {
        Map serverChainProperties = null;
	Map clientChainProperties = null;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4132L,
                    this, "setORBConfigForChainGroup:438");

        ChainGroupData chainGroupData;

        //--------------------------------------------------------------
        // Get the chain group data...
        //--------------------------------------------------------------

        chainGroupData = channelFramework.getChainGroup(chainGroupName);
        // A missing group is reported as a plain Exception. initTransports catches it and does not
        // start the group.
        if (chainGroupData == null)
        {
            Exception e = new Exception("Chain Group " + chainGroupName +
                                        " not found in ChannelFramework");
        	ORBRas.orbTrcLogger.exception(4104L, this, "setORBConfigForChainGroup:450", e);
            throw e;
        }

        //--------------------------------------------------------------
        // Loop the chain group and pick the property bag we want...
        //--------------------------------------------------------------

        ChainData[] chainData = chainGroupData.getChains();

        for (int i = 0; i < chainData.length; i++)
        {
            ChannelData[] channelData = chainData[i].getChannelList();

            for (int j = 0; j < channelData.length; j++)
            {
                //----------------------------------------------------------
                // Get ORB property bag from inbound factory...
                //----------------------------------------------------------

                Class factoryClass = channelData[j].getFactoryType();
                // The GIOP inbound factory's bag goes into clientChainProperties and is keyed by
                // the literal "ORB". The ORB inbound factory's bag uses ORBChannelHelper.ORB.
                // isAssignableFrom also matches subclasses of either factory.
                if (GIOPInboundChannelFactory.class.isAssignableFrom(factoryClass))
                {
                    clientChainProperties = channelData[j].getPropertyBag();
                }
                else  if (ORBInboundChannelFactory.class.isAssignableFrom(factoryClass))
                {
                    serverChainProperties = channelData[j].getPropertyBag();
                }
            }

            if (serverChainProperties != null)
            {
                //----------------------------------------------------------
                // If server ORB property bag, set/modify ORB property...
                //----------------------------------------------------------

                ORB tmpORB = (ORB) serverChainProperties.get(ORBChannelHelper.ORB);

                // An absent ORB is filled in. A different ORB already present is reported through
                // FFDC and then replaced, so this ORB always ends up in the bag. A bag that
                // already holds this same ORB is left alone.
                if (tmpORB == null)
                {
                    //--------------------------------------------------------------
                    // ORB missing, set ORB now...
                    //--------------------------------------------------------------

                    serverChainProperties.put(ORBChannelHelper.ORB, this.theORB); //Set ORB property
                }
                else if (tmpORB != this.theORB)
                {
                    //--------------------------------------------------------------
                    // Only warn if ORB instances DO NOT match...
                    //--------------------------------------------------------------
                    Trc.ffdc("" + this.theORB +
                                        " is now set in " + chainData[i].getName() +
                                        " which already has ORB " + tmpORB, CLASS, "setORBConfigForChainGroup:484");
                    serverChainProperties.put(ORBChannelHelper.ORB, this.theORB); //Set ORB property
                }
            }
	    
	    if (clientChainProperties != null) 
	    {
	    	//----------------------------------------------------------
	    	// If client ORB property bag, set ORB property...
	    	//----------------------------------------------------------
	    	ORB tmpORB = (ORB) clientChainProperties.get("ORB");
	    	
	    	// This follows the same rule as the server bag, but a mismatch is only written to the
	    	// trace log as a ChannelException and is not thrown.
	    	if (tmpORB == null)
	    	{
	    		//--------------------------------------------------------------
	    		// ORB missing, set ORB now...
	    		//--------------------------------------------------------------
	    		
	    		clientChainProperties.put("ORB", this.theORB); //Set ORB property
	    	}
	    	else if (tmpORB != this.theORB)
	    	{
	    		//--------------------------------------------------------------
	    		// Only warn if ORB instances DO NOT match...
	    		//--------------------------------------------------------------
            	ORBRas.orbTrcLogger.exception(4104L, 
            		this, "setORBConfigForChainGroup:501", 
            		new ChannelException(this.theORB + " is now set in " + chainData[i].getName() + 
            			" which already has ORB " + tmpORB));
	    		clientChainProperties.put("ORB", this.theORB); //Set ORB property
	    	}
	    }

            //---------------------------------------------------------------------
            // Display channel properties for debugging...
            //---------------------------------------------------------------------

            if (ORBRas.isTrcLogging)
            {
                // Trace only: this lists every channel's property bag for each chain.
                for (int j = 0; j < channelData.length; j++)
                {
                    Map properties = channelData[j].getPropertyBag();
                    ORBRas.orbTrcLogger.trace(4096L, this,
                            "setORBConfigForChainGroup:515",
                            "Chain=" + chainData[i].getName() +
                            " Channel=" + channelData[j].getName() +
                            " properties= " + properties);
                }
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                            this, "setORBConfigForChainGroup:525");
    }

    //***************************************************************************
    // getListeningPort -   When we are handed a server port of zero because
    //                      the user did not specified a port, we need to find
    //                      the actual listening port the channel set up.
    //***************************************************************************

    private int getListeningPort(int serverPort)
    {

        
	if (ORBRas.isTrcLogging)
	  ORBRas.orbTrcLogger.entry(4132L,
                             this, "getListeningPort:543", "listenerPort=" + serverPort);
        ChainGroupData chainGroupData;

        chainGroupData = channelFramework.getChainGroup(chainGroupName);
	//--------------------------------------------------------------
	// Get all the chains within this chain group
	//--------------------------------------------------------------
	ChainData[] chainData = chainGroupData.getChains();

	// The first channel of each chain is taken as the inbound protocol channel that owns the port
	// properties.
	for(int chainNum = 0; chainNum < chainData.length; chainNum++){
	    ChannelData[] channelData = chainData[chainNum].getChannelList();

	    int protocolIndex = 0;
	    //--------------------------------------------------------------
	    // Currently, the protocol inbound channel should always be the
	    // first channel in the chain
	    //--------------------------------------------------------------
	    Map propertyBag = channelData[protocolIndex].getPropertyBag();
	    // Skip to the next chain unless this is the last one
	    if((protocolIndex == 0) &&
	       ((serverPort == 0) ||
		(Integer.parseInt((String) propertyBag.get("port")) != serverPort)) &&
	       (chainNum < chainData.length - 1)) {
		// A chain is skipped when serverPort is 0 or when its "port" differs, unless it is the
		// last chain. With serverPort 0, the only case initTransports calls this for, the last
		// chain in the group always supplies the port. parseInt runs only for a non-zero
		// serverPort, and then "port" must hold a number.
		continue;
	    }
		String listeningPort = null;
		// This re-reads "listeningPort" from the bag until it holds something other than null or
		// "0", for at most Integer.MAX_VALUE reads.
		for(int i = Integer.MAX_VALUE; i > 0; i--){
		    if((listeningPort == null) || listeningPort.equals("0")){
			listeningPort = (String) propertyBag.get("listeningPort");
		    } else {
			break;
		    }
		}
		if (ORBRas.isTrcLogging)
		    ORBRas.orbTrcLogger.trace(4096L,
				  this, "getListeningPort:599",
				  "host:" + (String) propertyBag.get("hostname") +
				  " listeningPort:" + listeningPort);


		    // A value still null or "0" means the channel reported no bound port. Then 0 is
		    // returned and the caller puts 0 into the server profile.
		    if((listeningPort == null) || listeningPort.equals("0")){
			ORBRas.orbTrcLogger.exception(4104L, this, "getListeningPort:609", new IOException("TCPChannel returns 0 for listeningPort"));
			return 0;
		    }
		    else {
	if (ORBRas.isTrcLogging)
		ORBRas.orbTrcLogger.exit(4100L,
				   this, "getListeningPort:616", "host:" + (String) propertyBag.get("hostname") +
				   "listeningPort=" + listeningPort);

			return Integer.parseInt(listeningPort);
		    }
	    }
	// This is reached only when the group has no chains, because the last chain always returns
	// above. The result is 0.
	String exceptionText = "No valid inbound Server chain for chainGroup " + chainGroupName + 
	                       " that is listening on " + serverPort;
	ORBRas.orbTrcLogger.exception(4104L, this, "getListeningPort:628", 
	                              new IOException(exceptionText));
	    return 0;
	}


    public void shutdown()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4132L,
                this, "shutdown:652");
        // Cached connections are shut down before the plugin.
        connTable.shutdown();
        iiopChannelPlugin.shutdown();  
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                this, "shutdown:661");
    }






    /* TransportInterface implementation */

    public String
    getUserSpecifiedLocalHost()
    {
        return theORB.getUserSpecifiedLocalHost();
    }

    public String getProperty(String key)
    {
        return null;
    }

    /* ORBForTransports implementation */


    /**
     * Method that allows the transport to store up to one opaque
     * data object in the ORB. This implementation ignores it.
     *
     * @param data the opaque data object
     */

    public void setTransportData(Object data)
    {
    }

    /**
     * Method for transport to retrieve the opaque data object from
     * the ORB
     *
     * @return Object. Always null in this implementation.
     */

    public Object getTransportData()
    {
        return null;
    }

    /**
     * Factory method to create an instance of a class that implements the
     * ORBConnection interface.
     *
     * @return ORBConnection The ORB constructed ORBConnection
     */

    public ORBConnection createORBConnection()
    {
        return null;
    }

    /**
     * Factory method to create an instance of a class that implements the
     * ORBConnection interface. Use this one for the server.
     *
     * @return ORBConnection The ORB constructed ORBConnection
     */

    public ORBConnection createORBConnectionForServer()
    {
        return null;
    }

    /**
     * Listeners are set up in the ORB chain group; this only logs an exception.
     */

    public void createListener(int port)
    {
    	// No listener is created here. Ports come only from the chain group, so this call logs an
    	// IOException and returns.
    	ORBRas.orbTrcLogger.exception(4104L, this, "createListener:701", 
            new IOException("You should set up the listener in the ORB chain group"));
    }

} // TransportService
