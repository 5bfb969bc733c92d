package com.ibm.CORBA.iiop;

import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * ORBInitInfo that can also put an interceptor at the front of its chain.
 */
public interface ExtendedORBInitInfo extends ORBInitInfo
{
    /**
     * @param local also run the interceptor for collocated calls
     */
    void add_client_request_interceptor_first(ClientRequestInterceptor interceptor, boolean local)
        throws DuplicateName;

    /**
     * @param local also run the interceptor for collocated calls
     */
    void add_server_request_interceptor_first(ServerRequestInterceptor interceptor, boolean local)
        throws DuplicateName;

    /**
     * Puts the IOR interceptor ahead of those already added, so it runs first. DuplicateName is
     * thrown when an interceptor of that name is already registered.
     */
    void add_ior_interceptor_first(IORInterceptor interceptor)
        throws DuplicateName;
}
