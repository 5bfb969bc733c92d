package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;
import org.omg.PortableInterceptor.ServerRequestInfo;

/**
 * The ServerRequestInfo the ORB hands to its server request interceptors.
 */
public interface ExtendedServerRequestInfo extends ServerRequestInfo
{
    /**
     * The system exception being sent; valid only in send_exception.
     */
    SystemException getSystemException();
}
