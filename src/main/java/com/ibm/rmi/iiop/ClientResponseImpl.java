package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.SystemException;

/**
 * The reply to a client request: the reply header, and the stream positioned at the start of the
 * reply body. A request that failed before a reply came gets a response holding only that
 * system exception.
 */
public class ClientResponseImpl extends IIOPInputStream implements ClientResponse
{
    /**
     * Null for a response made from a failure before any reply came; every accessor below checks
     * it.
     */
    private ReplyMessage reply;
    private SystemException exception;

    /**
     * The reply read from conn; buf holds the message, whose body starts at bodyOffset.
     */
    public ClientResponseImpl(Connection conn, byte[] buf, ReplyMessage reply, int firstBufSize, int bodyOffset)
    {
        super(conn, buf, reply, firstBufSize, bodyOffset);
        this.reply = reply;
    }

    /**
     * A response that holds only the failure, with no reply stream; the GIOP version is still set
     * so that callers can read it.
     */
    public ClientResponseImpl(SystemException exception, byte giopMajor, byte giopMinor)
    {
        this.exception = exception;
        setGIOPVersion(giopMajor, giopMinor, true);
    }

    private boolean hasStatus(int status)
    {
        return reply != null && reply.getReplyStatus() == status;
    }

    public boolean isSystemException()
    {
        // With no reply, the response can only stand for the system exception it was made with.
        return reply == null || hasStatus(ReplyMessage.SYSTEM_EXCEPTION);
    }

    public SystemException getSystemException()
    {
        return (reply == null) ? exception : reply.getSystemException();
    }

    public boolean isUserException()
    {
        return hasStatus(ReplyMessage.USER_EXCEPTION);
    }

    public boolean isLocationForward()
    {
        return hasStatus(ReplyMessage.LOCATION_FORWARD);
    }

    public IOR getForwardedIOR()
    {
        return (reply == null) ? null : reply.getIOR();
    }

    public boolean isNeedsAddressingMode()
    {
        return reply != null && reply.needsReAddressing();
    }

    public short getAddressingDisposition()
    {
        return reply.getAddressingDisposition();
    }

    public ServiceContext[] getServiceContextList()
    {
        // An empty array, never null, when there is no reply.
        return (reply == null) ? new ServiceContext[0] : reply.getServiceContextList();
    }

    public ServiceContext getServiceContext(int id)
    {
        return (reply == null) ? null : reply.getServiceContext(id);
    }

    public boolean setServiceContext(ServiceContext context, boolean replace)
    {
        // False when there is no reply to hold the context.
        return reply != null && reply.setServiceContext(context, replace);
    }
}
