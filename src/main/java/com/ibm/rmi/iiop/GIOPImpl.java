/*
 * Creates the client side of GIOP messaging: for an IOR it picks a connection from the installed
 * transport, settles the GIOP version from the IOR's profile, and builds a request or sends a
 * locate on that connection. Request ids come from one synchronized counter that createRequest,
 * locate and allocateRequestId all draw from. One of the two use...Transport methods must run
 * before any request, because the transport field starts null and getConnection calls or casts it.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.corba.ClientDelegate;

import org.omg.CORBA.Request;

public class GIOPImpl implements ClientGIOP, ServerGIOP
{
    
    /**
     * The first id handed out is 5, and each later call gets the next integer; past
     * Integer.MAX_VALUE the int wraps to negative values.
     */
    private int requestId = 5;

	
    /**
     * Synchronized so that concurrent callers never receive the same id from the post-increment.
     */
    protected synchronized int getNextRequestId() {
        return requestId++;
    }

    /**
     * Holds either a TransportService or a TransportManager, depending on which use...Transport
     * method ran last.
     */
    protected TransportInterface transport = null;

    protected ORB orb;

    
    private RequestHandler handler;
      
    public GIOPImpl(ORB orb, RequestHandler handler)
    {
	this.orb = orb;
	setRequestHandler(handler);
    }

    protected void useChannelFrameworkTransport() {
        transport = new TransportService(orb, this);
    }

    protected void usePluggableTransport() {
        transport = new TransportManager(orb, this);
    }

    /**
     * The cast throws ClassCastException if the pluggable transport was installed instead, and
     * returns null if no transport has been chosen yet.
     */
    public TransportService getTransportService() {
        return (TransportService) transport;
    }

    public TransportManager getTransportManager() {
        return (TransportManager) transport;
    }

    public ClientRequest createRequest( IOR ior,
					String operationName,
					boolean responseExpected,
					org.omg.CORBA.Object target,
					ClientDelegate del )
    {
	// Passes a null Request and takes a fresh id from the shared counter.
	return 
	    createRequest(ior,
			  operationName,
			  responseExpected,
			  target,
			  del,
			  getNextRequestId(), null);
    }

    public ClientRequest createRequest( IOR ior, String operationName,
					boolean responseExpected,
                    org.omg.CORBA.Object target, ClientDelegate del, Request req)
    {
        return createRequest (ior, operationName, responseExpected,
                target, del, getNextRequestId(), req);
    }

    // Returns the connection for a given IOR/Profile/opname from the
    // transport in use.
    private Connection getConnection( IOR ior, Profile profile, ClientDelegate del, String operationName ) {
	Connection conn;

	// This branch must agree with the transport that was installed; a channel-framework ORB
	// holding a TransportManager fails on the cast.
	if (orb.useChannelFramework())
	    conn = ((TransportService) transport).getConnection( ior, (com.ibm.CORBA.iiop.ClientDelegate)del, operationName );
	else 
	    conn = transport.get( profile, del, operationName );
	return conn;
    }

    public ClientRequest createRequest( IOR ior,
					String operationName,
					boolean responseExpected,
					org.omg.CORBA.Object target,
					ClientDelegate del,
					int requestId,
                    Request req)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this,
                "createRequest:159",  "operationName=" + operationName +
                " target=" + (target == null ? null : target.getClass())
                + " oneway=" + responseExpected);
        }
        Profile profile = (Profile)ior.getProfile();
        // Takes the profile's major version as is and caps its minor version; the result drives
        // the addressing choice and the service contexts below.
        byte[] GIOPVersion = GIOPFromIIOP(profile.getMajor(), profile.getMinor());
        byte major = GIOPVersion[0];
        byte minor = GIOPVersion[1];
        byte strFmtV = profile.getStreamFormatVersion();
        Connection conn = getConnection( ior, profile , del, operationName);
        // GIOP versions before 1.2 always use key addressing.
        short addrDisp = (major == 1 && minor < 2 ? 0 : conn.getAddressingDisposition());

        // The service contexts are built for the negotiated version, so two requests on the same
        // connection can carry different contexts.
        return new ClientRequestImpl( ior,
                          operationName,
                          responseExpected,
                          conn.getServiceContexts(ior, major, minor),
                          requestId,
                          conn,
                          major,
                          minor,
                          strFmtV,
                          target,
                          del, req, addrDisp);
    }

    public int allocateRequestId()
    {
        return getNextRequestId();
    }

    public void setRequestHandler(RequestHandler handler)
    {
        this.handler = handler;
    }
    
    public RequestHandler getRequestHandler()
    {
	return handler;
    }


    public IOR locate(IOR ior, ClientDelegate del)
    {
        Profile profile =
            (Profile)ior.getProfile();
        byte[] vers = GIOPFromIIOP(profile.getMajor(),profile.getMinor());
        byte major = vers[0];
        byte minor = vers[1];
        Connection conn = 
            getConnection( ior, profile , del, "");
        // GIOP versions before 1.2 always use key addressing.
        short addrDisp = 
            (major == 1 && minor < 2) ? 0 : conn.getAddressingDisposition();
        IOR newIOR = 
            conn.locate(getNextRequestId(),ior,del.getInitialIOR(),major,minor, addrDisp);
        // Fall back to the original IOR when the locate gives no new one
        if (newIOR == null)
            newIOR = ior;
        return newIOR;
    }

    /**
     * For example, a 1.2 profile on an ORB whose maximum minor version is 1 gives {1, 1}, and a
     * 1.0 profile stays {1, 0}.
     */
    private byte[] GIOPFromIIOP(byte maj, byte min) {
	byte[] vers = new byte[2];
	vers[0] = maj;
	// Cap the minor version at the highest one the ORB supports

	if (min > orb.getMaxGIOPMinor())
	    vers[1] = orb.getMaxGIOPMinor();
	else
	    vers[1] = min;
	return vers;
    }
}
