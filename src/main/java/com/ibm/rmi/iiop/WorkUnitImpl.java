/*
 * Packages one incoming request with its handler and connection so a worker can run it later:
 * doWork passes the request to the connection, then closes the request stream.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.WorkUnit;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.RequestHandler;

import java.io.IOException;

public class WorkUnitImpl implements WorkUnit {

    private RequestHandler handler;
    private Connection conn;
    private IIOPInputStream request;
    
    WorkUnitImpl (RequestHandler h, Connection c, IIOPInputStream req) {
        handler = h;
        conn = c;
        request = req;
    }
    
    public void doWork()
    {
        conn.doWork(handler, request);
        // Close the request stream.
        try {
            // The stream is closed only after the connection has handled the request; a failed
            // close is just traced and never escapes doWork.
            request.close();
        } catch (IOException ioe) {
            // ignore
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exception(4104L,
                                              this,"doWork:76",ioe);
        }
    }
    
    public com.ibm.CORBA.iiop.Message getMessage ()
    {
        return request.getMessage();
    }
}
