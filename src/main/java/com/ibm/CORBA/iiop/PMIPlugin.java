package com.ibm.CORBA.iiop;

import org.omg.PortableInterceptor.Interceptor;

/**
 * Performance monitoring plugin: told how long request marshalling and each interceptor took.
 */
public interface PMIPlugin extends Plugin
{
    /**
     * Elapsed time is in milliseconds.
     */
    void postRequestMarshalling(long elapsedMillis);

    void postInterceptorRun(Interceptor interceptor, long elapsedMillis);

    void onInterceptorRegister(Interceptor interceptor);
}
