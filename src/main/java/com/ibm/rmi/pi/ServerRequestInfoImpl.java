/*
 * Exposes one incoming server request to portable interceptors, answering their queries according
 * to the interception point held in the inherited state field. Many accessors first check that
 * state and throw BAD_INV_ORDER through throwInvalidPICallException when called at a point where
 * the data is not available; the rest delegate to the superclass or the request inside entry/exit
 * trace calls gated by ORBRas.isTrcLogging. setPOA must be called before server_id, orb_id,
 * adapter_name and get_server_policy can return anything; otherwise they return null or throw
 * INV_POLICY. Reply service contexts added by interceptors go both into the response, when one
 * exists, and into a local map that getReplyServiceContexts reads. sending_exception turns the
 * stored exception into an Any once and caches it until setException clears the cache.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedServerRequestInfo;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.poa.POAImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableServer.Servant;

/**
 * Server implementation of ServerRequestInfo.
 */
public class ServerRequestInfoImpl
    extends RequestInfoImpl
    implements ServerRequestInfo, ExtendedServerRequestInfo
{
    /**
     * Any form of the current exception, built lazily by sending_exception and reset to null by
     * setException so a new exception is converted afresh.
     */
    private Any sentException            = null;

    // Reply service contexts
    private java.util.Map   replyCtx     = null;

    /**
     * POA handling the request, set through setPOA; while it is null, get_server_policy throws
     * INV_POLICY.
     */
    private POAImpl poaImpl              = null;
    /**
     * This and the next two fields are copied from the POA in setPOA, so server_id, orb_id and
     * adapter_name return that snapshot without consulting the POA again; all three are null while
     * no POA is set.
     */
    private String  serverId             = null;
    private String  orbId                = null;
    private String[] adapterName         = null;

    /**
     * Instances refuse serialization through writeReplace, so this identifier is never used to
     * read a stream back.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Constructor
     * @param	orb		reference to ORB object
     * @param	request		incoming request
     * @param	header		request message within incoming request
     * @param	connData	data of the connection the request came on
     * @param	isLocal		operation is collocated call
     */
    public ServerRequestInfoImpl(ORB       orb,
                                 Request   request,
                                 RequestMessage header,
				 Object    connData,
                                 boolean   isLocal)
    {
	super(orb, request, header, null, connData, isLocal);
    }

    /*
     * Set the current POAImpl and a few of its precached values.
     *
     * @param poa The current POA
     */
    public void setPOA( POAImpl poa ) {
        String mName = "setPOA";

        // The three POA values are read once here; later accessors depend on this call having been
        // made with the request's POA.
        poaImpl = poa;

        if( poaImpl != null ) {
            serverId    = poaImpl.server_id();
            orbId       = poaImpl.orb_id();
            adapterName = poaImpl.adapter_name();
        } else {
            // Clearing the cached values keeps a previously set POA's identifiers from being
            // reported after the POA is removed.
            if( ORBRas.isTrcLogging){
                ORBRas.orbTrcLogger.trace(4112L, this, mName + ":121", 
                "poaImpl has been set to null: setting corresponding " +
                "serverId, orbId and adapterName to null too.");
            }
            serverId    = null;
            orbId       = null;
            adapterName = null;
        }
    }

    /**
     * Like operation, response_expected and sync_scope below, this adds no interception-point
     * check and only wraps the superclass result in trace calls.
     */
    public int request_id() {
        final String mName = "request_id";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":146");
        }

	int result = super.request_id();

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":153", String.valueOf(result));
        }

        return result;
    }

    public String operation() {
        final String mName = "operation";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":162");
        }

	String result = super.operation();

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":169", result);
        }

        return result;
    }


    public boolean response_expected() {
        final String mName = "response_expected";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":178");
        }

	boolean result = super.response_expected();

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":185", String.valueOf(result));
        }

        return result;
    }


    public short sync_scope() {
        final String mName = "sync_scope";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":194");
        }

	short result = super.sync_scope();

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":201", String.valueOf(result));
        }

        return result;
    }

    /**
     * See interface org.omg.PortableInterceptor.RequestInfo.
     */
    public Any get_slot(int slotId)
        throws org.omg.PortableInterceptor.InvalidSlot
    {
        final String mName = "get_slot";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":210", String.valueOf(slotId));
        }

	// No state check is made here; set_slot in this class validates the index against slotTable
	// itself instead of delegating.
	Any any = super.get_slot(slotId);

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":217", any);
        }

        return any;
    }


    /**
     * See interface org.omg.PortableInterceptor.RequestInfo.
     */
    public ServiceContext get_request_service_context(int id) {
        final String mName = "get_request_service_context";

        if( ORBRas.isTrcLogging){
            // The context id is traced in hexadecimal; no interception-point check is applied
            // before delegating.
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":226", "0x"+Integer.toHexString(id));
        }

	ServiceContext serviceContext  = super.get_request_service_context(id);

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":233");
        }

	return serviceContext;
    }


    /**
     * See interface org.omg.PortableInterceptor.ServerRequestInfo
     */
    public Parameter[] arguments() {
        final String mName = "arguments";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":248");
        }

	// Arguments are readable only in receive_request and send_reply; in receive_context,
	// send_exception or send_other the call throws BAD_INV_ORDER with COMPLETED_NO.
	if( state != InterceptorManager.STATE_RECEIVE_REQUEST && 
            state != InterceptorManager.STATE_SEND_REPLY  )
	    throwInvalidPICallException("arguments");
	Parameter[] parameters =  super.arguments();

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":260");
        }

	return parameters;
    }


    /**
     * See interface org.omg.PortableInterceptor.ServerRequestInfo
     */
    public TypeCode[] exceptions() {
        final String mName = "exceptions";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":269");
        }

	// Only the receive_context point is refused here; every later point may read the exception
	// type codes.
	if( state == InterceptorManager.STATE_RECEIVE_CONTEXT )
	    throwInvalidPICallException("exceptions");

	TypeCode[] typeCodes =  super.exceptions();

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":280");
        }

	return typeCodes;
    }


    /**
     * See interface org.omg.PortableInterceptor.ServerRequestInfo
     */
    public String[] contexts() {
        final String mName = "contexts";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":289");
        }

	// Same rule as exceptions: refused only during receive_context.
	if( state == InterceptorManager.STATE_RECEIVE_CONTEXT )
	    throwInvalidPICallException("contexts");

	String[] contexts =  super.contexts();

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":300");
        }

	return contexts;
    }


    /**
     * See interface org.omg.PortableInterceptor.ServerRequestInfo
     */
    public String[] operation_context() {
        final String mName = "operation_context";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":309");
        }

	// Same two allowed points as arguments: receive_request and send_reply.
	if( state != InterceptorManager.STATE_RECEIVE_REQUEST  &&
            state != InterceptorManager.STATE_SEND_REPLY )
	    throwInvalidPICallException("operation_context");
	String[] operationContext =  super.operation_context();

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":321");
        }

	return operationContext;
    }


    /**
     * See interface org.omg.PortableInterceptor.ServerRequestInfo
     */
    public Any result() {
        final String mName = "result";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":330");
        }

        // A result exists only once the operation has produced a normal reply, so send_reply is
        // the sole allowed point.
        if( state != InterceptorManager.STATE_SEND_REPLY )
	    throwInvalidPICallException("result");

	Any result = super.result();

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":341", result);
        }

	return result;
    }


    /**
     * See interface org.omg.PortableInterceptor.ServerRequestInfo
     */
    public short reply_status() {
        final String mName = "reply_status";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":350");
        }

	// Refused before any reply exists, that is in receive_context and receive_request; allowed at
	// send_reply, send_exception and send_other.
	if( state == InterceptorManager.STATE_RECEIVE_CONTEXT ||
            state == InterceptorManager.STATE_RECEIVE_REQUEST )
	    throwInvalidPICallException("reply_status");

	short status = super.reply_status();

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":362", String.valueOf(status));
        }

	return status;
    }


    /**
     * See interface org.omg.PortableInterceptor.ServerRequestInfo
     */
    public org.omg.CORBA.Object forward_reference() {
        final String mName = "forward_reference";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":371");
        }

	// A forward reference is meaningful only when the reply is a forward, so send_other is the
	// sole allowed point.
	if( state != InterceptorManager.STATE_SEND_OTHER )
	    throwInvalidPICallException("forward_reference");

	org.omg.CORBA.Object object = super.forward_reference();

        if( ORBRas.isTrcLogging){
            // The trace records only the class of the reference, or null, not the reference
            // itself.
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":382", 
                                     (object == null) ? null : object.getClass() );
        }

	return object;
    }


    /**
     * See interface org.omg.PortableInterceptor.ServerRequestInfo
     *
     */
    public ServiceContext get_reply_service_context(int id) {
        final String mName = "get_reply_service_context";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":392", "0x"+Integer.toHexString(id));
        }

	// Same rule as reply_status. This reads through the superclass, whereas getReplyServiceContext
	// below reads the response directly.
	if( state == InterceptorManager.STATE_RECEIVE_CONTEXT ||
            state == InterceptorManager.STATE_RECEIVE_REQUEST )
	    throwInvalidPICallException("get_reply_service_context");


	ServiceContext serviceContext  = super.get_reply_service_context(id);

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":404");
        }

	return serviceContext;
    }


    /**
     * See interface org.omg.PortableInterceptor.ServerRequestInfo
     */
    public Any sending_exception() {
        final String mName = "sending_exception";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":417");
        }

	// Only the send_exception point may read the outgoing exception.
	if( state != InterceptorManager.STATE_SEND_EXCEPTION )
	    throwInvalidPICallException("sending_exception");


	// The conversion runs once per exception: a second call at the same point returns the same
	// Any, and only setException forces a rebuild.
	if( sentException == null ) {
 
        sentException = orb.create_any();

	    // System exceptions are inserted as they are; any other Throwable, such as a user
	    // exception, is reported to interceptors as UNKNOWN with COMPLETED_MAYBE.
	    if( exception instanceof SystemException ) {
		insertSystemException(sentException, (SystemException)exception);
	    } else {

		/*
		 * A user exception.
		 * Map to the UNKNOWN system exception.
		 */
		UNKNOWN unk = new UNKNOWN("pi Server  sending_exception  unknown user exception",
					  0x4F4D0001,
					  CompletionStatus.COMPLETED_MAYBE);
		insertSystemException(sentException, unk);
	    }
	}

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":448", sentException);
        }

	return sentException;
    }


    /**
     * See interface org.omg.PortableInterceptor.ServerRequestInfo
     */
    public byte[] object_id() {
        final String mName = "object_id";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":457");
        }

	if( state == InterceptorManager.STATE_RECEIVE_CONTEXT )
	    throwInvalidPICallException("object_id");


	// The object id is the raw byte form of the object key carried by the request; refused only
	// during receive_context.
	byte[] objectId = request.getObjectKeyObject().getBytes();

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":468");
        }

	return objectId;
    }


    /**
     * See interface org.omg.PortableInterceptor.ServerRequestInfo
     */
    public byte[] adapter_id() {
        final String mName = "adapter_id";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":477");
        }

	if( state == InterceptorManager.STATE_RECEIVE_CONTEXT )
	    throwInvalidPICallException("adapter_id");


	// Taken from the request rather than from the POA, so it is available even when setPOA was
	// never called.
	byte[] adapterId = request.getAdapterId();

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":488");
        }

	return adapterId;
    }


    /**
     * See interface org.omg.PortableInterceptor.ServerRequestInfo
     */
    public String target_most_derived_interface() {
        String repId = null;
        final String mName = "target_most_derived_interface";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":497");
        }

	// Only receive_request may ask for the target's most derived interface.
	if( state != InterceptorManager.STATE_RECEIVE_REQUEST )
	    throwInvalidPICallException("target_most_derived_interface");

	// With no target the base CORBA Object repository id is reported.
	if(target == null) {
	    repId = "IDL:omg.org/CORBA/Object:1.0";
	} else if(target instanceof Servant) {
	    // For a servant, the first entry of _all_interfaces (called with null POA and object id)
	    // is taken as the most derived interface.
	    String[] ids = ((Servant)target)._all_interfaces(null,null);
	    repId = ids[0];
	} else {
	    // Any target that is not a servant is treated as an ObjectImpl, and the first of its _ids
	    // is used.
	    String[] ids = ((ObjectImpl)target)._ids();
	    repId = ids[0];
	}

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":516", repId);
        }

	return repId;
    }


    /**
     * See interface org.omg.PortableInterceptor.ServerRequestInfo
     */
    public org.omg.CORBA.Policy get_server_policy(int type) {
        org.omg.CORBA.Policy policy = null;
        final String mName = "get_server_policy";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":526", String.valueOf(type));
        }

	// No interception-point check is made; the only precondition is that setPOA was given a
	// non-null POA.
	if( poaImpl == null ) {
            throw new INV_POLICY("pi get_server_policy: there is no POA",
                                 0x4F4D0002,
                                 CompletionStatus.COMPLETED_NO);
        }

        policy = poaImpl.getPolicy(type);

        // An unknown policy type yields INV_POLICY with the same minor code as a missing POA,
        // distinguished only by the message text.
        if( policy == null ) {
            String msg = "pi get_server_policy invalid policy type: " + type;
            throw new INV_POLICY(msg,
                                 0x4F4D0002,
                                 CompletionStatus.COMPLETED_NO);
        }


        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":543");
        }

	return policy;
    }


    /**
     * See interface org.omg.PortableInterceptor.ServerRequestInfo
     */
    public void set_slot(int id, Any data)
        throws org.omg.PortableInterceptor.InvalidSlot
    {
        final String mName = "set_slot";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":553", String.valueOf(id), data);
        }

        // Valid ids run from 0 to slotTable.length - 1; with a table of length 3, ids 0, 1 and 2
        // are stored and -1 or 3 raise InvalidSlot.
        if( id < 0 || id >= slotTable.length ) {
            throw new org.omg.PortableInterceptor.InvalidSlot();
        }
	// The Any reference is stored as given, at any interception point.
	slotTable[id] = data;

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":563");
        }

    }


    /**
     * See interface org.omg.PortableInterceptor.ServerRequestInfo
     */
    public boolean target_is_a(String id) {
        boolean isA = false;
        final String mName = "target_is_a";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":571", id);
        }

	// Only receive_request may test the target's type.
	if( state != InterceptorManager.STATE_RECEIVE_REQUEST )
	    throwInvalidPICallException("target_is_a");


	// With no target, only the base CORBA Object repository id matches.
	if(target == null) {
	    isA = id.equals("IDL:omg.org/CORBA/Object:1.0");
	} else if(target instanceof Servant) {
	    isA = ((Servant)target)._is_a(id);
	} else {
	    isA = ((ObjectImpl)target)._is_a(id);
	}

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":590", String.valueOf(isA));
        }

        return isA;
    }


    /**
     * See interface org.omg.PortableInterceptor.ServerRequestInfo
     *
     */
    public void add_reply_service_context(ServiceContext serviceContext,
                                          boolean replace)
    {
        final String mName = "add_reply_service_context";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":599", "0x" + Integer.toHexString(serviceContext.context_id) + "," + serviceContext.context_data + 
               "," + replace);
        }

        // The OMG context is rewrapped in the ORB's own ServiceContext type, which both the
        // response and the local map accept.
        com.ibm.rmi.ServiceContext sc = new com.ibm.rmi.ServiceContext(serviceContext.context_id,
                                                                     serviceContext.context_data);
	boolean result = true;
        
	// When a response already exists the context is put there first, and its answer decides
	// whether the local map is updated.
	if( response != null )
	    result = response.setServiceContext(sc, replace);
	
	// The local map is consulted only if the response accepted the context or no response exists.
	if( result == true )
	    result = setReplyServiceContext(sc, replace);

	// A refusal from either store raises BAD_INV_ORDER; for example, replace false with an id
	// already present returns false and ends here.
	if( result == false )
	    throw new BAD_INV_ORDER("pi server add_reply_service_context invalid",
				    0x4F4D000F,
				    CompletionStatus.COMPLETED_MAYBE);

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":625");
        }

    }


    public String[] adapter_name() {
        final String mName = "adapter_name";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":641");
        }

    	// Returns the name cached by setPOA, which is null if no POA was set; refused during
    	// receive_context.
    	if( state == InterceptorManager.STATE_RECEIVE_CONTEXT )
    	  throwInvalidPICallException("adapter_name");

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":650");
        }

    	return adapterName;
    }

    public String orb_id() {
        final String mName = "orb_id";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":664");
        }

    	// Same check as adapter_name; the value comes from the setPOA snapshot.
    	if( state == InterceptorManager.STATE_RECEIVE_CONTEXT )
    	      throwInvalidPICallException("orb_id");

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":673");
        }

    	return orbId;
    }

    public String server_id() {
        final String mName = "server_id";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":688");
        }

    	// Same check as adapter_name; the value comes from the setPOA snapshot.
    	if( state == InterceptorManager.STATE_RECEIVE_CONTEXT )
    	      throwInvalidPICallException("server_id");

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":697");
        }

    	return serverId;
    }


    public org.omg.CORBA.Object getTarget(){
        final String mName = "getTarget";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":711");
        }

	org.omg.CORBA.Object object;

	// A servant is turned into its object reference through _this_object; any other target is cast
	// directly, and a null target comes back as null.
	if(target instanceof Servant) {
		object = ((Servant)target)._this_object();
	} else {
		object = (org.omg.CORBA.Object)target;
	}

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":722",
                                     (object == null) ? null : object.getClass() );
        }

	return object;
    }

    public RequestMessage getRequestMessage(){
        final String mName = "getRequestMessage";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":732");
        }

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":739");
        }

	// The request message passed to the constructor, returned at any interception point.
	return this.header;
    }

    public Object getConnectionData(){
        final String mName = "getConnectionData";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":748");
        }

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":755", connData);
        }

	// Connection data given at construction, returned without any state check.
	return this.connData;

    }

    public boolean isLocal(){
        final String mName = "isLocal";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":764");
        }

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":771", String.valueOf(isLocal));
        }

	// True when the constructor was told the call is collocated.
	return this.isLocal;
    }

    public ServiceContext getRequestServiceContext(int id) {
        ServiceContext sc = null;
        final String mName = "getRequestServiceContext";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":780", "0x"+Integer.toHexString(id));
        }

	// Reads straight from the request without any state check and converts the entry to the OMG
	// ServiceContext type; null when the id is absent.
	com.ibm.CORBA.iiop.ServiceContext _sc = request.getServiceContext(id);

	if(_sc != null)
	    sc = new ServiceContext(_sc.getId(), _sc.getContextData());

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":790");
        }

	return sc;
        
    }

    public ServiceContext getReplyServiceContext(int id) {
        ServiceContext sc = null;
        final String mName = "getReplyServiceContext";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":799", "0x"+Integer.toHexString(id));
        }

	com.ibm.CORBA.iiop.ServiceContext _sc = null;

	// Reads the response itself, not the local map, so the result is null both when no response
	// exists yet and when the id is absent.
	if(response != null)
	    _sc = response.getServiceContext(id);
	
	if(_sc != null)
	    sc = new ServiceContext(_sc.getId(), _sc.getContextData());

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":811");
        }

	return sc;
    }

    public com.ibm.CORBA.iiop.ServiceContext[] getReplyServiceContextList() {
        // Returns the contexts recorded through add_reply_service_context, or null if none were
        // added.
        return getReplyServiceContexts();
    }

    public SystemException getSystemException(){
        final String mName = "getSystemException";

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, mName + ":826");
        }

	// Allowed only at send_exception and only when the stored exception is a SystemException; a
	// user exception or any other point throws BAD_INV_ORDER.
	if( state != InterceptorManager.STATE_SEND_EXCEPTION || 
	    !(exception instanceof SystemException) )
	    throw new BAD_INV_ORDER("pi ExtendedServerRequestInfo.getSystemException invalid",
					 0x4942F128,
					 CompletionStatus.COMPLETED_NO);

        if( ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, mName + ":838", exception.toString());
        }

	return (SystemException)exception;
    }
 
    public void setException(Throwable ex){
	super.setException(ex);
	// Clearing the cached Any makes the next sending_exception convert the new exception instead
	// of returning the old one.
	sentException = null;
    }

    private boolean setReplyServiceContext(com.ibm.rmi.ServiceContext sc, boolean replace) {
	// The map is created on the first add, so getReplyServiceContexts can tell that no context was
	// ever added.
	if(replyCtx == null)
	    replyCtx = new java.util.HashMap(); //this is not thread safe

	boolean result = true;
 	// Entries are keyed by context id, so at most one context per id is kept.
 	Integer key = new Integer(sc.getId());
	
	// With replace false, an id already present is refused and the existing entry stays; with
	// replace true the put below overwrites it.
	if(replace == false && replyCtx.containsKey(key) == true)
	    result = false;

	if(result == true)
	    replyCtx.put(key, sc);
	
	return result;
    }

    public com.ibm.rmi.ServiceContext[] getReplyServiceContexts() {
	com.ibm.rmi.ServiceContext[] scArray = null;

	// Returns null rather than an empty array when nothing was added; the order of the array
	// follows the HashMap and is unspecified.
	if(replyCtx != null) {
	    scArray = new com.ibm.rmi.ServiceContext[replyCtx.size()];
	    scArray = (com.ibm.rmi.ServiceContext[]) 
            replyCtx.values().toArray(scArray);
	}

	return scArray;
    }

    private void insertSystemException(Any any, SystemException ex){
	// The exception is marshalled into a stream created by the Any and then read back with the
	// same TypeCode, so the Any holds the exception's value under its exception type.
	OutputStream out = any.create_output_stream();

	TypeCode tc = com.ibm.rmi.util.Utility.typeSystemException(ex);

	any.type(tc);

	com.ibm.rmi.util.Utility.writeSystemException(ex, out);

	any.read_value(out.create_input_stream(), tc);

    }

    private void throwInvalidPICallException(String msg){
	// The message names the refused method and the numeric state; since this always throws, the
	// code after each check runs only when the check passes.
	throw new BAD_INV_ORDER("ServerRequestInfoImpl."+msg+" invalid in current state ("+state+")",
				0x4F4D000E,
				CompletionStatus.COMPLETED_NO);
    }

    public java.lang.Object writeReplace()
    throws java.io.ObjectStreamException
    {
        // Every serialization attempt fails with NotSerializableException naming the runtime
        // class.
        throw new java.io.NotSerializableException(getClass().getName());        
    }    


}
