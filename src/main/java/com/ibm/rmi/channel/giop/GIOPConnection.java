/*
 * Per-socket GIOP connection context shared by the client and server sides. It wraps a TCP
 * connection context and builds a MessageReader and a MessageWriter over its read and write
 * interfaces, then exposes them as its own. Outgoing messages pass through the GIOP plugin's
 * processOutgoingContext before reaching the MessageWriter, and failures surface as IOException.
 * On the server side the ORB Connection is created lazily on the first getConnection call; on the
 * client side the constructor supplies it. Fragment queues are kept per request id in the
 * inherited request data store, and UNKNOWN system-exception replies can be built and sent for a
 * failed incoming message.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.channel.orb.ORBServerCallLink;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.IIOPInputStream;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.SSLConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPReadCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPReadRequestContext;
import com.ibm.wsspi.tcp.channel.TCPWriteRequestContext;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.net.InetAddress;
import java.util.StringTokenizer;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.UNKNOWN;

public class GIOPConnection extends RequestDataStore implements GIOPConnectionContext, TransportConnection
{
    private final static String CLASS = GIOPConnection.class.getName();
    /**
     * Flags passed as the last argument of the main constructor to choose the server or client
     * role.
     */
    private final static boolean SERVER = true;
    private final static boolean CLIENT = false;

    /**
     * Set once in the constructor; it also chooses the MessageReader's mode and is asserted where
     * server-only state is created.
     */
    private final boolean isServer;  
    private VirtualConnection virtualConnection;
    private String theParameterString;
    private TCPConnectionContext devConnectionContext;
    private MessageReader  readRequestContext;
    private MessageWriter writeRequestContext;
    private GIOPChannelConfig giopConfig;
    private Connection conn;
    /**
     * Set through setFirstMessage and only handed back by getFirstMessage; nothing here reads it
     * otherwise.
     */
    private GIOPMessageContext firstMessage;
    private ConnectionLink connLink;
    private HeaderWalker walker = null;
    /**
     * Each connection has its own generator, so request ids are unique only within this
     * connection.
     */
    private RequestIdGenerator requestIds = new RequestIdGenerator();
    private Object connData;

    private GIOPChannelPlugin giopPlugin;

    /** The request id of the last message read with fragments to follow (GIOP 1.1 fragments continue it). */
    int fragmentedRequestId;

    /**
     * Each call takes the next value from the generator, so a new connection hands out 5, then 6,
     * then 7 and so on.
     */
    public int nextRequestId() {
        int rid = 0 ;

        if (rid == 0)
            rid = requestIds.getNext();
        return rid ;
    }

    /**
     * Client constructor: it delegates with no thread pool name and the CLIENT flag, then stores
     * conn, so getConnection returns this Connection instead of creating one.
     */
    public GIOPConnection(VirtualConnection vc, ConnectionLink link, GIOPChannelConfig config, Connection conn,GIOPChannelPlugin plugin, TCPConnectionContext dctx) {
        this( vc, link, config, plugin, dctx, null, CLIENT );
        this.conn = conn;
    }

    /**
     * Server constructor: conn stays null here, and getConnection creates it on first use.
     */
    public GIOPConnection(VirtualConnection vc, ConnectionLink link, GIOPChannelConfig config, GIOPChannelPlugin plugin,TCPConnectionContext dctx, String threadPoolName) {
        this( vc, link, config, plugin, dctx, threadPoolName, SERVER );
    }

    public GIOPConnection(VirtualConnection vc, ConnectionLink link, GIOPChannelConfig config, GIOPChannelPlugin plugin,TCPConnectionContext dctx, String threadPoolName, boolean isServer) {
        virtualConnection = vc;

        connLink = link;
        devConnectionContext = dctx;
        this.giopPlugin = plugin;
        this.giopConfig = config;

        TCPReadRequestContext rctx = dctx.getReadInterface();

        // The reader and writer both get this object, so they share its state and request data
        // store. The reader gets the isServer argument directly, so it does not depend on the
        // field assigned below.
        readRequestContext = new MessageReader(vc, rctx, this, config, plugin, threadPoolName, isServer );
        writeRequestContext = new MessageWriter(vc, dctx.getWriteInterface(), this, config, plugin);

        this.isServer = isServer;
    }

    /**
     * Synchronized so that concurrent first callers on a server connection share one Connection.
     * When assertions are enabled, reaching the creation path on a client connection fails the
     * assert.
     */
    public synchronized Connection getConnection(){
        if (conn == null) { 
            ORB orb = (ORB) giopConfig.getOrb();
            ServerGIOP sg = orb.getServerGIOP();
            assert isServer;

            conn = new Connection( orb, sg, isServer );
            // Links the new Connection back to this context so the ORB side can reach the channel.
            conn.setChannelContext( this );
        }
        return conn;
    }

    protected ConnectionLink getConnectionLink(){
        return connLink;
    }

    /**
     * Reads must go through the MessageReader returned by getReadInterface; this direct entry
     * point always throws.
     */
    public VirtualConnection read(long timeout, TCPReadCompletedCallback readCallback, 
                                  boolean forceQueue, int timeoutAction) 
    {
        throw new UnsupportedOperationException("Async read should not be called directly");
    }

    public TCPReadRequestContext getReadInterface() 
    {
        return readRequestContext;
    }
 
    public TCPWriteRequestContext getWriteInterface() 
    {
        return writeRequestContext;
    }
    
    public InetAddress getRemoteAddress()
    {
        return devConnectionContext.getRemoteAddress();
    }
  
    public int getRemotePort()
    {
        return devConnectionContext.getRemotePort();
    }
   
    public InetAddress getLocalAddress()
    {
        return devConnectionContext.getLocalAddress();
    }
  
    public int getLocalPort()
    {
        return devConnectionContext.getLocalPort();
    }

    public SSLConnectionContext getSSLContext()
    {
        return devConnectionContext.getSSLContext();
    }

    /**
     * Built on first call and cached, so later address changes are not reflected. The name part is
     * the last dot-separated token of the runtime class name, for example
     * "GIOPConnection[addr=<remote IP>,port=<remote port>,local=<local port>]".
     */
    public String getConnectionParameterString() {
        if (theParameterString == null) {
            // Default to be the class name, appended with connection specifics
            StringTokenizer parsedClassName = new StringTokenizer(this.getClass().getName(), ".");

            String theClassName="";


            while (parsedClassName.hasMoreTokens()){
                theClassName = parsedClassName.nextToken();
            }

            theParameterString = theClassName + "[addr=" + getRemoteHost() +
                ",port=" + getRemotePort()  + ",local=" + getLocalPort() + "]";
        }

        return theParameterString;
    }
          
    public String getLocalHostName(){
        return devConnectionContext.getLocalAddress().getHostName();
    }
  
    public String getLocalHost(){
        return devConnectionContext.getLocalAddress().getHostAddress();
    }
  
    public String getRemoteHost(){
        return devConnectionContext.getRemoteAddress().getHostAddress();
    }

    public String getRemoteHostName()
    {
        return devConnectionContext.getRemoteAddress().getHostName();
    }

    public void preWrite(boolean isRequest) {
    }

    public void preReply() {
        throw new UnsupportedOperationException("write should not be called directly");
    }
    
    protected void setFirstMessage(GIOPMessageContext firstMsg) {
        firstMessage = firstMsg;
    }
    
    public GIOPMessageContext getFirstMessage() {
        return firstMessage;
    }

    /**
     * Traces the context before and after the plugin call and returns the context the plugin
     * returns.
     */
    private GIOPMessageContext processOutgoingContext(CallLink link, GIOPMessageContext msgContext ) throws Exception
    {
        if( ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L,this,"processOutgoingContext:361"," msgContext before service: "+msgContext);

        msgContext = giopPlugin.processOutgoingContext(link,this,msgContext);

        if( ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L,this,"processOutgoingContext:371"," msgContext after service: "+msgContext);

        return msgContext;
    }



    /**
     * Every writeMessage overload first runs plugin processing, wrapping any exception in an
     * IOException that keeps only its toString, so the cause and stack trace are lost. It then
     * hands the context to the MessageWriter. Overloads without a CallLink pass null as the link.
     */
    public void writeMessage(CallLink link, GIOPMessageContext msgContext, int timeoutAction) throws IOException {
        try { processOutgoingContext(link,msgContext); } catch( Exception ex ) { throw new IOException( ex.toString()); }
        writeRequestContext.writeMessage(msgContext, timeoutAction);
    }

    public void writeMessage(GIOPMessageContext msgContext, int timeoutAction) throws IOException {
        try { processOutgoingContext(null,msgContext); } catch( Exception ex ) { throw new IOException( ex.toString()); }
        writeRequestContext.writeMessage(msgContext, timeoutAction);
    }

    /**
     * The asynchronous forms return whatever the MessageWriter returns for the write.
     */
    public VirtualConnection writeMessage(CallLink link, GIOPMessageContext msgContext, GIOPWriteCompletedCallback callback, boolean forceQueue, int timeoutAction) throws IOException {
        try { processOutgoingContext(link,msgContext); } catch( Exception ex ) { throw new IOException( ex.toString()); }
        return writeRequestContext.writeMessage(msgContext, callback, forceQueue, timeoutAction);
    }

    public VirtualConnection writeMessage(GIOPMessageContext msgContext, GIOPWriteCompletedCallback callback, boolean forceQueue, int timeoutAction) throws IOException {
        try { processOutgoingContext(null,msgContext); } catch( Exception ex ) { throw new IOException( ex.toString()); }
        return writeRequestContext.writeMessage(msgContext, callback, forceQueue, timeoutAction);
    }

    /**
     * Cached after the first lookup that finds contexts; while it stays null, each call repeats
     * the lookup.
     */
    private ServiceContext[] connectServiceContexts = null;

    public ServiceContext[] getConnectionServiceContext() { 
        if (connectServiceContexts == null) {
            // Assume that we need the ServiceContext when we have a connection.
            conn = getConnection();
            // The reply list is preferred. The connection's own service contexts are used only
            // when no reply list exists yet; if both are null the method returns null.
            connectServiceContexts = conn.getServiceContextReplyList();
    
            // No reply list yet, so ask the connection for its service contexts directly.
            if (connectServiceContexts == null) {
                connectServiceContexts = conn.getConnectionServiceContexts();
            }

        }

        return connectServiceContexts;
    }

    /**
     * Closing goes through the connection link, with a fixed IOException as the reason.
     */
    public void removeConnection(){
        connLink.close(virtualConnection, new IOException("Closing connection in GIOPChannel"));
    }

    /**
     * The first request for permission does not wait; only if it is refused is one more request
     * made with a 5000 ms wait. The method returns in either case, and the second result is only
     * logged.
     */
    public void waitForPermissionToClose(Exception allowedDataLost)
    {
        Trc.info("local=",getLocalHostName(),":"+getLocalPort()," remote=",getRemoteHost(),":"+getRemotePort(), CLASS, "requestPermissionToClose:475");    

        // first ask for permission to close without waiting
        boolean granted = virtualConnection.requestPermissionToClose( 0 );
        if( !granted )
        {
            // Wait 5 secs
            boolean grantedLater = virtualConnection.requestPermissionToClose( 5000 );
            
            Trc.info("retry after 5 sec ", grantedLater, CLASS, "requestPermissionToClose:481");    
        }
    }


    /**
     * Server-only; the data comes once from the ORB's IIOPChannelPlugin and is then cached. The
     * check-then-set is not synchronized.
     */
    public Object getConnectionData() {
        assert isServer;
        if (connData == null)
        {
            connData = ((IIOPChannelPlugin)giopConfig.getOrb().getPlugin( IIOPChannelPlugin.class.getName() )).getServerConnectionData(this);
        }
        return connData ;
    }
      
    public void connect(){
        throw new UnsupportedOperationException("connect should not be called directly");
    }

    public String toString()
    {
        return getConnectionParameterString();
    }

    /**
     * Re-parses the failed message's body bytes through the Connection into a server request, then
     * builds a reply carrying an UNKNOWN system exception with a fixed minor code and
     * COMPLETED_NO. The original exception only appears in the trace.
     */
    private IIOPOutputStream prepareExceptionResponse( Exception ex, GIOPMessageContext msgContext ) 
        throws IOException
    {
        Connection conn = getConnection();
        Message msg = (Message)msgContext.getMessage();
        GIOPMessageContextBase ctxBase = (GIOPMessageContextBase)msgContext;
        IIOPInputStream in ;
        try
        {
            in = conn.getStreamObject( WsByteBufferUtils.asByteArray(ctxBase.getMessageBody()), 0, msg );
        }
        catch( Exception ex2 ) { throw new IOException( ex2.toString()); }
        IIOPOutputStream out = (IIOPOutputStream)((ServerRequestImpl)in).createSystemExceptionResponse(new UNKNOWN("proxy exception",0x4f4d0001,CompletionStatus.COMPLETED_NO));

        Trc.info("prepare "+ex+" for msg "+msg+" in "+out, CLASS, "prepareExceptionResponse:542");    

        return out;
    }


    /**
     * The response is attached to the message context before writing. If the asynchronous write
     * returns a VirtualConnection, it is released at once; on a null return it stays attached to
     * the context.
     */
    public VirtualConnection sendExceptionResponse( Exception ex, GIOPMessageContext msgContext, 
                                                    GIOPWriteCompletedCallback callback, boolean forceQueue, int timeoutAction) 
        throws IOException
    {
        IIOPOutputStream out = prepareExceptionResponse( ex, msgContext );

        GIOPMessageContextBase ctxBase = (GIOPMessageContextBase)msgContext;
        ctxBase.setExceptionResponse( out );
        try
        {
            VirtualConnection vc = out.writeAsyncExceptionResponse( this, callback, forceQueue, timeoutAction );
            if (vc != null) {
                ctxBase.releaseExceptionResponse();
            }

            return vc;
        }
        catch( Exception ex2 ) { throw new IOException( ex2.toString()); }
    }

    /**
     * Synchronous form; the output buffer is released in finally, so it is freed on both success
     * and failure.
     */
    public void sendExceptionResponse( Exception ex, GIOPMessageContext msgContext, int timeoutAction ) 
        throws IOException
    {
        IIOPOutputStream out = prepareExceptionResponse( ex, msgContext );
        try
        {
            // Writes synchronously; the buffer is released also when the write throws.
            out.writeTo( null, this );
        }
        catch( Exception ex2 ) { throw new IOException( ex2.toString()); }
        finally { out.releaseBuffer(); }
    }

    public VirtualConnection getVirtualConnection()
    {
        return virtualConnection;
    }

    /**
     * getNext is synchronized, so concurrent callers never get the same id. Java int arithmetic
     * wraps from Integer.MAX_VALUE to Integer.MIN_VALUE after enough calls.
     */
    private static class RequestIdGenerator {
        private int requestId = 5;

        synchronized int getNext() {
            return requestId++ ;
        }
    }

    /**
     * Expects a FragmentQueue stored under requestId. Once the queue reports finished, its entry
     * is cleared, so a later call for the same id finds no queue.
     */
    public WsByteBuffer[] getNextFragment(int requestId) {
        FragmentQueue currQueue = 
            (FragmentQueue) retrieveRequestData(requestId);

        WsByteBuffer[] nextFragment = currQueue.getNextFragment();

        if (currQueue.finished()) {
            clearRequestData(requestId);
        }

        return nextFragment;
    }
    public void close(VirtualConnection inVC, CallLink link, Exception e){}  
    public void finishRequest(VirtualConnection inVC, ORBServerCallLink link){}    

    /**
     * Lazily created on first use; the null check is not synchronized.
     */
    HeaderWalker getHeaderWalker() {
        if (walker == null) {
            walker = new HeaderWalker();
        }
        return walker;
    }

    private static final long serialVersionUID = 0;

    /**
     * Replacing the object with a thrown NotSerializableException makes any attempt to serialize a
     * connection fail.
     */
    public Object writeReplace() throws ObjectStreamException {
	throw new NotSerializableException(getClass().getName());
    }

	protected boolean isServer() {
		return isServer;
	}
}
