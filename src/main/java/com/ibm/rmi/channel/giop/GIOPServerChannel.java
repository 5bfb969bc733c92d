/*
 * Inbound GIOP channel that acts as its own discriminator: it accepts a connection when its first
 * bytes parse as a GIOP message header, and it creates a GIOPServerLink for each accepted
 * connection. start and update rebuild the shared GIOPChannelConfig from the channel's property
 * bag and carry the ORB across in its "ORB" entry. getConnectionLink therefore uses whichever
 * config the last start or update built. The application side sees a GIOPConnectionContext and the
 * device side a TCPConnectionContext.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.iiop.Message;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.Discriminator;
import com.ibm.wsspi.channel.base.InboundProtocolChannel;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.exception.ChannelException;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;

import java.util.Map;

import org.omg.CORBA.ORB;

public class GIOPServerChannel extends InboundProtocolChannel implements Discriminator 
{
  /**
   * Read from the property bag on start while null; once known, it is written back into every
   * later bag so each rebuilt config keeps it.
   */
  private ORB orb = null; 
  private Class appInterface = GIOPConnectionContext.class;
  // Ideologically, the device interface is a socket connection context.  This implies
  // that rather than passing TCP's read/write request context to getDeviceLink(),
  // we should create a GIOP layer wrapper and pass that instead.  Assuming
  // that we need the discrimination data of a socket connection, we can probably
  // avoid this layer and pass in TCPConnectionContext as the device interface.
  private Class devInterface = TCPConnectionContext.class;

  private Class discrimDataType = WsByteBuffer.class;
  private Class discrimType = GIOPMessageContext.class;

  /**
   * Null until start or update runs, so links created before then get a null config.
   */
  private GIOPChannelConfig giopConfig;


  //**************************************************************************************
  // Constructor
  //**************************************************************************************
  public GIOPServerChannel(ChannelData cd) {
    super(cd);
  }

  //**************************************************************************************
  // discriminate
  //**************************************************************************************
  public int discriminate(VirtualConnection device, Object discrimData) 
  {
        final int YES = 1;
        final int MAYBE = -1;
        final int FAIL = 0;

        // The discrimination data is expected to be an array of byte buffers whose positions count
        // the bytes read so far.
        WsByteBuffer[] bufs = (WsByteBuffer[]) discrimData;
        int magic = 0;
        byte[] buf;

        // Try to discriminate on the first buffer, if too small just combine them all
        if (bufs[0].position() < Message.GIOPMessageHeaderLength) {
            if (bufs.length == 1)
                return MAYBE;
            buf = WsByteBufferUtils.asByteArray(bufs);
        }
        else {
            // Copies exactly header-length bytes from the start of the first buffer, ignoring
            // anything after the header.
            buf = WsByteBufferUtils.asByteArray(bufs[0], 0, Message.GIOPMessageHeaderLength);
        }

        try {
            // Only a GIOPVersionException turns into FAIL. Any other exception propagates, and the
            // magic value is used only for tracing.
            magic = Message.discriminate(buf, 0);
        } catch (GIOPVersionException ex) {
            // Wrong version of GIOP, don't allow this connection
            return FAIL;
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L,this,"discriminate:116","magic="+magic);

        // The connection had valid GIOP bytes        
        return YES;
  }
  
  public void cleanUpState(VirtualConnection vc) {}

  public Class getDiscriminatoryDataType() {
    return discrimDataType;
  }

  //**************************************************************************************
  // getChannel
  //**************************************************************************************
  public Channel getChannel()
  {
    return this;
  }

  //**************************************************************************************
  // getWeight
  //**************************************************************************************
  public int getWeight()
  {
    return getConfig().getDiscriminatorWeight();
  }

  //**************************************************************************************
  // getDiscriminatoryType
  //**************************************************************************************
  public Class getDiscriminatoryType() 
  {
    // Needs to be different from the TCP discriminator
    return discrimType;
  }

  //**************************************************************************************
  // getDiscriminator
  //**************************************************************************************
  public Discriminator getDiscriminator()
  {
    return this;
  }
    
  //**************************************************************************************
  // getConnectionLink
  //**************************************************************************************
  public ConnectionLink getConnectionLink(VirtualConnection vc)
  {
        // Each call creates a new link sharing the current config and this channel.
        return new GIOPServerLink(vc, giopConfig, this);
  }
    
  //**************************************************************************************
  // start
  //**************************************************************************************
  public void start() throws ChannelException {
      
    // On the first start the ORB comes from the bag, where it may be absent; on later starts the
    // stored ORB is put back into the bag.
    Map propertyBag = getConfig().getPropertyBag();
    if (orb == null) {
        orb = (ORB) propertyBag.get("ORB");
    } else if (orb != null) {
        propertyBag.put("ORB", orb);
    }
      
    // The config is rebuilt from the whole property bag on every start.
    giopConfig = new GIOPChannelConfig(propertyBag);
  }
  
  public void stop(long allowedTimeInMsec) throws ChannelException {}
  
  public void init() throws ChannelException {}

  public void destroy() throws ChannelException {}
  
  public Class getApplicationInterface() {
    return appInterface;
  }

  public Class getDeviceInterface() {
    return devInterface;
  }

  /**
   * Uses the new ChannelData's bag; if no ORB is known yet, it is not read from this bag, unlike
   * in start.
   */
  public void update(ChannelData cd){
    Map propertyBag = cd.getPropertyBag();
      
    if (orb != null) 
        propertyBag.put("ORB", orb);
    
    giopConfig = new GIOPChannelConfig(propertyBag);
  }  
}
