/*
 * An abstract IIOP ORB on top of the com.ibm.rmi.corba ORB base. It owns one GIOPImpl that serves
 * as both the client and the server GIOP, and the useCFW flag decides whether transport calls go
 * to its channel-framework service or its pluggable manager. Incoming requests are routed by
 * object key to the server subcontract from the subcontract registry, for dispatch or locate.
 * CurrentCreators registered by key are consulted before the base ORB's initial references and are
 * listed ahead of its services. The state moves from ACTIVE or INITIALIZED to SHUTDOWN, then
 * INACTIVE, then DESTROYED, and destroy calls shutdown first when the ORB is still live.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CurrentCreator;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.DelegateImpl;
import com.ibm.rmi.poa.POAManagerImpl;
import com.ibm.rmi.ras.Trace;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Current;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.IOP.RMICustomMaxStreamFormat;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableServer.Servant;

/**
 * Serves as its own RequestHandler through process and locate, and is passed twice to the GIOPImpl
 * constructor.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB implements RequestHandler {

    private static final String CLASS = ORB.class.getName();

    /**
     * One object returned both as ClientGIOP and as ServerGIOP, and the source of the transport
     * manager and the transport service.
     */
    protected GIOPImpl giopTransport;
    /* Server id used when no server id is configured */
    private int transientServerId = 0;
    /**
     * Captured in the constructor from the creating thread.
     */
    protected ThreadGroup threadGroup;
    /**
     * Milliseconds modulo 1000000, so at most six digits; it becomes the P= part of a renamed
     * thread, e.g. "P=483920:O=0:CT".
     */
    public static long orbLoadTime = System.currentTimeMillis() % 1000000;
    /**
     * The id taken by the most recently constructed ORB in this class loader. It starts at -1,
     * which the id loop also rejects.
     */
    protected static Integer lastTransientServerId = new Integer(-1);
    /**
     * Each new ORB copies the current value into thisInstanceNumber and then increments it, so the
     * first ORB is number 0.
     */
    public static int instanceCounter = 0;
    public int thisInstanceNumber;
    /**
     * Parameter types of connectRemote(Remote, boolean), looked up reflectively in the
     * constructor.
     */
    private static final Class[] oldConnectRemoteArgs = new Class[] { Remote.class, boolean.class };
    /**
     * True only when the runtime class itself declares connectRemote(Remote, boolean).
     * getDeclaredMethod ignores inherited methods, so this class's own version is not counted for
     * a subclass that doesn't override it.
     */
    protected boolean hasOldConnectRemote = false;
    /**
     * Identifier to CurrentCreator. It is filled by registerCurrentCreator and read by get_current
     * and list_initial_services.
     */
    private Hashtable currentCreators = new Hashtable();
    /**
     * Kept so that shutdown can unregister the same hook; it stays null if registration failed.
     */
    private Thread exitHook = null;
    /**
     * Built lazily by getStreamFormatVersionCtx and reused afterwards.
     */
    private ServiceContext streamFormatCtx = null; 
    
    protected ORB() {
        //initialize the transport thread group to the same as our thread's thread group
        threadGroup = Thread.currentThread().getThreadGroup();
        
        // The loop retries until the id differs from -1 and from the id the previous ORB took, so
        // two ORBs built in the same millisecond on the same thread still get distinct ids. The
        // lock is on the class, as the field is replaced inside the block.
        synchronized(ORB.class) {
            do {
                // The low 32 bits of the clock are cast to int, and the sum of three ints wraps
                // silently on overflow. The id may be any int, including a negative one, except
                // -1.
                transientServerId = (int) (System.currentTimeMillis() & 0x00000000FFFFFFFFL) + System.identityHashCode(this) + System.identityHashCode(Thread.currentThread().getName());            
            } while (transientServerId == -1 || lastTransientServerId.intValue() == transientServerId);
            // Recorded so that the next ORB's loop can reject this same value.
            lastTransientServerId = new Integer(transientServerId);
        }

        // Built after transientServerId is fixed, and handed this ORB in both constructor
        // arguments.
        giopTransport = new GIOPImpl(this, this);
        thisInstanceNumber = instanceCounter++;
        String name = Thread.currentThread().getName();        
        // Only an unnamed thread or the "main" thread is renamed; other thread names are left as
        // they are. doPrivileged runs setName with this code's own permissions.
        if (name == null || name.length() == 0 || name.equals("main")) {
            final String threadName = "P=" + orbLoadTime + ":" +  "O=" + thisInstanceNumber + ":CT";
            AccessController.doPrivileged(new PrivilegedAction(){
                public Object run(){
                    Thread.currentThread().setName(threadName);
                    return null;
                }
            });
        }

        // Shut the transport down when the java process exits
        try {
            // The hook resolves getTransport() when the process exits, so it shuts down whichever
            // transport useCFW selects at that time. Any exception it meets is swallowed.
            exitHook = (Thread)AccessController.doPrivileged(new PrivilegedAction(){
                public Object run(){
                    Thread hook = new Thread() {
                        public void run() {
                            try {
                                getTransport().shutdown();
                            }
                            catch (Exception e) {
                                // really nothing we can do...
                            }
                        }
                    };
                    Runtime.getRuntime().addShutdownHook(hook);
                    return hook;
                }
            });
        } catch (Exception e) {
            // If registration fails, the cause is unwrapped from PrivilegedActionException and
            // only traced. Construction goes on with exitHook left null.
            Exception priv = e;
            if (e instanceof PrivilegedActionException) {
                priv = ((PrivilegedActionException)e).getException();
            }
            Trc.info(priv, CLASS, "<init>:291");
        }
        
        try {
            // If the lookup throws NoSuchMethodException or a security exception, the catch below
            // leaves the flag false.
            hasOldConnectRemote = (null != getClass().getDeclaredMethod("connectRemote", oldConnectRemoteArgs));
        } catch (Exception e) {
            hasOldConnectRemote = false;
        }

    }

    /**
     * A Servant gets a fresh DelegateImpl bound to this ORB. Anything else is cast to
     * org.omg.CORBA.Object, so any other type fails with ClassCastException.
     */
    public void set_delegate(Object wrapper) {
        if (wrapper instanceof Servant) {
            DelegateImpl delegate = new DelegateImpl(this);
            ((Servant) wrapper)._set_delegate(delegate);
        } else {
            // a DSI server caller or an ObjectImpl in Client ORB: connecting it gives it a delegate.
            connect((org.omg.CORBA.Object) wrapper);
        }
    }

    public ClientGIOP getClientGIOP() {
        // checkState runs before the shared transport is handed out.
        checkState();
        return giopTransport;
    }

    public ServerGIOP getServerGIOP() {
        checkState();
        return giopTransport;
    }

    protected TransportManager getTransportManager() {
        checkState();
        return giopTransport.getTransportManager();
    }

    public TransportService getTransportService() {
        checkState();
        return giopTransport.getTransportService();
    }

    /**
     * Both branches return a TransportInterface, so callers such as createListener and shutdown
     * need not know which mode is active.
     */
    protected TransportInterface getTransport() {
        if(useCFW){
            return getTransportService();     
        }else{
            return getTransportManager();  
        }                  
    }

    public boolean useChannelFramework(){
        return super.useChannelFramework();
    }
    
    /**
     * Switches the GIOPImpl to match useCFW. getTransport reads the same flag, so the two stay
     * consistent only if the flag does not change afterwards.
     */
    public void setTransportMode(){    
        if(useCFW){
            Trc.info("ChannelFramework", CLASS, "setTransportMode:381");           
            giopTransport.useChannelFrameworkTransport();
        }else{
            Trc.info("Pluggable", CLASS, "setTransportMode:384");           
            giopTransport.usePluggableTransport();
        }
    }
    public Profile getServerIIOPProfile() {
        return getTransport().getServerIIOPProfile();
    }

    public ORBForTransports getORBForTransports() {
        // Returns the pluggable manager whatever useCFW is, and unlike getTransportManager it does
        // not call checkState.
        return giopTransport.getTransportManager();
    }

    ////////////////////
    // Stream creation methods
    ///

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream() {
        // A fresh 1024-byte buffer with count 1024, so the whole buffer counts as readable data.
        return new CDRInputStream(this, new byte[1024], 1024);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] data, int count) {
        return new CDRInputStream(this, data, count);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] data, int count, int charCodeSet, int wcharCodeSet) {
        return new CDRInputStream(this, data, count, charCodeSet, wcharCodeSet);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] data, int count, boolean littleEndian) {
        return new CDRInputStream(this, data, count, littleEndian);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] data, int count, boolean littleEndian, int charCodeSet, int wcharCodeSet) {
        return new CDRInputStream(this, data, count, littleEndian, charCodeSet, wcharCodeSet);
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream() {
        return new CDROutputStream(this);
    }
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(byte GIOPVersion_major,byte GIOPVersion_minor) {
        return new CDROutputStream(this,GIOPVersion_major,GIOPVersion_minor);
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int bufSize, int fragmentSize) {
        return new CDROutputStream(this, bufSize, fragmentSize);
    }

    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(Connection connection) {
        return new IIOPOutputStream(this, connection);
    }

    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(Connection connection, byte GIOPVersion_major, byte GIOPVersion_minor) {
        return new IIOPOutputStream(this, connection, GIOPVersion_major, GIOPVersion_minor);
    }

    /**
     * Delegates to getServerId, so a configured server id takes precedence over the transient one.
     */
    public int getTransientServerId() {
        return getServerId();
    }

    public String getORBId() {
        String orbId = super.getORBId();
        if (orbId == null)
            return Integer.toHexString(transientServerId);
        return orbId;
    }

    public int getServerId() {
        int serverId = super.getServerId();
        // A negative configured id counts as unset.
        if (serverId < 0)
            return transientServerId;
        return serverId;
    }

    public Interceptor[] getInterceptors() {
        return ((InterceptorManager) getInterceptorManager()).getInterceptors();
    }

    public boolean registerServerSubcontract(String serverClassName, int scType, int scId) {
        return getSubcontractRegistry().registerServerSubcontract(serverClassName, scType, scId);
    }

    /**
     * Receives and processes a remote request. The request is processed
     * in-line with the caller, and the result returned. The registered
     * SubcontractRegistry is used to locate and hand off to the appropriate
     * server-side subcontract to field the incoming request. The request is
     * handed off as the generalized ServerRequest interface, so that invariant
     * elements of the request handling interface can be separated from the
     * underlying protocol implementation.
     */
    public ServerResponse process(ServerRequest serverRequest) {
        // Finds the subcontract from the request's object key and dispatches the request to it.
        // Every outcome comes back as a ServerResponse rather than a thrown exception, apart from
        // any exceptions that dispatch itself lets through.
        Trc.begin1("serverRequest=", serverRequest, CLASS, "process:517");
        ServerSubcontract server_subcontract = null;

        ServerRequestImpl _svr_rqst = (ServerRequestImpl) serverRequest;

        ObjectKey objectKeyObject = _svr_rqst.getObjectKeyObject();
        Trc.info("got object key: ", objectKeyObject, CLASS, "process:520");

        server_subcontract = subcontractRegistry.getServerSubcontract(objectKeyObject);

        Trc.info("got server subcontract: ", server_subcontract, CLASS, "process:522");
        // An unknown key yields an OBJ_ADAPTER reply marked COMPLETED_NO, built by the request
        // itself.
        if (server_subcontract == null) {
            OBJ_ADAPTER e = new OBJ_ADAPTER(1229126529, CompletionStatus.COMPLETED_NO);
            return _svr_rqst.createSystemExceptionResponse(e);
        }

        try {
            return server_subcontract.dispatch(_svr_rqst);
        }
        catch (ForwardRequestWrapper e) {
            // A forward raised during dispatch becomes a location-forward reply that carries the
            // IOR of the forward target.
            return _svr_rqst.createLocationForward(objectToIOR(e.forward.forward));
        }
    }

    /**
     * Unlike process, an unknown key here is thrown as OBJECT_NOT_EXIST instead of being returned
     * in a reply.
     */
    public IOR locate(ObjectKey objectKey) {
        ServerSubcontract server_subcontract = subcontractRegistry.getServerSubcontract(objectKey);

        if (server_subcontract == null) {
            throw new OBJECT_NOT_EXIST("Couldn't find subcontract for key "
                + objectKey, 1229126533,
                CompletionStatus.COMPLETED_NO);
        }

        return server_subcontract.locate(objectKey);
    }

    /**
     * Returns the ThreadGroup assigned to this ORB.
     */

    public ThreadGroup threadGroup() {
        return threadGroup;
    }

    /**
     * Returns the in-process servant for an IOR only when the host, server id, subcontract and
     * servant all match this ORB. Any mismatch returns null.
     */
    protected org.omg.CORBA.Object lookupLocalObject(Class cl, Class helper_class, IOR ior, ObjectKey ok) {
        Trc.begin1(cl, CLASS, "lookupLocalObject:567");
        Profile profile = (Profile) ior.getProfile();
        String host = profile.getHost();
        // Equal names such as "HostA" and "hosta" match without any lookup. Only differing names
        // are resolved and compared by address.
        if (!host.equalsIgnoreCase(getORBServerHost())) {
            try {
                if (!InetAddress.getByName(host).getHostAddress().equals(
                    InetAddress.getByName(getORBServerHost()).getHostAddress())) {
                    Trc.complete("host = ", host, " - returning null.", CLASS, "lookupLocalObject:585");
                    return null; // different host
                }
            }
            catch (UnknownHostException e) {
                // An unresolvable name on either side is treated as a different host.
                Trc.fail("host = ", host, " - returning null.", CLASS, "lookupLocalObject:589");
                return null; // different host or unknown host
            }
        }

        // Same host - confirm same server.
        int orbServerId = ok.getServerId();
        // The server id inside the object key must equal this ORB's effective id, configured or
        // transient.
        if (orbServerId != this.getServerId()) {
            Trc.complete("serverId=0x", Trc.hex(orbServerId), " - returning null", CLASS, "lookupLocalObject:600");
            return null; // different server, same host
        }

        // Same sever, same host
        ServerSubcontract subcontract = subcontractRegistry.getServerSubcontract(ok);

        if (subcontract == null) {
            Trc.complete("no subcontract for ObjectKey=", ok, " - returning null", CLASS, "lookupLocalObject:609");
            return null;
        }

        // Subcontracts that don't support servants never give out local objects.
        if (!subcontract.isServantSupported()) { // reject strict mode
            Trc.complete("servant not supported - returning null", CLASS, "lookupLocalObject:615");
            return null;
        }

        Object servant = subcontract.getServant(ok);

        if (servant == null) {
            Trc.complete("no servant for ObjectKey=", ok, ":returning null", CLASS, "lookupLocalObject:621");
            return null;
        }

        Class servantClass = servant.getClass();
        ClassLoader servantCL = servantClass.getClassLoader();

        Trc.complete(servantClass.getName(), ", CL:", servantCL, CLASS, "lookupLocalObject:625");

        // A servant that is not an org.omg.CORBA.Object fails here with ClassCastException.
        return (org.omg.CORBA.Object) servant;
    }

    /**
     * Always returns null, whatever the arguments.
     */
    public java.lang.Object connectRemote(Remote remote, boolean nocheck) {
        return null; // not supported
    }

    protected Current get_current(String identifier) {
        CurrentCreator creator = (CurrentCreator) currentCreators.get(identifier);

        // Each call asks the creator for a new Current; an unregistered identifier gives null.
        if (creator != null)
            return creator.create_current();
        return null;
    }

    public org.omg.CORBA.Object resolve_initial_references(String identifier) throws InvalidName {
        Trc.begin1(identifier, CLASS, "resolve_initial_references:692");
        // A registered Current shadows any base reference with the same identifier.
        org.omg.CORBA.Object result = get_current(identifier);

        // Call super to resolve any other standard references.
        if (result == null)
            result = super.resolve_initial_references(identifier);
        Trc.complete(result, CLASS, "resolve_initial_references:700");
        return result;
    }

    protected org.omg.CORBA.Object resolve_initial_references_remote(String identifier, String[] host_pair) throws InvalidName {
        Trc.beginN(identifier, "modifierList=", host_pair, CLASS, "resolve_initial_references_remote:709");
        org.omg.CORBA.Object result = super.resolve_initial_references_remote(identifier, host_pair);

        Trc.complete(result, CLASS, "resolve_initial_references_remote:714");
        return result;
    }

    /**
     * The creator keys come first, in Hashtable enumeration order, and the base services follow.
     * Duplicates are not removed, so a name in both lists appears twice.
     */
    public String[] list_initial_services() {
        String[] services = super.list_initial_services();

        // Add all the services from the current CurrentCreators 
        // and combine the result.

        int currentCount = currentCreators.size();

        String[] allServices = new String[services.length + currentCount];

        // Starts at -1 because it is incremented before each store, so the first slot filled is 0.
        int index = -1;
        for (Enumeration service = currentCreators.keys(); service.hasMoreElements(); ) {
            index++;
            allServices[index] = (String) service.nextElement();
        }

        // Concatinate the orb implementation's services.
        for (int i = 0; i < services.length; i++) {
            index++;
            allServices[index] = services[i];
        }

        return allServices;
    }

    protected void registerCurrentCreator(String key, CurrentCreator creator) {
        // A second registration under the same key replaces the first creator.
        currentCreators.put(key, creator);
    }

    //
    // method to dynamically turn on/off CommTrace variable
    //
    private boolean commTraceEnabled = false;
    private boolean commTraceVarSet = false;

    protected boolean CommTraceIsEnabled() {
        // The property is read once, on the first call. After that, or after either of the methods
        // below has run, later changes to propList have no effect here.
        if (!commTraceVarSet) {
            commTraceVarSet = true;
            String commTraceProp = propList.getProperty("com.ibm.CORBA.CommTrace");
            if (commTraceProp != null)
                commTraceEnabled = commTraceProp.equalsIgnoreCase("true");
            else
                commTraceEnabled = false;
            // Trace.split is static and is only ever set to true here, so one ORB with
            // CommTraceSplit turns it on for every ORB.
            if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") != null)
                Trace.split = true;
        }
        return commTraceEnabled;
    }

    protected void enableCommTrace() {
        // Marking the variable as set stops the next CommTraceIsEnabled call from reading the
        // property and overriding this choice.
        commTraceVarSet = true;
        commTraceEnabled = true;
        if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") != null)
            Trace.split = true;
    }

    protected void disableCommTrace() {
        // Trace.split is left as it is.
        commTraceVarSet = true;
        commTraceEnabled = false;
    }

    protected String getProperty(String key) {
        return super.getProperty(key);
    }

    protected int getFragmentSize() {
        return super.getFragmentSize();
    }
    
    protected int getBufferSize() {
        return super.getBufferSize();
    }

    /**
     * Returns the same value as getBufferSize.
     */
    public int getReceiveBufferSize() {
        return (super.getBufferSize());
    }

    protected ThreadPool getThreadPool() {
        return super.getThreadPool();
    }

    protected org.omg.CORBA.portable.ObjectImpl getCodeBaseServant(PartnerVersion pv) {
        return super.getCodeBaseServant(pv);
    }

    protected ServiceContext getPartnerServiceCtx() {
        return super.getPartnerServiceCtx();
    }

    protected com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
        return super.getCodeSetComponentInfo();
    }

    protected int getSocketQueueDepth() {
        return super.getSocketQueueDepth();
    }
    
    protected ServiceContext getStreamFormatVersionCtx(){
        if(streamFormatCtx == null){
            
            // The context data is an encapsulation: an endian flag followed by the single octet 2.
            com.ibm.CORBA.iiop.CDROutputStream out = newOutputStream();
            out.putEndian();
            out.write_octet((byte) 2);
            // service context id 17 carries the stream format version
            streamFormatCtx = new com.ibm.rmi.ServiceContext(RMICustomMaxStreamFormat.value, out.toByteArray());
            // The bytes are copied out with toByteArray before the buffer is released, so the
            // cached context does not depend on the stream.
            out.releaseBuffer();
        }
        return streamFormatCtx;
    }

    protected boolean  getAlwaysUseOMG4796() {
        return super.getAlwaysUseOMG4796();
    }

    protected boolean getAllowUserInterrupt(){
        return (super.getAllowUserInterrupt());
    }
    
    public void createListener(int port) {
        // The listener is created on whichever transport useCFW selects.
        getTransport().createListener(port);
    }

    protected void createBootstrapServer(Properties props) {
        // The new BootstrapServer is not kept by this ORB.
        new BootstrapServer(this, props);
    }

    protected void createBootstrapServer(int port, Properties props) {
        new BootstrapServer(this, port, props);
    }

    public boolean isShortExceptionDetails() {
        // Any value enables short details, even "false", because only the property's presence is
        // tested.
        return (propList.getProperty("com.ibm.CORBA.ShortExceptionDetails") != null);
    }

    // Invocations in service are not tracked; the hook for it stays turned off.
    private boolean servicing_an_invocation(){
        return false;
    }

   

    /**
     * Synchronized, and the container's permission check comes before anything else. After
     * checkState, an ORB that is not ACTIVE or INITIALIZED is left unchanged.
     */
    public synchronized void shutdown(boolean wait_for_completion) {
        // Let the container reject shutdown from untrusted callers
        J2EEContainerPlugin plugin = getJ2EEContainerPlugin();

        try {
            if (plugin != null) plugin.checkShutdown();  // throws NO_PERMISSION
        } catch (NO_PERMISSION nPe) {
            Trc.ffdc(nPe, CLASS, "shutdown:939");
            throw nPe;
        }

        checkState();

        int orbState = getState();
        if (orbState == ACTIVE || orbState == INITIALIZED) {
            // The state becomes SHUTDOWN before the POA managers are shut down. If that step
            // throws, the ORB stays in SHUTDOWN with its transport and thread pool still running.
            setState(SHUTDOWN);

            try {
                POAManagerImpl.shutdown(this, wait_for_completion);
            }
            catch (org.omg.CORBA.BAD_INV_ORDER rare) {
                // This one minor code is rethrown as a BAD_INV_ORDER named SERVANT_MANAGER_EXISTS
                // with a different minor code. Every other BAD_INV_ORDER passes through unchanged.
                if (rare.minor == 1330446342)
                    throw new org.omg.CORBA.BAD_INV_ORDER("SERVANT_MANAGER_EXISTS", 
                                                          1330446339,
                                                            CompletionStatus.COMPLETED_NO);
                else
                    throw rare;
            }

            // Notify our miscellaneous waiters
            synchronized (shutdownObj) {
                // shutdownObj comes from the base ORB, and any threads waiting on it are woken.
                shutdownObj.notifyAll();
            }

            try {
                // If the process is already exiting, removing the hook throws;
                // that is only traced.
                if (exitHook != null)
                    Runtime.getRuntime().removeShutdownHook(exitHook);
            } catch (Exception e) {
                Trc.info(e, CLASS, "shutdown:970");
            }

            // Transport shutdown comes before the thread pool cleanup, and INACTIVE is set only
            // after both finish.
            getTransport().shutdown();
            getThreadPool().cleanup();

            setState(INACTIVE);
        }

    }

    /**
     * Both methods lock the same monitor, and Java monitors are reentrant, so the nested
     * shutdown(true) call does not block. shutdown then runs its own checkShutdown as well.
     */
    public synchronized void destroy() {
        // Let the container reject destroy from untrusted callers
        J2EEContainerPlugin plugin = getJ2EEContainerPlugin();

        try {
            if (plugin != null) plugin.checkDestroy();  // throws NO_PERMISSION
        } catch (NO_PERMISSION nPe) {
            Trc.ffdc(nPe, CLASS, "destroy:1006");
            throw nPe;
        }
        
        int orbState = getState();
        // destroy never calls checkState, so on an ORB already shut down it only sets DESTROYED.
        if (orbState == ACTIVE || orbState == INITIALIZED) {
            /*
             * Shutdown the ORB if it is not already done. Wait for requests under
             * service to complete if there are any.
             */
            shutdown(true);
        }
        
        // servicing_an_invocation always returns false, so this exception is never thrown.
        if (servicing_an_invocation())
            throw new org.omg.CORBA.BAD_INV_ORDER("ORB destroying while servicing a request",
                                                  1330446339,
                                                    CompletionStatus.COMPLETED_NO);

        // Set whether or not shutdown ran in this call.
        setState(DESTROYED);
    }
}
