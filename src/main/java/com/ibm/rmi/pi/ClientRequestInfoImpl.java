/*
 * Exposes one client request to portable interceptors, for both remote and co-located calls. Each
 * accessor first checks that the current interception point, the inherited state, allows it, and
 * throws BAD_INV_ORDER when it does not. The constructor passes the request data on to
 * RequestInfoImpl and keeps the delegate, which is used only when the header is not an iiop
 * RequestMessage. The effective target, profile and components are all read from the IOR the
 * request was sent with. received_exception builds its Any once, and setException clears it so the
 * Any can be rebuilt.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.ExtendedClientRequestInfo;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.OutputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;

/**
 * Client implementation of ClientRequestInfo, for remote and co-located requests. The effective
 * target, profile and components come from the IOR the request is sent with (for a co-located
 * request, the one the delegate currently sends to).
 */
public class ClientRequestInfoImpl
    extends RequestInfoImpl
    implements ClientRequestInfo, ExtendedClientRequestInfo
{
    /**
     * Asked for its located IOR only by sentIOR, for headers that are not an iiop RequestMessage.
     */
    private ClientDelegate delegate;

    /**
     * PICurrent depth of the calling thread when send_request ran.
     */
    private int recursionDepth;

    /**
     * Cached Any form of the exception: built by received_exception and cleared by setException.
     */
    private Any receivedException = null;

    public ClientRequestInfoImpl(ORB orb, Request request, RequestMessage header,
                                 ClientDelegate delegate, org.omg.CORBA.Object target,
                                 Object connData, boolean isLocal)
    {
        super(orb, request, header, target, connData, isLocal);
        this.delegate = delegate;
    }

    void setRecursionDepth(int depth)
    {
        recursionDepth = depth;
    }

    /**
     * RequestInfo attributes a client interceptor may read only at some points.
     */
    public Parameter[] arguments()
    {
        // Arguments are readable only in send_request and receive_reply; at any other point, such
        // as receive_exception, BAD_INV_ORDER is thrown.
        checkState(state == InterceptorManager.STATE_SEND_REQUEST
                   || state == InterceptorManager.STATE_RECEIVE_REPLY, "arguments");
        return super.arguments();
    }

    public Any result()
    {
        checkState(state == InterceptorManager.STATE_RECEIVE_REPLY, "result");
        return super.result();
    }

    /**
     * A reply status and reply contexts exist at every reply point, so send_request is the only
     * point refused.
     */
    public short reply_status()
    {
        checkState(state != InterceptorManager.STATE_SEND_REQUEST, "reply_status");
        return super.reply_status();
    }

    public ServiceContext get_reply_service_context(int id)
    {
        checkState(state != InterceptorManager.STATE_SEND_REQUEST, "get_reply_service_context");
        return super.get_reply_service_context(id);
    }

    /**
     * ClientRequestInfo methods
     */
    public org.omg.CORBA.Object target()
    {
        // The object the caller invoked, as passed to the constructor; effective_target may differ
        // because it is built from the IOR actually sent.
        return (org.omg.CORBA.Object) target;
    }

    public org.omg.CORBA.Object effective_target()
    {
        return orb.IORToObject(sentIOR());
    }

    public TaggedProfile effective_profile()
    {
        // The tag is always TAG_INTERNET_IOP; the body is the encapsulation of the sent profile.
        return new TaggedProfile(TAG_INTERNET_IOP.value, profile().getEncapsulation());
    }

    public Any received_exception()
    {
        checkState(state == InterceptorManager.STATE_RECEIVE_EXCEPTION, "received_exception");
        // Built once per exception; setException drops it. As on the server, a user exception is
        // shown as UNKNOWN, since its type is not known here.
        if (receivedException == null) {
            SystemException ex = (exception instanceof SystemException) ? (SystemException) exception
                : new UNKNOWN("pi client received_exception unknown user exception",
                              0x4F4D0001, CompletionStatus.COMPLETED_MAYBE);
            receivedException = orb.create_any();
            // The exception is marshalled to a CDR stream and read back with the exception's
            // typecode, so the Any holds the value as it is encoded.
            OutputStream out = receivedException.create_output_stream();
            Utility.writeSystemException(ex, out);
            receivedException.read_value(out.create_input_stream(), Utility.typeSystemException(ex));
        }
        return receivedException;
    }

    public String received_exception_id()
    {
        checkState(state == InterceptorManager.STATE_RECEIVE_EXCEPTION, "received_exception_id");
        // The id of a user exception is still in the reply.
        if (replyStatus == org.omg.PortableInterceptor.USER_EXCEPTION.value
            && response instanceof ClientResponse)
            return ((ClientResponse) response).peekUserExceptionId();
        // Otherwise the id is the repository id of received_exception's typecode, so a user
        // exception without a ClientResponse reports the id of UNKNOWN.
        try {
            return received_exception().type().id();
        } catch (BadKind e) {
            // BadKind is turned into UNKNOWN, so callers see only CORBA system exceptions.
            throw new UNKNOWN(e.toString(), 0x4F4D0001, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    public TaggedComponent get_effective_component(int id)
    {
        // Index 0 always exists, because get_effective_components throws BAD_PARAM rather than
        // returning an empty array.
        return get_effective_components(id)[0];
    }

    public TaggedComponent[] get_effective_components(int id)
    {
        com.ibm.CORBA.iiop.Profile.TaggedComponent[] found = profile().getTaggedComponents(id);
        if (found.length == 0)
            throw new BAD_PARAM("pi get_effective_components: no component with tag " + id,
                                0x4F4D001C, CompletionStatus.COMPLETED_NO);
        TaggedComponent[] result = new TaggedComponent[found.length];
        for (int i = 0; i < found.length; i++) {
            // Each component is copied into an IOP TaggedComponent with the same tag and data.
            Profile.TaggedComponent tc = (Profile.TaggedComponent) found[i];
            result[i] = new TaggedComponent(tc.tag, tc.componentData());
        }
        return result;
    }

    public Policy get_request_policy(int type)
    {
        // No client-side policies are kept, so no policy type is known here.
        throw new INV_POLICY("pi get_request_policy invalid policy type: " + type,
                             0x4F4D0002, CompletionStatus.COMPLETED_NO);
    }

    public void add_request_service_context(ServiceContext serviceContext, boolean replace)
    {
        // Tracing runs only when ORB tracing is on; the context id is logged in hex, so id 17
        // appears as 0x11.
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "add_request_service_context:151",
                                      "0x" + Integer.toHexString(serviceContext.context_id), String.valueOf(replace));
        checkState(state == InterceptorManager.STATE_SEND_REQUEST, "add_request_service_context");
        // The context goes into the request message, which is written after send_request.
        if (!request.setServiceContext(new com.ibm.rmi.ServiceContext(serviceContext.context_id,
                                                                     serviceContext.context_data), replace))
            throw new BAD_INV_ORDER("pi client add_request_service_context: context exists",
                                    0x4F4D000B, CompletionStatus.COMPLETED_NO);
        // The exit trace is not written when BAD_INV_ORDER is thrown above.
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "add_request_service_context:160");
    }

    public void setException(Throwable ex)
    {
        super.setException(ex);
        // Clearing the cache makes the next received_exception encode the new exception instead of
        // returning the old Any.
        receivedException = null;
    }

    private Profile profile()
    {
        return (Profile) sentIOR().getProfile();
    }

    private com.ibm.CORBA.iiop.IOR sentIOR()
    {
        // An iiop RequestMessage carries the IOR it was written for; other headers fall back to
        // the delegate's located IOR, which is read again on each call.
        return header instanceof com.ibm.rmi.iiop.RequestMessage ? ((com.ibm.rmi.iiop.RequestMessage) header).getIOR()
                                                                 : delegate.locatedIOR();
    }

    private void checkState(boolean valid, String op)
    {
        // The message names the operation and the state, for example "ClientRequestInfoImpl.result
        // invalid in current state (n)", with minor 0x4F4D000E.
        if (!valid)
            throw new BAD_INV_ORDER("ClientRequestInfoImpl." + op + " invalid in current state (" + state + ")",
                                    0x4F4D000E, CompletionStatus.COMPLETED_NO);
    }
}
