package com.ibm.CORBA.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.wsspi.channel.ConnectionLink;

/**
 * The responsibility of a CallLink is to provide all of the
 * functionality which is necessary to process GIOP messages provided
 * through the processMessage method.
 **/

public
interface CallLink extends ConnectionLink {

  /**
   * Associates this link with the GIOP-level state of its connection. Pair with
   * getGIOPConnectionContext.
   */
  void setGIOPConnectionContext(GIOPConnectionContext gctx);

  GIOPConnectionContext getGIOPConnectionContext();

  /**
   * Each GIOP message that reaches this connection is handed over through this method. The
   * implementation must handle every message kind it can receive.
   */
  void processMessage(GIOPMessageContext msg);

  void cancelRequest();
  
  /** Close any connection specific resources. */
  void closeConnection();

  /** Initiate a GIOP MessageError. */
  void messageError();



} // interface CallLink
