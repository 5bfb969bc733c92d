/*
 * Stands in for a GIOP request when a call stays in-process, so portable interceptors on both
 * client and server side still run. Header accessors return fixed values (request type, GIOP 1.2,
 * big-endian, two-way, size 0), and the wire setters do nothing; service contexts, object key,
 * principal and request id hold real state. The interceptor methods depend on one another's state:
 * runRequestInterceptors2 uses the server info made by runRequestInterceptors1.
 * runResponseInterceptors builds the reply, runs the server reply points and then the client ones,
 * and rethrows any pending exception.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.rmi.ServiceContext;
import com.ibm.rmi.iiop.ServiceContextList;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Principal;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableInterceptor.ForwardRequest;

public class LocalRequest implements com.ibm.CORBA.iiop.Request, RequestMessage
{
	private ORB orb;
	private ClientDelegate cd;
	private org.omg.CORBA.Object target;
	private String operation;
	private Throwable exception;
	private ClientRequestInfoImpl clientInfo;
	private ServerRequestInfoImpl serverInfo;
	private InterceptorManager im;
	private LocalResponse response;
	private int requestId;
	private String operationName;
	private ServiceContextList serviceContexts;
	private ObjectKey objectKey;
	private int msgType;
	private Principal principal;


	public LocalRequest(ORB orb, IOR ior, String operationName, ClientDelegate cd, org.omg.CORBA.Object target)
	{
		this.orb = orb;
		this.cd = cd;
		this.target = target;
		exception = null;
		im = (InterceptorManager)orb.getInterceptorManager();
		// Draws a request ID from the client GIOP counter, just as a remote request would.
		requestId = orb.getClientGIOP().allocateRequestId();
		this.operationName = operationName;
		serviceContexts = new ServiceContextList();
		// The object key comes from the IOR's profile; the setObjectKey methods can replace it
		// later.
		objectKey = ior.getProfile().getObjectKeyObject();
		principal = null;
	}
	
	public void runRequestInterceptors1() throws ForwardRequest, Throwable
	{
		// Info objects are built only when interceptors are registered. Later steps test the same
		// flags, and if a flag changed in between, clientInfo or serverInfo would be null there.
		if (im.haveLocalClientInterceptors())
		{
			clientInfo = (ClientRequestInfoImpl)
						 im.createClientInfo(this, this, cd, target, null, null, true);
			im.iterateSendRequest(clientInfo);
		}

		if (im.haveLocalServerInterceptors())
		{
			serverInfo = (ServerRequestInfoImpl)im.createServerInfo(this, this, null, true);
			im.iterateReceiveContext(serverInfo);
		}
	}
	
	public void runRequestInterceptors2() throws ForwardRequest, Throwable
	{
		if (im.haveLocalServerInterceptors())
		{
			// The target is known only at this step, so it is set on the server info before
			// iterateReceiveRequest.
			serverInfo.setTarget(target);
			im.iterateReceiveRequest(serverInfo);
		}
	}

    public void runResponseInterceptors() throws ForwardRequest
    {
       // The reply carries whatever exception was recorded through setException before this call.
       response = new LocalResponse(orb, this, exception);
        if (im.haveLocalServerInterceptors())
        {
            // Service contexts that server interceptors added for the reply are copied only when
            // there are any.
            ServiceContext[] replyServiceContexts = serverInfo.getReplyServiceContexts();
             if (replyServiceContexts != null)
            	 response.setServiceContextList(replyServiceContexts);
             serverInfo.setReply(response);
            boolean retry = false;
            Throwable interceptorException = null;
            // Each pass picks one interception point from the current exception. None means
            // send_reply, or send_other for a location forward. A ForwardRequest means send_other
            // with its target; anything else means send_exception. An interceptor's throwable
            // becomes the pending exception and the input to the next pass, so the loop runs until
            // a pass completes. For example, a ForwardRequest thrown from send_reply leads to a
            // second pass through iterateSendOther.
            do
            {
               	retry = false;
               	// Only the first pass reads the outcome from the response. An empty anonymous
               	// UserException stands for a user exception, so that the exception branch is
               	// taken.
               	if (interceptorException == null)
               	{
                	if (response.isSystemException())
                    	interceptorException = response.getSystemException();
                	else
                		if (response.isUserException())
                    		interceptorException = new UserException() {};
               	}
               	try
               	{               	
	                if (interceptorException == null)
	                {
		                if (response.isLocationForward())
		                {
		                	serverInfo.setLocationForward(null);
		                    im.iterateSendOther(serverInfo);
		                }
		                else
		               		im.iterateSendReply(serverInfo);
	                }
	                else
	                {
	                    if (interceptorException instanceof ForwardRequest)
	                    {
	                    	serverInfo.setLocationForward(((ForwardRequest)interceptorException).forward);
	                        im.iterateSendOther(serverInfo);
	                    }
	                    else
	                    {
	                    	serverInfo.setException(interceptorException);
	                        im.iterateSendException(serverInfo);
	                    }
	                }
               	}
               	catch (Throwable ex)
               	{
               		exception = ex;
               		interceptorException = ex;
               		retry = true;
               	}
            }
            while(retry);
            
            // The latest interceptor exception replaces the response's exception, so the
            // client-side loop sees it.
            if (exception != null)
				response.setException(exception);
        }
        if (im.haveLocalClientInterceptors())
        {
        	// Mirrors the server loop above with the client receive points, starting from the
        	// response as the server side left it.
        	clientInfo.setReply(response);
        	
            boolean retry = false;
            Throwable interceptorException = null;
            do
            {
               	retry = false;
               	if (interceptorException == null)
               	{
	                if (response.isSystemException())
	                    interceptorException = response.getSystemException();
	                else
	                    if (response.isUserException())
	                    	interceptorException = new UserException() {};
               	}    
               	try
               	{               	
	                if (interceptorException == null)
	                {
		                if (response.isLocationForward())
		                {
		                    clientInfo.setLocationForward(null);
		                    im.iterateReceiveOther(clientInfo);
		                }
		                else
		                	im.iterateReceiveReply(clientInfo);
	                }
	                else
	                {
	                    if (interceptorException instanceof ForwardRequest)
	                    {
	                        clientInfo.setLocationForward(((ForwardRequest)interceptorException).forward);
	                        im.iterateReceiveOther(clientInfo);
	                    }
	                    else
	                    {
	                        clientInfo.setException(interceptorException);
	                        im.iterateReceiveException(clientInfo);
	                    }
	                }
               	}
               	catch (Throwable ex)
               	{
               		exception = ex;
               		interceptorException = ex;
               		retry = true;
               	}
            }
            while(retry);

            if (exception != null)
                	response.setException(exception);
        }
        
        // RuntimeExceptions, which include CORBA system exceptions, and ForwardRequest are
        // rethrown as they are. Any other throwable is wrapped in UNKNOWN with COMPLETED_MAYBE. An
        // exception set before this call with no interceptors registered still ends up here.
        if (exception != null)
        {
       		if (exception instanceof RuntimeException)
       		{
               	throw (RuntimeException)exception;
       		}
       		else
       			if (exception instanceof ForwardRequest)
       			{
       			   throw (ForwardRequest)exception;
       			}
       			else
       				throw new org.omg.CORBA.UNKNOWN("Unexpected exception was found while rethrowing pending exception: " + 
       												exception.getMessage(), 1229127333, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Must be called before runResponseInterceptors for the exception to reach the reply and the
     * interceptors.
     */
    public void setException(Throwable exception)
    {
    	this.exception = exception;
    }
	
    public int getRequestId()
	{
		return requestId;
	}
	
  	public void setRequestId(int requestId)
    {
		this.requestId = requestId;
	}
  	
	public int getType()
	{
		return com.ibm.rmi.iiop.Message.GIOPRequest;
	}
	
	/**
	 * There is no message buffer for an in-process call, so this and the other wire-field setters
	 * ignore their arguments.
	 */
	public void setType(int type, byte[] buffer){}
	
	public int getSize()
	{
		return 0;
	}
	
	public void setSize(byte[] buffer, int size){}

	public boolean isFragmentToFollow()
	{
		return false;
	}
	
	public void setFragmentToFollow(byte[] buffer, boolean fragment){}
	
	public boolean isOneWay()
	{
		return false;
	}
	
	public boolean isResponseExpected()
	{
		return true;
	}

	public com.ibm.CORBA.iiop.ServiceContext[] getServiceContextList()
	{
		return serviceContexts.get();
	}
	
	public void setServiceContextList(com.ibm.CORBA.iiop.ServiceContext[] sc)
	{
		serviceContexts.set(sc);
	}

    public com.ibm.CORBA.iiop.ServiceContext getServiceContext(int id)
    {
		return serviceContexts.getServiceContext(id);
	}
    
    public boolean setServiceContext(com.ibm.CORBA.iiop.ServiceContext ctx, boolean overwriteExisting)
    {
    	return serviceContexts.add( ctx, overwriteExisting );
    }

	public String getOperationName()
	{
		return operationName;
	}

	public String getOperation()
	{
		return operationName;
	}
	
	public ObjectKey getObjectKeyObject()
	{
		return objectKey;
	}
	
	public byte[] getObjectKey()
	{
		return objectKey.getBytes();
	}
    
	public void setObjectKey(ObjectKey objectKey)
	{
		this.objectKey = objectKey;
	}

	public void setObjectKey(byte[] key)
	{
		objectKey = new ObjectKey(key);
	}

	/**
	 * Always an empty array; no adapter ID is taken from the object key.
	 */
	public byte[] getAdapterId()
	{
		return new byte[0];
	}

	public Principal getPrincipal()
	{
		return principal;
	}

    public void setPrincipal(Principal principal)
    {
    	this.principal = principal;
    }
	
	/**
	 * Always reports GIOP 1.2, consistent with preGIOP12 returning false.
	 */
	public byte getGIOPMajor()
	{
		return 1;
	}
	
	public byte getGIOPMinor()
	{
		return 2;
	}

	public boolean preGIOP12()
	{
		return false;
	}

	public boolean isLittleEndian()
	{
		return false;
	}

	/**
	 * Nothing is marshalled, because this request is never sent over a connection.
	 */
	public void write(OutputStream stream){}

	public void read(InputStream stream){}
}
