/*
 * Marshals one outgoing IIOP client request into an output stream and sends it. The
 * connection-bearing constructor builds a RequestMessage header, runs client send interceptors
 * and, unless the channel framework is in use, writes the header into the stream. The
 * connectionless constructor keeps only the operation name and one-way flag, and the methods that
 * need the RequestMessage throw INTERNAL for it. Each write_* override skips work after the first
 * failure, which is stored in interceptorException after cancelRequest is called. invoke copies
 * the body bytes once and sends them over conn, and reInvoke replays those bytes behind a
 * rewritten header for a new IOR.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.buffer.ByteBuffer;

import java.io.Serializable;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.PortableInterceptor.ForwardRequest;

public class ClientRequestImpl
        extends IIOPOutputStream
        implements ClientRequest {
    /**
     * Changed only through incRetryCount and setRetryCount; the class itself never reads it to
     * decide anything.
     */
    private int _retryCount = 0;
    private IOR _retryIOR = null;
    private long marshalStartTime;

    /**
     * Held for callers only; nothing in this class reads or interprets it.
     */
    private Object requestEncap = null;

    /**
     * A non-null value marks a request made by the connectionless constructor, and accessors
     * choose between it and request on that basis.
     */
    private NoConnectionDetails noConnectionDetails = null;

    /**
     * Assigned only by the connection-bearing constructor, so it stays null for a connectionless
     * request.
     */
    private RequestMessage request;
    /**
     * The buffer position where the body begins. It is set once by recordBodyPosition and cleared
     * after invoke has copied the body.
     */
    private ByteBuffer.Position bodyPosition = null;
    /**
     * A copy of the marshalled body taken on the first invoke. reInvoke appends it again after a
     * new header, so the arguments are not marshalled twice.
     */
    private byte[] invokeBody = null;

    protected boolean isOneway;
    private ClientDelegate cd;
    private org.omg.CORBA.Object target;
    private Request diiRequest;
    /**
     * Holds the first failure from a send interceptor or from marshalling. While it is non-null,
     * every write_* override does nothing, and throwInterceptorException rethrows it.
     */
    private Throwable interceptorException = null;
    private ClientRequestInfoImpl interceptorInfo;
    /**
     * Becomes true at the start of invoke, even if sending then fails. No shown code resets it.
     */
    private boolean marshalComplete = false;

    protected ClientRequestImpl(IOR ior,
                                String opName,
                                boolean isOneway,
                                ServiceContext[] svcCtxs,
                                int requestId,
                                com.ibm.rmi.iiop.Connection conn,
                                byte GIOPMajor,
                                byte GIOPMinor,
                                byte streamFormatVersion,
                                org.omg.CORBA.Object target,
                                ClientDelegate cd,
                                Request diiRequest,
                                short addressingDisposition) {
        // The ORB and the connection both come from conn, so conn must be non-null here.
        super(conn.getORB(), conn);

        setGIOPVersion(GIOPMajor, GIOPMinor, true);

        // A zero or negative stream format version leaves the stream's default in place.
        if (streamFormatVersion > 0) {
            setStreamFormatVersion(streamFormatVersion);
        }

        // The trace argument string is built only when trace logging is on, so the concatenation
        // costs nothing otherwise.
        if (ORBRas.isTrcLogging) {
            String args = "opName["
                    + opName
                    + "] RequestId["
                    + Integer.toString(requestId)
                    + "]";
            ORBRas.orbTrcLogger.entry(
                    4100L,
                    this,
                    "<init>:139",
                    args);
        }

        this.cd = cd;
        this.target = target;
        this.diiRequest = diiRequest;
        this.isOneway = isOneway;

        // A reply is expected exactly when the request is not one-way. The initial IOR comes from
        // the delegate and the target IOR from the ior argument.
        request = new RequestMessage(svcCtxs,
                requestId,
                !this.isOneway,
                cd.getInitialIOR(),
                ior,
                opName,
                null,
                GIOPMajor,
                GIOPMinor,
                addressingDisposition);

        // Interceptors run before the header or body is written. A throw is stored instead of
        // propagated, so later writes become no-ops and the caller sees the failure through
        // throwInterceptorException.
        InterceptorManager im = (InterceptorManager) ((com.ibm.rmi.corba.ORB) orb).getInterceptorManager();
        if (im.haveClientInterceptors()) {
            interceptorInfo = (ClientRequestInfoImpl) im.createClientInfo(this,
                    request,
                    cd,
                    target,
                    diiRequest,
                    conn.getConnectionData(),
                    false);
            try {
                im.iterateSendRequest(interceptorInfo);
            } catch (Throwable exc) {
                interceptorException = exc;
            }
        }

        // The message is registered before its header is written into this stream.
        setMessage(request);

        // With the channel framework no header is written here, which is why invoke then copies
        // the whole buffer rather than the part after bodyPosition.
        if (!((com.ibm.rmi.iiop.ORB) orb).useChannelFramework()) {
            request.write(this);
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(
                    4100L,
                    this,
                    "<init>:186");
        }
    }

    /**
     * Constructor for a request that has no connection yet.
     */
    public ClientRequestImpl(com.ibm.CORBA.iiop.ORB orbParam,
                             String opName,
                             boolean isOneway,
                             boolean useFragmentBuf,
                             org.omg.CORBA.Object target,
                             com.ibm.CORBA.iiop.ClientDelegate cd) {
        // No RequestMessage is created and no interceptors run, so request, interceptorInfo and
        // diiRequest stay null. The GIOP version getters fall back to the stream's own version.
        super(orbParam, useFragmentBuf);

        noConnectionDetails = new NoConnectionDetails(opName,
                isOneway);
        if (ORBRas.isTrcLogging) {
            String args = "opName[" + opName + "]";
            ORBRas.orbTrcLogger.entry(
                    4100L,
                    this,
                    "<init>:219",
                    args);
        }

        this.cd = cd;
        this.target = target;
        this.isOneway = isOneway;
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(
                    4100L,
                    this,
                    "<init>:232");
        }
    }

    /**
     * requestEncap is an opaque object attached to this request.
     */
    public Object getRequestEncap() {
        return requestEncap;
    }

    public void setRequestEncap(Object context) {
        requestEncap = context;
    }

    /**
     * Rethrows whatever was stored, whether it came from an interceptor or a failed write. The
     * field is not cleared, so a second call throws the same object again.
     */
    public void throwInterceptorException()
            throws ForwardRequest,
            Throwable {
        if (interceptorException != null)
            throw interceptorException;
    }

    /**
     * Returns the request ID.
     *
     * @return the request ID
     */
    public int getRequestId() {
        // Guards the dereference of request, which is null for a connectionless request.
        checkClientRequestIntegrity("getRequestId");

        return request.getRequestId();
    }

    /**
     * Returns whether this request is one-way.
     *
     * @return true if no response is expected
     */
    public boolean isOneWay() {
        return isOneway;
    }

    /**
     * Returns the service context list for the request specified by
     * this <code>ClientRequest</code>.
     */
    public ServiceContext[] getServiceContextList() {
        // Service contexts live in the RequestMessage when a connection exists, and in
        // noConnectionDetails otherwise.
        return (noConnectionDetails == null)
                ? request.getServiceContextList()
                : noConnectionDetails.getServiceContextList();
    }

    /**
     * Returns the <code>ServiceContext</code> with the given id or null if not found.
     *
     * @param id the id of the <code>ServiceContext</code>
     * @return the <code>ServiceContext</code> with the given id or
     * null if not found
     */
    public ServiceContext getServiceContext(int id) {
        return (noConnectionDetails == null)
                ? request.getServiceContext(id)
                : noConnectionDetails.getServiceContext(id);
    }

    /**
     * If override is true this method sets the given <code>ServiceContext</code>in the
     * <code>ClientRequest</code> request context list, replacing any
     * existing service context with the same id.  If override is false
     * then this <code>ServiceContext</code> will be added only if there
     * is no service context with the same id.
     *
     * @param context  the <code>ServiceContext</code> to be set
     * @param override if true replace any existing <code>ServiceContext</code>
     *                 with same id
     * @return true if a <code>ServiceContext</code> with the same id exists
     */
    public boolean setServiceContext(ServiceContext context,
                                     boolean override) {
        return (noConnectionDetails == null)
                ? request.setServiceContext(context, override)
                : noConnectionDetails.setServiceContext(context, override);
    }

    /**
     * Returns the operation for the request being processed.
     *
     * @return operation for the request being processed.
     */
    public String getOperationName() {
        return (noConnectionDetails == null)
                ? request.getOperation()
                : noConnectionDetails.getOperationName();
    }

    /**
     * Returns the byte array representation of the object key.
     *
     * @return the object key for this request
     */
    public byte[] getObjectKey() {
        checkClientRequestIntegrity("getObjectKey");

        // This returns the bytes of the same ObjectKey that getObjectKeyObject returns.
        return request.getObjectKeyObject().getBytes();
    }


    /**
     * Returns the ObjectKey object.
     *
     * @return the object key for this request
     */
    public ObjectKey getObjectKeyObject() {
        checkClientRequestIntegrity("getObjectKeyObject");

        return request.getObjectKeyObject();
    }

    /**
     * Returns the adapter id for this request.
     *
     * @return the adapter id for this request.
     */
    public byte[] getAdapterId() {
        checkClientRequestIntegrity("getAdapterId");

        return request.getAdapterId();
    }

    /**
     * Returns the GIOP Major version for this request
     *
     * @return the GIOP Major version for this request
     */
    public byte getGIOPMajor() {
        // The write_wchar, write_wstring and write_wchar_array checks read the version through
        // this method, so they use the message's version when there is one.
        return (noConnectionDetails == null)
                ? request.getGIOPMajor()
                : super.getGIOPMajor();
    }

    /**
     * Returns the GIOP Minor version for this request
     *
     * @return the GIOP Minor version for this request
     */
    public byte getGIOPMinor() {
        return (noConnectionDetails == null)
                ? request.getGIOPMinor()
                : super.getGIOPMinor();
    }

    /**
     * A client request is made to the stream based on the corba api
     *
     * @return the ClientResponse to the request
     */
    public ClientResponse invoke() {
        // The argument string is reused by every exit trace in this method.
        String args = null;
        if (ORBRas.isTrcLogging) {
            args = "invoke(isOneway=" + isOneway + ")";
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(
                    4100L,
                    this,
                    "invoke:356",
                    args);
        }

        // invoke needs a connection. On a connectionless request it throws INTERNAL with
        // COMPLETED_NO before anything is sent.
        checkClientRequestIntegrity("invoke");

        marshalComplete = true;

        try {
            // The body is copied only on the first call, so a resend after reInvoke uses the same
            // saved bytes.
            if (invokeBody == null) {

                // Save the body buffer as a byte array in case the invocation needs to be re-done.
                // This is done to handle retry scenarios

                if (((com.ibm.rmi.iiop.ORB) orb).useChannelFramework()) {
                    // Under the channel framework the buffer holds only the body, because the
                    // constructor wrote no header. The buffer may be null, in which case
                    // invokeBody stays null.
                    if (byteBuf != null) {
                        invokeBody = byteBuf.toByteArray();
                    }
                } else {
                    // Copies from the recorded body start to the end of the buffer, so
                    // recordBodyPosition must have run after the header was written.
                    invokeBody = byteBuf.toByteArrayFrom(bodyPosition);
                }

                bodyPosition = null; // doesn't need to be maintained any longer
            }

            // For a one-way request the response from send is discarded, and invoke returns null.
            ClientResponse currentInvoke = conn.send(this, isOneway);

            if (isOneway) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(
                            4100L,
                            this,
                            "invoke:394",
                            args);
                }
                return null;
            } else {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(
                            4100L,
                            this,
                            "invoke:401",
                            args);
                }
                return currentInvoke;
            }
        } catch (SystemException systemException) {
            cancelRequest();
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(
                        4100L,
                        this,
                        "invoke:420",
                        args);
            }
            return new ClientResponseImpl(systemException,
                    getGIOPMajor(),
                    getGIOPMinor());
        } catch (RuntimeException runtimeException) {
            // Runtime exceptions and errors are rethrown to the caller after the request is
            // cancelled.
            cancelRequest();
            throw runtimeException;
        } catch (Error error) {
            cancelRequest();
            throw error;
        }
    }

    /**
     * Re-send this request to a new location denoted by the new IOR.
     *
     * @param ior the IOR of the new location
     */
    public void reInvoke(IOR ior) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(
                    4100L,
                    this,
                    "reInvoke:443",
                    ior);
        }

        // reInvoke also needs a connection; a connectionless request fails here with INTERNAL.
        checkClientRequestIntegrity("reInvoke");

        Profile newProfile = (Profile) ior.getProfile();
        // The message registered with this stream is updated in place instead of being replaced.
        RequestMessage newRequest = (RequestMessage) msg;

        //
        // Obtain a new connection to the destination specified by the
        // new IOR.
        //

        conn = ((com.ibm.rmi.iiop.ORB) orb).getTransport().get(newProfile,
                        cd,
                        getOperationName());

        //
        // May need to regenerate the service context list, since it may
        // vary depending on the version being used
        //

        byte GIOPMajor = newRequest.getGIOPMajor();
        // The GIOP version stays that of the existing message. Only the service contexts are
        // regenerated from the new connection for that version.
        byte GIOPMinor = newRequest.getGIOPMinor();

        newRequest.resetServiceContextList(
                conn.getServiceContexts(ior, GIOPMajor, GIOPMinor));
        // the interceptors see the new target (ClientRequestInfo.effective_target)
        newRequest.setIOR((com.ibm.rmi.IOR) ior);

        InterceptorManager im = (InterceptorManager) ((com.ibm.rmi.corba.ORB) orb).getInterceptorManager();
        if (im.haveClientInterceptors()) {
            // Interceptors are handed the original request field, not newRequest; an exception
            // from them is kept for later as in the constructor, in place of one from an earlier send.
            interceptorException = null;
            interceptorInfo = (ClientRequestInfoImpl) im.createClientInfo(this,
                    request,
                    cd,
                    target,
                    diiRequest,
                    conn.getConnectionData(),
                    false);
            try {
                im.iterateSendRequest(interceptorInfo);
            } catch (Throwable exc) {
                interceptorException = exc;
            }
        }

        //
        // Must set the object key in the target IOR so that when
        // RequestMessage is asked for the Profile from getProfile(),
        // the correct object key is returned.
        //

        newRequest.setObjectKey(newProfile.getObjectKeyObject());

        //
        // Rewrite the header and append the saved request body.
        //

        if (byteBuf != null) {
            // Resetting discards both the old header and the body, so the header must be rewritten
            // and the saved body appended after it.
            byteBuf.reset();

            // Clearing pending padding before the rewrite keeps old alignment state from leaking
            // into the new header.
            clearPaddingPending();

            newRequest.resetPositions();

            if (!((com.ibm.rmi.iiop.ORB) orb).useChannelFramework()) {
                // As in the constructor, the header goes into the stream only when the channel
                // framework is not in use. checkPadding runs after it, before the body bytes are
                // copied in.
                newRequest.write(this);

                checkPadding();
            }

            // invokeBody is only set by invoke, so this step expects a prior invoke. An empty body
            // is skipped.
            if (invokeBody.length > 0) {
                byteBuf.write(invokeBody, 0, invokeBody.length);
            }
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(
                    4100L,
                    this,
                    "reInvoke:515");
        }
    }

    public ClientRequestInfoImpl getClientRequestInfo() {
        return interceptorInfo;
    }

    /**
     * Lets callers tell whether invoke has started on this request.
     */
    public boolean isMarshalComplete() {
        return marshalComplete;
    }

    /**
     * Records where the request body starts in the buffer.
     */
    protected void recordBodyPosition() {
        // Only the first call records a position. Later calls are ignored until invoke clears
        // bodyPosition after copying the body.
        if (bodyPosition == null) {
            bodyPosition = byteBuf.getWritePosition();
        }
    }

    //
    // Marshaling methods catch exceptions, cancel the request and
    // save the exception until invoke time.
    //

    public void write_boolean(boolean b) {
        // This is the pattern for every write_* override. Once interceptorException is set the
        // write is skipped, and any Throwable from the superclass, errors included, cancels the
        // request and is stored rather than thrown.
        if (interceptorException == null) {
            try {
                super.write_boolean(b);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_char(char c) {
        if (interceptorException == null) {
            try {
                super.write_char(c);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_wchar(char c) {
        if (interceptorException == null) {
            // The wide-character check sits outside the try block. Its MARSHAL exception
            // (COMPLETED_NO) goes straight to the caller, is not stored and does not cancel the
            // request.
            if (!GIOPVersion.getGIOPVersion(getGIOPMajor(), getGIOPMinor()).allowSendingWideCharacters(orb)) {
                throw new MARSHAL("cannot send wchar in GIOP 1.0",
                        1330446341,
                        CompletionStatus.COMPLETED_NO);
            }
            try {
                super.write_wchar(c);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_octet(byte b) {
        if (interceptorException == null) {
            try {
                super.write_octet(b);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_short(short s) {
        if (interceptorException == null) {
            try {
                super.write_short(s);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_ushort(short s) {
        if (interceptorException == null) {
            try {
                super.write_ushort(s);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    /**
     * Like every other override, this is silently skipped if an earlier interceptor or write
     * failure has already been stored.
     */
    public void write_long(int i) {
        if (interceptorException == null) {
            try {
                super.write_long(i);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_ulong(int i) {
        if (interceptorException == null) {
            try {
                super.write_ulong(i);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_longlong(long l) {
        if (interceptorException == null) {
            try {
                super.write_longlong(l);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_ulonglong(long l) {
        if (interceptorException == null) {
            try {
                super.write_ulonglong(l);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_float(float f) {
        if (interceptorException == null) {
            try {
                super.write_float(f);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_double(double d) {
        if (interceptorException == null) {
            try {
                super.write_double(d);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    /**
     * A failure while encoding the string is kept for throwInterceptorException and does not reach
     * the caller of this method.
     */
    public void write_string(String s) {
        if (interceptorException == null) {
            try {
                super.write_string(s);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_wstring(String s) {
        if (interceptorException == null) {
            // As in write_wchar, a version that disallows wide characters throws MARSHAL at once
            // instead of storing it.
            if (!GIOPVersion.getGIOPVersion(getGIOPMajor(), getGIOPMinor()).allowSendingWideCharacters(orb)) {
                throw new MARSHAL("cannot send wstring in GIOP 1.0",
                        1330446341,
                        CompletionStatus.COMPLETED_NO);
            }
            try {
                super.write_wstring(s);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_boolean_array(boolean[] value,
                                    int offset,
                                    int length) {
        if (interceptorException == null) {
            try {
                super.write_boolean_array(value, offset, length);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_char_array(char[] value,
                                 int offset,
                                 int length) {
        if (interceptorException == null) {
            try {
                super.write_char_array(value, offset, length);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_wchar_array(char[] value,
                                  int offset,
                                  int length) {
        if (interceptorException == null) {
            // The array variant applies the same direct MARSHAL check as write_wchar before any
            // element is written.
            if (!GIOPVersion.getGIOPVersion(getGIOPMajor(), getGIOPMinor()).allowSendingWideCharacters(orb)) {
                throw new MARSHAL("cannot send wchar in GIOP 1.0",
                        1330446341,
                        CompletionStatus.COMPLETED_NO);
            }
            try {
                super.write_wchar_array(value, offset, length);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_octet_array(byte[] value,
                                  int offset,
                                  int length) {
        if (interceptorException == null) {
            try {
                super.write_octet_array(value, offset, length);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_short_array(short[] value,
                                  int offset,
                                  int length) {
        if (interceptorException == null) {
            try {
                super.write_short_array(value, offset, length);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_ushort_array(short[] value,
                                   int offset,
                                   int length) {
        if (interceptorException == null) {
            try {
                super.write_ushort_array(value, offset, length);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_long_array(int[] value,
                                 int offset,
                                 int length) {
        if (interceptorException == null) {
            try {
                super.write_long_array(value, offset, length);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_ulong_array(int[] value,
                                  int offset,
                                  int length) {
        if (interceptorException == null) {
            try {
                super.write_ulong_array(value, offset, length);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_longlong_array(long[] value,
                                     int offset,
                                     int length) {
        if (interceptorException == null) {
            try {
                super.write_longlong_array(value, offset, length);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_ulonglong_array(long[] value,
                                      int offset,
                                      int length) {
        if (interceptorException == null) {
            try {
                super.write_ulonglong_array(value, offset, length);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_float_array(float[] value,
                                  int offset,
                                  int length) {
        if (interceptorException == null) {
            try {
                super.write_float_array(value, offset, length);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_double_array(double[] value,
                                   int offset,
                                   int length) {
        if (interceptorException == null) {
            try {
                super.write_double_array(value, offset, length);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    /**
     * Object references follow the same store-and-skip rule as primitive values.
     */
    public void write_Object(org.omg.CORBA.Object object) {
        if (interceptorException == null) {
            try {
                super.write_Object(object);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_TypeCode(TypeCode typeCode) {
        if (interceptorException == null) {
            try {
                super.write_TypeCode(typeCode);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    /**
     * A failure while marshalling the Any's contents leaves the rest of the request body
     * unwritten.
     */
    public void write_any(Any any) {
        if (interceptorException == null) {
            try {
                super.write_any(any);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void writeAnyOpt(Object obj) {
        if (interceptorException == null) {
            try {
                super.writeAnyOpt(obj);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_Principal(Principal principal) {
        if (interceptorException == null) {
            try {
                super.write_Principal(principal);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    /**
     * All three write_value overloads capture failures the same way, so a value that cannot be
     * serialized surfaces only through throwInterceptorException.
     */
    public void write_value(Serializable value) {
        if (interceptorException == null) {
            try {
                super.write_value(value);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_value(Serializable value, Class clz) {
        if (interceptorException == null) {
            try {
                super.write_value(value, clz);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    public void write_value(Serializable value, BoxedValueHelper helper) {
        if (interceptorException == null) {
            try {
                super.write_value(value, helper);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    /**
     * Abstract interface values follow the same store-and-skip rule as write_value.
     */
    public void write_abstract_interface(Object obj) {
        if (interceptorException == null) {
            try {
                super.write_abstract_interface(obj);
            } catch (Throwable exc) {
                cancelRequest();
                interceptorException = exc;
            }
        }
    }

    //--------------------------------------------------------------------
    // Retry support
    //--------------------------------------------------------------------

    /**
     * Returns retry count
     *
     * @return retry count
     */
    public int getRetryCount() {
        return _retryCount;
    }

    /**
     * Increases retry count
     *
     * @return retry count before the increase
     */
    public int incRetryCount() {
        // Returns the count before the increment: with a count of 2, the call returns 2 and leaves
        // 3.
        return _retryCount++;
    }

    /**
     * Set retry count
     *
     * @param retryCount the new retry count
     * @return new retry count
     */

    public int setRetryCount(int retryCount) {
        // Unlike incRetryCount, this returns the value just stored.
        _retryCount = retryCount;
        return _retryCount;
    }

    /**
     * Set server IOR for retry.
     *
     * @param ior denotes the address of new server.
     */

    public void setRetryIOR(IOR ior) {
        // Only stored here for callers; this class does not use it when resending, and reInvoke
        // takes its IOR as an argument.
        _retryIOR = ior;
    }

    /**
     * Get server IOR for retry.
     *
     * @return IOR, denotes the address of new server.
     */

    public IOR getRetryIOR() {
        return _retryIOR;
    }

    /**
     * Stored for callers only; nothing in this class reads it.
     */
    public void setMarshalStartTime(long time) {
        marshalStartTime = time;
    }

    public long getMarshalStartTime() {
        return marshalStartTime;
    }

    /**
     * A non-null noConnectionDetails means request was never built. The INTERNAL exception is
     * logged through the trace logger even when isTrcLogging is false, then thrown.
     */
    private void checkClientRequestIntegrity(String methodName) {
        if (noConnectionDetails != null) {
            INTERNAL exc = new INTERNAL("ClientRequest has no connection details",
                    1229125051,
                    CompletionStatus.COMPLETED_NO);
            ORBRas.orbTrcLogger.exception(
                    4104L,
                    this,
                    methodName + ":1017",
                    exc);
            throw exc;
        }
    }


}
