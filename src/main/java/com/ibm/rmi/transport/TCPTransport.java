/*
 * Supplies the ORB's TCP transport: init builds the connection table and reads the accept timeout,
 * getConnection hands out outbound connections keyed by host and port, and startListening opens
 * server sockets served by daemon listener threads. Outbound connections are reused from connTable
 * when it returns one; otherwise a new one is created, registered, then connected. Each listener
 * thread is kept in listeners so shutdown can flag it before the table closes its connections.
 * init must run first, since initTransports, getConnection and startListening all use orb and
 * connTable; initTransports then stores the bound port in the profile that getIIOPProfile returns.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.Delegate;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.TransportBase;
import com.ibm.CORBA.transport.TransportConnection;

import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

public class TCPTransport extends TransportBase
{
    private ORB  orb;
    private ConnectionTable connTable;
    private ORBForTransports tOrb;

    
    private Profile serverProfile = null;
    
    /**
     * Accept timeout passed to each listener thread; ends up 0 when the property cannot be parsed
     * and 5000 when it is out of range.
     */
    private int acceptTimeout = 0;

    // Set of ListenerThreads.
    private Set listeners;
    
    /**
     * Initializes this transport for the given ORB: creates the
     * connection table and reads the accept timeout.
     */
    public void init(ORB orb)
    {
        this.orb = orb;
        connTable = ORB.createConnectionTable (orb, this);
        tOrb = orb.getORBForTransports();
        listeners =  new HashSet(1);
	try {
	    String s = orb.getProperty("com.ibm.CORBA.AcceptTimeout");
	    // Integer.parseInt throws for null or non-numeric text, so either case lands in the catch
	    // below and leaves the timeout at 0.
	    acceptTimeout = Integer.parseInt(s);
	    // Out-of-range values are clamped, not rejected: "-1" and "7000" both become 5000, while
	    // "0" and "5000" are kept.
	    if( (acceptTimeout < 0) || (acceptTimeout > 5000) )
		acceptTimeout = 5000;
	} catch (Exception e) {
	    if( ORBRas.isTrcLogging )
		ORBRas.orbTrcLogger.trace(8208L, this,
					  "init:103", e.toString());
	    acceptTimeout = 0;
	}
    }
    
    public ORBConnection getConnection(Profile profile, String operation, Delegate del)
    {
	// This section of code is executed for all outbound requests or
	// locate messages sent from this ORB.

	// The host and port are taken from the profile.

	String host = profile.getHost();
	int port = profile.getPort();

        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "getConnection:121",
                                      "host="+host
                                      +", port="+port
                                      +", operation="+operation);

        // The key holds only host and port, so every operation to the same endpoint competes for
        // the same cached connections.
        ConnectionKeyImpl key =
            new ConnectionKeyImpl(host, port);

        ORBConnection conn;

        // Holding the table's monitor across the lookup and addConnection stops two callers of
        // this method from both seeing null and each adding a new connection for the same key.
        synchronized(connTable) {
	    conn = connTable.getConnection (key);
	    
	    if (conn!=null) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L, this,
                                              "getConnection:134",
                                              conn);                
                return conn;
	    }

            conn = tOrb.createORBConnection();

            // The connection is entered in the table before it is connected, so it is already
            // visible to later lookups while connect runs.
            connTable.addConnection (key, conn);
	    
        }
	
	TCPTransportConnection con = new TCPTransportConnection(tOrb, connTable, key, conn,
								orb.getReaderPool(), profile);
	// Connecting happens outside the synchronized block, so a slow socket setup does not hold up
	// lookups for other keys.
	con.connect();
		
	// Lets the table prune itself after growing; ConnectionTableImpl cleans up only above its
	// high-water mark.
	connTable.checkConnectionTable();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this,
                                     "getConnection:162",
                                     conn);

	return conn;
    }

    public void createListener(int port) {
	startListening(port);
    }

    
    /**
     * Returns the port actually bound, which differs from the argument when port 0 asks the system
     * to choose one.
     */
    public int startListening(int port)
    {
        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "startListening:182",
                                      "port="+port
                                      );
	
        ServerSocket serverSocket = null;
        // allow for unspecified port
	try {
	    int socketQueueDepth = orb.getSocketQueueDepth();
	    // A non-positive queue depth leaves the backlog to the ServerSocket default.
	    if( socketQueueDepth > 0 )
		serverSocket = new ServerSocket(port, socketQueueDepth);
	    else
		serverSocket = new ServerSocket(port);

            if( ORBRas.isTrcLogging )
                ORBRas.orbTrcLogger.trace(4112L, this,
                                          "startListening:196",
                                          "new socket="+serverSocket
                                          );
            
	    final ConnectionTable table = connTable;
	    final ServerSocket sSocket = serverSocket;
	    final int acptTimeout = acceptTimeout;
	    // Produces names such as "P=<load time>:O=<instance>:port=<local port>", identifying the
	    // listener by ORB instance and bound port.
	    final String threadName = new StringBuilder()
                .append("P=")
                .append(ORB.orbLoadTime)
                .append(":")
                .append("O=")
                .append(orb.thisInstanceNumber)
                .append(":")
                .append("port=")
                .append(serverSocket.getLocalPort())
                .toString();

            // The listener thread is created inside doPrivileged, so creation is checked against
            // this code's own permissions rather than the caller's.
            Thread listener =
		(Thread)
		AccessController.doPrivileged
		(
                 new PrivilegedAction ()
		 {
                     public Object run ()
                     {
                         Thread t =
			     createListenerThread (table, sSocket,
						   acptTimeout, threadName);
                         // Don't keep the VM from terminating
                         t.setDaemon(true);
                         return t;
                     }
		 }
		 );
	    
	    listener.start();
	    
	    synchronized(listeners) {
		listeners.add(listener);
	    }
            
            if( ORBRas.isTrcLogging )
                ORBRas.orbTrcLogger.trace(4112L, this,
                                          "startListening:220",
                                          "new listener="+listener
                                          );
            
	} catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this,
                                          "startListening:226", e);
	    // Any failure, from binding the socket to starting the thread, surfaces as INTERNAL with
	    // the original exception kept as its cause.
	    INTERNAL inte = new INTERNAL(e.toString(),
                    1229124996, CompletionStatus.COMPLETED_NO);
            inte.initCause(e);
            throw inte;
        }

        return serverSocket.getLocalPort();
    }
    

    
    public void initTransports() {
        // Open the orb server socket
        int port = orb.getListenerPort();
        if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.trace(4112L, this,
				      "initTransports:248", "listenerPort = " + port);
	}
        // The requested port is replaced by the bound one, so IORs built from serverProfile carry
        // a port clients can reach.
        port = startListening(port);
        // set up profile for sending IORs out
        serverProfile = ORB.createProfile(orb, orb.getORBServerHost(), port);
    }
	   
    
    /**
     * Get the profile of the default end point to use for building IORs for
     * this orb instance.
     */
    public Profile getIIOPProfile() {
        return serverProfile;
    }

    public TransportConnection createTransportConnection(Socket socket, Thread listener) {
	return new TCPTransportConnection(connTable, socket, orb.getReaderPool(), tOrb);
    }

    public void shutdown() {
	
	// Stops each listener (closing its server socket); entries are cast to ListenerThread. Then
	// the cached connections are closed.
	synchronized(listeners) {
	    for (Iterator iter = listeners.iterator(); iter.hasNext();) {
		((ListenerThread)iter.next()).setShutdownPending(true);
	    }
	}
	// In ConnectionTableImpl this call loops until every connection is idle and cleaned up, so it
	// can block while requests are still busy.
	connTable.shutdown();
    }

    
}
