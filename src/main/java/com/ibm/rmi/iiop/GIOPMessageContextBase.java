package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.giop.MessageWriter;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferPoolManager;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPWriteCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPWriteRequestContext;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

import org.omg.CORBA.INTERNAL;

/**
 * Represents a GIOP message header and body.  This class performs two 
 * main purposes:
 * <ol>
 *  <li> Shields the client and server GIOP implementations from managing 
 *       multiple versions of GIOP messages.
 *  <li> Provides an abstraction for managing incoming GIOP messages 
 *       (held in ByteBuffers) and outgoing GIOP messages (with support
 *       for fragmentation and channel framework writes).
 * </ol>
 */

public class GIOPMessageContextBase
    extends OutputStream
    implements GIOPMessageContext, TCPWriteCompletedCallback, GIOPWriteCompletedCallback, Externalizable
{

  private final static String CLASS = "GIOPMessageContextBase";
  
  /**
   * One pool manager is shared by all instances. Every buffer made by fastWrap comes from it and
   * is handed back through release().
   */
  private static WsByteBufferPoolManager bBPoolManager = WsByteBufferPoolManagerImpl.getRef();

  protected Message msg;    // GIOP message header and body.

  private GIOPWriteCompletedCallback appWriteCallback;

  /* The total message size (header size + body size) */
  private int msgSize;
  
  /*
   * The Header an Body List.  Typically the array will only contain one
   * entry.
   */
  private WsByteBuffer[] headerBuffers;
  private int headerSize = 0; // Number of bytes in the header ByteBuffers
  private WsByteBuffer[] bodyBuffers;
  private int bodySize = 0;   // Number of bytes in the body ByteBuffers
  
  /* The completedBody flag indicates whether the message body is complete.
   * Once it is set, bytes written to this stream are added to the header
   * buffers instead of the body buffers.
   */
  private boolean completedBody  = false;

  protected IOR initialIOR;
  protected IOR targetIOR;
  protected IOR currentIOR;
  protected ObjectKey targetObjectKey;
  protected ObjectKey initialObjectKey;

  /* The contexts. */
  protected ServiceContext[] serviceContexts;

  /* The following members are only used for managing outgoing fragmented messages */
  private GIOPMessageContextBase headerFragmentContext;
  private GIOPMessageContextBase bodyFragmentContext;
  private MessageWriter appWriteContext;
  private boolean appForceQueue;
  private int appTimeout;
  // Mode indicator so the message knows if it is an input or output message
  private boolean inputMode;

  //Needed since we create the Exception Reply in Message for SyncExceptions.
  private IIOPOutputStream exceptionResponse;
  /**
   * Boxed request id used as a map key. It stays null for contexts built by the body-less,
   * buffer-array and deserialization constructors.
   */
  private Object requestIdToken;

  /**
   * Constructor for outgoing messages; any data already in the given
   * buffer is copied into the header buffers.
   */
  public GIOPMessageContextBase(Message msg, ByteBuffer buffer) throws Exception {
      this.msg = msg;
      // Create token for looking up in maps
      requestIdToken = new Integer(msg.getRequestId());
      if (buffer != null) {
          if (buffer.getSize() != 0) {
              // completedBody is still false here, so bytes passed to write() are appended to the
              // body buffers and counted in bodySize.
              buffer.flushTo(this);	
              buffer.reset();
          }
      }
      // Set only after the copy, so the copied bytes stay in the body. Anything written later,
      // such as the marshalled header, goes to the header buffers.
      completedBody = true;
      inputMode = false;
  }
  

  /**
   * Constructor for incoming messages using fast-pieced buffers.
   */
  public GIOPMessageContextBase(Message m, byte[] msgBytes, int headerEndOffset) {
      this.msg = m;
      // Create token for looking up in maps
      requestIdToken = new Integer(msg.getRequestId());
      
      WsByteBuffer[] bodyList = null;
      // A null array leaves an empty body: setMessageBody(null) gives bodySize 0.
      if (msgBytes != null) {
          WsByteBuffer buffer = fastWrap(msgBytes, 0, msgBytes.length);
          // Skip the bytes from the header...the RequestMessage ctr already
          // parsed this part of the buffer.
          buffer.position(headerEndOffset);
          bodyList = new WsByteBuffer[] { buffer };
      }
      setMessageBody(bodyList);
      inputMode = true;
  }

    /**
     * Copies msgBytes[start, end) into a new direct pool buffer. End is exclusive, so start 4 and
     * end 10 copy 6 bytes. The caller owns the result until it is released.
     */
    private WsByteBuffer fastWrap(byte[] msgBytes, int start, int end) {
          int length = end - start;  // start inclusive; end exclusive.
          WsByteBuffer wbb = bBPoolManager.allocateDirect(length);
          
          wbb.put(msgBytes, start, length);
          
          // Rewind so the copied bytes are read from their first byte.
          wbb.position(0);
          
          Trc.info("WsByteBuffer created: msgBytes[].length=", msgBytes.length,
                ", start=", start,
                ", end=", end,
                ", Result: ", wbb, CLASS, "fastWrap:209");
          return wbb;
      }    

  /* constructor for a message without body data */
  public GIOPMessageContextBase(Message m) {
    this.msg = m;
    completedBody = true;
  }

  /* constructor for messages using ByteBuffer array */
  public GIOPMessageContextBase(Message m, WsByteBuffer[] buffers) {
    this.msg = m;

    // Set the body, but don't allow any data to be appended.
    setMessageBody(buffers);
    completedBody = true;
  }

  /* Constructor used for deserialization */
  public GIOPMessageContextBase() {}

  /**
   * @see com.ibm.CORBA.channel.giop.GIOPMessageContext#getMessage()
   */
  public com.ibm.CORBA.iiop.Message getMessage() {
    Trc.info("msg = " + msg, CLASS, "getMessage255");
    return msg;
  }

  /**
   * @see com.ibm.CORBA.channel.giop.GIOPMessageContext#getMessageBody()
   */
  public WsByteBuffer[] getMessageBody() {
    Trc.info(
        bodyBuffers == null 
        	? "Body data is null" 
			: "Body length = " + WsByteBufferUtils.lengthOf(bodyBuffers) + ", Body parts = " + bodyBuffers.length,
        CLASS,
        "getMessageBody269");

    return bodyBuffers;
  }

  /**
   * @see com.ibm.CORBA.channel.giop.GIOPMessageContext#setMessageBody(WsByteBuffer[])
   */
  public void setMessageBody(WsByteBuffer[] inBody) {
    // Prevent overwriting existing bodies
    if( bodyBuffers != null ) {
      throw new IllegalStateException("GIOPMessageContextBase.setMessageBody cannot be used: body data already exists");
    }
    
    bodySize = (inBody == null) ? 0 : WsByteBufferUtils.lengthOf(inBody);
    bodyBuffers = inBody;
    completedBody = true;
    Trc.info(
        bodyBuffers == null 
	        ? "Body data cleared" 
			: "Body length = " + bodySize + ", Body parts = " + bodyBuffers.length,
	    CLASS,
	    "setMessageBody289");    
  }
  
  /**
   * @see com.ibm.CORBA.channel.giop.GIOPMessageContext#removeMessageBody()
   */
  public WsByteBuffer[] removeMessageBody() {
	  WsByteBuffer[] bodyList = getMessageBody();
	  bodyBuffers = null;
	  bodySize = 0;
	  Trc.info("Body data removed", CLASS, "removeMessageBody301");
	  return bodyList;
  }

  /**
   * @see com.ibm.CORBA.channel.giop.GIOPMessageContext#getRequestId()
   */
  public int getRequestId() {
    return msg.getRequestId();
  }

  /**
   * @see com.ibm.CORBA.channel.giop.GIOPMessageContext#getType()
   */
  public int getType() {
    return msg.getType();
  }

  /**
   * @see com.ibm.CORBA.channel.giop.GIOPMessageContext#getTypeName()
   */
  public String getTypeName() {
    return msg.getTypeName();
  }

  public boolean isRequest() {
    return false;
  }


  public boolean isResponseExpected() {
    return false;
  }

  /* The initial IOR object */
  public IOR getInitialIOR() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("getInitialIOR not supported for Message Type " + 
				msg.getTypeName());
  }

  /* The target IOR object */
  public IOR getTargetIOR() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("getTargetIOR not supported for Message Type " + 
				msg.getTypeName());
  }

  /* The current IOR object */
  public IOR getCurrentIOR() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("getIOR not supported for Message Type " + 
				msg.getTypeName());
  }

  /* The current IOR object */
  public void setCurrentIOR(IOR ior) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("setIOR not supported for Message Type " + 
				msg.getTypeName());
  }

  /* The target initial ObjectKey object */
  public ObjectKey getInitialObjectKeyObject() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("getInitialObjectKeyObject not supported for Message Type " + 
				msg.getTypeName());
  }

  /* The target ObjectKey object */
  public ObjectKey getObjectKeyObject() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("getObjectKeyObject not supported for Message Type " + 
				msg.getTypeName());
  }

  /* Sets the object key of the target IOR object, if this makes sense */
  public void setObjectKeyObject(ObjectKey key) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("setObjectKeyObject not supported for Message Type " + 
				msg.getTypeName());
  }


  /**
   * Requires a non-null exceptionResponse; complete and error check this before calling. Frees the
   * stream's buffer, then releases the context of the reply message.
   */
  public void releaseExceptionResponse() {
      exceptionResponse.releaseBuffer();
      ((Message)exceptionResponse.getMessage()).getMessageContext().release();
  }


  /**
   * Returns header and body buffers to the pool and releases both fragment contexts. The fields
   * are not cleared.
   */
  public void release() {
    
      Trc.info("headerBuffers=", headerBuffers, 
            " bodyBuffers=", bodyBuffers, 
            " headerFragmentContext=", headerFragmentContext,
            " bodyFragmentContext=", bodyFragmentContext, 
            CLASS, "release:423");        

      if (headerBuffers != null) {
          WsByteBufferUtils.releaseBufferArray(headerBuffers);
      }

      if (bodyBuffers != null) { 
          WsByteBufferUtils.releaseBufferArray(bodyBuffers);
      }

      if (headerFragmentContext != null) {
          headerFragmentContext.release();
      }
      
      if (bodyFragmentContext != null) {
          bodyFragmentContext.release();
      }        
  }
    

  /**
   * TCP write completion. The pending exception reply is freed before the application callback is
   * told.
   */
  public void complete(VirtualConnection vc, TCPWriteRequestContext wrc) {
      if (exceptionResponse != null) {
          releaseExceptionResponse();
      }       
      appWriteCallback.completeWrite(vc, this);
  }
    
  public void error(VirtualConnection vc, TCPWriteRequestContext wrc, IOException ioe) {
	  if (exceptionResponse != null) {
		  releaseExceptionResponse();
	  }   	  
      appWriteCallback.errorWrite(vc, this, ioe);
  }  
  
  /**
   * Single-byte writes are rejected with the unchecked CORBA INTERNAL exception. All data must
   * arrive through write(byte[], int, int).
   */
  public void write(int ch) throws IOException {
      throw new INTERNAL("write method should not be called");
  }

  /**
   * Each call copies the slice into a fresh pool buffer and appends it to the header or body
   * array. bodySize is recomputed here, while headerSize is set only by the flush methods.
   */
  public void write(byte[] data, int start, int length) {

      if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.trace(4112L, this,
            "write:507",
            "data size=" + data.length + " offset=" + 
            start + " length=" + length);
      }

      if (completedBody) { // the body is complete, so these are header bytes

          WsByteBuffer bbuf = fastWrap(data, start, start + length);
          
          if( headerBuffers == null ) {
              headerBuffers = new WsByteBuffer[]{ bbuf };
          } else {
              headerBuffers = WsByteBufferUtils.expandBufferArray(headerBuffers, bbuf);
          }
      } else {
          WsByteBuffer bbuf = fastWrap(data, start, start + length);
          
          if( bodyBuffers == null ) {
              bodyBuffers = new WsByteBuffer[]{ bbuf} ;
          }
          else
              bodyBuffers = WsByteBufferUtils.expandBufferArray(bodyBuffers, bbuf);
          
          bodySize = WsByteBufferUtils.lengthOf(bodyBuffers);
      }
  }

  /**
   * Writes the message synchronously and releases its buffers.
   *
   * An outgoing message with a body that has further fragments to follow
   * is sent as a header followed by a Fragment message holding the body.
   */
  public long write(MessageWriter MessageWriter, int timeout) throws IOException {
      long msgSize = 0;
      if(bodySize>0)
      {
          // Only an outgoing, non-Fragment message with fragments to follow is split. The header
          // goes out alone, and the body follows as a type 7 Fragment message. The returned size
          // is the sum of both writes.
          if( !inputMode && msg.isFragmentToFollow() && msg.getType() != Message.GIOPFragment ){
              headerFragmentContext = new GIOPMessageContextBase(this.msg);
              msgSize = headerFragmentContext.writeHeader(MessageWriter, true, timeout);

              // Now send the body fragment
              Message bodyMessage = msg.createAssociatedMessage((byte) Message.GIOPFragment);
              bodyMessage.setFragmentToFollow( true );
              bodyFragmentContext = new GIOPMessageContextBase(bodyMessage, this.bodyBuffers);
              msgSize += bodyFragmentContext.writeHeaderWithBody(MessageWriter, true, timeout);
          }
          else{
              boolean isFragment = false;
              
              /*
               * need to expect continuations if this is a fragment.
               */
              if (msg.getType() == Message.GIOPFragment)
              	isFragment = true;
              	      
              msgSize = writeHeaderWithBody(MessageWriter, isFragment, timeout);
          }
      }
      else{
          // With no body, only the header is sent and it is marked as the last fragment.
          msgSize = writeHeader(MessageWriter, false, timeout);
      }

      release();

      return msgSize;
  }
  
  /**
   * Unlike the MessageWriter variant, this never splits the message and never releases buffers;
   * the caller must call release().
   */
  protected long write(OutputStream MessageWriter, int timeout) throws IOException {
      long msgSize = 0;

      if(bodySize>0) {
          boolean isFragment = false;
          
          /*
           * need to expect continuations if this is a fragment.
           */
          if (msg.getType() == Message.GIOPFragment)
          	isFragment = true;        	
          
          msgSize = writeHeaderWithBody(MessageWriter, isFragment, timeout);
      }
      else {
          msgSize = writeHeader(MessageWriter, false, timeout);
      }

      return msgSize;
  }
  

  /**
   * Writes the message through the given writer, reporting completion to
   * the given callback.
   */
  public VirtualConnection write(MessageWriter messageWriter, 
                 GIOPWriteCompletedCallback callback, 
                 boolean forceQueue, 
                 int timeout) throws IOException {

      VirtualConnection returnValue = null;

      this.appWriteContext = messageWriter;
      this.appWriteCallback = callback;
      this.appForceQueue = forceQueue;
      this.appTimeout = timeout;

      if (bodySize > 0) {
      // For a message with fragments to follow, the header is written
      // first; the body is written as a Fragment message once the header
      // write completes.
          if( !inputMode && msg.isFragmentToFollow() && msg.getType() != Message.GIOPFragment ){
              headerFragmentContext = new GIOPMessageContextBase(this.msg);
              headerFragmentContext.appWriteCallback = this;
              // Create the body fragment context
              Message bodyMessage = msg.createAssociatedMessage((byte) Message.GIOPFragment);
              bodyMessage.setFragmentToFollow( true );
              bodyFragmentContext = new GIOPMessageContextBase(bodyMessage, this.bodyBuffers);
              bodyFragmentContext.appWriteCallback = this;

              // Don't force the initial header write 
              if ((returnValue = headerFragmentContext.writeHeader(messageWriter, true, this, false, timeout)) != null) {
                  this.completeWrite(returnValue, headerFragmentContext);
              }
          }
          else {
              boolean isFragment = false;
              
              /*
               * need to expect continuations if this is a fragment.
               */
              if (msg.getType() == Message.GIOPFragment)
              	isFragment = true;
              	            	
              returnValue = writeHeaderWithBody(messageWriter, isFragment, this.appWriteCallback, forceQueue, timeout);
          }
      }
      else {
          returnValue = writeHeader(messageWriter, false, callback, forceQueue, timeout);
      }
      return returnValue;
  }


  /**
   * Returns the writer's count for a MessageWriter. For a plain stream it returns headerSize +
   * bodySize, for example 12 + 100 = 112.
   */
  protected long writeHeaderWithBody(OutputStream MessageWriter, boolean isFragment, int timeout) throws IOException {

      long returnValue = 0;
      
      flushMessageHeaderWithBody(isFragment);
      
      // Header buffers come first, then body buffers, matching wire order.
      WsByteBuffer[] wsbb = WsByteBufferUtils.expandBufferArray(this.headerBuffers, this.bodyBuffers);
      
      if (MessageWriter instanceof com.ibm.rmi.channel.giop.MessageWriter) {
          com.ibm.rmi.channel.giop.MessageWriter tmpWriter = (com.ibm.rmi.channel.giop.MessageWriter)MessageWriter;
          returnValue = tmpWriter.write(this.msg, wsbb, this.msgSize, timeout);
      } else {
          MessageWriter.write(WsByteBufferUtils.asByteArray(wsbb));
          returnValue = headerSize + bodySize;
      }
            
      return returnValue;

  }

  /**
   * The callback argument is not used. The writer is given this object for completion.
   */
  public VirtualConnection writeHeaderWithBody(MessageWriter MessageWriter, 
                 boolean last, 
                 GIOPWriteCompletedCallback callback, 
                 boolean forceQueue, 
                 int timeout)
      throws IOException {

      flushMessageHeaderWithBody(last);
      
      WsByteBuffer[] wsbb = WsByteBufferUtils.expandBufferArray(this.headerBuffers, this.bodyBuffers);
      return MessageWriter.write(msg, wsbb, this.msgSize, this, forceQueue, timeout);

  }

  protected long writeHeader(OutputStream MessageWriter, boolean last, int timeout) throws IOException {
      long returnValue = 0;

      flushMessageHeader(last);
      if (MessageWriter instanceof com.ibm.rmi.channel.giop.MessageWriter) {
          com.ibm.rmi.channel.giop.MessageWriter tmpWriter = (com.ibm.rmi.channel.giop.MessageWriter)MessageWriter;
          returnValue = tmpWriter.write(this.msg, this.headerBuffers, this.headerSize, timeout);
      }
      else {
          MessageWriter.write(WsByteBufferUtils.asByteArray(this.headerBuffers));
          returnValue = headerSize;
      }
      
      return returnValue;
  }
  
  /**
   * The callback argument is not used. The writer is given this object for completion.
   */
  public VirtualConnection writeHeader(MessageWriter MessageWriter, boolean last,GIOPWriteCompletedCallback callback, boolean forceQueue, int timeout) throws IOException {

      flushMessageHeader(last);
      return MessageWriter.write(this.msg, this.headerBuffers, this.headerSize,this, forceQueue, timeout);
  }

  private ByteBuffer marshalMessageHeader(boolean writeBody, boolean moreFragments) {
      
      return msg.writeHeader(writeBody, moreFragments);
  }

  /* These flush methods flush the current message, fragment or not */

  private void flushMessageHeader(boolean moreFragments) throws IOException {
      // Marshals the header alone, padded for a body when more fragments follow with it, and
      // records its length as the message size. Because completedBody is true, the flushed bytes
      // land in the header buffers.
      ByteBuffer dummyBuffer = marshalMessageHeader(moreFragments, moreFragments);

      /*
       * Determine message size and write header ByteBuffer array
       */
      headerSize = dummyBuffer.getWriteOffset();
      Trc.info("headerSize=", headerSize, CLASS, "flushMessageHeader:825"); 
      msg.setSize(headerSize);
      
      /* Stuff bytes from the dummy ByteBuffer to our fragment's ByteBuffer */
      dummyBuffer.flushTo(this);	
      /* Now we have our header ByteBuffer we don't need the dummy anymore */
      dummyBuffer.reset();     
  }

  private void flushMessageHeaderWithBody(boolean moreFragments) throws IOException {
	  
      ByteBuffer dummyBuffer = marshalMessageHeader(true, msg.isFragmentToFollow());
      
      /*
       * Determine message size and write header ByteBuffer array
       */
      headerSize = dummyBuffer.getWriteOffset();
      // The recorded size covers header plus body. For example, a 12-byte header and a 100-byte
      // body give 112.
      msgSize = headerSize + this.bodySize;
      
      Trc.info("msgSize= ", msgSize," headerSize=", headerSize, " bodySize=", bodySize, CLASS, "flushMessageHeaderWithBody:850"); 
      msg.setSize(msgSize);
      
      /* Stuff bytes from the dummy ByteBuffer to our fragment's ByteBuffer */
      dummyBuffer.flushTo(this);	
      /* Now we have our header ByteBuffer we don't need the dummy anymore */
      dummyBuffer.reset();     
  }

    /**
     * The field order must match readExternal exactly. The body array is written only when
     * bodySize is non-zero, and readExternal applies the same test. Header buffers, fragment
     * contexts and callbacks are not serialized.
     */
    public void writeExternal (ObjectOutput stream) throws IOException {
        stream.writeObject(msg);
        stream.writeInt(bodySize);
        if(bodySize != 0)
            stream.writeObject(bodyBuffers);
        Message.writeIOR(stream, initialIOR);   //Nested Externalizable
        Message.writeIOR(stream, targetIOR);    //Nested Externalizable
        Message.writeIOR(stream, currentIOR);   //Nested Externalizable
        stream.writeObject(initialObjectKey);
        stream.writeObject(targetObjectKey);
        requestIdToken = new Integer(msg.getRequestId());
    }

    /**
     * Must run on a freshly constructed object, because setMessageBody throws if a body is already
     * present.
     */
    public void readExternal(ObjectInput stream)
        throws IOException, ClassNotFoundException {
        this.msg = (Message)stream.readObject();
        bodySize = stream.readInt();
        WsByteBuffer[] wsbb = null;
        if(bodySize != 0)
            wsbb = (WsByteBuffer[])stream.readObject();
        setMessageBody(wsbb);
        initialIOR  = Message.readIOR(stream);   //Nested Externalizable
        targetIOR   = Message.readIOR(stream);    //Nested Externalizable
        currentIOR  = Message.readIOR(stream);    //Nested Externalizable
        initialObjectKey = (ObjectKey) stream.readObject();
        targetObjectKey = (ObjectKey) stream.readObject();
    }    

    /**
     * Called when the header fragment write completes.  This results in
     * the body fragment being written; when that completes, the application is told.
     */
    public void completeWrite( VirtualConnection vc, GIOPMessageContext gmc) {
        VirtualConnection returnValue = null;
        
        if (gmc == bodyFragmentContext) {
            this.appWriteCallback.completeWrite(vc, this);
            return;
        }
        try {
            // Now send the body fragment
            returnValue = bodyFragmentContext.writeHeaderWithBody(appWriteContext, true, this.appWriteCallback, this.appForceQueue, this.appTimeout);
            if (returnValue != null) {
                this.appWriteCallback.completeWrite(returnValue, this);
            }        
        }
        catch (IOException ioe) {
            this.appWriteCallback.errorWrite(returnValue, this, ioe);
        }    
    }

    /**
     * Forwards the error, reporting this context instead of the fragment context that failed.
     */
    public void errorWrite(VirtualConnection vc, GIOPMessageContext gmc, IOException ioe)
    {
    	this.appWriteCallback.errorWrite(vc, this, ioe);    	
    }
    
    /**
      Service and Context methods
    */
    
    
    
    public com.ibm.CORBA.iiop.ServiceContextList getServiceContexts() throws UnsupportedOperationException {
      throw new UnsupportedOperationException("getServiceContexts not supported for Message Type " + 
  			msg.getTypeName());
    }
    
    public void setServiceContexts(com.ibm.CORBA.iiop.ServiceContextList context) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("setServiceContexts not supported for Message Type " + 
           msg.getTypeName());
      }
        
    
    /**
     * Needed since we create the Exception Reply in Message.
     */
    public IIOPOutputStream getExceptionResponse() {
        return exceptionResponse;
    }

    public void setExceptionResponse(IIOPOutputStream ex) {
        exceptionResponse = ex;
    }

    public Object getRequestIdToken() {
        return requestIdToken;
    }  
    
    
    public boolean isFragmentToFollow() {
        return msg.isFragmentToFollow();
    }


}
