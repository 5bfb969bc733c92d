package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.GetInterface;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.NonExistent;
import com.ibm.rmi.corba.ProxyStub;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.pi.LocalRequest;
import com.ibm.rmi.util.ProxyUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * IIOP Client specific implementation of the com.ibm.rmi.corba.ClientDelegate.
 */
public class ClientDelegate extends com.ibm.rmi.corba.ClientDelegate
                            implements InvocationHandler {
    // My ServantObject
    private ServantObjectImpl localServant;
    // The serverDelegate for my local ServantObject
    private ServerDelegate serverDelegate;
    // True when this clientDelegate has broken it's pairing with the subcontract registry
    private boolean disconnected;
    // reference to the RI subcontractRegistry
    private SubcontractRegistry registry;
    // Used by callback servers to create IORs
    private IOR headlessIOR = null;
    // True if this clientDelegate is handling a callback request
    private boolean clientCallback = false;
    // Cache of all created proxy servants.
    private Map proxyCache;

    public ClientDelegate() {
        super();
        //disconnected should initially be set to false
        disconnected = false;
        // The weak keys let stub classes be unloaded. Synchronization is needed because
        // createProxyServant runs without holding this delegate's lock.
        proxyCache = Collections.synchronizedMap(new WeakHashMap());
    }

    /**
     * Initializes this ClientDelegate object.  An ORB must always be set.
     *
     * @param orb Orb for this ClientDelegate object.  Nonnull
     * @param ior Ior for this object.  iff 'ior.isHeadless() == true', the supplied
     *            IOR must be set as a HeadlessIOR.
     */
    public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior) {
        // A headless IOR carries no address. It is kept apart as headlessIOR and later combined
        // with a host and port in getCallbackIOR, rather than being unmarshalled.
        clientCallback = ior.isHeadless();
        if (clientCallback) {
            setHeadlessIOR(ior);
        } else {
            unmarshal(ior);
        }
        setInitialIOR(ior);
        setOrb((ORB) orb);
        // The registry must be set before is_local runs on a disconnected delegate, since
        // lookupServant dereferences it.
        registry = orb.getSubcontractRegistry();
    }

    /**
     * Initialize this ClientDelegate with a local servant.
     *
     * @param orb Orb for this ClientDelegate object.  Nonnull
     * @param ior Ior for this object.  May not be null.
     * @param servant Corba servant tie.
     * @param subcontract ServerSubcontract for this servant.  Only used for
     *                    pre- and postinvoke if it is a ServerDelegate.
     */
    public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior, Object servant, ServerSubcontract subcontract) {
        // The ORB and IOR are set first so that lookups and ServantObjectImpl creation in
        // setServant have an ORB.
        setOrb(orb, ior);
        setServant(servant, subcontract);
    }
    /**
     * Called before unimport of this object's IOR takes place.
     * Implementation should invalidate this ClientDelegate.
     */
    public synchronized final void unexport() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                                                          this,
                                                          "unexport:224");
        }

        // Now that this Delegate is unexported, there can be no new references
        // to this servant. If there at least one uncompleted request running,
        // we need to keep the servant around.
        // If we don't have any active requests, we need to redirect our Tie to
        // the disconnected delegate.
        if ((localServant != null) && (localServant.requestCount() == 0))
            ((ObjectImpl)localServant.tie)._set_delegate(orb.getDisconnectedDelegate());

        // From now on is_local re-checks the registry on every call, and incrementRequestCounter
        // refuses new local requests.
        disconnected = true;
        localServant = null;

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                                                          this,
                                                          "unexport:244");
        }
    }

    /**
     * Returns true if this clientDelegate is handling a callback request.
     */
    public boolean isClientCallback() {
        return clientCallback;
    }

    /**
     * Creates a resolved IOR using given destination address and the headless IOR
     */
    public IOR getCallbackIOR(String host, int port) {

        IOR callbackIOR = null;
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "getCallbackIOR:283",
                                      "host=" + host + ",port=" + port);
        }
        if (headlessIOR != null) {
            // The callback IOR reuses the headless IOR's type id and object key with the given
            // address. Without a headless IOR the result is null.
            callbackIOR = new com.ibm.rmi.IOR(orb, headlessIOR.getTypeId(), host, port,
                                              headlessIOR.getProfile().getObjectKeyObject());
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                                      this,
                                      "getCallbackIOR:294",
                                      (callbackIOR == null) ? null : callbackIOR.stringify());
        }
        return callbackIOR;
    }

    /**
     * This method is used by a callback server to set a headless IOR.
     * Any IOR marshalled so far is cleared first.
     */
    public void setHeadlessIOR(IOR ior) {
        // Clears any IOR marshalled before, so only the headless IOR describes this delegate.
        if (marshal() != null) unmarshal(null);
        this.headlessIOR = ior;
    }

	/**
	 * <code>get_interface_def</code> is the version of that method for
	 * local objects of this class.
	 *
	 * @param self The object calling this method.
	 * @see org.omg.CORBA.portable.Delegate#get_interface_def
	 */
    public final org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "get_interface_def:333",
                                      (self == null) ? null : self.getClass());
        }

        if (is_local(self))
        {

            ServantObject servantObject = (ServantObject)servant_preinvoke(self,
                "_interface", Object.class);

            // No servant could be prepared for a local call; retry the call.
            if (servantObject == null)
            {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L,
                                             this,
                                             "get_interface_def:346");
                }
                return get_interface_def(self);
            }

            try {
                // If this method succeeded, it returns the interface directly
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L,
                                             this,
                                             "get_interface_def:356");
                }
                return ((GetInterface)SpecialMethod.GETINTERFACE).execute(servantObject.tie);
            } finally {
                // Runs even if the GETINTERFACE call throws, so the request count and thread proxy
                // state are always restored.
                servant_postinvoke(self, servantObject);
            }
        }


        return super.get_interface_def(self);
    }

	/**
	 * <code>is_a</code> is the version of that method for local objects of this class.
	 *
	 * @param self The object calling this method.
	 * @param typeID A String value representing the type id.
	 * @see org.omg.CORBA.portable.Delegate#is_a
	 */
    public final boolean is_a(org.omg.CORBA.Object self, String typeID)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "is_a:386",
                                      typeID,
                                      (self == null) ? null : self.getClass());
        }

        // Check the repository id of the IOR first.
        if (is_a_byRepid(self, typeID)) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L,
                                         this,
                                         "is_a:396",
                                         "true");
            }
            return true;
        }

        if (is_local(self)) {
            ServantObject servantObject = (ServantObject)servant_preinvoke(self,
                "_is_a", Object.class);
            if (servantObject == null) {
                // Recursion ends because is_local is false the second time, leading to
                // is_a_byServer.
                boolean tmp = is_a(self, typeID);
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L,
                                             this,
                                             "is_a:410",
                                             String.valueOf(tmp));
                }
                return tmp;
            }

            try {
                // If this method succeeded, it returns the value directly
                boolean tmp = ((IsA)SpecialMethod.ISA).execute(servantObject.tie, typeID);
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L,
                                             this,
                                             "is_a:419",
                                             String.valueOf(tmp));
                }
                return tmp;
            } finally {
                servant_postinvoke(self, servantObject);
            }
        }

        boolean tmp = is_a_byServer(self, typeID);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "is_a:433",
                                     String.valueOf(tmp));
        }
        return tmp;
    }
    
	/**
	 * <code>non_existent</code> is the version of that method for local objects
	 * of this class.  An OBJECT_NOT_EXIST or OBJ_ADAPTER exception raised during
	 * the local call is reported as a non-existent object.
	 *
	 * @param self The object calling this method.
	 * @see org.omg.CORBA.portable.Delegate#non_existent
	 */
    public final boolean non_existent(org.omg.CORBA.Object self)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "non_existent:453",
                                      (self == null) ? null : self.getClass());
        }

        if (is_local(self))
        {
            ServantObject servantObject = null;

            try
            {
                servantObject = (ServantObject)servant_preinvoke(self,
                "_non_existent", Object.class);
                if (servantObject == null)
                {
                    // Recursion falls through to the remote non_existent once is_local is false.
                    boolean tmp = non_existent(self);
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.exit(4100L,
                                                 this,
                                                 "non_existent:470",
                                                 String.valueOf(tmp));
                    }
                    return tmp;
                }
                try
                {
                    boolean tmp = ((NonExistent)SpecialMethod.NONEXISTENT).execute(servantObject.tie);
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.exit(4100L,
                                                 this,
                                                 "non_existent:481",
                                                 String.valueOf(tmp));
                    }
                    return tmp;
                }
                finally {
                    servant_postinvoke(self, servantObject);
                }
            }
            catch (SystemException e)
            {
                if (e instanceof OBJECT_NOT_EXIST) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L,
                                                  this,
                                                  "non_existent:496",
                                                  e.toString());
                    }
                    return true;
                }
                if (e instanceof OBJ_ADAPTER) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L,
                                                  this,
                                                  "non_existent:506",
                                                  e.toString());
                    }
                    return true;
                }
                ORBRas.orbTrcLogger.exception(4104L,
                                              this,
                                              "non_existent:516",
                                              e);
                throw e;
            }
        }

        return super.non_existent(self);
    }

    /**
     * <code>is_local</code> is the version of that method for local objects
     * of such classes that implement
     * co-location, that is, local execution bypassing the ORB for the common
     * code cases of such classes.
     * It determines whether the locality constraint currently holds.
     *
     * @param o The Object linked to this stub.
     * @see org.omg.CORBA.portable.Delegate#is_local
     */
    public synchronized boolean is_local(org.omg.CORBA.Object o) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "is_local:549",
                                      (o == null) ? null : o.getClass());
        }

        // When disconnected, this clientDelegate has cut it's association with the
        // subcontract registry. In order to keep up to date, ALWAYS check the
        // server registry when this flag is set.
        if (disconnected) lookupServant(ior);

        // An unexported delegate reports non-local even if a servant object is still held.
        boolean tmp = ((localServant != null) && (!disconnected));
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "is_local:559",
                                     String.valueOf(tmp));
        }
        return tmp;
    }

	/**
	 * Increments the number of outstanding local requests.
	 * Must be synchronized with unexport() so races don't cause us to keep objects
	 * around.
	 */
    public final synchronized int incrementRequestCounter() {

        // Return -1 to indicate that no increment took place.
        if ((disconnected) || (localServant == null) )
            return -1;
        else {
            return localServant.incrementRequestCounter();
        }

    }

    /**
     * Called by clients when finished with a local process request.  The counter
     * is decremented and a check is done to see if we need to
     * issue a disconnect to the Tie.
     */
    public final synchronized void decrementRequestCounter(ServantObjectImpl objectImpl) {
        int count = objectImpl.decrementRequestCounter();

        // When the new counter value is zero, we need to inform the Tie
        // that it has to disconnect if the ServantObjectImpl
        // is not the _current_ localServant instance. That is, we have kept
        // the servant around until all references have gone.
        if ((count == 0) && servantDisconnected(objectImpl) && objectImpl.tie != null)
            ((ObjectImpl)objectImpl.tie)._set_delegate(orb.getDisconnectedDelegate());

    }

    /**
     * Returns true if the provided objectImpl instance represents a servant that is
     * no longer associated with 'this' ClientDelegate.
     */
    private boolean servantDisconnected(ServantObjectImpl objectImpl) {
        // Comparison is by identity: a replacement servant set by setServant counts as
        // disconnected from the old one, even when disconnected is false.
        return (objectImpl != localServant) || disconnected;
    }

    //
    // Do a lookup in the subcontract registry for a servant that corresponds with
    // the objectKey in the given IOR.
    //
    private void lookupServant(IOR ior) {
        com.ibm.rmi.Profile objProfile = (com.ibm.rmi.Profile) ior.getProfile(); //cache value
        ObjectKey objKey = objProfile.getObjectKeyObject(); //cache value
        // If the registry has no subcontract for the key, the current servant and disconnected
        // state stay unchanged.
        ServerSubcontract subcontract = registry.getServerSubcontract(objKey);
        if (subcontract != null) {
            setServant(subcontract.getServant(objKey), subcontract);
        }

    }

    //---------------------------------------------------------------------------------
    // Methods and fields to support creation of dynamic proxy servants for given tie or
    // servant if the client has a security manager.
    //---------------------------------------------------------------------------------

    /**
     * Prepares a local invocation of the given operation.  A proxy servant is
     * handed out instead of the servant if the servant is not of the expected
     * type or a security manager is installed.
     */
    public org.omg.CORBA.portable.ServantObject servant_preinvoke(
    org.omg.CORBA.Object self, String operationName, Class expectedType)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "servant_preinvoke:657",
                                      operationName,
                                      expectedType);
        }

        if (!runLocal(self, operationName)) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L,
                                         this,
                                         "servant_preinvoke:667");
            }
            return null;
        }

        //increment the request counter
        ServantObject servantObject = getServantObject();
        // If the request counter is < 0, we are in disconnect mode.
        if (servantObject == null) {
             if (ORBRas.isTrcLogging) {
                 ORBRas.orbTrcLogger.exit(4100L,
                                          this,
                                          "servant_preinvoke:681");
             }
             return null;
        }

        // Remember the proxy servant of this thread first.
        servantObject.previousProxy = orb.getProxyServantInvoke();
        LocalRequest localRequest = null;

        // Cache the local request
        com.ibm.rmi.pi.InterceptorManager interceptorManager =
            (com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManager();
        if (interceptorManager.haveLocalClientInterceptors() ||
            interceptorManager.haveLocalServerInterceptors())
        {
            localRequest = new LocalRequest((ORB) orb, locatedIOR, operationName, this, self);
            servantObject.localRequest = localRequest;
        }

        try {
            // run client request interceptors
            if (localRequest != null)
                localRequest.runRequestInterceptors1();

            // Do subcontract preinvoke and return servant (or proxy servant on server).
            Object servant = getLocalServant(servantObject, operationName);
            servantObject.servant = servant;
            servantObject.byProxy = false;

            Class servantClass = servant.getClass();
            if (needProxyServant(self, servantClass, expectedType)) {
                // A proxy is used when the servant's class does not match the expected type, or
                // when a security manager is installed. If no proxy can be made, a matching
                // servant is still handed out directly. A mismatched servant raises BAD_PARAM.
                Object proxy = createProxyServant(self);
                // A servant that is not of the expected type can only be used
                // through a proxy servant.
                boolean mismatch = !expectedType.isAssignableFrom(servantClass);
                if (proxy != null) {
                    servantObject.servant = proxy;
                    servantObject.typeMismatch = mismatch;
                    servantObject.byProxy = true;
                } else if (mismatch) {
                    throw new BAD_PARAM("Servant is not of the expected type.",
                                        1229124126,
                                        CompletionStatus.COMPLETED_NO);
                }
            }

            // run server request interceptors
            if (localRequest != null)
                localRequest.runRequestInterceptors2();

            // Sets the Proxy servant for this thread.
            if (servantObject.byProxy || servantObject.previousProxy != null)
                orb.setProxyServantInvoke(servantObject);

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L,
                                         this,
                                         "servant_preinvoke:756");
            }

            return servantObject;
        }
        catch (Throwable t) {
            if (t instanceof ThreadDeath)
                throw (ThreadDeath)t;

            // Notify the interceptors of the exception.
            if (localRequest != null)
                localRequest.setException(t);

            // Do subcontract postinvoke
            servant_postinvoke(self, servantObject);

            if (t instanceof ForwardRequest) {
                // A ForwardRequest from an interceptor returns null, which tells the caller that
                // no local servant is available. Callers in this class then retry the whole call.
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L,
                                              this,
                                              "servant_preinvoke:780",
                                              t.toString());
                }
                return null;
            }

            ORBRas.orbTrcLogger.trace(4104L,
                                      this,
                                      "servant_preinvoke:791",
                                      t.toString(),
                                      t);

            if (t instanceof RuntimeException)
                throw (RuntimeException)t;

            if (t instanceof Error)
                throw (Error)t;

            throw new UNKNOWN(
                "Unexpected preinvoke exception while executing operation: " +
                operationName + ", class: " + expectedType + ". " +
                "Caught exception: " + t.getMessage(),
                1229127301,
                CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * This method notifies the client of the completion of a local invocation.
     * It frees the servant that was handed out in
     * <code>servant_preinvoke</code>, so it may be used by other
     * threads.
     *
     * @param self The Object whose servant was pre-invoked.
     * @param servant The servant returned by {pre}invoke.
     * @see org.omg.CORBA.portable.Delegate#servant_postinvoke
     */
    public void servant_postinvoke(org.omg.CORBA.Object self, org.omg.CORBA.portable.ServantObject servant) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "servant_postinvoke:834",
                                      (self == null) ? null : self.getClass());
        }

        ServantObject servantObject = (ServantObject)servant;

        // Set the proxy servant for this thread back to the original servant
        if (servantObject.byProxy || servantObject.previousProxy != null)
            orb.setProxyServantInvoke(servantObject.previousProxy);

        // Do subcontract postinvoke
        returnLocalServant(servantObject);

        // Notify all interceptors
        if (servantObject.localRequest != null) {
            LocalRequest localRequest = (LocalRequest)servantObject.localRequest;
            try {
                localRequest.runResponseInterceptors();
            } catch (ForwardRequest fr) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L,
                                              this,
                                              "servant_postinvoke:858",
                                              fr.toString());
                }
                this.locatedIOR = orb.objectToIOR(fr.forward);
                // On a forward, the located IOR is replaced and the servant is looked up again, so
                // later local calls go to the forwarded target. This call itself still returns
                // normally.
                lookupServant(locatedIOR);
            }
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "servant_postinvoke:869");
        }

    }

    /**
     * Requires a serverDelegate if running in a server environment (i.e. processrequest
     * support).
     */
    public final void setServant(Object servant, ServerSubcontract subcontract) {

        if (servant != null) {
            localServant = new ServantObjectImpl((ORB) orb);
            // For a Tie, the CORBA object and the user target are stored separately. Any other
            // servant serves as both.
            if (servant instanceof Tie){
                localServant.tie = ((Tie)servant).thisObject();
                localServant.servant = ((Tie)servant).getTarget();
                disconnected = false; // new servant therefore not disconnected
            }else {
                localServant.tie = servant;
                localServant.servant = servant;
                disconnected = false; // new servant therefore not disconnected
            }

            // serverDelegate is only replaced for ServerDelegate subcontracts. Any other
            // subcontract leaves the previous one in place.
            if (subcontract instanceof ServerDelegate)
                this.serverDelegate = (ServerDelegate)subcontract;
        } else {
            localServant = null;
            serverDelegate = null;
        }
    }

	/**
	 * Returns the servant associated.  If there is no servant associated, or
	 * the servant has not been set, this method returns null.
	 */
    public synchronized Object getCorbaServant() {
        if ((disconnected) || (localServant == null) )
            return null;
        else
            return localServant.tie;
    }

    /**
     * Returns the servant associated.  If there is no servant associated, or
     * the servant has not been set, this method returns null.
     */
    public final ServantObjectImpl getServant() {
        return localServant;
    }

	/** 
	  * Returns the user servant object
	  */
    public Object getTarget() { 
	if (disconnected || localServant == null)
	    return null;
	else 
	    return localServant.servant;	
    }
	
    /**
     * A ProxyStub is never wrapped again.
     */
    private boolean needProxyServant(Object tie, Class servantType, Class expectedType) {
    	// User has passed a ProxyStub servant, not servant. No need a proxy instance. 
    	if (tie instanceof ProxyStub)
    		return false;
    		
        // Servant is incompatible with expected type -- need proxy instance
        if (!expectedType.isAssignableFrom(servantType))
            return true;

        // Making sure the it creates proxy instances only when security manager is enabled.
        return System.getSecurityManager() != null;
    }

    /**
     * Uses a WeakReference Cache for returning the same proxy for each
     * given instance of target class.
     */
    private Object createProxyServant(org.omg.CORBA.Object self) {
        Object bo = null;
        Class boImpl = self.getClass();
        WeakReference ref = (WeakReference)proxyCache.get(boImpl);
        if (ref != null)
            bo = ref.get();
        
        if (bo == null) {
            // The proxy implements every interface of the stub class, and this delegate is its
            // handler.
            Class[] ifs = boImpl.getInterfaces();
            try {
                ClassLoader cl = boImpl.getClassLoader();
                bo = Proxy.newProxyInstance(cl, ifs, this);
                proxyCache.put(boImpl, new WeakReference(bo));
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "createProxyServant:1008",
                        e);
            }            
        }
        
        if (bo != null && ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L,
                                          this,
                                          "createProxyServant:1015",
                                          "Using proxy with interfaces",
                                          bo.getClass().getInterfaces());
        }
                
        return bo;
    }

    /**
     * Always allows local execution. Subclasses may return false to force remote calls, which
     * makes servant_preinvoke return null.
     */
    protected boolean runLocal(org.omg.CORBA.Object self, String operationName) {
        return true;
    }
    protected synchronized ServantObject getServantObject() {
        int count = incrementRequestCounter();
        if (count < 0) {
            return null;
        }
        // The new ServantObjectImpl wraps the current localServant, read under the same lock as the
        // increment so unexport cannot clear it in between. returnLocalServant decrements the count
        // through its baseServantObject, so the counter that was raised is the one that gets lowered.
        return new ServantObjectImpl((ORB) orb, localServant);
    }
    protected Object getLocalServant(ServantObject servantObject, String operationName) {
        if (serverDelegate != null) {
            ((ServantObjectImpl)servantObject).preinvoked = true;
            ((ServantObjectImpl)servantObject).cookie =
                serverDelegate.doPreinvoke(servantObject.tie, operationName);
        }
        return servantObject.servant;
    }
    protected void returnLocalServant(ServantObject servantObject) {
        ServantObjectImpl localServantObject = (ServantObjectImpl)servantObject;

        // Release the request count and run the subcontract postinvoke
        decrementRequestCounter(localServantObject.baseServantObject);
        if (localServantObject.preinvoked) {
            serverDelegate.doPostinvoke(null, null, null,
                                        localServantObject.cookie, null);
        }
    }
    
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable{
        // This relies on servant_preinvoke having registered the current ServantObject for this
        // thread. Proxies only come from createProxyServant, which runs under servant_preinvoke.
        ServantObject servantObject = orb.getProxyServantInvoke();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L,
                                      this,
                                      "invoke:1108",
                                      String.valueOf(method),
                                      String.valueOf(servantObject.typeMismatch));
        }
        Object servant = ((ServantObjectImpl)servantObject).baseServantObject.servant;
        if (!servantObject.typeMismatch)
            return ProxyUtil.invokeWithPrivilege(orb, method, args, servant);
        else
            return ProxyUtil.invokeWithClassLoaders(orb, method, args, servant, proxy);
    }

    public ClientResponse invoke(ClientRequest clientRequest) throws RemarshalException {
        return super.invoke(clientRequest);
    }
    
    public InputStream invoke(org.omg.CORBA.Object self, OutputStream payload)
    throws ApplicationException, RemarshalException {
        return super.invoke(self, payload);
    }
    
    public OutputStream request(org.omg.CORBA.Object self,
                                String operationName,
                                boolean responseExpected) {
        return super.request(self, operationName, responseExpected);
    }
    
    public org.omg.CORBA.Request request(org.omg.CORBA.Object self,
                                         String operationName) {
        return super.request(self, operationName);
    }
    
    public ClientRequest createRequest(org.omg.CORBA.Object self,
                                       String operationName,
                                       boolean responseExpected) {
        return super.createRequest(self, operationName, responseExpected);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self,
                                       String operationName,
                                       boolean responseExpected,
                                       org.omg.CORBA.Request request) {
        return super.createRequest(self, operationName, responseExpected, request);
    }

    public void setOrb(ORB orb) {
        super.setOrb(orb);
    }
    
    public void unmarshal(IOR ior) {
        super.unmarshal(ior);
    }
}
