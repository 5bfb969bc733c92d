/*
 * Inbound link that passes server-side GIOP messages to the ORB through the shared helper. The
 * constructor takes the ORB, its request timeout after getTimeout and the IIOP channel plugin from
 * the helper, so the helper's bag must hold the ORB by then. The GIOP context is set later through
 * setGIOPConnectionContext and must be in place before processMessage or the finish methods run.
 */
package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.channel.base.InboundApplicationLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

public class ORBServerCallLink extends InboundApplicationLink implements CallLink 
{
  private static final String CLASS = ORBServerCallLink.class.getName();
  private ORB orb;
  private GIOPConnectionContext connCtx = null;
  private IIOPChannelPlugin channelPlugin;
  private ORBChannelHelper channelHelper;
  private int requestTimeout;
  
  public void setGIOPConnectionContext(GIOPConnectionContext connCtx) {
    this.connCtx = connCtx;
  }
  
  public GIOPConnectionContext getGIOPConnectionContext() {
    return connCtx;
  }

  public ORBServerCallLink(VirtualConnection vc, ORBChannelHelper channelHelper)
  {
    super();
    init(vc);
    this.channelHelper = channelHelper;
    orb = channelHelper.getOrb();
    this.requestTimeout = channelHelper.getTimeout(orb.getRequestTimeout());
    channelPlugin = channelHelper.getIIOPChannelPlugin();
  }

  public void ready(VirtualConnection inVC) 
  {
  }

  public void close(VirtualConnection inVc, Exception e) 
  {
  }

  public void destroy(Exception e) 
  {
    //nothing to do
  }
  
  public void error(VirtualConnection vc, Exception e) 
  {
    Trc.warn(e, CLASS, "error:93");
  }
    
  public void processMessage(GIOPMessageContext msgCtx)
  {
    Trc.begin(CLASS, "processMessage:98");
    try {
      // Passes only the context; the helper gets the connection from it.
      channelHelper.processCall(connCtx, msgCtx, this, requestTimeout);
    } catch (Exception e) {
      error(vc, e);
    }
    // Released after processing whether or not an exception was caught.
    msgCtx.release();
    Trc.complete(CLASS, "processMessage:108");
  }
  
  public void cancelRequest() 
  {
    // Cancel, closeConnection and messageError all end the request the same way, by telling the
    // context that this link is finished on this virtual connection.
    connCtx.finishRequest(vc,this);
  }

  public void closeConnection() 
  {
    connCtx.finishRequest(vc,this);
  }

  public void messageError() 
  {
    connCtx.finishRequest(vc,this);
  }
  
}
