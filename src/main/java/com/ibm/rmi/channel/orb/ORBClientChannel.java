/*
 * Outbound channel that creates an ORBClientCallLink for each virtual connection, all sharing one
 * ORBChannelHelper built from the configuration's property bag. The helper exists only after start
 * or update has run, and before that getConnectionLink hands out a null helper. Connections use a
 * TCP connect request context, and the channel offers the GIOP connection context as its device
 * interface.
 */
package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.base.OutboundApplicationChannel;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPConnectRequestContext;

import java.util.Map;

public class ORBClientChannel extends OutboundApplicationChannel
{
  private ORBChannelHelper orbHelper;

  public ORBClientChannel(ChannelData inChannelData)
  {
    super(inChannelData);
  }

  public Class getDeviceAddress() {
    return TCPConnectRequestContext.class;
  }

  public ConnectionLink getConnectionLink(VirtualConnection vc) {
    return new ORBClientCallLink(vc, orbHelper);
  }

  /**
   * @see ChannelLifecycle#start()
   */
  public void start() {
    this.orbHelper = new ORBChannelHelper(getConfig().getPropertyBag());
  }

  /** 
   * @see ChannelLifecycle#stop(long)
   */
  public void stop(long millisec) {
  }

  /** 
   * @see ChannelLifecycle#init()
   */
  public void init() {
  }

  public void destroy() {
    //nothing to do
  }
  
  public Class getDeviceInterface() 
  {
    return GIOPConnectionContext.class;
  }

  public void update(ChannelData inChannelData) 
  {
    //new configuration
    final Map propertyBag = config.getPropertyBag();
    // Links created earlier keep the old helper; only links created after this call use the new
    // settings.
    this.orbHelper = new ORBChannelHelper(propertyBag);
  }
}
