/*
 * Holds the per-request data that portable interceptors read through RequestInfo, and the request
 * path fills it in step by step through the public setters. The constructor takes the request,
 * header, target and connection data, along with a process-wide sequential id. Parameter lists
 * arrive through setParameters, the outcome through setReply, setException or setLocationForward,
 * and the slot table through setRequestCurrent. The interceptor views of arguments, exceptions,
 * contexts and operation context are built lazily from the CORBA lists and cached. Each of these
 * throws NO_RESOURCES when its source was never supplied. The class is abstract, so only
 * subclasses are instantiated.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.iiop.Response;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.corba.RequestImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ParameterMode;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.RequestInfo;

public abstract class RequestInfoImpl extends LocalObjectImpl implements
        RequestInfo {
    /**
     * Assigned once in the constructor from the static counter; request_id returns it unchanged.
     */
    protected int requestId = 0;

    protected Request request = null;

    protected Response response = null;

    protected Exception exception = null;

    /**
     * Starts as SUCCESSFUL and is overwritten by setReply, setException or setLocationForward, so
     * the last of those calls decides what reply_status reports.
     */
    protected short replyStatus = org.omg.PortableInterceptor.SUCCESSFUL.value;

    /**
     * Stays null until setRequestCurrent is called, so get_slot must not run before then because
     * it reads this array's length.
     */
    protected Any[] slotTable = null; // this is the PI request current

    protected Object target = null;

    protected RequestMessage header = null;

    /**
     * Set by either setParameters overload; while it is null, arguments() throws NO_RESOURCES.
     */
    protected NVList arguments = null;

    protected ExceptionList exceptions = null; // used for dii only

    protected ContextList contexts = null; // used for dii only

    /**
     * Set by both setParameters overloads; operation_context reads every value it holds.
     */
    protected Context context = null;

    /**
     * Filled by setResult, or by the DII setParameters when that request has a result NamedValue.
     */
    protected Any result = null;

    /**
     * Non-null only on the DII path, where setReply unmarshals out values back into it.
     */
    protected org.omg.CORBA.Request diiRequest = null;

    protected Object connData = null;

    protected boolean isLocal = false;

    // created from our own data
    protected Parameter[] piArguments = null;

    protected TypeCode[] piExceptions = null;

    protected String[] piContexts = null;

    protected String[] piOpContext = null;

    /**
     * Either given directly by setLocationForward or derived lazily from the response in
     * forward_reference.
     */
    protected org.omg.CORBA.Object forwardRef = null;

    /**
     * Written by setState but not read anywhere in this class.
     */
    protected int state;

    public RequestInfoImpl(ORB orb, Request request, RequestMessage header,
            Object target, Object connData, boolean isLocal) {
        super(orb);
        this.request = request;
        this.header = header;
        this.target = target;
        this.connData = connData;
        this.isLocal = isLocal;
        // Ids come from a synchronized static counter, so concurrent requests get distinct values.
        requestId = getNextRequestId();
    }

    /**
     * RequestInfo methods
     */
    public int request_id() {
        return requestId;
    } // request_id

    public String operation() {
        return request.getOperationName();
    } // operation

    public Parameter[] arguments() {
        if (arguments == null)
            throw new NO_RESOURCES("pi arguments invalid operation",
                    1330446337, CompletionStatus.COMPLETED_NO);
        // Built on the first call and cached, so later calls return the same array; a failure
        // resets the cache so the next call rebuilds it.
        if (piArguments == null) {
            try {
                piArguments = new Parameter[arguments.count()];
                for (int i = 0; i < piArguments.length; i++) {
                    NamedValue namedValue = arguments.item(i);
                    Parameter obj = new Parameter();
                    obj.argument = namedValue.value();
                    // A flag value other than ARG_IN, ARG_OUT or ARG_INOUT leaves mode at the
                    // Parameter default.
                    switch (namedValue.flags()) {
                    case org.omg.CORBA.ARG_IN.value:
                        obj.mode = ParameterMode.PARAM_IN;
                        break;
                    case org.omg.CORBA.ARG_OUT.value:
                        obj.mode = ParameterMode.PARAM_OUT;
                        break;
                    case org.omg.CORBA.ARG_INOUT.value:
                        obj.mode = ParameterMode.PARAM_INOUT;
                        break;
                    }
                    piArguments[i] = obj;
                }
            } catch (Exception ex) {
                piArguments = null;
                ORBRas.orbTrcLogger.exception( 4104L, this, "arguments:192", ex ) ;
                // System exceptions propagate unchanged; any other failure becomes UNKNOWN with
                // COMPLETED_MAYBE.
                if (ex instanceof SystemException) {
                    throw (SystemException) ex;
                } else {
                    throw new UNKNOWN("pi arguments failure",
                            1229127314, CompletionStatus.COMPLETED_MAYBE);
                }
            }
        }
        return piArguments;
    } // arguments

    public TypeCode[] exceptions() {
        // Only the DII setParameters fills this list, so static invocations reach NO_RESOURCES
        // here unless a subclass sets the field.
        if (exceptions == null)
            throw new NO_RESOURCES("pi exceptions invalid operation",
                    1330446337, CompletionStatus.COMPLETED_NO);
        // Same lazy build, caching and failure handling as arguments().
        if (piExceptions == null) {
            try {
                piExceptions = new TypeCode[exceptions.count()];
                for (int i = 0; i < piExceptions.length; i++)
                    piExceptions[i] = exceptions.item(i);
            } catch (Exception ex) {
                piExceptions = null;
                ORBRas.orbTrcLogger.exception( 4104L, this, "exceptions:217", ex ) ;
                if (ex instanceof SystemException) {
                    throw (SystemException) ex;
                } else {
                    throw new UNKNOWN("pi exceptions failure ",
                            1229127315, CompletionStatus.COMPLETED_MAYBE);
                }
            }
        }
        return piExceptions;
    } // exceptions

    public String[] contexts() {
        // Like exceptions(), this list is filled only by the DII setParameters.
        if (contexts == null)
            throw new NO_RESOURCES("pi contexts invalid operation",
                    1330446337, CompletionStatus.COMPLETED_NO);
        if (piContexts == null) {
            try {
                piContexts = new String[contexts.count()];
                for (int i = 0; i < piContexts.length; i++)
                    piContexts[i] = contexts.item(i);
            } catch (Exception ex) {
                piContexts = null;
                ORBRas.orbTrcLogger.exception( 4104L, this, "contexts:242", ex ) ;
                if (ex instanceof SystemException) {
                    throw (SystemException) ex;
                } else {
                    throw new UNKNOWN("pi contexts failure",
                            1229127316, CompletionStatus.COMPLETED_MAYBE);
                }
            }
        }
        return piContexts;
    } // contexts

    public String[] operation_context() {
        if (context == null)
            throw new NO_RESOURCES("pi operation_context invalid operation",
                    1330446337, CompletionStatus.COMPLETED_NO);
        if (piOpContext == null) {
            try {
                // flattened as name/value pairs
                NVList list = context.get_values(null, 0, "*");
                // Two entries per property: properties a=x and b=y yield {a, x, b, y}, with i
                // stepping 0 then 2 and item(i / 2) reading items 0 then 1.
                piOpContext = new String[list.count() * 2];
                for (int i = 0; i < piOpContext.length; i += 2) {
                    piOpContext[i] = list.item(i / 2).name();
                    // extract_string throws BAD_OPERATION for a value that is not a string, and
                    // the catch below rethrows it unchanged as a SystemException.
                    piOpContext[i + 1] = list.item(i / 2).value()
                            .extract_string();
                }
            } catch (Exception ex) {
                piOpContext = null;
                ORBRas.orbTrcLogger.exception( 4104L, this, "operation_context:270", ex ) ;
                if (ex instanceof SystemException) {
                    throw (SystemException) ex;
                } else {
                    throw new UNKNOWN("pi operation_context failure",
                            1229127317, CompletionStatus.COMPLETED_MAYBE);
                }
            }
        }
        return piOpContext;
    } // operation_context

    public Any result() {
        // Null means neither setResult nor a DII result has supplied a value.
        if (result == null)
            throw new NO_RESOURCES("pi result invalid operation",
                    1330446337, CompletionStatus.COMPLETED_NO);
        return result;
    } // result

    public boolean response_expected() {
        // True unless the request is one-way.
        return !request.isOneWay();
    } // response_expected

    public short sync_scope() {
        // Fixed value; the request itself is not consulted.
        return org.omg.Messaging.SYNC_WITH_TRANSPORT.value;
    } // sync_scope

    public short reply_status() {
        return replyStatus;
    } // reply_status

    public org.omg.CORBA.Object forward_reference() {
        // Valid only once the reply status is LOCATION_FORWARD; any other status raises
        // BAD_INV_ORDER with COMPLETED_NO.
        if (replyStatus != org.omg.PortableInterceptor.LOCATION_FORWARD.value)
            throw new BAD_INV_ORDER("pi forward_reference invalid",
                    1330446350,
                    CompletionStatus.COMPLETED_NO);
        // A reference given to setLocationForward is returned as is; otherwise the response's
        // forwarded IOR is converted once and cached, and null is returned when neither exists.
        if ((forwardRef == null) && (response != null)) {
            IOR ior = response.getForwardedIOR();
            if (ior != null)
                forwardRef = orb.IORToObject(ior);
        }
        return forwardRef;
    } // forward_reference

    public Any get_slot(int id) throws InvalidSlot {
        // Valid ids run from 0 to length-1; with three slots, for example, an id of 3 or -1 throws
        // InvalidSlot.
        if ((id < 0) || (id >= slotTable.length))
            throw new InvalidSlot();
        Any any = slotTable[id];
        // An unset slot gets an Any of type tk_null, stored back so later reads and writes share
        // that same Any.
        if (any == null) {
            any = orb.create_any();
            any.type(orb.get_primitive_tc(TCKind.tk_null));
            slotTable[id] = any;
        }
        return any;
    } // get_slot

    public ServiceContext get_request_service_context(int id) {
        com.ibm.CORBA.iiop.ServiceContext sc = request.getServiceContext(id);
        // An id the request does not carry is reported as BAD_PARAM with COMPLETED_MAYBE.
        if (sc == null)
            throw new BAD_PARAM(
                    "pi get_request_service_context - invalid_service_context",
                    1330446362,
                    CompletionStatus.COMPLETED_MAYBE);
        // Converts the ORB's own service context type into the standard IOP form, carrying over
        // its id and data.
        return new ServiceContext(sc.getId(), sc
                .getContextData());
    } // get_request_service_context

    public ServiceContext get_reply_service_context(int id) {
        com.ibm.CORBA.iiop.ServiceContext sc = null;
        // Before setReply, or after clearResponse, no reply exists, so every id ends in BAD_PARAM.
        if (response != null)
            sc = response.getServiceContext(id);
        if (sc == null)
            throw new BAD_PARAM(
                    "pi get_reply_service_context - invalid_service_context",
                    1330446362,
                    CompletionStatus.COMPLETED_MAYBE);
        return new ServiceContext(sc.getId(), sc
                .getContextData());
    } // get_reply_service_context

    /**
     * Other methods
     */

    private static synchronized int getNextRequestId() {
        // Pre-increment makes the first id 1; int arithmetic wraps to negative values after
        // Integer.MAX_VALUE.
        return ++nextRequestId;
    } // getNextRequestId

    public void setTarget(Object target) {
        this.target = target;
    } // setTarget

    public void setState(int state) {
        this.state = state;
    }

    public void setRequestCurrent(Any[] table) {
        // Stored as given, so values interceptors place through get_slot land in the caller's
        // array.
        this.slotTable = table;
    } // setRequestCurrent

    public Any[] getRequestCurrent() {
        return slotTable;
    } // getRequestCurrent

    public void setParameters(org.omg.CORBA.Request diiRequest) {
        this.diiRequest = diiRequest;
        arguments = diiRequest.arguments();
        exceptions = diiRequest.exceptions();
        contexts = diiRequest.contexts();
        context = diiRequest.ctx();
        // A DII request without a result NamedValue leaves result as it was.
        if (diiRequest.result() != null)
            result = diiRequest.result().value();
    } // setParameters

    public void setParameters(NVList arguments, Context context) {
        // Static-invocation path: exceptions and contexts are left untouched, so their accessors
        // keep throwing NO_RESOURCES unless those fields are set elsewhere.
        this.arguments = arguments;
        this.context = context;
    } // setParameters

    public void setResult(Any result) {
        this.result = result;
    } // setResult

    public void setReply(Response response) {
        this.response = response;
        // Reset first, so that a later setException or setLocationForward call overrides it.
        replyStatus = org.omg.PortableInterceptor.SUCCESSFUL.value;
        // Out values go into the DII request only for a normal reply; the response is read as an
        // InputStream, so it must be one.
        if ((diiRequest != null) && (response != null)
                && !response.isSystemException() && !response.isUserException()
                && !response.isLocationForward()) {
            RequestImpl requestImpl = (RequestImpl) diiRequest;
            requestImpl.unmarshalParams((InputStream) response, this);
        }
    } // setReply

    public void clearResponse() {
        // Afterwards get_reply_service_context throws BAD_PARAM, and forward_reference can no
        // longer derive a reference from the reply.
        response = null;
        target = null;
    } // clearResponse

    public void setException(Throwable ex) {
        if (ex instanceof SystemException) {
            replyStatus = org.omg.PortableInterceptor.SYSTEM_EXCEPTION.value;
            exception = (Exception) ex;
        } else if (ex instanceof UserException) {
            replyStatus = org.omg.PortableInterceptor.USER_EXCEPTION.value;
            exception = (Exception) ex;
        } else {
            // Throwables that are neither CORBA system nor user exceptions are reported as
            // SYSTEM_EXCEPTION, and a new UNKNOWN is stored in place of the original.
            replyStatus = org.omg.PortableInterceptor.SYSTEM_EXCEPTION.value;
            exception = new UNKNOWN("pi setException unknown",
                    1229127312, CompletionStatus.COMPLETED_MAYBE);
        }
    } // setException

    public void setLocationForward(org.omg.CORBA.Object forwardRef) {
        // forward_reference returns this reference without consulting the response.
        replyStatus = org.omg.PortableInterceptor.LOCATION_FORWARD.value;
        this.forwardRef = forwardRef;
    } // setLocationForward

    /**
     * Stored by setLastIndex and returned by getLastIndex; this class does not otherwise use it.
     */
    private int lastInterceptorIndex;

    /**
     * Shared by all instances and changed only inside the synchronized getNextRequestId.
     */
    private static int nextRequestId = 0;

    public void setLastIndex(int lastIndex) {
        lastInterceptorIndex = lastIndex;
    } // setLastIndex

    public int getLastIndex() {
        return lastInterceptorIndex;
    } // getLastIndex

    public boolean notLocal() {
        // Inverse of the isLocal flag given to the constructor.
        return !isLocal;
    } // notLocal

}
