package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;

/**
 * Shared connection logic for both directions: the server side wraps an already-accepted socket,
 * the client side opens its socket later in connect(). Subclasses supply the key, the socket
 * factory and the connection data.
 */
public abstract class TransportConnectionBase implements TransportConnection {

    /**
     * The maximum number of times to attempt to remove an unusable 
     * connection in order to open a new connection.
     * This is the number of additional attempts. The connection will be attempted
     * MAX_SOCKET_RETRIES + 1 times. Only SocketExceptions will cause a removal
     * retry.
     */
    private int MAX_SOCKET_RETRIES = 5;

    // Communication
    private Socket socket = null;

    private ConnectionKey key = null;
    private ORBConnection conn = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private ReaderPool readerPool = null;
    private ConnectionTable table = null;
    private Object readerHandle = null;
    private ORBForTransports orbForTransports = null;

    // Remote machine
    private String remoteHostName = null;
    private int remotePort = 0;
    private String remoteHost = null;

    // Local machine
    private String localHostName = null;
    private int localPort = -1;
    private String localHost = null;
    private InetAddress localInetAddress = null;

    private int connectTimeout = 0;

    // Constants
    private static final String DEFAULT_LOCAL_HOST = "127.0.0.1";
    private static final String DEFAULT_LOCAL_HOST_NAME = "localHost";

    /*******************************************************
     * Primarily intended for use by server-side in accepting connections. 
     *******************************************************/
    protected TransportConnectionBase(ConnectionTable table, 
                                      Socket socket, 
                                      ReaderPool readerPool, 
                                      ORBForTransports orbForTransports) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry( 4100L, this, "<init> (server-side):157", "socket="+socket );
        }

        try {

            this.table = table;
            this.socket = socket;
            this.readerPool = readerPool;
            this.orbForTransports = orbForTransports;

            //
            // Initialize the IO streams. 
            //

            getIOStreams();

            remoteHostName = socket.getInetAddress().getHostName();
            remotePort = socket.getPort();

            conn = orbForTransports.createORBConnectionForServer();
            conn.setStreams(inputStream, outputStream, this);

        } catch (Exception e) {

            ORBRas.orbTrcLogger.exception( 4104L, this, "<init> (server-side):184", e );
   
            try {
                socket.close();
            } 
            catch(Exception ee) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace( 8208L, this, "<init> (server-side):192", ee.toString() );
                }
            }
            // No half-built connection is returned to be registered.
            TRANSIENT transErr = new TRANSIENT( e.toString()+":socket="+socket, 1229127173, CompletionStatus.COMPLETED_NO);
            transErr.initCause(e);
            throw transErr;
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit( 4100L, this, "<init> (server-side):199" );
        }
    }


    /*******************************************************
     * Primarily intended for use by client-side in creating connections. 
     *******************************************************/
    protected TransportConnectionBase( ORBForTransports orbForTransports,
                                       ConnectionTable table, 
                                       ConnectionKey key,
                                       ORBConnection conn,
                                       ReaderPool readerPool,
                                       Profile profile) {
         
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry( 4100L, this, "<init> (client-side):237", "key="+key );
        }

        this.orbForTransports = orbForTransports;
        this.table = table;
        this.key = key;
        this.conn = conn;
        this.readerPool = readerPool;

        remoteHostName = profile.getHost();
        remotePort = profile.getPort();

        // The local address is resolved before connectTimeout is read; it may be null, in which
        // case connect() uses the unbound createSocket form.
        localInetAddress = getLocalInetAddress();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit( 4100L, this, "<init> (client-side):254", "localHost="+localInetAddress );
        }

        connectTimeout = orbForTransports.getConnectTimeout();
    }


    /**************************
     * Obtain local host, and remember so we don't have to look it up again.
     **************************/
    private InetAddress getLocalInetAddress() {

        InetAddress localInetAddress = null;
        // The resolved address is cached in the ORB's transport data, so only the first client
        // connection does the lookup. A null result is cached as well, so later calls repeat the
        // lookup and again fall back to the defaults.
        Object addrObject = orbForTransports.getTransportData();
       
        if (addrObject == null) {

            String userLocalHost = orbForTransports.getUserSpecifiedLocalHost();
           
            // Only a non-empty user setting is resolved; an unresolvable name is traced and
            // treated like no setting.
            if (userLocalHost != null && userLocalHost.length() > 0) {
            	try {
            		localInetAddress = InetAddress.getByName(userLocalHost);
            		localHost 		 = localInetAddress.getHostAddress();
                    localHostName	 = localInetAddress.getHostName();
            	} 
                catch (UnknownHostException uhe) {
                    if (ORBRas.isTrcLogging) {
            	        ORBRas.orbTrcLogger.exception( 8200L, this, "getLocalInetAddress:287", uhe );
                    }
            	}
            }

            // With no usable address, the loopback defaults fill the local host fields.
            if (localInetAddress == null) {
                localHost = DEFAULT_LOCAL_HOST;
                localHostName = DEFAULT_LOCAL_HOST_NAME;
            }
            else {
                localHost = localInetAddress.getHostAddress();
                localHostName = localInetAddress.getHostName();
            }
            orbForTransports.setTransportData(localInetAddress); //remember for next use
        }
        else {
            // On a cache hit localHost and localHostName are left null, so the getters fill them
            // from the socket once it exists.
            localInetAddress = (InetAddress)addrObject;
        }

        return localInetAddress;
    }


    /*******************************************************
     * Set up the IO streams. 
     *******************************************************/
    private void getIOStreams() {

        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream(); 
        } 
        catch( Exception e ) {
            ORBRas.orbTrcLogger.exception( 4104L, this, "getIOStreams:323", e );

            // The socket is included in the message to identify which connection failed; the cause
            // is kept for diagnosis.
            TRANSIENT transErr = new TRANSIENT( e.toString()+":socket="+socket, 
                                                1229127173, 
                                                CompletionStatus.COMPLETED_NO);
             transErr.initCause(e);
             throw transErr;
        }
    }


    /*******************************************************
     * Connect the socket to the partner
     *******************************************************/
    public final void connect() {

        int numTries = 0;
        boolean redo = true;

        do {
            try {
                // Cleared at the start of every pass so a successful attempt ends the loop; only
                // the catch block can set it again.
                redo = false;

                // Without a local address the subclass picks the local end; otherwise the socket
                // is bound to that address with port 0, so the system chooses the port.
                if (localInetAddress == null) {
                    socket = createSocket(remoteHostName, remotePort);
                }
                else {
                    socket = createSocket(new InetSocketAddress(remoteHostName, remotePort), 
                                          new InetSocketAddress(localInetAddress, 0));
                }

                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace( 4112L, this, "connect:358", "new socket "+socket );
                }

                // Failure to set socket options is traced and ignored; the connection is still
                // usable without them.
                try {
                    socket.setKeepAlive(true);
                    socket.setTcpNoDelay(true);
                } 
                catch(Exception e) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace( 8208L, this, "connect:369", e.toString() );
                    }
                }

                getIOStreams();

                conn.setStreams(inputStream, outputStream, this);

                // readerHandle is written and cleared under this object's lock, matching
                // removeConnection() and activateServer().
                synchronized (this){
                    readerHandle = readerPool.addConnection(conn);
                }

            } 
            catch (Exception e) {

                // Only plain SocketExceptions are worth a retry after cleaning up the table.
                redo = 
                    (   e instanceof SocketException    &&
                     ! (e instanceof java.net.BindException) &&
                     ! (e instanceof java.net.ConnectException) &&
                     ! (e instanceof java.net.NoRouteToHostException) );

                // Refused connections and timeouts are logged only when tracing is on; any other
                // failure is always logged.
                if (ORBRas.isTrcLogging ||
                    (!(e instanceof ConnectException) && !(e instanceof SocketTimeoutException))) {
                    ORBRas.orbTrcLogger.exception( 4104L, this, "connect:399", e );
                }

                // A retry happens only for a plain SocketException, while fewer than
                // MAX_SOCKET_RETRIES retries have been used and the table's cleanUp() reports
                // success. With the default 5 that is at most 6 attempts in all; otherwise the
                // connection is dropped from the table and aborted before the exception is
                // rethrown.
                if (redo && numTries != MAX_SOCKET_RETRIES 
                         && table.cleanUp()) {
                  numTries++;
                } else {
                  redo = false; // No more retries

                  // Remove connection from the cache table.
                  table.removeConnection(conn);
                  
                  conn.abortConnection();
  
                  // A CORBA SystemException, such as the TRANSIENT from getIOStreams(), is
                  // rethrown unchanged so its minor code is kept; anything else is wrapped in a
                  // TRANSIENT carrying host and port.
                  if (e instanceof SystemException) {
                      throw (SystemException)e;
                  }
  
                  int minorCode = 1229127170;
                  // A timeout gets its own minor code so callers can tell it apart from other
                  // connect failures.
                  if (e instanceof SocketTimeoutException) {
                      minorCode = 1229127174;
                  }
                  TRANSIENT transErr = new TRANSIENT( e.toString()+":host="+remoteHostName+",port="+remotePort, 
                                                      minorCode, 
                                                      CompletionStatus.COMPLETED_NO);
  
                  transErr.initCause(e);
                  throw transErr;
                } 

            }

        } while (redo);
    }


    /**
     * Gracefully remove the connection
     */
  
    public void removeConnection() {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry( 4100L, this, "removeConnection:450", "socket="+socket );
        }

        // Make sure the connection is remove from the cache table.
        table.removeConnection(conn);

        synchronized (this){
            readerPool.removeConnection(conn, readerHandle);
            readerHandle = null;
        }

        // The streams and socket are closed in one try, so a failure closing the input stream
        // skips the remaining closes; errors are only traced.
        try {
            inputStream.close();
            outputStream.close();
            socket.close();
        } 
        catch(Exception e) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace( 4104L, this, "removeConnection:472", e.toString() );
            }
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit( 4100L, this, "removeConnection:477" );
        }
    }


    /**
     * Complete initializing this instance after socket is connected.
     * This allows the socket to be created lazily.
     */
    protected void activateServer() {

        // The key is built from the peer's host name and port, which are known only after the
        // accept.
        key = createKey( remoteHostName, remotePort );
        table.addConnection( key, conn );
        table.checkConnectionTable();

        synchronized(this){
            // Add the connection to the reader pool.
            readerHandle = readerPool.addConnection(conn);
        }           
    }


    
    private String theParameterString = null;
    
    
    public String getConnectionParameterString(){

        // The string is built once and cached, so later changes to the port or host values are not
        // reflected. Only the simple class name is kept, e.g. "a.b.TcpConn" gives
        // "TcpConn[addr=...,port=...,local=...]".
        if ( theParameterString == null ){
            StringTokenizer tokenizer = new StringTokenizer( getClass().getName(), "." );
            String theCoreClassName = ""; 
            while ( tokenizer.hasMoreTokens() ){
                theCoreClassName = tokenizer.nextToken();
            }
            theParameterString = theCoreClassName + "[addr=" + getRemoteHost() + ",port=" + getRemotePort() + ",local=" + getLocalPort() + "]";
        }
        return theParameterString;
    }


    @Override
    public String toString() {
        return getClass().getName() + '@' + Integer.toHexString(hashCode()) + 
                    " socket=" + socket + " key=" + key;
    }


    // KEY .......................................
    public abstract ConnectionKey createKey(String remoteHostName, int remotePort);


    // SOCKET .........................................

    public Socket createSocket(InetSocketAddress remoteSocketAddr, 
                               InetSocketAddress localSocketAddr) throws Exception {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, this, "createSocket:579",
              "createSocket(InetAddress remote, InetAddress local) is not implemented by this transport. Using default values for local address.");
        }
        // This default ignores the requested local address and delegates to the two-argument
        // factory.
        return createSocket(remoteSocketAddr.getHostName(), remoteSocketAddr.getPort());
    }


    //NOTE: What if remote Host/Port needed to make the socket is not the same as
    //      the information the key contains?  Use profile fields instead?
    public abstract Socket createSocket(String remoteHostName, int remotePort) throws Exception;

    // CONNECTION ...................................

    /*
     * Connection timeout in milliseconds for this particular connection (int)
     * this value is used during the creation of new connections
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Because this generic TransportConnection is open enough that we can't define 
     * equals and hashCode, we have to provide access to a "unique" connection data
     * that can be used as a proxy for these functions. Examples of connection data
     * are socket object or plugin connection identifier.
     */
    public abstract Object getConnectionData();

    public ORBForTransports getORBForTransports() {
        return orbForTransports;
    }

    public Socket getSocket(){
        return socket;
    }


    //-----------------------------------------------------------------------------------
    //
    // These remote address properties can be overriden as necessay because they may not
    // be available until after the connection is established (e.g. Active).
    //
    //-----------------------------------------------------------------------------------


    public int getRemotePort() {
        return remotePort;
    }

    public String getRemoteHost() {
        if (remoteHost == null && socket != null) {
            remoteHost = socket.getInetAddress().getHostAddress();
        }
        return remoteHost;
    }

    public String getRemoteHostName(){  
        return remoteHostName;
    }


    //-----------------------------------------------------------------------------------
    //
    // These local address properties can be overriden as needed (e.g. passive sockets).
    //
    //-----------------------------------------------------------------------------------


    public int getLocalPort() {
        // -1 marks "not yet known"; the value is read from the socket on first use after it
        // exists.
        if (localPort < 0 && socket != null) {
            localPort = socket.getLocalPort();
        }
        return localPort;
    }

    public String getLocalHost() {
        // With no socket yet the default is returned without caching, so a later call can still
        // read the real address.
        if (localHost == null) {
            if (socket == null) {
                return DEFAULT_LOCAL_HOST;
            }
            localHost = socket.getLocalAddress().getHostAddress();
        }
        return localHost;
    }

    public String getLocalHostName() {
        if (localHostName == null) {
            if (socket == null) {
                return DEFAULT_LOCAL_HOST_NAME;
            }

            // This may trigger a reverse DNS lookup.
            try {
                localHostName = socket.getLocalAddress().getHostName();
            } 
            catch(Throwable t) { //paranoid
                localHostName = DEFAULT_LOCAL_HOST_NAME;
            }
            // Any failure or null result caches the default name, so the lookup is not retried.
            if (localHostName == null) {
                localHostName = DEFAULT_LOCAL_HOST_NAME;
            }
        }
        return localHostName;
    }


    //--------------------------------------------------------------------------------
    //
    // The purpose of these methods is to call any supplemental output management that
    // is needed when locking the output stream for a complete request or reply.
    // preWrite () indicates request or a reply; preReply () specifically, for reply.
    //
    //--------------------------------------------------------------------------------

    public void preWrite(boolean isRequest) {}

    public void preReply() {}

}
