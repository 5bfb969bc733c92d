/*
 * Outbound link that joins a client-side ORB connection to the GIOP channel below it and also
 * serves as that connection's transport. postConnectProcessing must run before the accessors and
 * processMessage: it gets the GIOP context from the device link, the ORB connection from the
 * virtual connection's state map and the request timeout, then registers the context on the
 * connection. Replies arrive through processMessage or completeRead and pass through the shared
 * helper, while writeMessage sends outgoing messages down. Read errors purge the connection's
 * calls, but an exception while processing clears the link's references.
 */
package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPReadCompletedCallback;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.iiop.Connection;
import com.ibm.wsspi.channel.base.OutboundApplicationLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

public class ORBClientCallLink extends OutboundApplicationLink 
  implements CallLink, TransportConnection, GIOPReadCompletedCallback
{
  private static final String CLASS = ORBClientCallLink.class.getName();
  /**
   * Filled from the connection key on the first getConnectionData call and cleared by cleanUpLink.
   */
  private Object theConnectionData        = null;
  /**
   * Set from the context's toString on first use and never refreshed, even if
   * setGIOPConnectionContext later swaps the context.
   */
  private String theParameterString       = null;
  
  private Connection conn;

  private GIOPConnectionContext connCtx   = null;
  private ORBChannelHelper channelHelper;
  /**
   * Set in postConnectProcessing after getTimeout maps 0 to -1; it stays 0 until then.
   */
  private int requestTimeout;
  private boolean responseExpected = false;
  
  public ORBClientCallLink(VirtualConnection connection, ORBChannelHelper channelHelper)
  {
    super();
    init(connection);
    this.channelHelper = channelHelper;
  }

  /**
   * Inherit javadoc
   * 
   * @param inVC outbound VC which has connected.
   */
  protected void postConnectProcessing(VirtualConnection inVC) 
  { 
    Trc.begin1(inVC, CLASS, "postConnectProcessing:82");

    // The device link's channel accessor must be a GIOP connection context, or this cast throws
    // ClassCastException.
    connCtx = (GIOPConnectionContext)getDeviceLink().getChannelAccessor();
    // The ORB connection must already be in the state map under the ORBConnection key, or the
    // timeout lookup below throws NullPointerException.
    conn = (Connection)inVC.getStateMap().get(ORBChannelHelper.ORBConnection);
    this.requestTimeout = channelHelper.getTimeout(conn.getORB().getRequestTimeout());
    
    Trc.info("Connection=", conn,
                " local=", connCtx.getLocalHostName(), ":", connCtx.getLocalPort(),
                " remote=", connCtx.getRemoteHost(), ":", connCtx.getRemotePort(),
        CLASS, "postConnectProcessing:92");

    // Both the connection key and the connection get the context, and the connection also gets
    // this link, so conn and connCtx must be set first.
    conn.getConnectionKey().setGIOPConnectionContext(connCtx);
    conn.setContext(this, connCtx);
    
    Trc.complete(CLASS, "postConnectProcessing:97");
  }

  /** Inherit javadoc */
  public void close(VirtualConnection inVC, Exception e) 
  {
    ((GIOPConnection)connCtx).waitForPermissionToClose(e);
    // The GIOP connection is asked for permission first, so the device link is closed only after
    // that call returns.
    getDeviceLink().close(inVC, e);
  }

  /** Inherit Javadoc */
  public void destroy(Exception e) 
  {
    //nothing to do
  }

  /** Inherit javadoc */
  public void error(VirtualConnection inVC, IOException ioe) 
  {
    // Only the connection's pending calls are purged; the link keeps its references, unlike the
    // Exception overload.
    conn.purge_calls();
  }

  public void errorRead(VirtualConnection inVC, IOException ioe) {
    try {
      // Building the message reads the context and may throw; any exception is logged instead, so
      // error still runs.
      Trc.info("Error:local=" + connCtx.getLocalAddress() + ":" + connCtx.getLocalPort() +
          " remote=" + connCtx.getRemoteAddress() + ":" + connCtx.getRemotePort(), ioe, CLASS, "errorRead:137");
    } catch (Exception e) {
      Trc.info(e.toString(), CLASS, "errorRead:142");
    }
    // The IOException argument selects the overload that purges calls, not the one that clears the
    // link.
    error(inVC,ioe);
  }

  /** A message handed over as a read completion is processed like a routed one. */
  public void completeRead(VirtualConnection inVC, GIOPMessageContext msgCtx) {
    processMessage(msgCtx);
  }

  /** Inherit javadoc */
  public void removeConnection() 
  {
    // Closes the inherited virtual connection with a new exception as the cause.
    close(vc, new Exception("remove connection"));
  }

  // Transport Connection interface methods...
  
  public String getConnectionParameterString() 
  {
    if (theParameterString == null) 
      theParameterString = connCtx.toString();
    return theParameterString;
  }

  public Object getConnectionData() 
  {
    if (theConnectionData == null) 
      theConnectionData = conn.getConnectionKey().getConnectionData();
    return theConnectionData;
  }

  public void connect() {
    // nothing to do...
  }

  public String getLocalHostName() {
    return connCtx.getLocalHostName();
  }

  public String getLocalHost() {
    return connCtx.getLocalHost();
  }

  public int getLocalPort() {
    return connCtx.getLocalPort();
  }

  public String getRemoteHost() {
    return connCtx.getRemoteHost();
  }

  public String getRemoteHostName() {
    return connCtx.getRemoteHostName();
  }
  
  public int getRemotePort() {
    return connCtx.getRemotePort();
  }

  public void preWrite(boolean ignore) {
    // ignore
  }

  public void preReply() {
    // ignore.
  }
  
  public void setGIOPConnectionContext(GIOPConnectionContext connCtx) {
    this.connCtx = connCtx;
  }
  
  public GIOPConnectionContext getGIOPConnectionContext() {
    return connCtx;
  }

  public void error(VirtualConnection vc, Exception e) 
  {
    Trc.warn(e, CLASS, "error:272");
    // Clears the helper, the context and the cached connection data; conn and requestTimeout are
    // kept.
    cleanUpLink();
  }
    
  public void processMessage(GIOPMessageContext msgCtx)
  {
    Trc.begin(CLASS, "processMessage:278");
    try {
      // Passes the stored connection, so the helper does not derive it from the context as it does
      // for the server link.
      channelHelper.processCall(conn, connCtx, msgCtx, this, requestTimeout);
    } catch (Exception e) {
      error(vc, e);
    }
    // Released whether or not processing threw, because the exception is caught above.
    msgCtx.release();
    Trc.complete(CLASS, "processMessage:292");
  }
  
  public void cancelRequest() 
  {
    // nothing to do
  }

  public void closeConnection() 
  {
  }

  public void messageError() 
  {
  }
  
  void writeMessage(GIOPMessageContext msgCtx, int timeout) throws IOException 
  {
    try 
    {
    	// The message context is released exactly once, either after a successful write or before
    	// an IOException is rethrown.
    	connCtx.writeMessage(this, msgCtx, timeout);
    }
    catch (IOException e) 
    {
    	msgCtx.release();
      throw e;
    }
    msgCtx.release();
  }
  
  private void cleanUpLink() 
  {
    channelHelper = null;
    connCtx = null;
    theConnectionData        = null;
  }
}
