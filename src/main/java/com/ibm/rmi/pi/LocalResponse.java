package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.Response;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.iiop.ServiceContextList;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.UserException;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Reply of a co-located call, as the interceptors see it. Its outcome is the exception pending
 * when it was made (none, a system or user exception, or a ForwardRequest for a location
 * forward); its service contexts are the ones the server interceptors added.
 */
public class LocalResponse implements Response
{
    private ORB orb;
    private Throwable exception;
    /**
     * Starts empty; the server interceptors add to it.
     */
    private ServiceContextList serviceContexts = new ServiceContextList();

    public LocalResponse(ORB orb, LocalRequest request, Throwable pendingException)
    {
        this.orb = orb;
        // A null pendingException is a normal reply.
        exception = pendingException;
    }

    public void setException(Throwable exception)
    {
        this.exception = exception;
    }

    public boolean isSystemException()
    {
        return exception instanceof SystemException;
    }

    public SystemException getSystemException()
    {
        return isSystemException() ? (SystemException) exception : null;
    }

    /**
     * The check applies only when exception is a UserException; any other kind gives false.
     */
    public boolean isUserException()
    {
        // ForwardRequest is a user exception too, but it stands for a location forward here.
        return exception instanceof UserException && !isLocationForward();
    }

    public boolean isLocationForward()
    {
        return exception instanceof ForwardRequest;
    }

    public IOR getForwardedIOR()
    {
        // The forward target is turned into an IOR through the ORB; null when this reply is no
        // forward.
        return isLocationForward() ? orb.objectToIOR(((ForwardRequest) exception).forward) : null;
    }

    public void setServiceContextList(ServiceContext[] sc)
    {
        // Replaces every context; null empties the list.
        serviceContexts.set(sc);
    }

    public ServiceContext getServiceContext(int id)
    {
        return serviceContexts.getServiceContext(id);
    }

    public boolean setServiceContext(ServiceContext sc, boolean replace)
    {
        // False when replace is false and the id is present; the earlier context then stays.
        return serviceContexts.add(sc, replace);
    }
}
