/*
 * Holds a channel's property bag and turns each incoming GIOP message into work for an ORB
 * connection. The bag supplies the ORB under the key ORB and the work-queue switch under
 * USE_WORK_QUEUE, and the constructor reads that switch once. The client and server call links
 * hand each message to processCall. processCall finds the connection, builds an IIOP input stream
 * over the message body starting at the body offset, attaches the connection context and passes
 * the stream to the connection's processInput.
 */
package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.channel.orb.ORBConfigConstants;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.IIOPInputStream;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.util.Map;

public class ORBChannelHelper implements ORBConfigConstants
{
  private static final String CLASS = ORBChannelHelper.class.getName();
  private Map propertyBag;
  /**
   * Defaults to true; only the exact strings "true" and "false" in the bag change it, and any
   * other value keeps the default and logs a warning.
   */
  private boolean useWorkQueue = true;
  
  public static String ORB = "ORB";
  public static String ORBConnection = "ORBConnection";

  protected ORBChannelHelper(Map propertyBag)
  {
    this.propertyBag = propertyBag;
    setWorkQueueMode();
  }

  protected int getTimeout(int timeout)
  {
    // A zero timeout becomes -1 and any other value passes through unchanged, so 0 gives -1 and
    // 30000 stays 30000.
    return (timeout==0)?-1:timeout;
  }

  /**
   * Set work queue mode from the ORB properties.
   */
  protected void setWorkQueueMode() 
  {
    final String WORK_QUEUE="USE_WORK_QUEUE";
    String uwq = (String) propertyBag.get(WORK_QUEUE);
    if (uwq != null) 
    {
      if (uwq.equals("false"))
        useWorkQueue = false;
      else if (uwq.equals("true"))
        useWorkQueue = true;
      else
        Trc.warn(WORK_QUEUE, "=", uwq, "not recognized - using default", CLASS, "setWorkQueueMode:99");
    }
  }

  protected ORB getOrb() 
  {
    // Returns null when the bag has no ORB entry, and getIIOPChannelPlugin then throws
    // NullPointerException.
    return (ORB) (propertyBag.get(ORB));
  }

  protected IIOPChannelPlugin getIIOPChannelPlugin() 
  {
    return (IIOPChannelPlugin) getOrb().
      getPlugin(IIOPChannelPlugin.class.getName());
  }

  
  protected void processCall(GIOPConnectionContext connCtx, GIOPMessageContext msgCtx,
      CallLink link, int requestTimeout) throws Exception
  {
    Trc.begin2("connCtx=", connCtx, "msgCtx=", msgCtx, CLASS, "processCall:119");

    // connection established by the ORB
    final Connection conn = ((GIOPConnection)connCtx).getConnection();
    Trc.info("got connection ", conn, CLASS, "processCall:122");
    // With no connection given, the connection is taken from the context, which must be a
    // GIOPConnection or the cast above throws ClassCastException.
    processCall(conn, connCtx, msgCtx, link, requestTimeout);

  }
  
  protected void processCall(Connection conn, GIOPConnectionContext connCtx, GIOPMessageContext msgCtx,
                         CallLink link, int requestTimeout) throws Exception
  {
    Trc.begin2("connCtx=", connCtx, "msgCtx=", msgCtx, CLASS, "processCall:132");
    Trc.info("got connection ", conn, CLASS, "processCall:133");

    final GIOPMessageContextBase mc = (GIOPMessageContextBase)msgCtx;
    
    final WsByteBuffer[] bufs = mc.getMessageBody();
    final Message message = (Message)msgCtx.getMessage();
    // A null body passes a null array; otherwise the buffers are flattened into one byte array
    // that is read from the message's body offset.
    final IIOPInputStream inputStream = conn.getStreamObject(
        bufs==null? null : WsByteBufferUtils.asByteArray(mc.getMessageBody()),
            message.getBodyOffset(),
            message);

    inputStream.setGIOPConnectionContext(connCtx);
    // useWorkQueue is the value read at construction, so a later change to the bag has no effect
    // on this helper.
    conn.processInput(inputStream, useWorkQueue);
  }
  
  
}
