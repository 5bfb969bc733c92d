package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.pi.InterceptorManager;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * The server subcontract of POA objects, registered for subcontract types 2 (transient POAs) and
 * 3 (persistent POAs). It maps an object key back to its POA and servant, lets the request through
 * the POA manager and invokes the servant; the invocation ends in doPostinvoke, which the
 * connection calls once the reply is written. Exceptions leave dispatch for the caller to answer.
 */
public class GenericPOAServerSC extends ServerDelegate {
    private static final String CLASS = GenericPOAServerSC.class.getName();

    // servant -> the key getServant last handed it out under, for doPreinvoke
    private final Map servantKeys = Collections.synchronizedMap(new WeakHashMap());

    ObjectKey createKey(byte[] userKey) {
        // The user key is the adapter id followed by the object id, see POAImpl.make_object.
        return new ObjectKey(scid, orb.getServerId(), userKey);
    }

    public ServerResponse dispatch(ServerRequest request) {
        ServerRequestImpl req = (ServerRequestImpl) request;
        String op = req.getOperationName();
        Trc.begin1(op, CLASS, "dispatch:55");
        // preinvoke may throw OBJECT_NOT_EXIST, OBJ_ADAPTER or ForwardRequestWrapper; by then it
        // has left the POA manager again and no postinvoke is registered.
        POAImpl.Invocation inv = POAImpl.preinvoke(orb, req.getObjectKeyObject(), op, null);
        // Registered before the interceptors and the servant run, so the invocation still ends in
        // doPostinvoke when either of them throws.
        req.setPostInvoke(this, inv.poa, inv.servant, inv);
        ((InterceptorManager) orb.getInterceptorManager()).receiveRequest(req, inv.servant, inv.poa);

        OutputStream out;
        // These two are answered from the servant here; every other operation needs a servant that
        // is an InvokeHandler.
        if (op.equals("_is_a") || op.equals("_non_existent")) {
            boolean result = op.equals("_is_a") ? inv.servant._is_a(req.read_string()) : inv.servant._non_existent();
            out = req.createReply();
            out.write_boolean(result);
        } else {
            out = ((InvokeHandler) inv.servant)._invoke(op, req, req);
        }
        Trc.complete(CLASS, "dispatch:68");
        // The reply stream from createReply or _invoke is the response.
        return (ServerResponse) out;
    }

    /**
     * Null (the object is here) when the POA of the key exists and can serve it; throws
     * OBJECT_NOT_EXIST otherwise.
     */
    public IOR locate(ObjectKey key) {
        // Throws OBJECT_NOT_EXIST when the key has no POA.
        POAImpl.locate(orb, key);
        return null;
    }

    /**
     * POA servants are no object references, so the ORB must not hand them out as local objects
     * (lookupLocalObject); the references the POA makes carry their servant instead.
     */
    public boolean isServantSupported() {
        return false;
    }

    /**
     * The servant active for the key, for colocated calls through iiop.ClientDelegate. A Tie is
     * not handed out: taking it, the delegate would ask the Tie for its reference, which makes
     * another reference to the same object.
     */
    public Object getServant(ObjectKey key) {
        Servant servant = POAImpl.activeServant(orb, key);
        // An inactive object gives null as well, so the delegate then makes remote calls.
        if (servant == null || servant instanceof Tie)
            return null;
        // Under MULTIPLE_ID a servant handed out under several keys keeps only the last one here.
        servantKeys.put(servant, key);
        return servant;
    }

    /**
     * Starts a colocated invocation of a servant getServant gave out; the cookie is the
     * invocation doPostinvoke ends.
     */
    public Object doPreinvoke(Object servant, String op) {
        // The servant is passed on so that enter fails unless the map still holds this same
        // servant for the key.
        return POAImpl.preinvoke(orb, (ObjectKey) servantKeys.get(servant), op, servant);
    }

    /**
     * Ends the invocation of the cookie; a null cookie means doPreinvoke failed.
     */
    public void doPostinvoke(POA poa, ObjectKey key, Object servant, Object cookie, String op) {
        // The POA to exit is taken from the invocation, not from the poa argument.
        if (cookie != null)
            ((POAImpl.Invocation) cookie).poa.exit((POAImpl.Invocation) cookie);
    }
}
