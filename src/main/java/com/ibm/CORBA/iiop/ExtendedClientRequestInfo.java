package com.ibm.CORBA.iiop;

import org.omg.PortableInterceptor.ClientRequestInfo;

/**
 * The ClientRequestInfo the ORB hands to its client request interceptors.
 */
public interface ExtendedClientRequestInfo extends ClientRequestInfo
{
}
