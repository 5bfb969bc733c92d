/*
 * Represents a GIOP Reply message: the header (service contexts, request id, reply status) plus
 * the part that depends on the status, which is system exception details, a user exception id, a
 * forwarding IOR or an addressing disposition. read() parses the header from a CDR stream in the
 * layout of the message's GIOP version and records where the body begins. write() emits the header
 * in the matching layout. getSystemException rebuilds and caches the reported exception from the
 * stored class name, minor code and completion status. writeExternal and readExternal carry the
 * same fields, keyed by status, and the write and context methods wrap the message in a message
 * context that is handed to a connection.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.rmi.CORBA.Util;

import org.omg.IOP.ExceptionDetailMessage;

/**
 * Fields such as requestId, bodyOffset and msgContext are inherited, not declared here; the GIOP
 * version passed to super decides which header layout read() and write() use.
 */
public final class ReplyMessage
    extends com.ibm.rmi.iiop.Message
{

    // This is the list of service contexts
    private ServiceContextList serviceContexts = new ServiceContextList( );

    /**
     * Holds one of the six status constants below; on the GIOP 1.2 read path LOCATION_FORWARD_PERM
     * is folded into LOCATION_FORWARD, so a parsed 1.2 reply never keeps 4.
     */
    protected int status;

    // used only for exception cases.
    protected String exceptionId;

    /**
     * Java class name of the system exception, taken from the constructor's exception or converted
     * from the repository id in read(), and loaded later by _getSystemException.
     */
    protected String exClassName;

    /**
     * Copied onto the rebuilt exception, overriding whatever its constructor set.
     */
    protected int minorCode;

    /**
     * Null unless the status is SYSTEM_EXCEPTION or the exception constructor was used; it is
     * likewise copied onto the rebuilt exception.
     */
    protected org.omg.CORBA.CompletionStatus completionStatus;

    // beginning of addressing disposition fields (if applicable)

    protected short addressingDisposition = -1;

    /**
     * Set only for LOCATION_FORWARD, by read() or readExternal.
     */
    protected com.ibm.rmi.IOR ior;

    /**
     * Set to true together with addressingDisposition whenever the status is
     * NEEDS_ADDRESSING_MODE.
     */
    protected boolean needsReAddressing;

    // This caches the lazily instantiated system exception.
    private org.omg.CORBA.SystemException sysEx = null;

    public static final int NO_EXCEPTION = 0;

    public static final int USER_EXCEPTION = 1;

    public static final int SYSTEM_EXCEPTION = 2;

    public static final int LOCATION_FORWARD = 3;

    public static final int LOCATION_FORWARD_PERM = 4;

    public static final int NEEDS_ADDRESSING_MODE = 5;

    /**
     * Leaves type, request id and status unset, so read() is expected to fill them from a stream.
     */
    public ReplyMessage(byte giopMajor,
                        byte giopMinor)
    {
        super(giopMajor, giopMinor);
    }

    /**
     * Builds an outgoing reply; the service contexts go into the existing list object, not a new
     * one.
     */
    public ReplyMessage(ServiceContext[] serviceContexts,
                        int requestId,
                        int status,
                        byte giopMajor,
                        byte giopMinor)
    {
        super(giopMajor, giopMinor);
        // GIOP message type: Reply
        setType(GIOPReply);
        this.requestId = requestId;
        this.status = status;
        setServiceContextList(serviceContexts);
    }

    /**
     * ex must be non-null because its class is read at once; keeping its class name, minor code
     * and completion lets getSystemException rebuild an equivalent exception.
     */
    public ReplyMessage(ServiceContext[] serviceContexts,
                        int requestId,
                        int status,
                        org.omg.CORBA.SystemException ex,
                        byte giopMajor,
                        byte giopMinor)
    {
        this(serviceContexts, requestId, status, giopMajor, giopMinor);
        exClassName = ex.getClass().getName();
        minorCode = ex.minor;
        completionStatus = ex.completed;
    }

    /**
     * A public no-arg constructor is what Externalizable deserialization calls before readExternal
     * fills the fields.
     */
    public ReplyMessage()
    {}

    public ServiceContext[] getServiceContextList( )
    {
        return serviceContexts.get( );
    }

    public void setServiceContextList(ServiceContext[] serviceContexts)
    {
        this.serviceContexts.set(serviceContexts);
    }

    public ServiceContextList getServiceContexts()
    {
        return serviceContexts;
    }

    /**
     * Swaps in the list object itself, whereas setServiceContextList fills the current list, so
     * any other holder of the old list no longer sees changes.
     */
    public void setServiceContexts(ServiceContextList serviceContexts )
    {
        this.serviceContexts = serviceContexts;
    }

    public ServiceContext getServiceContext(int id)
    {
        return serviceContexts.getServiceContext( id );
    }

    /**
     * The replace flag is passed to the list's add, and add's result is returned unchanged.
     */
    public boolean setServiceContext(ServiceContext serviceContext,
                                        boolean replace )
    {
        return serviceContexts.add( serviceContext, replace );
    }

    public int getReplyStatus()
    {
        return status;
    }

    public String getExceptionId()
    {
        return exceptionId;
    }

    /**
     * @return Returns the minorCode.
     */
    public int getMinorCode()
    {
        return minorCode;
    }

    public com.ibm.rmi.IOR getIOR()
    {
        return ior;
    }

    public boolean needsReAddressing()
    {
        return needsReAddressing;
    }

    public short getAddressingDisposition()
    {
        return addressingDisposition;
    }

    // helper method
    public org.omg.CORBA.SystemException getSystemException( )
    {
        // Built on first call and reused afterwards; if building throws INTERNAL nothing is
        // cached, so every later call tries again.
        if( sysEx == null )
            sysEx = _getSystemException( );

        return sysEx;
    }

    /**
     * Parameter types for looking up the one-String constructor that receives the exception detail
     * message.
     */
    private static final Class[] stringParam =
    {
        java.lang.String.class
    };

    // helper method
    private org.omg.CORBA.SystemException _getSystemException( )
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(8196L, this, "_getSystemException:204", exClassName);
        }   
    	
        Class exClass = null;
        org.omg.CORBA.SystemException e = null;

        try
        {
            // First try loading the class using the IIOP class loading options
            try
            {
                // An exception class that cannot be loaded locally is still reported, as UNKNOWN,
                // instead of failing the reply. A class that is no system exception is refused
                // before anything of it runs.
                exClass = Util.loadClass(exClassName, null, null).asSubclass(org.omg.CORBA.SystemException.class); 
            }
            catch( java.lang.ClassNotFoundException ex )
            {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "_getSystemException:218", ex.toString());
                }                
                // Minor code and completion status are still applied below, so a reply naming an
                // unknown class reports UNKNOWN with the minor code from the wire.
                exClass = org.omg.CORBA.UNKNOWN.class;
            }

            // Lookup the exception detail message service context
            ServiceContext sc = getServiceContext(ExceptionDetailMessage.value);
            // The context data is a CDR encapsulation: consumeEndian reads its leading byte-order
            // flag, and a wide string follows.
            if (sc != null) {
                try {
                    CDRInputStream in = 
                        new CDRInputStream(null/*no orb*/, 
                                           sc.getContextData(), 
                                           sc.getContextData().length);
                    // The message's own GIOP version is set so the wide string is decoded by that
                    // version's rules.
                    in.setGIOPVersion(getGIOPMajor(), getGIOPMinor(), true);
                    in.consumeEndian();

                    String exString = in.read_wstring();

                    // Attempt to create a new instance with the one-param
                    // constructor.
                    Object[] params = { exString };

                    // Any failure here, such as bad context data or a class with no String
                    // constructor, is caught below, leaving e null so the no-arg constructor is
                    // used.
                    e = (org.omg.CORBA.SystemException)
                            exClass.getConstructor(stringParam).
                                newInstance(params);
                }
                catch (Throwable t) {
                    // This trace runs even when logging is off; only ThreadDeath escapes, so the
                    // thread can still be stopped.
                    ORBRas.orbTrcLogger.trace(4104L, this, "_getSystemException:247", t.toString(), t);
                 
                    // Threaddeath is worth propagating
                    if (t instanceof ThreadDeath)
                        throw (ThreadDeath)t;
                }
            }

            // Create a new instance with the default constructor
            if (e == null)
                e = (org.omg.CORBA.SystemException)exClass.newInstance( );
        }
        catch( Throwable ex )
        {
            // Any other failure to load or instantiate, for example a class without a public
            // no-arg constructor, becomes INTERNAL with COMPLETED_MAYBE naming the class.
            ORBRas.orbTrcLogger.trace(4104L, this, "_getSystemException:262", ex.toString(), ex);

            // Threaddeath is worth propagating
            if (ex instanceof ThreadDeath)
                throw (ThreadDeath)ex;

            // Failed to instantiate the exception class
            throw new org.omg.CORBA.INTERNAL(
                                 "BAD SystemException: " + exClassName,
                                 1229125014,
                                 org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE
                             );
         }

        // Set the minor code and completion status
        e.minor = minorCode;
        // The values from the reply replace any set by the constructor, so the exception matches
        // what the peer reported.
        e.completed = completionStatus;
        
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(8196L, this, "_getSystemException:277", e.toString());
        }            
        return e;
    }

    // Creates the client-side input stream for the body of this reply.
    @Override
    public IIOPInputStream getStreamObject(ORB orb, Connection conn,
                                           byte[] buf, int bodyOffset)
         throws Exception
    {
        // The offset is stored on the message as well, so later work on this reply, such as
        // createMessageContext through getBodyOffset, uses the same body start.
        this.bodyOffset = bodyOffset;
        return new ClientResponseImpl(conn, buf, this, 0, bodyOffset);
    }

    // Writes out an exception response asynchronously.
    public VirtualConnection writeAsyncExceptionResponse(
                                            GIOPConnectionContext conn,
                                            ByteBuffer byteBuf,
                                            GIOPWriteCompletedCallback wCCB,
                                            boolean optimizeForRawSocket,
                                            int flags)
                                         throws java.io.IOException
    {
        try
        {
            // Any exception from building the context or writing becomes an IOException carrying
            // only its text, not its cause.
            this.msgContext = new GIOPMessageContextBase(this, byteBuf);
            return conn.writeMessage(msgContext,wCCB,optimizeForRawSocket,flags);
        }
        catch (Exception e)
        {
            throw new java.io.IOException(e.toString());
        }
    }

    /**
     * Sends the reply on the given connection context.
     *
     * @param callLink the call link the reply belongs to
     */
    @Override
    public void writeContext(CallLink callLink,
                             GIOPConnectionContext connContext,
                             ByteBuffer byteBuf)
                throws IOException
    {
        try
        {
            // Unlike writeAsyncExceptionResponse, this path uses a reply context and keeps the
            // original exception as the IOException's cause.
            this.msgContext = new GIOPReplyContext(this, byteBuf);
            connContext.writeMessage(callLink, msgContext, -1);
        }
        catch (Exception ex)
        {
            IOException ioexception =
                new IOException("Caught exception: " + ex);
            ioexception.initCause(ex);
            throw ioexception;
        }
    }

    // Factory method to create GIOPMessageContext
    @Override
    public GIOPMessageContext createMessageContext(byte[] buf)
           throws Exception
    {
        // Kept in msgContext too, so the message and the caller share one context; it relies on
        // the body offset recorded by read() or getStreamObject.
        msgContext = new GIOPReplyContext(this, buf, getBodyOffset());
        return msgContext;
    }

    // Reply header writer
    @Override
    public void write( CDROutputStream _out )
            throws org.omg.CORBA.SystemException
    {
        // The superclass writes the common GIOP message header before this reply header.
        super.write( _out );

        // GIOP 1.0 and 1.1 put the service contexts first, then request id and status, so the
        // layout must follow the version.
        if (preGIOP12()) {

            /* GIOP 1.0, 1.1 Reply Header
                struct ReplyHeader {
                  IOP::ServiceContextList service_context;
                  unsigned long           request_id;
                  ReplyStatusType         reply_status;
                }
             */
            ServiceContext[] sc = getServiceContextList( );
            if (sc != null) {
                // A count then each context; a null list is written as count 0, so null and empty
                // look the same on the wire.
                _out.write_long( sc.length );
                for (int i=0; i<sc.length; i++)
                    ((com.ibm.rmi.ServiceContext)sc[i]).write( _out );
            } else {
                _out.write_long( 0 );
            }
                _out.write_long( requestId );
                _out.write_long( status );


        } else {

            /* GIOP 1.2 Reply Header
                struct ReplyHeader {
                  unsigned long           request_id;
                  ReplyStatusType         reply_status;
                  IOP::ServiceContextList service_context;
                }
             */
                _out.write_long( requestId );
                // GIOP 1.2 reverses the order: request id and status come before the contexts.
                _out.write_long( status );

            ServiceContext[] sc = getServiceContextList( );
            if (sc != null) {
                _out.write_long( sc.length );
                for (int i=0; i<sc.length; i++)
                    ((com.ibm.rmi.ServiceContext)sc[i]).write( _out );
            } else {
                _out.write_long( 0 );
            }

            // GIOP 1.2 headers are aligned on 8-byte boundary after the
            // header. Message alignment is done in CDROutputStream.
            //
            _out.setPaddingPending();

        }
        // Marked after either layout; the offset traced below is only right once the 1.2 padding
        // request has been set.
        this.setHeaderWritten( true );

        // As GIOP 1.0 and 1.1 do not have service context alignment and
        // GIOP 1.2 has it after the service context. The getWriteOffset()
        // is correctly calculated after the header is written.
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "write:408", "offset = " + getWriteOffset());
        }
    }

    @Override
    public void read( org.omg.CORBA.portable.InputStream _in )
        throws org.omg.CORBA.SystemException
    {
        // read header based on version
        if (preGIOP12())
        {
            // The count is checked against the stream size before allocating, so a negative count,
            // or for example 1000 in a 200-byte stream, fails with MARSHAL instead of building a
            // huge array.
            int length = _in.read_long( );
            if( length < 0 || length > ((CDRInputStream) _in).getSize( ) )
                throw new org.omg.CORBA.MARSHAL(
                    "Encountered malformed request while reading reply message (1)",
                    1229126026,
                    org.omg.CORBA.CompletionStatus.COMPLETED_NO);

            com.ibm.rmi.ServiceContext[] serviceContext = new com.ibm.rmi.ServiceContext[ length ];
            for( int i = 0; i < serviceContext.length; i++)
            {
                serviceContext[i] = new com.ibm.rmi.ServiceContext( );
                serviceContext[i].read(_in);
            }
            setServiceContextList( serviceContext );

            // In GIOP 1.0 and 1.1 the request id and status follow the contexts.
            requestId = _in.read_long( );
            status = _in.read_long( );

        }
        else //GIOP 1.2
        {
            // GIOP 1.2: reply status followed by the service contexts

            status = _in.read_long( );
	    // A permanent forward is treated as a plain forward, so the LOCATION_FORWARD branch below
	    // reads its IOR; older versions keep the value as read.
	    if ( status == LOCATION_FORWARD_PERM) {
	    	status = LOCATION_FORWARD;
	    }
            com.ibm.rmi.ServiceContext[] serviceContext;
            int length = _in.read_long( );
            if( length < 0 || length > ((CDRInputStream) _in).getSize( ) )
                throw new org.omg.CORBA.MARSHAL(
                    "Encountered malformed request while reading reply message (2)",
                    1229126027,
                    org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            // An allocation that still exhausts memory is reported as the same MARSHAL as a bad
            // count.
            try {
                serviceContext =
                                new com.ibm.rmi.ServiceContext[length];
            } catch (java.lang.OutOfMemoryError e) {
                throw new org.omg.CORBA.MARSHAL(
                    "Encountered malformed request while reading reply message (2)",
                    1229126027,
                    org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            }

            for (int i = 0; i < serviceContext.length; i++)
            {
                serviceContext[i] = new com.ibm.rmi.ServiceContext();
                serviceContext[i].read(_in);
            }
            setServiceContextList(serviceContext);

            // GIOP 1.2 headers are aligned on 8 byte boundary after the
            // service contexts end. The body (parameters) of the message
            // is always aligned on an 8 byte boundary.
            CDRInputStream cdr = (CDRInputStream)_in;
            // Alignment to 8 is only done when bytes remain, so a reply that ends right after its
            // contexts skips it.
            if (!cdr.isAtEnd())
                cdr.alignAndCheck(8/*aligned on 8-byte boundary*/,0/*no fragOff*/);
        }

        // Status specific header is read
        if( status == SYSTEM_EXCEPTION ) {
            // The repository id on the wire becomes a Java class name, followed by the minor code
            // and the completion status as an int.
            exClassName = Utility.classNameOf(_in.read_string( ));
            minorCode = _in.read_long( );
            int completionStatusInt = _in.read_long( );
            // 0, 1 and 2 map to COMPLETED_YES, COMPLETED_NO and COMPLETED_MAYBE; any other value
            // aborts the read with INTERNAL.
            switch( completionStatusInt ) {
            case 0:
                completionStatus = org.omg.CORBA.CompletionStatus.COMPLETED_YES;
                break;
            case 1:
                completionStatus = org.omg.CORBA.CompletionStatus.COMPLETED_NO;
                break;
            case 2:
                completionStatus = org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE;
                break;
            default:
                throw new org.omg.CORBA.INTERNAL(
                                   "BAD completion status: " + completionStatusInt,
                                   1229125015,
                                   org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE
                               );
             } // end switch
         }
         else if( status == USER_EXCEPTION ) {
             exceptionId = ( (IIOPInputStream) _in ).peekUserExceptionId();
         }
         else if( status == LOCATION_FORWARD )
         {
             // The IOR object comes from the stream's ORB and is then filled from the same stream.
             ior = (com.ibm.rmi.IOR) com.ibm.CORBA.iiop.ORB.createIOR(
                               (com.ibm.CORBA.iiop.ORB) ((CDRInputStream) _in).orb);
             ior.read( _in );
         }
         else if( status == NEEDS_ADDRESSING_MODE )
         {
             // The status-specific part is a single short.
             addressingDisposition = _in.read_short( );
             needsReAddressing = true;
         }

         // Record offset before the body of the message
         setBodyOffset(((CDRInputStream) _in).get_offset());
         // The body offset set just above comes after any status-specific header, so body reading
         // starts past the exception details, IOR or disposition.
         if (ORBRas.isTrcLogging) {
             ORBRas.orbTrcLogger.trace(4112L, this, "read:512", this + " bodyOffset =" + bodyOffset);
         }
    }

    @Override
    public void writeExternal( ObjectOutput out )
        throws IOException
    {
        // The order of writes must match readExternal exactly: list object, status, then only the
        // fields for that status; NO_EXCEPTION and LOCATION_FORWARD_PERM add nothing more.
        super.writeExternal( out );

        out.writeObject( serviceContexts );
        out.writeInt( status );
        if( status == SYSTEM_EXCEPTION ) {
            out.writeObject( exClassName );
            out.writeInt( minorCode );
            out.writeObject( completionStatus );
        }
        else if( status == USER_EXCEPTION )
            out.writeObject( exceptionId );
        else if( status == LOCATION_FORWARD )
            writeIOR( out, ior );
        else if( status == NEEDS_ADDRESSING_MODE )
            out.writeShort( addressingDisposition );
    }

    @Override
    public void readExternal( ObjectInput in )
        throws IOException, ClassNotFoundException
    {
        super.readExternal( in );

        // Replaces the list object instead of filling the current one; needsReAddressing is not
        // serialized, so it is restored to true from the status.
        serviceContexts = (ServiceContextList)in.readObject( );
        status = in.readInt( );
        if( status == SYSTEM_EXCEPTION ) {
            exClassName = (String)in.readObject( );
            minorCode = in.readInt( );
            completionStatus = (org.omg.CORBA.CompletionStatus)in.readObject();
        }
        else if( status == USER_EXCEPTION )
            exceptionId = (String)in.readObject( );
        else if( status == LOCATION_FORWARD )
            ior = (com.ibm.rmi.IOR)readIOR(in);
        else if( status == NEEDS_ADDRESSING_MODE )
        {
            addressingDisposition = in.readShort( );
            needsReAddressing = true;
        }
    }
}
