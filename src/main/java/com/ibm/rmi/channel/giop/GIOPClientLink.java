/*
 * Outbound link that, once the TCP connect completes, wraps the TCP connection context in a
 * GIOPConnection and starts reading the first GIOP message from it. The constructor takes the ORB
 * Connection that the caller stored in the virtual connection's state map. postConnectProcessing
 * then gets the GIOP plugin, builds the client-side GIOPConnection and starts an asynchronous read
 * whose results go to the application callback. getChannelAccessor returns that GIOPConnection, so
 * it is null until postConnectProcessing has run.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPReadCompletedCallback;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.Connection;
import com.ibm.wsspi.channel.base.OutboundProtocolLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;

public class GIOPClientLink extends OutboundProtocolLink
{
    static final String CLASS = GIOPClientLink.class.getName();

    private TCPConnectionContext tcpConnectionContext = null;
    private GIOPConnection giopConn;
    private GIOPChannelConfig giopConfig;
    private GIOPChannelPlugin giopPlugin;
    private Connection conn; 

    public GIOPClientLink(VirtualConnection vc, GIOPChannelConfig config) 
    {
        init(vc);
        giopConfig = config;      
        // The Connection is read from the state map here, so it must be stored under
        // GIOPChannelConfig.CONNECTION before the link is built; it is passed on unchanged to the
        // client GIOPConnection constructor.
        conn = (Connection) vc.getStateMap().get(GIOPChannelConfig.CONNECTION);
    }

    protected void postConnectProcessing(VirtualConnection inVC) 
    {
        // The device link's accessor must be a TCPConnectionContext; it feeds the trace below and
        // supplies the read and write interfaces that GIOPConnection wraps.
        tcpConnectionContext = (TCPConnectionContext) getDeviceLink().getChannelAccessor();        

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L,this,"postConnectProcessing:75"," local "
                                                   + tcpConnectionContext.getLocalAddress().getHostName() + ":" + tcpConnectionContext.getLocalPort()
                                                   + " remote "
                                                   + tcpConnectionContext.getRemoteAddress().getHostName() + ":" + tcpConnectionContext.getRemotePort());

        // If getGIOPPlugin throws, the exception is only logged and giopPlugin keeps its previous
        // value (null on a first connect), and the GIOPConnection is still built with it.
        try
        {
            giopPlugin = giopConfig.getGIOPPlugin();
        }
        catch (Exception e)
        {
            ORBRas.orbTrcLogger.exception(4104L,this,"postConnectProcessing:90",e);
        }

        giopConn = new GIOPConnection(inVC, this, giopConfig, conn, giopPlugin, tcpConnectionContext);   

        // The cast works because GIOPConnection.getReadInterface returns the MessageReader it
        // built in its constructor.
        MessageReader reader = (MessageReader) giopConn.getReadInterface();
        // Read the 12 byte message header, since this has the msg length and byte order; read
        // errors go to the ORB link above, which purges the calls waiting on the connection.
        reader.readMessage((GIOPReadCompletedCallback) getApplicationCallback());
    }

    public void close(VirtualConnection vc, Exception ex) 
    {
        // Ignores the exception argument and always closes the device link with a fixed "Failed
        // Discrimination" exception.
        getDeviceLink().close(vc, 
                              new Exception("Failed Discrimination"));
    }

    /**
     * Destruction is passed up to the application callback, not down to the device link as close
     * does.
     */
    public void destroy(Exception ex)
    {
        getApplicationCallback().destroy(ex);
    }
    
    /**
     * Null until postConnectProcessing has created the GIOPConnection.
     */
    public Object getChannelAccessor() 
    { 
        return giopConn; 
    }
}
