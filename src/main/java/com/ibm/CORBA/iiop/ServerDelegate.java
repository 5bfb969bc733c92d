package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.GetInterface;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.NonExistent;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.pi.InterceptorManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableServer.POA;

/**
 * The server subcontract of the objects given to ORB.connect (subcontract type 0): each object is
 * kept under an object key of its own, and requests on that key are handed to the object's
 * InvokeHandler. Subclasses that run servant managers around an invocation override doPreinvoke
 * and doPostinvoke; here there is nothing to do around it.
 */
public class ServerDelegate implements ServerSubcontract {

    private static final String CLASS = ServerDelegate.class.getName();

    protected ORB orb;
    /**
     * Goes into every object key createObjref makes, so setId must run before it.
     */
    protected int scid;

    // ObjectKey -> the connected org.omg.CORBA.Object (an ObjectImpl, or a Tie)
    private final Map objects = Collections.synchronizedMap(new HashMap());
    /**
     * Counter for generated user keys. It starts at 0, so the first generated key is "1".
     */
    private long lastId = 0;

    public void setOrb(ORB orb) {
        this.orb = orb;
    }

    public void setId(int scid) {
        this.scid = scid;
    }

    public Class getClientSubcontractClass() {
        return ClientDelegate.class;
    }

    /**
     * Gives obj a reference under a new object key (or the user key), served by this subcontract,
     * and connects it to a local ClientDelegate.
     */
    public void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile) {
        // With no user key, a generated one is used ("1", "2", and so on). The object key is the
        // 12-byte header followed by those bytes.
        ObjectKey objectKey = new ObjectKey(scid, orb.getServerId(), key == null ? nextUserKey() : key.getBytes());
        // The type id is the object's first repository id. With no profile, host is null and port
        // 0.
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb, ((ObjectImpl) obj)._ids()[0],
                                                  profile == null ? null : profile.getHost(),
                                                  profile == null ? 0 : profile.getPort(), objectKey);
        // A second object created under the same user key replaces the first in the map.
        objects.put(objectKey, obj);

        ClientDelegate delegate = new ClientDelegate();
        delegate.setOrb(orb, ior, obj, this);
        ((ObjectImpl) obj)._set_delegate(delegate);
        Trc.complete("objectKey=", objectKey, CLASS, "createObjref:84");
    }

    private synchronized byte[] nextUserKey() {
        // Synchronized so that concurrent calls never get the same number. The digits are ASCII,
        // so the charset does not change the bytes.
        return Long.toString(++lastId).getBytes();
    }

    public void destroyObjref(org.omg.CORBA.Object obj) {
        // Removes one entry mapped to obj; the values view of the synchronized map locks the map
        // for the remove.
        objects.values().remove(obj);
        org.omg.CORBA.portable.Delegate delegate = ((ObjectImpl) obj)._get_delegate();
        // A ClientDelegate unexports itself. Any other delegate is replaced by the ORB's
        // disconnected one.
        if (delegate instanceof ClientDelegate)
            ((ClientDelegate) delegate).unexport();
        else
            ((ObjectImpl) obj)._set_delegate(orb.getDisconnectedDelegate());
    }

    /**
     * Invokes the object of the request's key (a tie or an ObjectImpl): the pseudo operations
     * _is_a, _non_existent and _interface are answered here, any other operation by the object's
     * InvokeHandler. Exceptions (and the ForwardRequestWrapper of a server interceptor) leave
     * through the caller, which turns them into the reply.
     */
    public ServerResponse dispatch(ServerRequest request) {
        ServerRequestImpl req = (ServerRequestImpl) request;
        String operation = req.getOperationName();
        Object servant = getServant(req.getObjectKeyObject());
        // Nothing ran yet, so the exception reports COMPLETED_NO. locate uses its own minor code
        // for the same case.
        if (servant == null)
            throw new OBJECT_NOT_EXIST("No object for key " + req.getObjectKeyObject(), 1229126530, CompletionStatus.COMPLETED_NO);

        // Recorded before the interceptors run, so the postinvoke step is on record even if
        // receiveRequest throws.
        req.setPostInvoke(this, null, servant, doPreinvoke(servant, operation));
        ((InterceptorManager) orb.getInterceptorManager()).receiveRequest(req, servant, null);
        OutputStream out;
        if (operation.equals("_is_a")) {
            // _is_a reads the repository id argument before the reply is created.
            boolean isA = ((IsA) SpecialMethod.ISA).execute(servant, req.read_string());
            (out = req.createReply()).write_boolean(isA);
        } else if (operation.equals("_non_existent")) {
            boolean nonExistent = ((NonExistent) SpecialMethod.NONEXISTENT).execute(servant);
            (out = req.createReply()).write_boolean(nonExistent);
        } else if (operation.equals("_interface")) {
            org.omg.CORBA.Object def = ((GetInterface) SpecialMethod.GETINTERFACE).execute(servant);
            (out = req.createReply()).write_Object(def);
        } else {
            // Every other operation needs the connected object to be an InvokeHandler. The request
            // serves both as the argument stream and as the response handler.
            out = ((InvokeHandler) servant)._invoke(operation, req, req);
        }
        // The reply stream is the response; this relies on createReply returning a ServerResponse.
        return (ServerResponse) out;
    }

    public IOR locate(ObjectKey key) {
        if (getServant(key) == null)
            throw new OBJECT_NOT_EXIST("No object for key " + key, 1229126531, CompletionStatus.COMPLETED_NO);
        // Null when the key is served here; no forward is given.
        return null;
    }

    public boolean isServantSupported() {
        return true;
    }

    public Object getServant(ObjectKey key) {
        return objects.get(key);
    }

    /**
     * Called before a local or remote invocation of the servant; returns the cookie that
     * doPostinvoke gets.
     */
    public Object doPreinvoke(Object servant, String operation) {
        // Null cookie: nothing to undo in doPostinvoke.
        return null;
    }

    /**
     * Called after the invocation with the cookie of doPreinvoke.
     */
    public void doPostinvoke(POA poa, ObjectKey key, Object servant, Object cookie, String operation) {
    }
}
