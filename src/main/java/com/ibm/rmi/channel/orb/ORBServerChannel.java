package com.ibm.rmi.channel.orb;

import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * The ORB channel at the top of an inbound chain. Each virtual connection gets its own
 * ORBServerCallLink, which hands the connection's messages to the ORB.
 */
public class ORBServerChannel implements Channel
{
  private final ChannelData config;
  private ORBChannelHelper orbHelper;

  public ORBServerChannel(ChannelData config)
  {
    this.config = config;
  }

  public ConnectionLink getConnectionLink(VirtualConnection vc)
  {
    // orbHelper is null until start runs, so links made earlier carry null.
    return new ORBServerCallLink(vc, orbHelper);
  }

  /**
   * The helper is built from the property bag, which holds the ORB by the time the chain starts.
   */
  public void start()
  {
    // A new helper is built on every start.
    orbHelper = new ORBChannelHelper(config.getPropertyBag());
  }

  public void stop(long millisec)
  {
  }
}
