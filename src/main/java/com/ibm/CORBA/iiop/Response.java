package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

/**
 * A GIOP reply, client or server side, as the interceptors see it.
 */
public interface Response
{
    boolean isSystemException();

    SystemException getSystemException();

    boolean isUserException();

    boolean isLocationForward();

    /**
     * The IOR of a LOCATION_FORWARD reply.
     */
    IOR getForwardedIOR();

    ServiceContext getServiceContext(int id);

    /**
     * Follows the same replace rule as Request.setServiceContext: false when an existing context
     * was kept.
     */
    boolean setServiceContext(ServiceContext context, boolean replace);
}
