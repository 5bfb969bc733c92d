package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.util.buffer.ByteBuffer;

import java.io.IOException;
import java.io.OutputStream;

import org.omg.CORBA.SystemException;

/**
 * The reply to a server request: a reply message with the request's id, GIOP version and
 * connection, and the stream its body is marshalled into. Without the channel framework the reply
 * header is written into the stream first.
 */
public class ServerResponseImpl extends IIOPOutputStream implements ServerResponse {

    private static final long serialVersionUID = 0L;

    private final ReplyMessage reply;
    private SystemException exception;
    private IOR forwardIOR;
    private ByteBuffer.Position bodyPosition;
    private boolean contextsChanged = false;

    /** The reply carries the connection's initial service contexts. */
    boolean hasInitialContexts = false;

    public ServerResponseImpl(ServerRequestImpl request, ServiceContext[] contexts) {
        this(request, contexts, false);
    }

    public ServerResponseImpl(ServerRequestImpl request, ServiceContext[] contexts, boolean userException) {
        this(request, new ReplyMessage(contexts, request.getRequestId(),
                                       userException ? ReplyMessage.USER_EXCEPTION : ReplyMessage.NO_EXCEPTION,
                                       request.getGIOPMajor(), request.getGIOPMinor()));
    }

    /**
     * A system exception reply; the exception itself is written into the body by the caller.
     */
    public ServerResponseImpl(ServerRequestImpl request, ServiceContext[] contexts, SystemException ex) {
        this(request, new ReplyMessage(contexts, request.getRequestId(), ReplyMessage.SYSTEM_EXCEPTION, ex,
                                       request.getGIOPMajor(), request.getGIOPMinor()));
        exception = ex;
    }

    /**
     * A system exception reply without service contexts.
     */
    public ServerResponseImpl(ServerRequestImpl request, SystemException ex) {
        // A null contexts array is passed on to the reply message as it is.
        this(request, null, ex);
    }

    /**
     * A LOCATION_FORWARD reply to the given IOR, which follows the header when writeIOR is set.
     */
    public ServerResponseImpl(ServerRequestImpl request, ReplyMessage reply, IOR ior, boolean writeIOR) {
        this(request, reply);
        forwardIOR = ior;
        if (writeIOR)
            ior.write(this);
    }

    /**
     * A NEEDS_ADDRESSING_MODE reply naming the addressing disposition the server wants.
     */
    public ServerResponseImpl(ServerRequestImpl request, ReplyMessage reply, short addressingDisposition) {
        this(request, reply);
        // The disposition that the server wants is the whole body.
        write_short(addressingDisposition);
    }

    private ServerResponseImpl(ServerRequestImpl request, ReplyMessage reply) {
        super(request);
        this.reply = reply;
        setMessage(reply);
        // The header is written into this stream only without the channel framework. With the
        // framework, bodyPosition stays null and writeTo never rewrites the header.
        if (!((ORB) orb).useChannelFramework()) {
            reply.write(this);
            // Padding is written before the body position is recorded, so the body starts aligned.
            checkPadding();
            bodyPosition = byteBuf.getWritePosition();
        }
    }

    public void setReplyHasInitialContexts() {
        hasInitialContexts = true;
    }

    public boolean isSystemException() {
        return reply.getReplyStatus() == ReplyMessage.SYSTEM_EXCEPTION;
    }

    public SystemException getSystemException() {
        return exception;
    }

    public boolean isUserException() {
        return reply.getReplyStatus() == ReplyMessage.USER_EXCEPTION;
    }

    public boolean isLocationForward() {
        return reply.getReplyStatus() == ReplyMessage.LOCATION_FORWARD;
    }

    public IOR getForwardedIOR() {
        return forwardIOR;
    }

    public ServiceContext getServiceContext(int id) {
        return reply.getServiceContext(id);
    }

    /**
     * A context set after the header was written is put into it when the reply is written.
     */
    public boolean setServiceContext(ServiceContext context, boolean replace) {
        boolean set = reply.setServiceContext(context, replace);
        // Stays true once any context has been set, until writeTo rewrites the header.
        contextsChanged |= set;
        return set;
    }

    /**
     * Writes the header again with the current service contexts, unless a first fragment has gone
     * out already, and then the reply.
     */
    public void writeTo(OutputStream os) throws IOException {
        // Once a first fragment has gone out, the header already on the wire cannot be changed.
        if (contextsChanged && bodyPosition != null && !firstFragSent) {
            // The body is copied out before the reset, because the header is rewritten in front of
            // it.
            byte[] body = byteBuf.toByteArrayFrom(bodyPosition);
            byteBuf.reset();
            // Padding left pending from the old write must not be applied to the new header.
            clearPaddingPending();
            // Without this reset, the reply's recorded positions would describe the old header,
            // not the one written next.
            reply.resetPositions();
            reply.write(this);
            checkPadding();
            // The new contexts can change the header length, so the body position is taken again.
            bodyPosition = byteBuf.getWritePosition();
            byteBuf.write(body, 0, body.length);
            contextsChanged = false;
        }
        super.writeTo(os);
    }
}
