package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.CodeSets;
import org.omg.IOP.ExceptionDetailMessage;
import org.omg.IOP.RMICustomMaxStreamFormat;
import org.omg.IOP.SendingContextRunTime;
import org.omg.IOP.UnknownExceptionInfo;
import org.omg.PortableServer.POA;

/**
 * A server request is also the input stream its body is read from. An instance built from an
 * operation name alone has no request message. On such an instance only isOneWay, getOperationName
 * and the service context accessors work; the others throw INTERNAL.
 */
public class ServerRequestImpl extends IIOPInputStream implements ServerRequest {

	/**
     * Overloaded Constructor
     * 
     * @param conn
     * @param giopHeader
     * @param header
     * @param encodingVersion
     * @throws IOException
     */
    protected ServerRequestImpl(Connection conn, byte[] giopHeader, RequestMessage header, int encodingVersion)
            throws IOException {
        super(conn, giopHeader, header, encodingVersion);
        // The connection type is set after super() returns, so it replaces any value the
        // superclass constructor chose.
        setConnectionType((byte) 2);
        this.request = header;
    }

    /**
     * Constructor
     * 
     * @param conn
     * @param giopHeader
     * @param header
     * @param encodingVersion
     * @param startBodyOffset
     * @throws IOException
     */
    protected ServerRequestImpl(Connection conn, byte[] giopHeader, RequestMessage header, int encodingVersion, int startBodyOffset)
            throws IOException {
        super(conn, giopHeader, header, encodingVersion, startBodyOffset);
        setConnectionType((byte) 2);
        this.request = header;
        // Only this constructor records the body offset; the other constructors leave it at 0.
        this.startBodyOffset = startBodyOffset;
    }

    /**
     * Protected Constructor
     * 
     * @throws IOException
     */
    protected ServerRequestImpl() throws IOException {
    }

    /**
     * Constructor for ServerRequestImpl when the connection is broken
     * 
     * @param op
     * @param response
     */
    public ServerRequestImpl(String op, boolean response) {
        // Here request stays null, so every method that dereferences request directly must call
        // checkServerRequestIntegrity first.
        noConnectionDetails = new NoConnectionDetails(op, !response);
    }

    /**
     * Run the Interceptors on a "receive_request_service_contexts" Once the
     * response is ready in responseBuffer then call
     * throwInterceptorException() and interceptorInfo.sendReply()
     */
    public void runInterceptors() {
        // interceptorInfo stays null when no server interceptors are registered. A failure from
        // the receive_request_service_contexts points is stored rather than thrown, so the caller
        // chooses when to raise it through throwInterceptorException.
        InterceptorManager ic = (InterceptorManager) ((com.ibm.rmi.corba.ORB) orb)
                .getInterceptorManager();

        if (ic.haveServerInterceptors()) {

            // Construct the ServerRequestInfo for this request
            interceptorInfo = (ServerRequestInfoImpl) ic.createServerInfo(this,
                    request, conn.getConnectionData(), false);

            // Iterate through the receive_request_service_contexts
            try {
                ic.iterateReceiveContext(interceptorInfo);
            } catch (Throwable ex) {

                // An 'unusual' exception occured
                interceptorException = ex;
            }
        }
    }

    /**
     * Chuck an interceptor exception if there is one
     */
    public void throwInterceptorException() throws Throwable {
        if (interceptorException != null) {
            throw interceptorException;
        }
    }

    /*** methods on ServerRequest ***/

    /**
     * Get the request id
     * 
     * @return the request id
     */
    public int getRequestId() {
        checkServerRequestIntegrity( "getRequestId" );
        return request.getRequestId();
    }

    /**
     * Test if the operation should result in a response
     * 
     * @return true if the operation should result in a response, false
     *         otherwise.
     */
    public boolean isOneWay() {
        // A request is one-way exactly when the client said no response is expected.
        return ((noConnectionDetails == null) ? !request.isResponseExpected()
                : noConnectionDetails.isOneWay());
    }

    /**
     * Get the service contexts list
     * 
     * @return the service context list for this request
     */
    public ServiceContext[] getServiceContextList() {
        return ((noConnectionDetails == null) ? request.getServiceContextList()
                : noConnectionDetails.getServiceContextList());
    }

    /**
     * Gets the service context element of a given id
     * 
     * @param context_id
     * @return the context data for the given context id
     */
    public ServiceContext getServiceContext(int context_id) {
        return ((noConnectionDetails == null) ? request
                .getServiceContext(context_id) : noConnectionDetails
                .getServiceContext(context_id));

    }

    /**
     * Set the specified service context.
     * 
     * @param sc Service context.
     * @param force
     * @return true if the specified ServiceContext has been added, false if a
     *         ServiceContext of the same id already existed but was not
     *         replaced.
     */
    public boolean setServiceContext(ServiceContext sc, boolean force) {
        return ((noConnectionDetails == null) ? request.setServiceContext(
                ((com.ibm.rmi.ServiceContext) sc), force)
                : noConnectionDetails.setServiceContext(sc, force));
    }

    /**
     * Gets the operation name
     * 
     * @return the operation name
     */
    public String getOperationName() {
        return ((noConnectionDetails == null) ? request.getOperation()
                : noConnectionDetails.getOperationName());
    }

    /**
     * Get the object key object
     * 
     * @return the object key object for this request
     */
    public ObjectKey getObjectKeyObject() {
        checkServerRequestIntegrity( "getObjectKeyObject" );
        return request.getObjectKeyObject();
    }

    /**
     * Get the object key data
     * 
     * @return the object key data for this request as a byte array
     */
    public byte[] getObjectKey() {
        checkServerRequestIntegrity( "getObjectKey" );
        return request.getObjectKeyObject().getBytes();
    }

    /**
     * Get the adapter id
     * 
     * @return the adapter id for this request that was sent from the client
     */
    public byte[] getAdapterId() {
        checkServerRequestIntegrity( "getAdapterId" );
        return request.getAdapterId();
    }

    @Override
    public byte getGIOPMajor() {
        checkServerRequestIntegrity( "getGIOPMajor" );
        return request.getGIOPMajor();
    }

    @Override
    public byte getGIOPMinor() {
        checkServerRequestIntegrity( "getGIOPMinor" );
        return request.getGIOPMinor();
    }

    /**
     * Create a Response
     * 
     * @return an OutputStream that the reply data should be written to
     */
    public ServerResponse createResponse(ServiceContext[] serviceContexts) {
        ServerResponseImpl response;
        response = new ServerResponseImpl(this, serviceContexts);
        // Any non-null array marks the reply as carrying initial contexts, including an empty one.
        if (serviceContexts != null) {
            response.setReplyHasInitialContexts();
        }
        return response;
    }

    /**
     * Create a Reply
     * 
     * @return the reply stream for writing the reply data to
     */
    public OutputStream createReply() {
        // The reply stream is created once. Later calls return the same stream, so the reply
        // service contexts are fixed by the first call.
        if (replyStream == null) {
            replyStream = (OutputStream) createResponse(getConnection()
                    .getServiceContextReplyList());
        }
        return replyStream;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.CORBA.iiop.ServerRequest#createExceptionReply()
     */
    public OutputStream createExceptionReply() {
        if (exceptionReplyStream == null) {
            exceptionReplyStream = (OutputStream) createUserExceptionResponse();
        }
        return exceptionReplyStream;
    }

    /**
     * Create a User Exception Response
     * 
     * @return an OutputStream that the reply data should be written to
     */
    public ServerResponse createUserExceptionResponse() {
        return new ServerResponseImpl(this, getConnection()
                .getServiceContextReplyList(), true);
    }

    /**
     * Create an Exception Response for unknown exceptions thrown by user code
     * 
     * @param ex the unknown exception
     * @return an OutputStream that the reply data should be written to
     */
    public ServerResponse createUnknownExceptionResponse(UnknownException ex) {

        ServiceContext[] reply = getConnection().getServiceContextReplyList();
        // The client always receives UNKNOWN with COMPLETED_MAYBE, because the servant may already
        // have done part of its work.
        UNKNOWN realEx = new UNKNOWN("Unknown exception:" + ex.getMessage()
                , 0x4942FE86, CompletionStatus.COMPLETED_MAYBE);
        // A failure while marshalling the original exception is logged, not thrown, so the UNKNOWN
        // reply is still sent.
        try {
            CDROutputStream os = new CDROutputStream(orb, getGIOPMajor(), 
                    getGIOPMinor());
            // The byte-order marker goes first because readers of this encapsulation call
            // consumeEndian before reading the value.
            os.putEndian();
            os.write_value(ex.originalEx);

            // Also send the original exception in the reply service contexts

            byte[] user_exception_data = os.toByteArray();
            os.releaseBuffer();
            // A new array two longer is built, so the connection's own reply list is never
            // modified. For example, 3 existing contexts give 5 entries: the marshalled exception
            // at index 3 and the detail message at index 4.
            int j = reply == null ? 0 : reply.length;
            if (j == 0) {
                reply = new ServiceContext[2];
            } else {
                ServiceContext[] servicecontext = reply;
                reply = new ServiceContext[j + 2];
                System.arraycopy(servicecontext, 0, reply, 0, j);
            }
            reply[j] = com.ibm.CORBA.iiop.ORB.createServiceContext(
                    UnknownExceptionInfo.value, user_exception_data);

            reply[j + 1] = createExceptionDetailMessage(ex.originalEx);
        } catch (java.lang.ThreadDeath death) {
            throw death;
        } catch (java.lang.Throwable t) {
            if (t instanceof java.lang.Exception) {
                ORBRas.orbTrcLogger.exception(4104L, this, "createUnknownExceptionResponse:346",
                        (Exception) t);
            } else {
                ORBRas.orbTrcLogger.trace(4104L, this, "createUnknownExceptionResponse:351",
                t.toString(), t);
            }
        }

        ServerResponseImpl response = new ServerResponseImpl(this,
                reply, realEx);
        Utility.writeSystemException(realEx, response);
        return response;
    }

    /**
     * Create a System Exception Response
     * 
     * @param sysex the system exception
     * @return an OutputStream that the reply data should be written to
     */
    public ServerResponse createSystemExceptionResponse(SystemException sysex) {
        ServiceContext[] reply = getConnection().getServiceContextReplyList();
        int j = (reply == null ? 0 : reply.length);
        // The connection's list is copied into a new array one longer rather than changed in
        // place. For example, 2 contexts give 3 entries, with the exception detail at index 2.
        ServiceContext[] replyContexts = new ServiceContext[j + 1];
        for (int i = 0; i < j; i++) {
            replyContexts[i] = reply[i];
        }

        replyContexts[j] = createExceptionDetailMessage(sysex);

        ServerResponseImpl response = new ServerResponseImpl(this,
                replyContexts, sysex);
        Utility.writeSystemException(sysex, response);
        return response;
    }

    /**
     * Create an exception detail message.
     * 
     * @param ex Throwable
     * @return serviceContext
     */
    private ServiceContext createExceptionDetailMessage(Throwable ex) {

        // The detail is a wide string inside a CDR encapsulation. With short exception details it
        // is only ex.toString(). Otherwise it is the full stack trace framed by lines naming the
        // server id and host.
        // GIOP 1.0 sends no wstring (OMG 3681): its detail is written as 1.1 writes it, the same layout.
        CDROutputStream os = new CDROutputStream(orb, getGIOPMajor(),
                (byte) Math.max(getGIOPMinor(), 1));

        os.putEndian();

        if (((ORB) orb).isShortExceptionDetails() ) {

            os.write_wstring(ex.toString());

        } else {

            String host = ( (com.ibm.CORBA.iiop.ORB) orb).getORBServerHost();

            int server_id = ( (com.ibm.CORBA.iiop.ORB) orb).getServerId();

            // Include the stack trace in the message.

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            PrintStream printStream = new PrintStream(bos);

            printStream.println("\n\nTrace from server: " +
                    server_id + " at host " + host +
                    " >>");

            ex.printStackTrace(printStream);

            printStream.println("<<  END server: " +
                    server_id + " at host " + host + "\n");

            os.write_wstring(bos.toString());

        }

        byte[] excep_detail = os.toByteArray();
        os.releaseBuffer();

        return com.ibm.CORBA.iiop.ORB.createServiceContext(
                ExceptionDetailMessage.value, excep_detail);
    }

    /**
     * Create a Dummy Exception Response, for an exception raised before a
     * request object to hang it from is available.
     */
    public ServerResponse createDummyExceptionResponse(SystemException sysex) {
        return new ServerResponseImpl(this, sysex);
    }

    /**
     * Create a LocationForward message
     * 
     * @param ior
     * @return the LocationForward message
     */
    public ServerResponse createLocationForward(IOR ior) {
        // getRequestId throws INTERNAL on a request without connection details, so this only works
        // for requests read from a connection.
        ReplyMessage response = new ReplyMessage(getConnection()
                .getServiceContextReplyList(), getRequestId(),
                ReplyMessage.LOCATION_FORWARD, getGIOPMajor(), getGIOPMinor());
        return new ServerResponseImpl(this, response, ior, true);
    }

    /**
     * This method creates a GIOP 1.2 GIOP message to indicate that the server
     * needs another addressing mode
     * 
     * @param addrMode
     * @return the NeedsAddressingMode message
     */
    public ServerResponse createNeedsAddressingMode(short addrMode) {
        // 1st. create the reply
        ReplyMessage response = new ReplyMessage(getConnection()
                .getServiceContextReplyList(), getRequestId(),
                ReplyMessage.NEEDS_ADDRESSING_MODE, getGIOPMajor(), getGIOPMinor());

        // 2nd. create the server response with the NeedsAddressingMode
        // content
        return new ServerResponseImpl(this, response, addrMode);
    }

    /**
     * Obtain a reference to the ServerRequestInfo created for this request.
     * 
     * @return the ServerRequestInfo, or null if none was created
     */
    public ServerRequestInfoImpl getServerRequestInfo() {
        return interceptorInfo;
    }

    /**
     * Set the postinvoke delegate.
     * 
     * @param sd ServerDelegate
     * @param poa POA
     * @param servant
     */
    public void setPostInvoke(ServerDelegate sd, POA poa, Object servant, Object cookie) {
        // callPostInvoke does nothing until this has been called with a non-null delegate.
        this.sd = sd;
        this.poa = poa;
        this.servant = servant;
        this.cookie = cookie;

    }

    /**
     * Call postinvoke, if necessary
     */
    public void callPostInvoke() {
        if (sd != null) {
            // getObjectKeyObject throws INTERNAL on a request without connection details.
            sd.doPostinvoke(poa, getObjectKeyObject(), servant, cookie, getOperationName());
        }
    }

    public boolean isResponseDone() {
        return responseDone;
    }

    public void setResponseDone() {
        responseDone = true;
    }

    /**
     * The first call only remembers its argument. Every later call cancels the reply of that
     * remembered first response, not the response passed in.
     */
    public void cancelFirstResponse(ServerResponseImpl cancel) {
        if (firstResponse == null) {
            firstResponse = cancel;
        } else {
            firstResponse.cancelReply();
        }
    }

    /*** local fields ***/

    private Throwable interceptorException = null;

    /**
     * The Interceptor ServerRequestInfo for this request
     */
    protected ServerRequestInfoImpl interceptorInfo;

    /**
     * The Server Delegate for this request
     */
    private ServerDelegate sd;

    /**
     * Has the request's response been done via this ServerRequest?
     */
    private boolean responseDone = false;

    /**
     * Servant and Cookie for postinvoke
     */
    private Object cookie;

    private POA poa;

    private Object servant;

    /**
     * The initial response in the case of hand-off via ServerRequest, used for
     * cancelling appropriate reply messages
     */
    private ServerResponseImpl firstResponse = null;

    /**
     * Consume any ServiceContext entries implemented by the ORB. This must be
     * called on the main Reader thread for proper code set association.
     */
    public final void consumeServiceContexts() {

        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry( 4100L,
                this, "consumeServiceContexts:512" );
        }

        ORB orb = ( ORB ) this.orb;
        Connection conn = getConnection();

        // Get all the contexts and handle the ones
        // the ORB implements.
        ServiceContext[] contexts = getServiceContextList();
        // Contexts with ids not handled below are ignored. Each handled context is a CDR
        // encapsulation, so consumeEndian must run before any field is read.
        for (int i = 0; i < contexts.length; i++) {
            switch (contexts[i].getId()) {
            case RMICustomMaxStreamFormat.value:
                byte[] data = contexts[i].getContextData();
                com.ibm.CORBA.iiop.CDRInputStream bbis = orb.newInputStream(data, data.length);
                bbis.consumeEndian();
                // Without a connection the context is still parsed but its value is not stored.
                if (conn != null) {
                    conn.setStreamFormatVersion(bbis.read_octet());
                }
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L,
                            this, "consumeServiceContexts:629",
                            "RMICustomMaxStreamFormat="
                            + this.getStreamFormatVersion());
                }
                break;

            case SendingContextRunTime.value:
                data = contexts[i].getContextData();
                bbis = orb.newInputStream(data, data.length);
                bbis.consumeEndian();
                com.ibm.rmi.IOR codeBaseIOR = new com.ibm.rmi.IOR(orb); 
                codeBaseIOR.read(bbis);
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "consumeServiceContexts:585",
                            "SENDING_CONTEXT_RUNTIME");
                }
                if (conn != null) {
                    conn.setCodeBaseRef(codeBaseIOR);
                }
                break;

            case CodeSets.value:
                byte[] encodingData = contexts[i].getContextData();
                com.ibm.CORBA.iiop.CDRInputStream encBis = orb.newInputStream(encodingData,
                        encodingData.length);
                encBis.consumeEndian();
                CodeSetComponentInfo.CodeSetContext csc = new CodeSetComponentInfo.CodeSetContext();
                csc.read(encBis);

                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "consumeServiceContexts:531",
                            "CODE_SETS",
                            "char_data=0x"+Integer.toHexString(csc.char_data),
                            "wchar_data=0x"+Integer.toHexString(csc.wchar_data));
                }

                // An invalid code set context rejects the whole request with DATA_CONVERSION and
                // COMPLETED_NO, unless the Latin-1 case below applies.
                if (!(( CodeSetComponentInfo ) orb.getCodeSetComponentInfo()).
                        validate(csc)) {

                    // If the peer sent Latin-1 and no code set has been
                    // negotiated on this connection yet, ignore the
                    // code sets.
                    if (csc.char_data == CDROutputStream.ISO_8859_1 &&
                            conn != null && conn.getCharCodeSet() == 0) {
                        if (ORBRas.isTrcLogging) {
                            ORBRas.orbTrcLogger.trace(8208L,
                                    this,
                                    "consumeServiceContexts:547",
                                    "Ignoring unexpected Latin-1 codeset");
                        }
                        break;
                    }

                    // The message carries the raw context bytes in hex.
                    throw new DATA_CONVERSION(
                            "CodeSetComponent 0x"+Utility.bytesToHexString(encodingData)+" appears to be invalid.",
                            0x4942F388, CompletionStatus.COMPLETED_NO);
                }
                if (conn != null) {

                    // Code sets are fixed once per connection. A later request may repeat the same
                    // values or fill in a side that is still 0, but any different value throws
                    // MARSHAL.
                    int existingCharData = conn.getCharCodeSet();
                    int existingWCharData = conn.getWCharCodeSet();
                    if (((existingCharData == 0) || (existingCharData == csc.char_data))
                            && ((existingWCharData == 0) || (existingWCharData == csc.wchar_data))) {
                        conn.setCodeSets(csc.char_data,
                                csc.wchar_data);
                    } else {
                        throw new MARSHAL(
                                "Codeset has already been set.",
                                0x4942F8E3,
                                CompletionStatus.COMPLETED_NO);
                    }
                }
                break;
            case 1229081874 :
                byte[] ibmData = contexts[i].getContextData();
                com.ibm.CORBA.iiop.CDRInputStream ibmBis = orb.newInputStream(ibmData, ibmData.length);
                ibmBis.consumeEndian();
                // Read the extended version and the packed partner version
                short partner_extended = ibmBis.read_ushort();
                int ver_value = ibmBis.read_ulong();
                short partner_major = PartnerVersionUtil.unpackMajor(ver_value);
                short partner_minor = PartnerVersionUtil.unpackMinor(ver_value);

                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L,
                            this,
                            "consumeServiceContexts:604",
                            "IBM_ORB_VERSION",
                            ""+partner_major+"(0x"+Integer.toHexString(partner_major)+"):"+partner_minor+":"+partner_extended);
                }

                if (conn != null) {
                    if (ver_value == 0) {
                        // A zero version means the partner
                        // sent no version data
                        conn.setPartnerVersion(
                                com.ibm.rmi.util.PartnerVersionUtil.getORB11(),
                                (short) 0,
                                partner_extended);
                    }
                    else {
                        conn.setPartnerVersion(partner_major,partner_minor,partner_extended);
                    }
                }
                break;

            default:
                break;
            } // switch
        }

        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit( 4100L,
                this, "consumeServiceContexts:637" );
        }
    }

    @Override
    public void close() throws IOException {
        // References are dropped so a closed request does not keep the reply stream, first
        // response or servant reachable.
        replyStream = null;
        firstResponse = null;
        servant = null;
        if (interceptorInfo != null) {
            interceptorInfo.clearResponse();
        }
        super.close();
    }

    /**
     * Check to see if methods that should only be called on non-deferred 
     * ServerRequests were not called.
     */
    private void checkServerRequestIntegrity( String method ){
        // Decide if ServerRequest is deferred or not
        if( noConnectionDetails != null ){ 
            INTERNAL sysex = new INTERNAL(
                    "ServerRequest has no connection details", 
                    0x4942F5BB, CompletionStatus.COMPLETED_NO );
            ORBRas.orbTrcLogger.exception( 4104L, this,
                    method + ":663", sysex );
            throw sysex;
        }
    }

    /*** IIOP specific interfaces and fields ***/

    /**
     * A reply stream for the request. There can be at most one reply for a
     * request.
     */
    OutputStream replyStream;

    OutputStream exceptionReplyStream;

    /**
     * Used for ServerRequests created when the original connection has gone
     * away.
     */
    NoConnectionDetails noConnectionDetails = null;

    /**
     * The request message
     */
    protected RequestMessage request;

    /**
     * The offset into the message beginning of the header so that after
     * unmarshalling the request header the stream is positioned at the start of
     * the body
     */
    private int startBodyOffset;

}
