/*
 * Carries one dynamic invocation from the argument list to the reply. invoke and send_oneway share
 * doInvocation, which asks the target's ClientDelegate for a stream and writes the non-out
 * arguments into it. On RemarshalException it builds the request again, and afterwards it reads
 * the result and the non-in values unless unmarshalParams already ran on the interceptor path.
 * send_deferred starts a thread with AsynchInvoke. gotResponse, guarded by this object's monitor,
 * is set in doInvocation's finally block and wakes get_response. The environment is cleared at the
 * start of each call, so it reflects only the last one.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.pi.RequestInfoImpl;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A DII request. It is sent through the target's client delegate like a stub call: the in and
 * inout arguments are marshalled in order, the reply gives the result and then the out and inout
 * values in order. A user exception found in the exception list is reported in the environment
 * as UnknownUserException holding it; a system exception is put there and thrown.
 */
public class RequestImpl extends org.omg.CORBA.Request
{
    /**
     * The class name passed to the trace calls.
     */
    private static final String CLASS = RequestImpl.class.getName();

    private final ORB orb;
    private final org.omg.CORBA.Object target;
    private Context ctx;
    private final String operation;
    private final NVList arguments;
    private final NamedValue result;
    private final ExceptionList exceptions;
    private final ContextList contexts;
    /**
     * Cleared by each doInvocation, so it holds only the outcome of the latest call.
     */
    private final Environment env = new EnvironmentImpl();

    // Guarded by this request's monitor; get_response waits on it.
    private boolean gotResponse = false;
    // Set once the reply's values are read, by the interceptor path (setReply) or by this request
    private boolean paramsUnmarshalled;

    public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String operation,
                       NVList arguments, NamedValue result, ExceptionList exceptions,
                       ContextList contexts)
    {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.operation = operation;
        // A null argument list, result, exception list or context list is replaced by an empty
        // one, so the marshalling loops and unmarshalParams need no null checks. The default
        // result is an ARG_OUT NamedValue around a new Any from the ORB.
        this.arguments = (arguments != null) ? arguments : new NVListImpl(orb, 0);
        this.result = (result != null) ? result : new NamedValueImpl(orb, "", orb.create_any(), ARG_OUT.value);
        this.exceptions = (exceptions != null) ? exceptions : new ExceptionListImpl();
        this.contexts = (contexts != null) ? contexts : new ContextListImpl(orb);
    }

    public org.omg.CORBA.Object target()
    {
        return target;
    }

    public String operation()
    {
        return operation;
    }

    public NVList arguments()
    {
        return arguments;
    }

    public NamedValue result()
    {
        return result;
    }

    public Environment env()
    {
        return env;
    }

    public ExceptionList exceptions()
    {
        return exceptions;
    }

    public ContextList contexts()
    {
        return contexts;
    }

    public Context ctx()
    {
        return ctx;
    }

    public void ctx(Context ctx)
    {
        this.ctx = ctx;
    }

    public Any add_in_arg()
    {
        return add_named_in_arg("");
    }

    public Any add_named_in_arg(String name)
    {
        // The new Any is returned for the caller to fill. The order of the add calls is the order
        // the arguments go on the wire.
        return arguments.add_item(name, ARG_IN.value).value();
    }

    public Any add_inout_arg()
    {
        return add_named_inout_arg("");
    }

    public Any add_named_inout_arg(String name)
    {
        return arguments.add_item(name, ARG_INOUT.value).value();
    }

    public Any add_out_arg()
    {
        return add_named_out_arg("");
    }

    public Any add_named_out_arg(String name)
    {
        return arguments.add_item(name, ARG_OUT.value).value();
    }

    public void set_return_type(TypeCode type)
    {
        // unmarshalParams reads the result with this type, so it must be set before the reply
        // arrives.
        result.value().type(type);
    }

    public Any return_value()
    {
        return result.value();
    }

    public void invoke()
    {
        doInvocation(false);
    }

    public void send_oneway()
    {
        doInvocation(true);
    }

    public void send_deferred()
    {
        // Reset under the monitor before the thread starts, so that poll_response and get_response
        // cannot see a true left over from an earlier call.
        synchronized (this) {
            gotResponse = false;
        }
        new Thread(new AsynchInvoke(orb, this, false)).start();
    }

    public synchronized boolean poll_response()
    {
        return gotResponse;
    }

    public synchronized void get_response()
    {
        // Loops because wait can return without a notify. An interrupt is swallowed and the wait
        // goes on until doInvocation's finally block sets the flag.
        while (!gotResponse) {
            try {
                wait();
            } catch (InterruptedException e) {
                // keep waiting for the reply
            }
        }
    }

    /**
     * Reads the result and the out and inout values from a normal reply.
     */
    public void unmarshalParams(InputStream in, RequestInfoImpl info)
    {
        try {
            // The result comes first, then every ARG_OUT and ARG_INOUT value in list order, each
            // read with the type its Any already carries.
            result.value().read_value(in, result.value().type());
            for (int i = 0; i < arguments.count(); i++) {
                NamedValue nv = arguments.item(i);
                if (nv.flags() != ARG_IN.value)
                    nv.value().read_value(in, nv.value().type());
            }
        } catch (UserException e) {
            // Bounds from the list's item method is a UserException and surfaces as INTERNAL.
            throw internal(e);
        }
        // Tells doInvocation that the reply has been read, so it does not read it a second time.
        paramsUnmarshalled = true;
    }

    private void doInvocation(boolean isOneway)
    {
        Trc.begin2(operation, isOneway, CLASS, "doInvocation:196");
        env.clear();
        try {
            // The target must be an ObjectImpl whose delegate is a ClientDelegate. This request is
            // passed to createRequest along with the operation.
            ClientDelegate delegate = (ClientDelegate) ((ObjectImpl) target)._get_delegate();
            InputStream in = null;
            // Each pass builds a fresh request stream and writes every argument again. Only a
            // RemarshalException from invoke starts another pass; anything else ends the loop.
            while (true) {
                OutputStream out = (OutputStream) delegate.createRequest(target, operation, isOneway, this);
                for (int i = 0; i < arguments.count(); i++) {
                    NamedValue nv = arguments.item(i);
                    // ARG_IN and ARG_INOUT values are sent; ARG_OUT values are not.
                    if (nv.flags() != ARG_OUT.value)
                        nv.value().write_value(out);
                }
                // Cleared before each send, so a flag set by an earlier attempt cannot stop the
                // reply of this one from being read.
                paramsUnmarshalled = false;
                try {
                    in = delegate.invoke(target, out);
                    break;
                } catch (RemarshalException e) {
                    Trc.info(e, CLASS, "doInvocation:213");
                }
            }
            // The reply is read here unless unmarshalParams already ran during invoke. It is
            // skipped when invoke gave no stream.
            if (in != null && !paramsUnmarshalled)
                unmarshalParams(in, null);
        } catch (ApplicationException e) {
            // A user exception is only recorded in the environment, never thrown.
            env.exception(userException(e));
        } catch (UserException e) {
            // A UserException from the list accessors, such as Bounds, is turned into INTERNAL.
            throw internal(e);
        } catch (SystemException e) {
            // A system exception is both recorded and rethrown.
            env.exception(e);
            throw e;
        } finally {
            // Runs on every outcome, so get_response never waits forever after a failure.
            synchronized (this) {
                gotResponse = true;
                notifyAll();
            }
        }
        Trc.complete(env.exception(), CLASS, "doInvocation:231");
    }

    // The user exception of the reply as the exception list declares it.
    private Exception userException(ApplicationException e)
    {
        try {
            // Checked in list order: the first TypeCode whose id equals the reply's repository id
            // is used to read the exception body into a new Any.
            for (int i = 0; i < exceptions.count(); i++) {
                TypeCode type = exceptions.item(i);
                if (e.getId().equals(type.id())) {
                    Any any = orb.create_any();
                    any.read_value(e.getInputStream(), type);
                    return new UnknownUserException(any);
                }
            }
        } catch (UserException bad) {
            throw internal(bad);
        }
        // A reply id that is not in the list becomes UNKNOWN. It is stored in the environment, not
        // thrown.
        return new UNKNOWN("User exception not in the exception list: " + e.getId(), 1229127301, CompletionStatus.COMPLETED_YES);
    }

    private static INTERNAL internal(UserException e)
    {
        return new INTERNAL("DII request: " + e, 1229125016, CompletionStatus.COMPLETED_NO);
    }
}
