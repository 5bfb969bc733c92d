package com.ibm.rmi.pi;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Carries a ForwardRequest raised by a server interceptor out of the server dispatch, whose
 * signatures do not declare it; the ORB answers it with a LOCATION_FORWARD reply.
 */
public class ForwardRequestWrapper extends RuntimeException
{
    public ForwardRequest forward;

    public ForwardRequestWrapper(ForwardRequest forward)
    {
        // The ForwardRequest stays in forward; its text becomes the message.
        super(forward.toString());
        this.forward = forward;
    }
}
