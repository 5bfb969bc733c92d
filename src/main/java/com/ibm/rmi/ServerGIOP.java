package com.ibm.rmi;

/**
 * The server half of the GIOP layer: it keeps the handler incoming requests go to.
 */
public interface ServerGIOP {

    /**
     * Received requests and locate requests go to this handler.
     */
    RequestHandler getRequestHandler();
}
