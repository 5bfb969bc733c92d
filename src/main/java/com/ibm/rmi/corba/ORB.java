package com.ibm.rmi.corba;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.org.omg.SendingContext.CodeBase_Tie;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.DynamicAny.DynAnyFactoryImpl;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CodeSetMapping;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.io.FVDCodeBaseImpl;
import com.ibm.rmi.pi.CodecFactoryImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.POACurrent;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.ras.DefaultORBRasManager;
import com.ibm.rmi.ras.Utility;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.SourcedProperties;
import com.ibm.rmi.util.Version;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Current;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.PolicyFactory;

public abstract class ORB
    extends com.ibm.rmi.ORB
    implements TypeCodeFactory, GIOPVersionProvider
{
    private static final String CLASS = ORB.class.getName();

    // Requests sent by send_multiple_requests_deferred and not yet collected
    private Vector _dynamicRequests;

    // Signalled by notifyResponse() when a deferred request completes
    SynchVariable _svResponseReceived;

    // Initialization parameters
    protected String              ORBInitialHost = null;          // defaults to the machine running the ORB
    protected int                 ORBInitialPort;
    protected String              ORBServerHost = null;           // defaults to the machine running the ORB
    protected int                 ORBServerPort = 0;              // zero means use any available port
    protected String              appletHost = null;              // host from which applet was downloaded
    protected URL                 appletCodeBase = null;          // codebase
    protected int                 charEncoding = 65537;           // default native encoding (ISO8859-1)
    protected int                 wcharEncoding = 65792;          // default native encoding (straight UCS-2)
    protected int                 wcharDefault = 0;               // default wchar encoding

    private int                   serverId = -1;                  // specified ORBServerId property, -1 if not set
    private String                orbId = null;                   // specified ORBId property
    private boolean               noProprietaryActivation = false;// specified ORBNoProprietaryActivation property

    protected String[]            arguments = null;
    protected Properties          initProps = null;
    protected Applet              initApplet = null;
    protected int                 bufferSize = 2048;              // The initial size of streams. 2k
    protected int                 fragmentSize = CDROutputStream.getDefaultBufferSize();  // The size of GIOP fragments.
    protected int                 largeDataBufferSize = fragmentSize; // The maximum buffer size to add to the large buffer pool. Note that the default setting for this is also fragmentSize, i.e. the largeDataBufferPool will not be created.
    protected int                 outputBufferListSize = 100;     // The number of IIOPOutputStream buffers to pool
    protected int                 outputLargeDataBufferListSize = 20; // The number of IIOPOutputStream buffers to pool for large data
    protected boolean             useLocateRequest = false;       // whether LocateRequests are used
    protected int                 queueDepth = 0;                 // length of TCP/IP server socket queue.  Default is system default.
    protected int                 proxyStubs = 0;                 // controls use of dynamic stubs
    private boolean               alwaysUseOMG4796 = false;
    private boolean               allowUserInterrupt = false;
    private boolean               enableWCharSend = false;        // controls whether we send wchars in GIOP1.0
    private boolean               enableWCharReceive = false;     // controls whether we receive wchars in GIOP1.0

    // The plugin registry
    protected PluginRegistry pluginRegistry;

    // The object which holds information about the loaded subcontracts.
    protected SubcontractRegistry subcontractRegistry;

    // The Interceptor Manager
    protected InterceptorManager interceptorManager;

    static final int defaultInitialServicesPort = 2809;

    protected boolean debug = false;
    protected boolean isRunningInApplet = false;
    protected InitialReferenceClient initialReferenceClient;

    protected Hashtable valueFactoryCache = new Hashtable();

    private boolean clientCallback = false;
    private boolean noLocalInterceptors = false;
    private boolean cbSupported = true;
    private boolean usingDefaultLocalHost = true;
    private boolean usingDefaultListenerPort = true;
    private boolean noLocalCopies = false;
    private boolean alwaysSendConnectionContexts = false;
    private int connectionMultiplicity = DEFAULT_MULTIPLICITY;
    private int highWaterMark = DEFAULT_HIGH_WATER_MARK;
    private int lowWaterMark = DEFAULT_LOW_WATER_MARK;

    private BufferPool bufferPool;
    private BufferPool largeDataBufferPool;
    private short addressingDisposition = 0;
    private boolean isSINOClient = true;
    private byte maxGIOPMinor = 2;

    protected ORB()
    {
        _dynamicRequests = new Vector();
        _svResponseReceived = new SynchVariable();
        initialReferenceClient = new InitialReferenceClient(this);
        subcontractRegistry = new com.ibm.rmi.SubcontractRegistry((com.ibm.CORBA.iiop.ORB)this);
    }

    public PluginRegistry pluginRegistry()
    {
        return pluginRegistry;
    }

    // PI: Return the ORB's Interceptor Manager.
    public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManager()
    {
        checkState();
        return interceptorManager;
    }

    private DisconnectedDelegate disconnectedDelegate = null;

    // This delegate is set as the delegate for disconnected objects.
    public DisconnectedDelegate getDisconnectedDelegate()
    {
        if (null == disconnectedDelegate)
            disconnectedDelegate = new DisconnectedDelegate();
        return disconnectedDelegate;
    }

    // Register the non-optional ORB plug-ins.
    private void initializePrereqPlugins(List<String> orbClassNames)
    {
        // Group one is loaded before group two, and both before the default subcontracts are
        // registered, because the subcontract registry and bootstrap server set-up below depend on
        // them.
        pluginRegistry.loadPrereqPluginsGroupOne(orbClassNames);
        pluginRegistry.loadPrereqPluginsGroupTwo(orbClassNames);

        // Load the default subcontracts
        getSubcontractRegistry().registerDefaultSubcontracts();

        // Setup the bootstrap server type.
        if (getSubcontractRegistry().getServerSubcontract(0).getClass() == ServerDelegate.class)
        {
            ((com.ibm.CORBA.iiop.ORB)this).createBootstrapServer(null);  // Create bootstrap server profile template
        }

        // the ThreadPool plugin is tightly coupled to the ORB
        setThreadPool((ThreadPool)pluginRegistry.getElement("com.ibm.CORBA.iiop.ThreadPool"));
        // the Transport and Reader pool plugins are interchangeable
        if (!transportModeSet) {
            // When a transport mode was not fixed by property, the mode is decided by whether a
            // plugin of the other kind can be loaded: with CFW preferred, a loadable Transport
            // plugin switches the JVM to Pluggable Transport mode, and only a failed load keeps
            // Channel Framework.
            if (useCFW) {
                if (pluginRegistry.loadPlugin(orbClassNames, Transport.class) == null) {
                    useCFWForJVM(true);
                }
                else {
                    useCFWForJVM(false);
                }
            }
            else {
                // The mirror case: in Pluggable Transport mode, a loadable IIOPChannelPlugin
                // switches the JVM to Channel Framework mode, otherwise Pluggable Transport stays.
                if (pluginRegistry.loadPlugin(orbClassNames, IIOPChannelPlugin.class) == null) {
                    useCFWForJVM(false);
                }
                else {
                    useCFWForJVM(true);
                }
            }
        }
        // useCFW may have just changed in useCFWForJVM above, so it is read again here rather than
        // reusing the value tested before the mode was decided.
        if (useCFW) {
            // In Channel Framework mode the group four plugins are loaded before setTransportMode;
            // the pluggable branch below reverses that order so the reader pool and transport
            // elements exist only after the mode is set.
            pluginRegistry.loadPrereqPluginsGroupFour(orbClassNames);
            setTransportMode();
        } else {
            setTransportMode();
            pluginRegistry.loadPrereqPluginsGroupThree(orbClassNames);
            // Both elements must be present after group three is loaded; setReaderPool and
            // setTransport throw NullPointerException on null, which aborts ORB initialization.
            setReaderPool((ReaderPool)pluginRegistry.getElement("com.ibm.CORBA.transport.ReaderPool"));
            setTransport((Transport)pluginRegistry.getElement("com.ibm.CORBA.transport.Transport"));
        }
    }

    // Load the optional ORB plug-ins.
    private void initializePlugins(List<String> plugins)
    {
        pluginRegistry.loadPlugins(plugins);
    }

    // PI: Registers internal Interceptors for PortableInterceptors.
    protected void initializeInterceptors(List<String> interceptorList)
    {
        Trc.begin(CLASS, "initializeInterceptors:557");
        CodecFactoryImpl codecFactory = new CodecFactoryImpl(this);
        CurrentImpl current = new CurrentImpl(this);

        // Add the CodecFactory and PICurrent to the initial references
        try {
            // PICurrent must be registered before the initializers run, since they may resolve it.
            register_initial_reference("CodecFactory", codecFactory);
            register_initial_reference("PICurrent", current);
        }
        catch(InvalidName in) {
            Trc.ffdc(in, CLASS, "initializeInterceptors:567");
            throw new INTERNAL( "initializeInterceptors:"+in.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }

        // Run through the interceptor list, registering all of the Interceptors.
        InterceptorManager manager = (InterceptorManager)getInterceptorManager();
        // All pre_init calls run before any post_init; runPreInit's result is what runPostInit
        // works on.
        manager.runPostInit(
            manager.runPreInit(interceptorList));

        // Complete PortableInterceptor initialization
        manager.initComplete(current);
        Trc.complete(CLASS, "initializeInterceptors:585");
    }

    private void initializeDynAnyFactory()
    {
        Trc.begin(CLASS, "initializeDynAnyFactory:595");
        try
        {
            register_initial_reference("DynAnyFactory", new DynAnyFactoryImpl(this));
        }
        catch(Exception e)
        {
            Trc.ffdc(e, CLASS, "initializeDynAnyFactory:602");
            throw new INTERNAL("initializeDynAnyFactory:"+e.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }
        Trc.complete(CLASS, "initializeDynAnyFactory:608");
    }

    private void initializePOA()
    {
        Trc.begin(CLASS, "initializePOA:617");
        try {
            register_initial_reference("POACurrent", new POACurrent());
            register_initial_reference("RootPOA", POAImpl.createRootPOA((com.ibm.rmi.iiop.ORB)this));
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "initializePOA:626");
            throw new INTERNAL("initializePOA:"+e.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }
        Trc.complete(CLASS, "initializePOA:632");
    }

    /**
     * Guards one-time RAS set-up for the whole JVM. The lock is taken on the Boolean held at
     * entry; the field is then replaced by Boolean.TRUE, so later callers lock a different object
     * but see the true value and return at once.
     */
    private static Boolean ORBRasInitialized = new Boolean(false);
    /**
     * Installs the message and trace loggers used by Trc. Called first in parseProperties so that
     * all later parsing can be traced. A blank or null class name, or one that fails to load or
     * instantiate, falls back to DefaultORBRasManager, with the failure printed to System.err
     * because Trc is not yet usable.
     */
    private static void initializeORBRas(String rasClassName, boolean isAppletClient)
    {
        synchronized(ORBRasInitialized)
        {
            if (ORBRasInitialized.booleanValue())
                return;

            // An empty string is treated the same as an unset property.
            boolean useDefault = ((rasClassName == null) || rasClassName.equals(""));
            ORBRasManager orbRasManager = null;

            // load RAS Manager
            if (!useDefault)
                try
                {
                    // Any exception, including ClassCastException when the class is not an
                    // ORBRasManager, falls through to the default manager.
                    orbRasManager = (ORBRasManager)Util.loadClass(rasClassName, null, null).newInstance();
                }
                catch(Exception e)
                {
                    useDefault = true;
                    System.err.println("Could not start RAS Manager " + rasClassName);
                    e.printStackTrace();
                }

            if (useDefault)
                orbRasManager = new DefaultORBRasManager();

            Trc.msgLogger(orbRasManager.createOrbMsgLogger("IBM", "JDK", "ORB", "ORBRas"));
            Trc.logger(orbRasManager.createOrbTrcLogger("IBM", "JDK", "ORB", "ORBRas"));
            Trc.inApplet(isAppletClient);
            // Set only after both loggers are installed, so a failure above leaves the flag false
            // and a later ORB may try again.
            ORBRasInitialized = Boolean.TRUE;
        }
    }

    protected int getServerId()
    {
        return serverId;
    }

    protected String getORBId()
    {
        return orbId;
    }

    // A map from fully qualified property name to the property manager that
    // is responsible for managing this property
    protected Properties propList;
    protected List interceptorList;
    protected List pluginList;
    protected Map propManagers;
    protected BuiltinPropertyManager orbPropMgr;

    protected String getProperty(String name)
    {
        // Only keys claimed by some manager through readProperties are readable; a null or unknown
        // name gives null.
        if (name != null && propManagers.containsKey(name))
            return ((PropertyManager)propManagers.get(name)).getProperty(name);
        else
            return null;
    }

    public boolean setProperty(String name, String value)
    {
        // A null or unknown name returns false without changing anything.
        if (name != null && propManagers.containsKey(name))
            return ((PropertyManager)propManagers.get(name)).setProperty(name, value);
        else
            return false;
    }

    // Initial named objects host
    protected String getBootstrapHost()
    {
        return ORBInitialHost;
    }

    // Host to use for objects created on this ORB instance under normal client execution
    protected String getLocalHost()
    {
        return ORBServerHost;
    }

    public String getUserSpecifiedLocalHost()
    {
        // Null means the host came from the local address, not from LocalHost or
        // ORBListenEndpoints.
        return usingDefaultLocalHost ? null : ORBServerHost;
    }

    // Initial named objects port
    protected int getBootstrapPort()
    {
        return ORBInitialPort;
    }

    protected URL getInitialReferencesURL()
    {
        return initialReferenceClient.getServicesURL();
    }

    // Returns the port used for objects passed out on this ORB
    public synchronized int getListenerPort()
    {
        return ORBServerPort;
    }

    private ThreadPool fThreadPool = null;
    private Boolean fThreadPoolKey = new Boolean(true);
    protected ThreadPool getThreadPool()
    {
        // Null is checked outside the lock; the pool is expected to be set during initialization
        // and never cleared.
        if (fThreadPool == null)
        {
            String msg = Utility.getMessage("ORB.NullgetThreadPool");
            Trc.fail(msg, CLASS, "getThreadPool:818");
            throw new NullPointerException(msg);
        }
        synchronized(fThreadPoolKey)
        {
            return fThreadPool;
        }
    }
    protected void setThreadPool(ThreadPool tp)
    {
        if (tp == null)
        {
            String msg = Utility.getMessage("ORB.NullsetThreadPool");
            Trc.fail(msg, CLASS, "setThreadPool:837");
            throw new NullPointerException(msg);
        }
        synchronized(fThreadPoolKey)
        {
            Trc.info("Setting ThreadPool plugin=", tp, CLASS, "setThreadPool:841");
            // The old pool is cleaned up only when it is replaced by a different object, not when
            // the same one is set again.
            if (tp != fThreadPool && fThreadPool != null)
            {
                // Clean up the current thread pool object if we're
                // replacing it with a different one.
                fThreadPool.cleanup();
            }
            fThreadPool = tp;
        }
    }
    private ReaderPool fReaderPool = null;
    private Boolean fReaderPoolKey = new Boolean(true);
    public ReaderPool getReaderPool()
    {
        if (fReaderPool == null)
        {
            String msg = Utility.getMessage("ORB.NullgetReaderPool");
            Trc.fail(msg, CLASS, "getReaderPool:871");
            throw new NullPointerException(msg);
        }
        synchronized(fReaderPoolKey)
        {
            return fReaderPool;
        }
    }
    private void setReaderPool(ReaderPool rp)
    {
        if (rp == null)
        {
            String msg = Utility.getMessage("ORB.NullsetReaderPool");
            Trc.fail(msg, CLASS, "setReaderPool:889");
            throw new NullPointerException(msg);
        }
        synchronized(fReaderPoolKey)
        {
            Trc.info("Setting reader pool plugin = ", rp, CLASS, "setReaderPool:893");
            fReaderPool = rp;
        }
    }
    private Boolean fTransportKey = new Boolean(true);

    // Property name prefixes for ORBInitializer and ORB plugin classes
    private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";
    private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";

    // Default for RequestRetry plugin
    private int requestRetriesCount = 1;
    private int requestRetriesDelay = 0;

    // Timeouts for various client-side requests
    private int requestTimeout      = 0;
    private int locateRequestTimeout= 0;

    // Timeouts for server management of fragmented requests.
    private int fragmentTimeout     = DEFAULT_FRAGMENT_TIMEOUT;

    // Timeouts for client-side socket connects.
    private int connectTimeout      = 0;

    // Maximum value for timeouts.
    private final static int MAX_TIMEOUT =  2147483;
    private final static int MAX_RETRY_COUNT =  10;
    private final static int MAX_RETRY_DELAY =  60000;
    private final static int MAX_REQUEST_TIMEOUT =  MAX_TIMEOUT;
    private final static int MAX_LOCATE_REQUEST_TIMEOUT =  MAX_TIMEOUT;
    private final static int MAX_FRAGMENT_TIMEOUT =  600;
    private final static int DEFAULT_FRAGMENT_TIMEOUT =  300;
    private final static int MAX_CONNECT_TIMEOUT =  300;

    // Connection management defaults
    private final static int DEFAULT_MULTIPLICITY = 1;
    private final static int DEFAULT_HIGH_WATER_MARK = 240;
    private final static int DEFAULT_LOW_WATER_MARK = 100;
    private final static int MIN_HIGH_WATER_MARK = 0;
    private final static int MIN_SOCKET_QUEUE_DEPTH = 50;

    protected void setTransport(Transport tp)
    {
        if (tp == null)
        {
            String msg = Utility.getMessage("ORB.NullsetTransport");
            Trc.fail(msg, CLASS, "setTransport:921");
            throw new NullPointerException(msg);
        }
        synchronized (fTransportKey)
        {
            Trc.info("Setting Transport plugin = ", tp, CLASS, "setTransport:926");
            // The transport is held by the transport manager, not in a field here.
            getTransportManager().setTransport(tp);
        }
    }

    /**
     * JVM-wide, not per ORB; it starts as false, meaning Pluggable Transport, until useCFWForJVM
     * changes it.
     */
    protected static boolean useCFW = false;
    @Override
    public boolean useChannelFramework() { return useCFW; }
    /**
     * Once true it is never reset, so every later ORB in the JVM must agree with the first mode
     * chosen.
     */
    private static boolean transportModeSet = false;

    /**
     * Static and synchronized because the transport mode is fixed once per JVM, shared by every
     * ORB instance. The first call sets it; a later call with the same mode is a no-op, and one
     * with the other mode throws INTERNAL.
     */
    private static synchronized void useCFWForJVM(boolean mode) {
        String currentMode = (useCFW)?"Channel Framework":"Pluggable Transport";
        String attemptMode = (mode)?"Channel Framework":"Pluggable Transport";
        if (transportModeSet) {
            if (mode != useCFW) {
                String msgText = "The transport mode is already set to '" + currentMode + "' and cannot be set to '" + attemptMode + "'";
                Trc.ffdc(msgText, CLASS, "useCFWForJVM:954");
                throw new INTERNAL(msgText, 1229125016, CompletionStatus.COMPLETED_NO);
            }
        }
        else {
            useCFW = mode;
            transportModeSet = true;
            Trc.info("com.ibm.CORBA.TransportMode = ", attemptMode, CLASS, "useCFWForJVM:963");
        }
    }

    // Cached WLM plugin lookup
    public WLMPlugin getWLMPlugin()
    {
        // After the first conclusive lookup the cached value is returned without a state check.
        if ( checkedWLMPlugin )
            return fWLMPlugin;

        // checkState(true) rejects NOTREADY and DESTROYED ORBs but lets a shut-down (INACTIVE) ORB
        // through.
        int state = checkState( true );

        if ( pluginRegistry != null )
            fWLMPlugin = (WLMPlugin)pluginRegistry.getPlugin( PluginRegistry.WLM_PLUGIN );

        // The "not found" result is cached only once the ORB is past ACTIVE, because during
        // initialization the plugin may still be loaded later; a found plugin is cached at once.
        if (fWLMPlugin != null || state > ACTIVE )
            checkedWLMPlugin = true;

        return fWLMPlugin;
    }

    protected ObjectResolver objectResolver = null;

    protected ObjectResolver getObjectResolver ()
    {
        return objectResolver;
    }

    public void register(org.omg.CORBA.Object target, Profile profile) {

        Trc.begin1(target.getClass().getName(), CLASS, "register:1038");

        // register needs a resolver passed to ORB.init under com.ibm.CORBA.ObjectResolver; without
        // one it fails with OBJ_ADAPTER before creating anything.
        if (objectResolver == null) {
            Trc.warn(Utility.getMessage("ORB.noObjectResolver"), CLASS, "register:1041");
            throw new OBJ_ADAPTER("error registering - objectResolver is null", 1229126548, CompletionStatus.COMPLETED_NO);
        }

        try {  // do the actual register
            // Server subcontract 1 is used here, not 0 as in connect().
            getSubcontractRegistry().getServerSubcontract(1)
              .createObjref(null, target, profile);
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "register:1053");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1):"+e.toString(), 1229126539, CompletionStatus.COMPLETED_NO);
        }

        Trc.complete("File read successfully", CLASS, "register:1060");
    }

    public void register(org.omg.CORBA.Object target, byte[] objectKey, Profile profile) {
        // The raw key bytes are wrapped in a UserKeyImpl and handled by the overload below.
        register(target, new UserKeyImpl(objectKey), profile);
    }

    public void register(org.omg.CORBA.Object target, UserKey userKey, Profile profile) {
        Trc.begin1(target.getClass().getName(), CLASS, "register:1086");

        if (objectResolver == null) {
            Trc.warn(Utility.getMessage("ORB.noObjectResolver"), CLASS, "register:1089");
            throw new OBJ_ADAPTER("error registering - objectResolver is null", 1229126549, CompletionStatus.COMPLETED_NO);
        }

        try {  // do the actual register
            getSubcontractRegistry().getServerSubcontract(1)
              .createObjref(userKey, target, profile);
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "register:1102");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() couldn't get Server Subcontract:"+e.toString(), 1229126540, CompletionStatus.COMPLETED_NO);
        }

        Trc.complete(CLASS, "register:1109");
    }

    public void unregister(org.omg.CORBA.Object obj) {
        try {
            // Any failure, including OBJ_ADAPTER from disconnect, is wrapped again with
            // COMPLETED_MAYBE.
            disconnect(obj);
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "unregister:1125");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() - disconnect call:"+e.toString(), 1229126541, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    // ------------------------------------------------------------------------
    // Configuration support

    // called by base class when initialising from an applet
    @Override
    protected void set_parameters(Applet app, Properties p)
    {
        // private flag: indicates we are running within applet code
        this.isRunningInApplet = true;

        this.initApplet = app;
        this.initProps  = p;

        // A null applet leaves appletHost null, which then becomes the default bootstrap host in
        // applet mode.
        if (initApplet != null)
        {
            appletHost = initApplet.getCodeBase().getHost();
            appletCodeBase = initApplet.getCodeBase();
        }

        orbParameters(null, app, p);
    }

    // Called by base class when initalising from program or server.
    // Parameters are passed in from static ORB.init method of base class.
    @Override
    protected void set_parameters(String[] stringArray, Properties p)
    {
        String m = "set_parameters";

        // private flag: indicates we are *not* running within applet code
        this.isRunningInApplet = false;

        this.arguments = stringArray;
        this.initProps = p;

        if (p != null) {
            // Read from the raw properties, not through parseProperties, so it is set before
            // orbParameters and register() can use it. A value of another type makes the cast
            // throw ClassCastException.
            objectResolver = (ObjectResolver) p.get("com.ibm.CORBA.ObjectResolver");
        }

        orbParameters(stringArray, null, p);

        // Trigger early creation of listeners, if they use fixed port numbers.
        if (!usingDefaultListenerPort)
            getTransport().initTransports();

        // The RootPOA was registered during orbParameters, so InvalidName here is only traced, not
        // thrown.
        try {
            ((POAImpl)resolve_initial_references("RootPOA")).initializeTemplateProfile();

        } catch (InvalidName in) {
            Trc.ffdc(in, CLASS, m + ":1224");
        }
    }

    // Parses the ORB configuration and initializes the plugins, initial
    // references and interceptors in order.  The interceptor and plugin class
    // names are collected first and loaded by the plugin registry and the
    // interceptor manager.
    private void orbParameters(String[] sArgs, Applet app, Properties p)
    {
        // The state is ACTIVE throughout configuration, so checkState() accepts calls made by the
        // initialization steps below; it becomes INITIALIZED only after every plugin has loaded.
        setState(ACTIVE);

        // Created before the property managers so readProperties, called by plugins, can record
        // which manager owns each key.
        pluginRegistry = new PluginRegistry(this);

        // PI: Create an Interceptor Manager
        interceptorManager = new InterceptorManager(this);

        // PI: Locate specified Interceptors
        interceptorList = new ArrayList();

        // ORB plugin classes
        pluginList = new ArrayList();

        // propManagers must exist before BuiltinPropertyManager is constructed, since
        // readProperties fills it and rejects keys owned twice.
        propManagers = new HashMap();
        orbPropMgr = new BuiltinPropertyManager(this);

        propList = orbPropMgr.getProperties();

        // Collect the interceptor and plugin class names from all sources.
        extractPlugins(interceptorList, pluginList, getSysProps(), p);

        // ----------------------------------------------------------------
        // now do configuration processing ...
        parseProperties(propList);

        // Create a pool of fragment buffers only if the fragment size
        // differs from the default buffer size.
        if( fragmentSize > 0 && fragmentSize != CDROutputStream.getDefaultBufferSize() )
        {
            bufferPool = new BufferPool("fragBufferPool", fragmentSize, outputBufferListSize);
        }
        // A separate pool is created for large data buffers.
        if(largeDataBufferSize > 0 && largeDataBufferSize != CDROutputStream.getDefaultBufferSize())
        {
            Trc.info("Creating a pool of ", largeDataBufferSize, "-byte buffers. The capacity of the pool is ", outputLargeDataBufferListSize, CLASS, "orbParameters:1282");
            largeDataBufferPool = new BufferPool("LargeDataBufferPool", largeDataBufferSize, outputLargeDataBufferListSize);
        }

        // Prereq plugins come before the initial references: the transport, thread pool and
        // subcontracts they provide are needed to build the RootPOA and the bootstrap profiles.
        initializePrereqPlugins(pluginList);
        // Set up the default initial references from the arguments and
        // properties.  This must happen after the prereq plugins are loaded.
        initialReferenceClient.setDefaultRefs(sArgs);
        initialReferenceClient.setDefaultRefsFromProperties(p);

        // Register the POA and POACurrent initial references
        initializePOA();
        // Create the DynAnyFactory and initialize the DynAnyFactory object reference
        initializeDynAnyFactory();

        // PI: Run the List of Interceptors, if any are specified, and complete PortableInterceptor initialization
        initializeInterceptors(interceptorList);

        // Initialize all the plugins found by the scan at the start of orbParameters()
        initializePlugins(pluginList);

        // From here on, a null plugin lookup result is cached by the get*Plugin methods.
        setState(INITIALIZED);
    }

    private boolean singleParam(String s){
      // currently no singleParam properties, so can return false
      return false;
    }

    // Loads settings from application arguments into properties. Extraction of
    // settings is limited to those parameters starting with "-ORB"; each is
    // stored under both the org.omg.CORBA and com.ibm.CORBA prefixes.
    private void loadSettingsFromArgs(Properties propList, String[] sArgs, String[] propNames) {
        // Arguments take the form "-ORBName value". Each pair is stored under two keys, e.g.
        // "-ORBInitialHost h" gives org.omg.CORBA.ORBInitialHost=h and
        // com.ibm.CORBA.InitialHost=h. A trailing "-ORB..." with no value, or one followed by
        // null, is skipped.
        if (sArgs == null) return;

        Properties argProps = new Properties();

        for (int i=0; i < sArgs.length; i++) {
            if (sArgs[i] != null && sArgs[i].startsWith("-ORB")) {
                // single parameter
                if (singleParam(sArgs[i]))  {
                    // Never reached: singleParam always returns false.
                    argProps.put("org.omg.CORBA." + sArgs[i].substring(1), sArgs[i]);
                    argProps.put("com.ibm.CORBA." + sArgs[i].substring(4), sArgs[i]);
                } else
                // parameter with value: parameter part + value part
                if (i+1 < sArgs.length && sArgs[i+1] != null) {
                    argProps.put("org.omg.CORBA." + sArgs[i].substring(1), sArgs[i+1]);
                    argProps.put("com.ibm.CORBA." + sArgs[i].substring(4), sArgs[i+1]);
                    // Skips the value so it is not examined as the next option name.
                    i++;
                }
            }
        }

        // Only keys in propNames are copied; other -ORB options are dropped here.
        loadSettings(propList, argProps, propNames);
    }

    // Loads settings from the applet (using 'getParameter') and loads them
    // into the property list.
    // Values of the given URL properties are then converted into absolute
    // URLs relative to the applet's document base.
    private void loadSettingsFromApplet(Properties propList, Applet app, String[] propNames, String[] urlProps) {
        if (app == null) return;

        Properties appletProps = new Properties();

        // loop through set of properties to fetch
        for (int i = 0; i < propNames.length; i++) {
            // Only the names in propNames are asked for; the applet has no way to list its own
            // parameters.
            String value = app.getParameter(propNames[i]);

            if (value != null)
                appletProps.put( propNames[i], value );
        }

        loadSettings(propList, appletProps, propNames);

        // Now convert URLs found in settings into absolute URLs (where necessary)
        for (int i=0; i < urlProps.length; ++i) {
            String value = propList.getProperty(urlProps[i]);

            if (value != null) {
                try {
                    URL url = new URL(app.getDocumentBase(), value);
                    propList.put(urlProps[i], url.toExternalForm());
                } catch (MalformedURLException _ex) {
                    // ignored: the value is left unchanged
                }
            }
        }
    }

    // Fetch a system property
    private static String getSystemProperty(final String name)
    {
        return (String)AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    return System.getProperty(name);
                }
            }
        );
    } // getSystemProperty

    // get all system properties
    private static Properties getSysProps()
    {
        return (Properties)AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    return System.getProperties();
                }
            }
        );
    }

    /**
     * Reads the given plugin-specific properties and returns them.  The
     * manager is recorded as the one responsible for these property names.
     *
     * Settings are loaded in this order, later ones overriding earlier ones:
     * java.home/lib/orb.properties, user.home/orb.properties, the system
     * properties (not in applets), the properties passed to ORB.init, and
     * finally the command line arguments or, in an applet, the applet
     * parameters.
     *
     * @param mgr the property manager responsible for the keys
     * @param keys the property names to look up
     * @param dynamicKeys in an applet, properties holding URLs to make absolute
     * @return the values found for the given keys
     */
    protected Properties readProperties(PropertyManager mgr,
                java.lang.String[] keys, java.lang.String[] dynamicKeys) {
        Trc.begin1(mgr.getClass().getName(), CLASS, "readProperties:1455");
        SourcedProperties value = new SourcedProperties();
        // With null or empty keys nothing is recorded and an empty SourcedProperties is returned,
        // even when mgr is null.
        if (keys != null && keys.length != 0)
        {
            if (mgr == null) {
                throw new BAD_PARAM("PropertyManager is null",
                    1229124129, CompletionStatus.COMPLETED_NO);
            }

            // Record property managers for later updates
            int n = keys.length;
            for (int i = 0; i < n; ++i) {
                // Each key may be owned by only one PropertyManager; a second claim throws
                // BAD_PARAM before any value is read, and keys recorded before the clash stay
                // recorded.
                if (propManagers.containsKey(keys[i])) {
                    throw new BAD_PARAM("Invalid property name: " + keys[i]+
                        " already managed by " + propManagers.get(keys[i]),
                        1229124130, CompletionStatus.COMPLETED_NO);
                }
                propManagers.put(keys[i], mgr);
            }

            String javaHomePropFile = System.getProperty("java.home") +
                                            File.separator + "lib" + File.separator + "orb.properties";

            String userHomePropFile = System.getProperty("user.home") +
                                            File.separator + "orb.properties";

            // Sources are loaded from lowest to highest precedence; loadSettings overwrites a key
            // whenever a later source has a value, so the last one that sets a key wins.
            if (!isRunningInApplet)
            {
                // The default source labels each value with where it came from, for the property
                // trace and error messages.
                value.setDefaultSource("File: " + javaHomePropFile);
                loadSettings(value, loadPropsFromFile(javaHomePropFile), keys);

                value.setDefaultSource("File: " + userHomePropFile);
                loadSettings(value, loadPropsFromFile(userHomePropFile), keys);

                // Load the system properties
                value.setDefaultSource("System properties");
                loadSettings(value, getSysProps(), keys);

                // Load the properties passed to the ORB.init call
                value.setDefaultSource("ORB.init");
                loadSettings(value, initProps, keys);

                value.setDefaultSource("Command line args");
                loadSettingsFromArgs(value,arguments, keys);    // Load arguments into value
            }
            else
            {
                // The applet branch omits system properties and labels the file sources without
                // the "File: " prefix.
                value.setDefaultSource(javaHomePropFile);
                loadSettings(value, loadPropsFromFile(javaHomePropFile), keys);

                value.setDefaultSource(userHomePropFile);
                loadSettings(value, loadPropsFromFile(userHomePropFile), keys);

                value.setDefaultSource("ORB.init");
                loadSettings(value, initProps, keys);

                value.setDefaultSource("Applet parameter");
                loadSettingsFromApplet(value, initApplet, keys, dynamicKeys);       // Load parameters into propList
            }
            // Cleared so later puts into this object are not credited to the last source.
            value.setDefaultSource(null);

            // print properties after reading
            if (Trc.enabled() && orbPropMgr != null)
            {
                orbPropMgr.traceProperties(value);
            }

            // noLocalCopies is reparsed every time any manager reads properties that include it.
            checkForSupportedWASProperties(value);

            return value;
        }

        return value;
    }

    // helper method to read properties from file.  Silently eats any read error
    // (such as file not found), returning an empty Properties object if a problem
    // occurs.
    private Properties loadPropsFromFile(final String fileName)
    {
        Trc.begin1("file: ", fileName, CLASS, "loadPropsFromFile:1532");

        // Operation called from within doPrivileged block since it accesses
        // a file, which requires permissions
        return (Properties)AccessController.doPrivileged(
            new PrivilegedAction()
            {
                public Object run()
                {
                    Properties props = new Properties();

                    try
                    {
                         File file = new File(fileName);
                         // A missing file is normal and gives empty properties without an ffdc
                         // entry; any other read failure is traced and gives whatever was loaded
                         // before the failure.
                         if (!file.exists())
                            return props; // Silently return empty props if file missing

                         FileInputStream in = new FileInputStream(file);
                         // The stream is closed even when load fails, before the outer catch runs.
                         try
                         {
                             props.load(in);
                         }
                         finally
                         {
                             in.close();
                         }
                         Trc.complete("File read successfully", CLASS, "loadPropsFromFile:1551");
                     }
                     catch(Exception e)
                     {
                         Trc.ffdc(e, CLASS, "loadPropsFromFile:1553");
                     }
                     return props;
                 }
             });
    }

    // Convenience method for loading all values from a set of source properties
    // into a target list.  Note that the values in the source properties may
    // be null, in which case no value is loaded into the target list.
    private void loadSettings(Properties targetValues,
                              Properties sourceValues,
                              String[] keys)
    {
        loadSettings(targetValues, sourceValues, keys, null);
    }

    // Method for loading property values into a target property list:
    // - sourceValues - source of properties to load into target
    // - keys - keys in targetValues to load
    // - pattern - if not null, only keys that match this pattern are loaded
    //     from sourceValues
    private void loadSettings(Properties targetValues, Properties sourceValues,
                              String[] keys, String pattern)
    {
        // A null source, such as no ORB.init properties, adds nothing.
        if (sourceValues == null) return;

        // loop through set of properties to fetch
        for (int i = 0; i < keys.length; i++) {
            if (pattern == null || keys[i].matches(pattern)) {
                String value = sourceValues.getProperty( keys[i] );

                // A key absent from the source leaves any earlier value in the target unchanged,
                // which is what lets earlier sources supply defaults.
                if (value != null)
                    targetValues.put( keys[i], value );
            }
        }
    }

    /**
     * Sources are scanned from lowest to highest precedence, so the list order follows the first
     * source that names each class; a repeat in a later source is traced and skipped, not moved.
     */
    private void extractPlugins(List interceptorList, List plugins, Properties sysProps, Properties initProps)
    {
        // Obtain property file locations for use when scanning for plugins
        String javaHomePropFile = getSystemProperty("java.home") +
                                        File.separator + "lib" + File.separator + "orb.properties";

        String userHomePropFile = getSystemProperty("user.home") +
                                        File.separator + "orb.properties";

        // Scan all the potential sources for these plugins.
        extractPlugins(interceptorList, plugins, loadPropsFromFile(javaHomePropFile));
        extractPlugins(interceptorList, plugins, loadPropsFromFile(userHomePropFile));
        extractPlugins(interceptorList, plugins, sysProps);
        extractPlugins(interceptorList, plugins, initProps);
     }

    private void extractPlugins(List interceptorList, List plugins, Properties props)
    {
        if (props == null) return;

        Enumeration propertyNames = props.propertyNames();

        while (propertyNames.hasMoreElements()) {

            String propName = (String)propertyNames.nextElement();

            // The class name is the part of the property name after the prefix; the property value
            // is ignored. Example: org.omg.PortableInterceptor.ORBInitializerClass.a.B=x adds a.B.
            if (propName.startsWith(INIT_CLASS)) {
                String className = propName.substring(INIT_CLASS.length());
                // A bare prefix with nothing after it names no class and is ignored.
                if (className.length() > 0) {
                    if (interceptorList.contains(className))
                        Trc.warn("Already specified - skipping interceptor: ", className, CLASS, "extractPlugins:1631");
                    else
                        interceptorList.add(className);
                }
            }
            else if (propName.startsWith(PLUG_CLASS)) {
                String className = propName.substring(PLUG_CLASS.length());
                if (className.length() > 0) {
                    if (plugins.contains(className))
                        Trc.warn("Already specified - skipping plugin: ", className, CLASS, "extractPlugins:1639");
                    else
                        plugins.add(className);
                }
            }
        }
    }

    /* Helper routine to read deprecated property names if and
     * only if they are set and the new property with equivalent meaning
     * is NOT, otherwise traces a property error.
     *
     * To allow for differing string representations of values, a
     * translation map may be given to map the deprecated property value
     * to a value of the new property.
     */
    private void checkForDeprecatedProperty(SourcedProperties value, String newName, String oldName)
    {
      checkForDeprecatedProperty(value, newName, oldName, null);
    }
    /**
     * Rules: if the new property has a non-empty value, the old one is only checked for a clash
     * and never used. Otherwise a set old value is copied to the new name, translated through
     * translateMap when one is given. Example with sendConnectionContextsMap:
     * sendCodeSetContext=true and no SendConnectionContexts gives SendConnectionContexts=always.
     */
    private void checkForDeprecatedProperty(SourcedProperties value, String newName, String oldName, HashMap translateMap)
    {
        final String m = "checkForDeprecatedProperty";
        String newProp = value.getProperty(newName);
        String oldProp = value.getProperty(oldName);
        String mappedOldProp = null;

        if (translateMap != null)
        {
            // A null oldProp, or a value missing from the map, gives null here.
            mappedOldProp = (String)translateMap.get(oldProp);
        }

        if ( (newProp != null) && !newProp.equals("") )
        {
            // The comparison ignores case and uses the translated old value when there is one, so
            // sendCodeSetContext=true next to SendConnectionContexts=ALWAYS is not reported.
            if (oldProp != null && !newProp.equalsIgnoreCase(mappedOldProp == null ? oldProp : mappedOldProp))
            {
                orbPropMgr.tracePropertyError(oldName, oldProp, newProp, value.getSource(oldName), m + ":1708",
                                              "Deprecated property '" + oldName + "' clashes with " +
                                              "property '" + newName + "' - property ignored.");
            }
        }
        else if (oldProp != null)
        {
            // Need to use the old property value, but map it to the new property name.
            String englishNewProp = null;
            if (translateMap != null)
                englishNewProp = mappedOldProp;    // retrieve translated value for deprecated value.
            else
                englishNewProp = oldProp;       // No translation necessary, just use old property value
            // Only reachable with a translate map, when the old value has no entry in it; nothing
            // is set.
            if (englishNewProp == null)
            {
                // Attempt to translate old property value failed.  Warn user and abandon.
                Trc.warn("Invalid value (", oldProp, ") given for deprecated property ", oldName,
                    ". The property will not be set.", CLASS, m + ":1692");
            }
            else
            {
                // The value is put under the new name with a source label naming the old property,
                // so traces show where it came from.
                BuiltinPropertyManager.setSourcedProperty(value, newName, englishNewProp,
                                                          BuiltinPropertyManager.getLatestSource(value) + " (" + oldName + ": Deprecated)");
            }
        }
    }

    /**
     * Must run before the new names are parsed, since it fills them from the deprecated ones.
     */
    private void checkForDeprecatedProperties(SourcedProperties value)
    {
        // Boot strapping properties ---------------------------------------
        checkForDeprecatedProperty(value, "com.ibm.CORBA.BootstrapHost",         "org.omg.CORBA.ORBInitialHost");
        checkForDeprecatedProperty(value, "com.ibm.CORBA.BootstrapPort",         "org.omg.CORBA.ORBInitialPort");
        checkForDeprecatedProperty(value, "com.ibm.CORBA.InitialReferencesURL",  "org.omg.CORBA.ORBInitialServices");

        // Local Host/Port -------------------------------------------------
        checkForDeprecatedProperty(value, "com.ibm.CORBA.ListenerPort", "com.sun.CORBA.ORBServerPort");
        checkForDeprecatedProperty(value, "com.ibm.CORBA.LocalHost",    "com.sun.CORBA.ORBServerHost");

        // The translate map is built in the static initializer, so it exists before any ORB parses
        // properties.
        checkForDeprecatedProperty(value, "com.ibm.CORBA.SendConnectionContexts", "com.ibm.CORBA.sendCodeSetContext", sendConnectionContextsMap);
        checkForDeprecatedProperty(value, "org.omg.CORBA.ORBServerId", "com.ibm.CORBA.ServerId");
    }

    // Traces a note if a property that has no effect is set.
    private void checkForUnimplementedProperty(Properties value, String key)
    {
        if (value == null)
            return;

        if (value.containsKey(key))
        {
           Trc.ffdc("PLEASE NOTE that '" + key + "' is currently not implemented " +
                           "and has no effect on ORB behaviour.", CLASS,
                 "checkForUnimplementedProperty:1764");
        }
    }

    // List all the properties that are not implemented
    private void checkForUnimplementedProperties(Properties value)
    {
        checkForUnimplementedProperty(value, "org.omg.CORBA.ORBNoProprietaryActivation");
    }

    // Parses the WAS properties that are supported here.
    private void checkForSupportedWASProperties(SourcedProperties value)
    {
        if (value.containsKey("com.ibm.CORBA.iiop.noLocalCopies"))
            noLocalCopies = parseBooleanProperty(noLocalCopies, "com.ibm.CORBA.iiop.noLocalCopies", value,
                  "checkForSupportedWASProperties:1793");
    }

    private String defaultBootstrapHost ()
    {
        // In an applet the bootstrap host defaults to the host the applet came from, since that is
        // typically the only host it may reach.
        return isRunningInApplet ? appletHost : defaultLocalHost ();
    }

    private int defaultBootstrapPort()
    {
        return defaultInitialServicesPort;
    }

    private String defaultLocalHost ()
    {
        try
        {
            InetAddress localMachine = InetAddress.getLocalHost ();

            // Use the IP string rather than a host name
            return localMachine.getHostAddress();
        }
        catch (Exception _ex)
        {
            Trc.ffdc(_ex, CLASS, "defaultLocalHost:1825");
            throw new INTERNAL("defaultLocalHost:"+_ex.toString(), 1229124995, CompletionStatus.COMPLETED_NO);
        }
    }

    // Traces the call stack of ORB.init, up to the ORB.init frame, which
    // shows the code that initialized the ORB.
    private void traceInitCallStack(String m) {

        StackTraceElement[] stackFrames = (new Throwable()).getStackTrace();

        StringBuffer traceString = new StringBuffer("ORB.init call sequence: ");
        if (stackFrames == null)
            traceString.append("UNAVAILABLE (StackTraceElement[] is null)");
        else if (stackFrames.length == 0)
            traceString.append("UNAVAILABLE (StackTraceElement[] is empty)");
        else {
            // Frames are appended from the outermost caller inward, and the walk stops at the
            // first ORB.init frame, so only the user's path into ORB.init is traced.
            for (int i=(stackFrames.length - 1); i >=0 ; i--) {
                String frame = stackFrames[i].toString();
                traceString.append(frame);
                if ( (i == 0) || (frame.startsWith("org.omg.CORBA.ORB.init") )) {
                    Trc.info(traceString.toString(), CLASS, m);
                    return;
                }
                else traceString.append("->");
            }
        }

        Trc.info(traceString.toString(), CLASS, m);
    }

    /**
     * Parses properties that may be specified by the user
     * @param    value  java.util.Properties object containing properties requiring parsing
     */
    private void parseProperties(Properties value)
    {
        // Plain Properties are wrapped with the source "[unknown]".
        SourcedProperties sourcedprops = toSourcedProperties(value);

        // This needs to be the very first method run below, so that if anything goes
        // wrong during the rest of parsing it can be traced.
        initializeORBRas(sourcedprops.getProperty("com.ibm.CORBA.RasManager"), isRunningInApplet);

        // Debug settings are parsed straight after RAS set-up so that trace output from the rest
        // of parsing follows the user's debug level.
        String debugProperty = parseDebugProperties(sourcedprops);

        // Get early version info in the Trc log.
        Version.logVersions();
        Version.checkVersions();

        if (Trc.enabled())
        {
            traceInitCallStack("parseProperties:1917");
            checkForUnimplementedProperties(sourcedprops);
        }

        BuiltinPropertyManager.IntParser parser = orbPropMgr.intParser;

        // We still need to trace any parsed debug properties so that they
        // show up in the property list trace
        traceDebugProperties(sourcedprops, debugProperty, "parseProperties:1929");

        // Runs before any new-name property is parsed, so values given only under deprecated names
        // still take effect.
        checkForDeprecatedProperties(sourcedprops);

        // Must come before parseInitialReferencesURL, which rejects the URL property when
        // SINOClient is false.
        isSINOClient = parseBooleanProperty(isSINOClient, "com.ibm.CORBA.SINOClient", sourcedprops, "parseProperties:1940");

        final int MAX_MINOR_LEVEL = 1;
        // Lower bound 1, upper bound and default both the current value (2), so only 1 or 2 is
        // accepted.
        maxGIOPMinor = (byte)parser.boundedValueOf(sourcedprops, "com.ibm.CORBA.MaxGIOPMinor",
            MAX_MINOR_LEVEL, maxGIOPMinor, maxGIOPMinor, "parseProperties:1946", false);

        // The default host is computed eagerly, so defaultLocalHost may throw INTERNAL here even
        // when BootstrapHost is set.
        ORBInitialHost = parseStringProperty(sourcedprops, "com.ibm.CORBA.BootstrapHost", defaultBootstrapHost(), "parseProperties:1952");
        ORBInitialPort = parser.valueOf(sourcedprops, "com.ibm.CORBA.BootstrapPort", defaultBootstrapPort(), "parseProperties:1956");

        // LocalHost and ListenerPort are parsed before parseListenEndpoints near the end, which
        // may override both and reads their "set by user" flags.
        parseLocalHost(sourcedprops);
        parseListenerPort(sourcedprops);
        parseInitialReferencesURL(sourcedprops);
        // Char encoding is parsed before the trace below so the trace shows the chosen value.
        parseORBCharEncoding(sourcedprops);
        if (Trc.enabled ()) traceCharEncoding();
        parseORBWCharDefault( sourcedprops );

        clientCallback = parseBooleanProperty( clientCallback, "com.ibm.CORBA.enableClientCallbacks", sourcedprops, "parseProperties:1970");

        useLocateRequest = parseBooleanProperty(useLocateRequest, "com.ibm.CORBA.enableLocateRequest", sourcedprops, "parseProperties:1974");
        noLocalInterceptors = parseBooleanProperty(noLocalInterceptors, "com.ibm.CORBA.NoLocalInterceptors", sourcedprops, "parseProperties:1978");

        // The minimum stream size is 24 bytes.
        bufferSize = parser.boundedValueOf(sourcedprops, "com.ibm.CORBA.BufferSize", 24, Integer.MAX_VALUE, bufferSize, "bytes", "parseProperties:1982", false);

        // A fragment size of "0" turns fragmentation off.
        if ("0".equals(sourcedprops.getProperty("com.ibm.CORBA.FragmentSize")) )
        {
            fragmentSize = 0;
        }
        else
        {
            // Non-zero sizes must be at least 64 and a multiple of 8.
            fragmentSize = parser.boundedMultipleValueOf(sourcedprops, "com.ibm.CORBA.FragmentSize", 64, Integer.MAX_VALUE, fragmentSize, 8, "bytes", "parseProperties:1991", false);
        }

        outputBufferListSize = parser.valueOf(sourcedprops, "com.ibm.CORBA.MaxBufferPoolSize", outputBufferListSize, "parseProperties:1997");
        // The lower bound is the default buffer size, so a large data pool is never smaller than
        // an ordinary buffer.
        largeDataBufferSize = parser.boundedMultipleValueOf(sourcedprops, "com.ibm.CORBA.LargeDataBufferSize", CDROutputStream.getDefaultBufferSize(), Integer.MAX_VALUE, largeDataBufferSize, 8, "bytes", "parseProperties:2004", false);
        outputLargeDataBufferListSize = parser.boundedValueOf(sourcedprops, "com.ibm.CORBA.MaxLargeDataBufferPoolSize", 1, Integer.MAX_VALUE, outputLargeDataBufferListSize, "parseProperties:2009", true);

        // Make sure request timeout values are within a valid range.
        // Timeouts are specified in seconds and returned by the getters
        // in milliseconds.
        requestRetriesCount = parser.boundedValueOf(sourcedprops, "com.ibm.CORBA.requestRetriesCount", 1, MAX_RETRY_COUNT, requestRetriesCount, "parseProperties:2014", false);
        requestRetriesDelay = parser.boundedValueOf(sourcedprops, "com.ibm.CORBA.requestRetriesDelay", 0, MAX_RETRY_DELAY, requestRetriesDelay, "ms", "parseProperties:2019", false);

        // Timeouts are in seconds here; the getters multiply by 1000. MAX_TIMEOUT of 2147483 s is
        // the largest whole number of seconds whose millisecond value, 2147483000, still fits in
        // an int.
        requestTimeout = parser.boundedValueOf(sourcedprops, "com.ibm.CORBA.RequestTimeout", 0, MAX_REQUEST_TIMEOUT, requestTimeout, "s", "parseProperties:2024", false);
        locateRequestTimeout = parser.boundedValueOf(sourcedprops, "com.ibm.CORBA.LocateRequestTimeout", 0, MAX_LOCATE_REQUEST_TIMEOUT, locateRequestTimeout, "s", "parseProperties:2030", false);
        // Fragment timeout defaults to 300 s and is capped at 600 s; connect timeout is capped at
        // 300 s.
        fragmentTimeout = parser.boundedValueOf(sourcedprops, "com.ibm.CORBA.FragmentTimeout", 0, MAX_FRAGMENT_TIMEOUT, fragmentTimeout, "s", "parseProperties:2036", false);
        connectTimeout = parser.boundedValueOf(sourcedprops, "com.ibm.CORBA.ConnectTimeout", 0, MAX_CONNECT_TIMEOUT, connectTimeout, "s", "parseProperties:2041", false);

        if (!isRunningInApplet)     // Applet needs to control its own server id
        {
            // -1 stays the marker for an unset server id.
            serverId = parser.boundedValueOf(sourcedprops, "org.omg.CORBA.ORBServerId", -1, Integer.MAX_VALUE, serverId, "parseProperties:2048", true);
        }

        connectionMultiplicity  = parser.valueOf(sourcedprops, "com.ibm.CORBA.ConnectionMultiplicity", connectionMultiplicity, "parseProperties:2053");
        highWaterMark           = parser.boundedValueOf(sourcedprops, "com.ibm.CORBA.MaxOpenConnections", MIN_HIGH_WATER_MARK, Integer.MAX_VALUE, highWaterMark, "parseProperties:2058", false);
        // The upper bound is the high water mark just parsed, so MinOpenConnections can never
        // exceed MaxOpenConnections; this line must stay after the one above.
        lowWaterMark            = parser.boundedValueOf(sourcedprops, "com.ibm.CORBA.MinOpenConnections", 0, highWaterMark, lowWaterMark, "parseProperties:2064", false);

        // Parse the queue depth of the server socket.  0 means the system
        // default; any other value below the minimum is bounded.
        parseServerSocketQueueDepth( sourcedprops, parser );

        // Only dispositions 0, 1 and 2 are accepted.
        addressingDisposition   = (short)parser.boundedValueOf(sourcedprops, "com.ibm.CORBA.GIOPAddressingDisposition", 0, 2, addressingDisposition, "parseProperties:2071", true);
        cbSupported = parseBooleanProperty(cbSupported, "com.ibm.CORBA.SendingContextRunTimeSupported", sourcedprops, "parseProperties:2076");

        // Index 0 (false) means no dynamic stubs, 1 (true) allows them and 2 (always) forces them;
        // see useProxyStubs and forceProxyStubs.
        proxyStubs = parseStringPropertyIndex( sourcedprops, "com.ibm.CORBA.DynamicStubs", new String[] { "false", "true", "always" }, 0, false, "parseProperties:2081" );

        // Thread pool sizes are parsed before the inactivity timeout; -1 is the lowest timeout
        // accepted.
        parseThreadPoolSettings( sourcedprops, parser );

        tpTimeOut    = parser.boundedValueOf(sourcedprops, "com.ibm.CORBA.ThreadPool.InactivityTimeout", -1, Integer.MAX_VALUE, tpTimeOut, "ms", "parseProperties:2091", false);

        // Only "always" (index 1) sets the flag; "once", an unset value or an unrecognized one
        // leave it false.
        alwaysSendConnectionContexts = 1 == parseStringPropertyIndex(
           sourcedprops,
           "com.ibm.CORBA.SendConnectionContexts",
           new String[] { "once", "always" },
           0,
           false,
           "parseProperties:2096" );

        alwaysUseOMG4796 = parseBooleanProperty (alwaysUseOMG4796, "com.ibm.CORBA.AlwaysUseOMG4796", sourcedprops, "parseProperties:2100");

        // An explicit mode fixes the JVM-wide transport mode here, before initializePrereqPlugins,
        // so the plugin probe there is skipped; a clash with a mode already fixed by another ORB
        // throws INTERNAL.
        parseTransportMode( sourcedprops );

        allowUserInterrupt = parseBooleanProperty(allowUserInterrupt, "com.ibm.CORBA.AllowUserInterrupt", sourcedprops, "parseProperties:2106");

        // OMG 3681 disable support: allows wchars in GIOP 1.0
        if (parseBooleanProperty(false, "com.ibm.CORBA.DisableOMG3681", sourcedprops, "parseProperties:2109"))
            enableWCharSend = enableWCharReceive = true;

        orbId = parseStringProperty(sourcedprops, "org.omg.CORBA.ORBId", null, "parseProperties:2115");

        // Runs after LocalHost and ListenerPort so the CORBA-defined endpoint can override them.
        parseListenEndpoints(sourcedprops);

        noProprietaryActivation = parseBooleanProperty(noProprietaryActivation, "org.omg.CORBA.ORBNoProprietaryActivation", sourcedprops, "parseProperties:2121");

        sourcedprops.setDynamicProperty("com.ibm.CORBA.CommTrace");

        interop.readProperties();

        // Must stay last, so that every property read above counts as used.
        traceUnparsedProperties(sourcedprops);
    }

    // Ensure we always have a SourcedProperties object since that's used most
    // everywhere else
    private SourcedProperties toSourcedProperties(Properties p) {
        // A SourcedProperties is used as is, so usage marks are kept on the caller's object.
        return (p instanceof SourcedProperties) ?
                        (SourcedProperties)p : new SourcedProperties(p, "[unknown]");
    }

    // After all parsing of properties is done, query the SourcedProperties object for
    // the set of properties that were *not* used and log those, so that
    // properties that are not needed (or misspelled) can be spotted.
    private void traceUnparsedProperties(SourcedProperties sourcedprops) {
        // Any property read from a source but never asked for is reported, which shows misspelled
        // names.
        Set unusedProps = sourcedprops.getUnusedProperties();

        for (Iterator iter = unusedProps.iterator(); iter.hasNext(); ) {
            String propName = (String)iter.next();

            Trc.info("The following property was not parsed during ORB init: ", propName, CLASS, "traceUnusedProperties:2163");
        }
    }

    private final String debugPropName = "com.ibm.CORBA.Debug";
    private final String outputPropName = "com.ibm.CORBA.Debug.Output";
    private final String hpvPropName = "com.ibm.CORBA.HidePropertyValues";

    private String parseDebugProperties(SourcedProperties sourcedprops) {
        String debugVal = Boolean.toString(debug);	// Default string for debug val

        // First parse the Debug property to see if we should turn on some tracing ...
        // Legal values are trace, message, or a boolean value.
        int debugOpt = parseStringPropertyIndex(sourcedprops, debugPropName, new String[] {"trace", "message"}, -1, true, "parseDebugProperties:2202");
        switch (debugOpt)
        {
            case 0: // trace
                debugVal = "trace";
                debug = true;
                Trc.logger().setLogging(true);
                break;

            case 1: // Message

                debugVal = "message";
                debug = true;
                Trc.msgLogger().setLogging(true);
                break;

            default:
                // Any value other than trace, message or a recognized boolean leaves debug at its
                // current value.
                debug = parseBooleanProperty(debug, debugPropName, sourcedprops, "parseDebugProperties:2217");
                if (debug)
                {
                    debugVal = "true";
                    Trc.logger().setLogging(true);
                    Trc.msgLogger().setLogging(true);
                }
                break;
        }

        // The same output path is used for both the trace and the message logger.
        String logPath = sourcedprops.getProperty(outputPropName);
        if (logPath != null) {
            Trc.logger().setLoggingOutput(logPath);
            Trc.msgLogger().setLoggingOutput(logPath);
        }

        // Now that we have the debug level set check if there are any properties
        // they want us to *not* display the values for
        String namesList = sourcedprops.getProperty(hpvPropName);
        if (namesList != null) {
            // A comma separated list; each name is passed on as is, including any spaces.
            StringTokenizer tokenizer = new StringTokenizer(namesList, ",");
            while (tokenizer.hasMoreElements()) {
                orbPropMgr.addHiddenProperty((String)tokenizer.nextElement());
            }
        }

        return debugVal;
    }

    // Now that tracing is setup, print out any debug properties ...
    // This traces the debug property (or its default), and the output and
    // hpv properties if present
    private void traceDebugProperties(SourcedProperties sourcedprops, String debugVal, String m) {
        String value = sourcedprops.getProperty(debugPropName);
        String source = sourcedprops.getSource(debugPropName);

        // The debugVal returned from parseDebugProperties is traced, since
        // it is what the property represents internally.
        if (value != null)
            orbPropMgr.traceProperty(debugPropName, debugVal, source, m);
        else
            orbPropMgr.traceProperty(debugPropName, debugVal, m);

        value = sourcedprops.getProperty(outputPropName);
        source = sourcedprops.getSource(outputPropName);
        if (value != null)
            orbPropMgr.traceProperty(outputPropName, value, source, m);

        value = sourcedprops.getProperty(hpvPropName);
        source = sourcedprops.getSource(hpvPropName);
        if (value != null)
            orbPropMgr.traceProperty(hpvPropName, value, source, m);
    }

    private void parseServerSocketQueueDepth( SourcedProperties value, BuiltinPropertyManager.IntParser parser )
    {
        queueDepth = parser.valueOf(value, "com.ibm.CORBA.ServerSocketQueueDepth", queueDepth, "parseServerSocketQueueDepth:2291");
        // 0 keeps the system default. Any other value below 50 is parsed again with a lower bound
        // of 50, so e.g. 10 is bounded by the parser to the minimum.
        if ( queueDepth != 0 && queueDepth < MIN_SOCKET_QUEUE_DEPTH )
        {
            queueDepth = parser.boundedValueOf(value, "com.ibm.CORBA.ServerSocketQueueDepth", MIN_SOCKET_QUEUE_DEPTH,
                                   Integer.MAX_VALUE, queueDepth, "parseServerSocketQueueDepth:2297", false);
        }
    }

    // ------------------------------------------------------------------------
    // Support for threadpool settings
    private int tpMaxSize = Integer.MAX_VALUE;
    private int tpMinSize = 1;
    private int tpTimeOut= -1;
    private boolean tpIsGrowable = false;

    private void parseThreadPoolSettings(SourcedProperties value, BuiltinPropertyManager.IntParser parser )
    {
        // The isGrowable property has to be processed before tpMaxSize,
        // since a maximum size of zero is only valid for a growable pool.
        tpIsGrowable =
            parseBooleanProperty(tpIsGrowable, "com.ibm.CORBA.ThreadPool.IsGrowable", value, "parseThreadPoolSettings:2318");

        // Kept so a rejected zero maximum can be put back.
        final int oldMaxSize = tpMaxSize;
        tpMaxSize = parser.boundedValueOf(value,
           "com.ibm.CORBA.ThreadPool.MaximumSize", 0, Integer.MAX_VALUE, tpMaxSize, "parseThreadPoolSettings:2324", true);
        tpMinSize = parser.boundedValueOf(value,
           "com.ibm.CORBA.ThreadPool.MinimumSize", 0, Integer.MAX_VALUE, tpMinSize, "parseThreadPoolSettings:2330", true);

        // A maximum of 0 is allowed only for a growable pool; otherwise the previous maximum, by
        // default Integer.MAX_VALUE, is restored.
        if ( tpMaxSize == 0 && !tpIsGrowable )
        {
            tpMaxSize = oldMaxSize;
            final String msgText = "com.ibm.CORBA.ThreadPool.MaximumSize" + " cannot be zero when " +
               "com.ibm.CORBA.ThreadPool.IsGrowable" + "is false. Property set to default (" +
               oldMaxSize + ").";
            Trc.ffdc( msgText, CLASS, "parseThreadPoolSettings:2336");
        }

        // Runs after the maximum is final. Example: MinimumSize=10 with MaximumSize=5 gives a
        // minimum of 5.
        if ( tpMinSize > tpMaxSize )
        {
            final int oldMinSize = tpMinSize;
            tpMinSize = tpMaxSize;

            final String msgText = "com.ibm.CORBA.ThreadPool.MinimumSize" + " cannot be " +
               oldMinSize + " as this is larger than " + "com.ibm.CORBA.ThreadPool.MaximumSize" +
               ". Property set to maximum (" + tpMaxSize + ").";
            Trc.ffdc( msgText, CLASS, "parseThreadPoolSettings:2344" );
        }
    }

    private void parseORBWCharDefault( SourcedProperties value )
    {
        final String propStr = value.getProperty("com.ibm.CORBA.ORBWCharDefault");
        final String propStrSource = value.getSource("com.ibm.CORBA.ORBWCharDefault");
        if ( propStr != null ) {
            // Only "UCS2", in any case, is recognized; any other value leaves wcharDefault at 0
            // and is not traced.
            if ( propStr.equalsIgnoreCase( "UCS2" ) ) {
                wcharDefault = 65792;
                orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault",
                                         propStr, "UCS2 (Unicode)", propStrSource, "parseORBWCharDefault:2362",
                                         "0x"+Integer.toHexString(wcharDefault));
            }
        }
    }

    private void parseORBCharEncoding(SourcedProperties value) {
        final String propStr = value.getProperty("com.ibm.CORBA.ORBCharEncoding");
        final String propStrSource = value.getSource("com.ibm.CORBA.ORBCharEncoding");

        if (propStr != null) {
            // mapFromJavaEncoding returns 0 for an unknown name.
            charEncoding = CodeSetMapping.mapFromJavaEncoding(propStr);
            // unknown, UCS-2 and UTF-16 encodings are not allowed for char
            if (charEncoding == 0 ||
                charEncoding == 65792 ||
                charEncoding == CDROutputStream.UTF_16)
            {
               charEncoding = CDROutputStream.UTF_8;

               // Trace an error message indicating the value specified was
               // invalid and that the default (UTF8) is being used.
               // Use tracePropertyError so that this appears in the property dump.
               orbPropMgr.tracePropertyError("com.ibm.CORBA.ORBCharEncoding",
                               propStr, "UTF8", propStrSource, "parseORBCharEncoding:2384", "Unrecognized ORBCharEncoding specified");
            }
            else
                orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding", propStr, propStrSource, "parseORBCharEncoding:2388");
        }
        else
        {
            // Trace out the default value for this property
            final String enc = CodeSetMapping.mapToJavaEncoding(charEncoding);
            orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding", enc, "parseORBCharEncoding:2393");
        }
    }

    private void parseInitialReferencesURL(SourcedProperties value)
    {
        final String propStr = value.getProperty("com.ibm.CORBA.InitialReferencesURL");
        final String propStrSource = value.getSource("com.ibm.CORBA.InitialReferencesURL");

        if ( propStr != null )
        {
            // The initial reference client serves the URL in SINO mode only.
            if (!isSINOClient())
            {
                orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL",
                               propStr, "", propStrSource, "parseInitialReferencesURL:2412",
                               "requires com.ibm.CORBA.SINOClient=true");
            }
            else
            {
                try
                {
                    // Parse the the address to see if it's valid.
                    URL initialRefsURL = new URL( propStr );
                    // Update the initial reference client instance.
                    initialReferenceClient.setServicesURL(initialRefsURL );
                    orbPropMgr.traceProperty("com.ibm.CORBA.InitialReferencesURL", propStr, initialRefsURL.toString(), propStrSource, "parseInitialReferencesURL:2420");
                }
                catch (IOException _ex)
                {
                    // trace an error message indicating the url is invalid.
                    orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL",
                                   propStr, "n/a", propStrSource, "parseInitialReferencesURL:2423",
                                   "exception - see below");
                    Trc.ffdc(_ex, CLASS, "parseInitialReferencesURL:2424");
                }
            }
        }
    }

    // Allow user to define which mode: Channel Framework or Pluggable Transport
    private void parseTransportMode( SourcedProperties value ) {
        final String propStr = value.getProperty("com.ibm.CORBA.TransportMode");
        final String propStrSource = value.getSource("com.ibm.CORBA.TransportMode");

        if ( propStr != null ) {
            // Values are case-sensitive here; a wrong value is traced and leaves the mode to the
            // plugin probe in initializePrereqPlugins.
            if (propStr.equals("ChannelFramework"))
            {
                useCFWForJVM(true);
                orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", propStr, propStrSource, "parseTransportMode:2445");
            }
            else if (propStr.equals("Pluggable"))
            {
                useCFWForJVM(false);
                orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", propStr, propStrSource, "parseTransportMode:2449");
            }
            else
            {
                Trc.ffdc("Invalid value (" + propStr + ") given for " + "com.ibm.CORBA.TransportMode" + "." +
                            " Will try to load plugin to determine mode", CLASS, "parseTransportMode:2452");
            }
        }
        else
        {
            String traceStr = (useCFW)?"ChannelFramework":"Pluggable";
            orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", traceStr, "parseTransportMode:2456");
        }
    }

    private void parseLocalHost(SourcedProperties value)
    {
        final String propStr = value.getProperty("com.ibm.CORBA.LocalHost");
        final String propStrSource = value.getSource("com.ibm.CORBA.LocalHost");

        if (propStr != null)
        {
            // The value is taken as given; no name lookup is done.
            ORBServerHost = propStr;
            usingDefaultLocalHost = false;
            orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost", propStr, ORBServerHost, propStrSource, "parseLocalHost:2475");
        }
        else
        {
            // defaultLocalHost throws INTERNAL when the local address cannot be found, which ends
            // ORB initialization.
            ORBServerHost = defaultLocalHost();
            orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost", ORBServerHost, "parseLocalHost:2480");
        }
    }

    private void parseListenerPort(SourcedProperties value)
    {
        final String systemAssigned = "system assigned";
        final String propStr = value.getProperty("com.ibm.CORBA.ListenerPort");
        final String propStrSource = value.getSource("com.ibm.CORBA.ListenerPort");

        if (propStr != null)
        {
            try
            {
                // On a number format error the port stays 0 (system assigned) and
                // usingDefaultListenerPort stays true, so no early listener is created.
                ORBServerPort = Integer.parseInt(propStr);
                usingDefaultListenerPort = false;
                orbPropMgr.traceProperty("com.ibm.CORBA.ListenerPort", propStr, Integer.toString(ORBServerPort), propStrSource, "parseListenerPort:2501");
            }
            catch(NumberFormatException _ex)
            {
                orbPropMgr.tracePropertyError("com.ibm.CORBA.ListenerPort",
                    propStr, systemAssigned, propStrSource, "parseListenerPort:2504", "exception - see below");
                Trc.ffdc(_ex, CLASS, "parseListenerPort:2505");
            }
        }
        else
            orbPropMgr.traceProperty("com.ibm.CORBA.ListenerPort", systemAssigned, "parseListenerPort:2508");
    }

    // The org.omg.CORBA.ORBListenEndpoints property holds a comma separated
    // list of endpoints.  For now, just the host and port of the first one are used.
    private void parseListenEndpoints(SourcedProperties value)
    {
        final String propStr = value.getProperty("org.omg.CORBA.ORBListenEndpoints");
        final String propStrSource = value.getSource("org.omg.CORBA.ORBListenEndpoints");

        if (propStr != null)
        {
            String host = null;

            // Only the first endpoint is parsed; later ones are reported once and dropped.
            String[] endpoints = propStr.split(",");
            if (endpoints.length > 1)                       // Currently, only support one endpoint.
                Trc.ffdc("org.omg.CORBA.ORBListenEndpoints" +
                                " currently only uses the first specified endpoint. " +
                                "All other endpoints will be discarded.", CLASS, "parseListenEndpoints2529");

            IIOPAddrImpl address = null;
            try
            {
                address = new IIOPAddrImpl(endpoints[0]);
                host = address.getHost();
                // A null or empty host part leaves ORBServerHost and its flag unchanged.
                if ( host!= null && !host.equals("") )
                {
                    ORBServerHost = host;
                    // Trace a warning if the local host was *already* set, since
                    // the CORBA property overrides it.
                    if (!usingDefaultLocalHost)
                        Trc.ffdc("com.ibm.CORBA.LocalHost" + " was specified as was the " +
                                       "host part of " + "org.omg.CORBA.ORBListenEndpoints" +
                                       ". The latter, CORBA-defined property overrides the former, " +
                                       "so localhost will be set to " + ORBServerHost + "\".", CLASS, "parseListenEndpoints:2540");
                    else
                        usingDefaultLocalHost = false;
                }

                // The port is only taken if the endpoint specified one.
                if (!address.usingDefaultPort())
                {
                    // Setting usingDefaultListenerPort false below makes set_parameters create
                    // listeners early on this port.
                    ORBServerPort = address.getPort();
                    // Trace a warning if the listener port was *already* set, since
                    // the CORBA property overrides it.
                    if (!usingDefaultListenerPort)
                        Trc.ffdc("com.ibm.CORBA.ListenerPort" + " was specified as was the " +
                                       "port in " + "org.omg.CORBA.ORBListenEndpoints" +
                                       ". The latter, CORBA-defined property overrides the former, " +
                                       "so the listener port will be set to " + ORBServerPort + "\".", CLASS, "parseListenEndpoints:2550");
                    else
                        usingDefaultListenerPort = false;
                }
            }
            catch (BAD_PARAM e)
            {
                // The specified address was bad - trace and carry on using
                // defaults for localhost and localport.
                Trc.ffdc(e, CLASS, "parseListenEndpoints:2557");
            }

            // Traced even when the endpoint was bad, showing the host and port actually in effect.
            orbPropMgr.traceProperty("org.omg.CORBA.ORBListenEndpoints", propStr,
                                        ORBServerHost + ":" + ORBServerPort,
                                        propStrSource, "parseListenEndpoints:2560", "ORBServerHost=" + ORBServerHost +
                                        ", ORBServerPort=" + ORBServerPort);
        }
        else
            orbPropMgr.traceProperty("org.omg.CORBA.ORBListenEndpoints",
                                     "Host = " + ORBServerHost + ", Port = system assigned", "parseListenEndpoints:2566");
    }

    private void traceCharEncoding()
    {
        String enc = null;

        enc = CodeSetMapping.mapToJavaEncoding(charEncoding);
        Trc.warn("ORB Native Codeset (char) = " + enc + " ("+Integer.toHexString(charEncoding)+")", CLASS, "traceCharEncoding:2580" );

        enc = CodeSetMapping.mapToJavaEncoding(wcharEncoding);
        Trc.warn("ORB Native Codeset (wchar) = " + enc + " ("+Integer.toHexString(wcharEncoding)+")", CLASS, "traceCharEncoding:2582" );
    }

    // These strings are used to do string matches to determine if the boolean
    // property should be true, false or default (note we ignore case)
    private final String trueValues = "(?i)(true|yes|on|enable|enabled)";
    /**
     * Values such as 0 or 1 match neither list, so the default is kept and an error is traced.
     */
    private final String falseValues = "(?i)(false|no|off|disable|disabled)"; // Note: zero (0) is not false

    /**
     * Parses a boolean property.
     * @param    defaultValue   boolean value to use when the property is not found
     *           or cannot be identified as a boolean
     * @param    key java.lang.String containing the property name
     * @param    value the properties set by the user
     * @param    m the trace location
     * @return   the result of the parse
     */
    private boolean parseBooleanProperty(boolean defaultValue, String key, SourcedProperties value, String m)
    {
        final String propStr = value.getProperty(key);
        final String propStrSource = value.getSource(key);
        boolean resultValue = defaultValue;

        // The traceProperty call contains both the original input and the
        // actual value used.
        if (propStr != null)
        {
            // An unrecognized string keeps defaultValue, which is the field's current value at
            // every call site, so a bad value never changes the setting.
            if (propStr.matches(trueValues))
            {
                resultValue = true;
                orbPropMgr.traceProperty(key, propStr, String.valueOf(resultValue), propStrSource, m);
            }
            else if (propStr.matches(falseValues))
            {
                resultValue = false;
                orbPropMgr.traceProperty(key, propStr, String.valueOf(resultValue), propStrSource, m);
            }
            else
            {
                // The property is set to something we cannot identify as either true or false,
                // trace this information.
                orbPropMgr.tracePropertyError (key, propStr, String.valueOf(resultValue), propStrSource, m,
                                               "value could not be identified as a boolean");
            }
        }
        else
            orbPropMgr.traceProperty(key, String.valueOf(resultValue), m);

        return resultValue;
    }

    /**
     * Parses a string property.
     * @param    value the properties set by the user
     * @param    key java.lang.String containing the name of the property
     * @param    defvalue value to use when the property is not found
     * @param    m the trace location
     * @return   the result of the parse
     */
    String parseStringProperty(SourcedProperties value, String key, String defvalue, String m)
    {
        // An unset key returns defvalue, which may be null, as for ORBId.
        final String valStr = value.getProperty(key);
        final String source = value.getSource(key);
        String resultValue = null;

        if (valStr != null)
        {
            resultValue = valStr;
            orbPropMgr.traceProperty(key, valStr, source, m);
        }
        else
        {
            resultValue = defvalue;
            orbPropMgr.traceProperty(key, String.valueOf(defvalue), m);
        }

        return resultValue;
    }

    /**
     * Parses properties that are expected to be one of a set of string values.
     * @param    value java.util.Properties   containing the list of properties set by the user
     * @param    key   java.lang.String       containing the property name
     * @param    set   java.lang.String[]     containing list of recognised string values
     * @param    defId int                    default index to return
     * @param    failOnMismatch boolean       if true, a value not in `set' is not traced as an error
     * @param    m     java.lang.String       The name of the method to trace
     *
     * @return index of matching string property, or `defId' if not found.
     */
    int parseStringPropertyIndex(SourcedProperties value, String key, String[] set, int defId, boolean failOnMismatch, String m)
    {
        int    resultValue = defId;

        assert set != null && set.length > 0;

        final String propValue  = value.getProperty(key);
        final String propSource = value.getSource(key);
        String disposition  = "(default)";

        // Name the default value for tracing, if defId refers to one of the set.
        if (defId > 0 && defId < set.length) disposition = set[defId];

        if (propValue != null) {
            // The property has been set by the user - traverse through the set of valid values
            // looking for a match (ignoring casing)
            int n = set.length;
            // Matching ignores case and the first match wins; its index is returned, not defId.
            for(int i = 0; i < n; ++i)
                if (set[i].equalsIgnoreCase(propValue)) {
                    orbPropMgr.traceProperty(key, propValue, propSource, m);
                    return i;
                }

            // The property is set to something we don't recognise: trace it
            if (!failOnMismatch) {
                // Build the string containing the valid property options
                StringBuffer validOptions = new StringBuffer();

                for(int i = 0; i < n; ++i) {
                    if (i != 0) validOptions.append(" | ");
                    validOptions.append(set[i]);
                }

                // Use tracePropertyError so that this appears in the property dump.
                orbPropMgr.tracePropertyError(key, propValue, disposition, propSource, m, "property should be one of: " +
                                  validOptions.toString());
            }
        } else {
            if (!"(default)".equals(disposition))
                // property was not set: tracing that out
                orbPropMgr.traceProperty(key, disposition, m);
       }

       return resultValue;
    }

    // ----------------------------------- protected methods

    /**
     * Get the ORB initial host address
     * @return the ORB initial host address
     */
    @Override
    protected java.lang.String getORBInitialHost()
    {
        return ORBInitialHost;
    } // getORBInitialHost()

    /**
     * Get the ORB initial port
     * @return the ORB initial port
     */
    @Override
    protected int getORBInitialPort()
    {
        return ORBInitialPort;
    } // getORBInitialPort()

    /**
     * Get the ORB character encoding type
     * @return the ORB character encoding type
     */
    @Override
    public int getCharEncoding()
    {
        return charEncoding;
    }

    /**
     * Get the ORB wide character encoding type
     * @return the ORB wide character encoding type
     */
    @Override
    public int getWCharEncoding()
    {
        return wcharEncoding;
    }

    /**
     * Get the ORB wcharDefault encoding, set to UCS2 by the
     * com.ibm.CORBA.ORBWCharDefault property, 0 otherwise.
     * @return the wchar default encoding
     */
    @Override
    public int getWCharDefault()
    {
        return wcharDefault;
    }

    /**
     * Get the ORB server host name
     * @return the ORB server host name
     */
    @Override
    public String getORBServerHost()
    {
        return ORBServerHost;
    } // End getORBServerHost()

    protected int getBufferSize()
    {
        return bufferSize;
    }

    public boolean getClientCallback()
    {
        return clientCallback;
    }

    @Override
    protected int getFragmentSize()
    {
        return fragmentSize;
    }

    /**
     * Return the ORB general purpose buffer pool.
     * If null, then the fragment size is 0 or the same
     * as the default buffer size.
     *
     * @return BufferPool of byte[]s
     */
    @Override
    public BufferPool getBufferPool()
    {
        return bufferPool;
    }

    @Override
    public BufferPool getLargeDataBufferPool()
    {
        return largeDataBufferPool;
    }

    public int getLargeDataBufferSize()
    {
        return largeDataBufferSize;
    }

    // Allow access to the server socket queue depth
    protected int getSocketQueueDepth()
    {
        return queueDepth; // Note this is 0 if user did not specify a value.
    }

    public boolean useProxyStubs()
    {
        // 1 (true) and 2 (always) both enable dynamic stubs.
        return proxyStubs > 0;
    }

    public boolean forceProxyStubs()
    {
        // Only 2 (always) forces them.
        return proxyStubs > 1;
    }

    protected boolean getAlwaysUseOMG4796()
    {
        return alwaysUseOMG4796;
    }

    protected boolean getAllowUserInterrupt()
    {
      return allowUserInterrupt;
    }

    protected String getAppletHost()
    {
        return appletHost;
    }

    protected URL getAppletCodeBase()
    {
        return appletCodeBase;
    } // getAppletCodeBase()

    /**
     * Creates and returns a new <code>org.omg.CORBA.portable.OutputStream</code>
     * instance.
     *
     * @return OutputStream the newly created stream
     */
    @Override
    public OutputStream create_output_stream()
    {
        // Fails with BAD_INV_ORDER before initialization or after shutdown.
        checkState();
        return newOutputStream();
    }

    /**
     * This method will return this ORB's version.
     * This is the encoded number as described by the format in
     * PartnerVersionUtil.
     *
     * @return the encoded version in an int.
     */
    public int getPartnerVersion()
    {
        return PartnerVersionUtil.pack(PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR());
    }

    private short extendedVersionId = -1;
    /**
     * This method will return the extended version info for
     * this ORB.  This value is sent in the partner version
     * ServiceContext.
     *
     * @return the locally-defined extended value.
     */
    public short getPartnerExtended()
    {
        // Lazily compute the extended feature bits.
        if ( extendedVersionId == -1 )
        {
            extendedVersionId = 0;
            if (requestContextsAreCached())
            {
                // Bit 1 says request contexts are cached; it is off for ORB subclasses in packages
                // starting with com.ibm.cics.
                extendedVersionId = (short) (extendedVersionId | 1);
            }
        }

        return extendedVersionId ;
    }

    /**
     * Return whether the ORB caches context values in incoming request headers
     * @return boolean, true if enabled caching
     */
    protected boolean requestContextsAreCached()
    {
        // Decided from the runtime class name, so a subclass changes the answer.
        String className = getClass().getName();
        if (className.startsWith("com.ibm.cics"))
        {
            return false;
        }
        else
        {
            return true;
        }

    }

    private ServiceContext partnerVersionCtx = null;
    /**
     * Creates a service context holding this ORB's version
     *
     * @return the service context containing the version.
     */
    @Override
    protected ServiceContext getPartnerServiceCtx()
    {
        if ( partnerVersionCtx == null )
        {
            // Encoded once and cached. The body is the endian flag, then the extended ushort, then
            // the packed version ulong, in that order, which a reader of this context must follow.
            com.ibm.CORBA.iiop.CDROutputStream os = newOutputStream();
            os.putEndian();
            os.write_ushort(getPartnerExtended());
            os.write_ulong(getPartnerVersion());
            int context_id = 1229081874;

            partnerVersionCtx =
                new com.ibm.rmi.ServiceContext(context_id, os.toByteArray());
            // The bytes were already copied by toByteArray, so the buffer can go back to the pool.
            os.releaseBuffer();
        }
        return partnerVersionCtx;
    } // End getPartnerServiceCtx()

    private CodeSetComponentInfo nativeCodeset = null;

    /**
     * Retrieves the native codesets of this ORB for char and wchar types.
     *
     * @return CodeSetComponentInfo the native codesets
     */
    @Override
    protected CodeSetComponentInfo getCodeSetComponentInfo()
    {
        // Built on first use from the encodings then in force, so it must not be called before the
        // encoding properties are parsed.
        if (nativeCodeset == null)
        {
            nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo
                (getCharEncoding(), getWCharEncoding());
        }
        return nativeCodeset;
    }

    private static final int maxObjectURLIterations = 2;

    /**
     * Retrieves the arguments supplied to ORB.init
     *
     * @return String[] in string[]
     */
    protected String[] getArguments()
    {
        return arguments;
    }

    /**
     * Retrieves the current object; not implemented.
     */
    @Override
    public Current get_current()
    {
        // Always throws; this ORB has no get_current support.
        throw new NO_IMPLEMENT("get_current() not implemented",
            1229125922, CompletionStatus.COMPLETED_NO);
    }

    public int getRequestRetriesCount()
    {
        return requestRetriesCount;
    }

    public int getRequestRetriesDelay()
    {
        return requestRetriesDelay;
    }

    public int getRequestTimeout()
    {
        // Stored in seconds, returned in milliseconds, e.g. RequestTimeout=30 gives 30000.
        // MAX_TIMEOUT keeps the product within an int.
        return requestTimeout * 1000;    // Convert to milliseconds
    }

    public int getLocateRequestTimeout()
    {
        return locateRequestTimeout * 1000;    // Convert to milliseconds
    }

    public int getFragmentTimeout()
    {
        return fragmentTimeout * 1000;    // Convert to milliseconds
    }

    public int getConnectTimeout()
    {
        return connectTimeout * 1000;    // Convert to milliseconds
    }

    public boolean getLocateRequest()
    {
        return useLocateRequest;
    }

    public boolean noLocalInterceptors()
    {
        return noLocalInterceptors;
    }

    public boolean noLocalCopies()
    {
        return noLocalCopies;
    }

    public boolean getCbSupported()
    {
        return cbSupported;
    }

    public boolean alwaysSendConnectionContexts()
    {
        return alwaysSendConnectionContexts;
    }

    public int getConnectionMultiplicity()
    {
        return connectionMultiplicity;
    }

    public int getHighWaterMark()
    {
        return highWaterMark;
    }

    public int getLowWaterMark()
    {
        return lowWaterMark;
    }

    public short getAddressingDisposition()
    {
        return addressingDisposition;
    }

    public void setAddressingDisposition( short newDisposition )
    {
        // Not bounded here, unlike the parsed property, which is limited to 0..2.
        addressingDisposition = newDisposition;
    }

    public boolean isSINOClient()
    {
        return isSINOClient;
    }

    public boolean allowSendingGiop10Wchars()
    {
       return enableWCharSend;
    }

    public boolean allowReceivingGiop10Wchars()
    {
       return enableWCharReceive;
    }

    public byte getMaxGIOPMinor()
    {
       return maxGIOPMinor;
    }

    public int getThreadPoolMaxSize()
    {
        return tpMaxSize;
    }

    public int getThreadPoolMinSize()
    {
        return tpMinSize;
    }

    public long getThreadPoolTimeOut()
    {
        return tpTimeOut;
    }

    public boolean getThreadPoolIsGrowable()
    {
        return tpIsGrowable;
    }

    /**
     * Create a list of arguments with the given initial capacity.
     *
     * @return the new NVList
     */
    @Override
    public NVList create_list(int count)
    {
        checkState();
        return new NVListImpl(this, count);
    }

    /**
     * Create an NVList for arguments to an operation; not implemented.
     */
    @Override
    public NVList create_operation_list(org.omg.CORBA.Object oper)
    {
        throw new NO_IMPLEMENT(
            "create_operation_list() not implemented",
            1229125924, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Create a NamedValue with the given name, value and flags
     *
     * @return the new NamedValue
     */
    @Override
    public NamedValue create_named_value(String name, Any value, int mode)
    {
        checkState();
        return new NamedValueImpl(this, name, value, mode);
    }

    /**
     * Create an ExceptionList
     *
     * @return the new ExceptionList
     */
    @Override
    public ExceptionList create_exception_list()
    {
        checkState();
        return new ExceptionListImpl();
    }

    /**
     * Create a context list
     *
     * @return the new ContextList
     */
    @Override
    public ContextList create_context_list()
    {
        checkState();
        return new ContextListImpl(this);
    }

    /**
     * Retrieve the default context; not implemented.
     */
    @Override
    public Context get_default_context()
    {
        throw new NO_IMPLEMENT("get_default_context() not implemented",
            1229125926, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Create an environment
     *
     * @return the new Environment
     */
    @Override
    public Environment create_environment()
    {
        checkState();
        return new EnvironmentImpl();
    }

    /**
     * Send multiple one-way requests
     * Parameters:
     *   @param req[] (an array of Requests to send)
     */
    @Override
    public void send_multiple_requests_oneway(Request[] req)
    {
        checkState();
        for (int i = 0; i < req.length; i++)
        {
            req[i].send_oneway();
        }
    }

    /**
     * Send multiple deferred requests
     * Parameters:
     *   @param req[] (an array of Requests to send)
     */
    @Override
    public void send_multiple_requests_deferred(Request[] req)
    {
        checkState();
        // Every request is queued before any thread starts, so a fast response can always be found
        // by get_next_response.
        for (int i = 0; i < req.length; i++)
        {
            _dynamicRequests.addElement(req[i]);
        }
        for (int i = 0; i < req.length; i++)
        {
            // Each deferred request runs on its own new thread, so n requests start n threads.
            new Thread(new AsynchInvoke(this, (RequestImpl)req[i], true)).start();
        }
    }

    /**
     * Poll the ORB for any pending responses.
     */
    @Override
    public boolean poll_next_response()
    {
        checkState();
        // Does not lock the vector or remove anything; a ready request stays queued until
        // get_next_response collects it.
        Enumeration e = _dynamicRequests.elements();
        while (true)
        {
            if (!e.hasMoreElements())
            {
                return false;
            }
            else
            {
                Request req = (Request)e.nextElement();
                if (req.poll_response())
                    return true;
                else
                    continue;
            }
        }
    }

    /**
     * Return the first request from which a response is received.
     * This call will block until a response is returned.
     */
    @Override
    public Request get_next_response() throws WrongTransaction
    {
        checkState();
        for (;;)
        {
            // The request is collected and removed under the vector's lock, so two callers cannot
            // both return the same request.
            synchronized (_dynamicRequests)
            {
                Enumeration e = _dynamicRequests.elements();
                while (e.hasMoreElements())
                {
                    Request req = (Request)e.nextElement();
                    if (req.poll_response())
                    {
                        req.get_response();
                        _dynamicRequests.removeElement(req);
                        return req;
                    }
                }
            }

            // No response yet: wait until a deferred request notifies
            // that it has completed, then look again.
            synchronized (_svResponseReceived)
            {
                // Not reset before waiting: a response signalled between the scan above and this
                // wait ends the wait at once; an older signal costs one more pass at most.
                // Loop until a deferred task notifies it is done.
                while (!_svResponseReceived.value())
                {
                    try
                    {
                        // Interrupts are swallowed; the loop keeps waiting until a response is
                        // signalled.
                        _svResponseReceived.wait();
                    }
                    catch (InterruptedException _ex)
                    { /* user interrupted */ }
                }
                _svResponseReceived.reset();
            }
        }
    }

    // Wake up a thread waiting in get_next_response.
    synchronized void notifyResponse()
    {
        // Sets the flag before notifying, so a waiter that checks value() after waking sees it;
        // notify wakes only one waiting thread. Both need the waiters' monitor.
        synchronized (_svResponseReceived)
        {
            _svResponseReceived.set();
            _svResponseReceived.notify();
        }
    }

    /**
     * Convert an object into an IOR for marshaling.
     */
    public IOR objectToIOR(org.omg.CORBA.Object target)
    {
        Trc.begin1(target == null ? null : target.getClass().getName(), CLASS, "objectToIOR:3316");

        if (target == null)
            throw new BAD_PARAM("Cannot create IOR for null object reference",
                1229124117, CompletionStatus.COMPLETED_NO);

        com.ibm.CORBA.iiop.ClientSubcontract subcontract = null;

        ObjectImpl o;
        // A DynamicStub wraps the real stub, whose delegate holds the subcontract.
        if (target instanceof DynamicStub)
            o = ((DynamicStub) target).getStub();
        else
            o = (ObjectImpl) target;

        try
        {
            Delegate delegate = o._get_delegate();
            // A DisconnectedDelegate counts as no subcontract, so the object is connected again
            // below.
            if (!(delegate instanceof DisconnectedDelegate))
                subcontract = (com.ibm.CORBA.iiop.ClientSubcontract) delegate;
        }
        catch (BAD_OPERATION _ex)
        {
            // The object has no delegate yet; it is connected below.
            Trc.info(_ex, CLASS, "objectToIOR:3341");
        }

        if (subcontract == null)
        {
            // RMI-IIOP stubs connect through Stub.connect; other objects become servants on this
            // ORB via connect().
            if (!(o instanceof Stub))
                connect(target);
            else
            {
                try
                {
                    ((Stub) o).connect(this);
                }
                catch (RemoteException _ex)
                {
                    Trc.info(_ex, CLASS, "objectToIOR:3353");
                }
            }

            // If connecting did not install a ClientSubcontract, this cast or the marshal below
            // fails with a runtime exception.
            subcontract = (com.ibm.CORBA.iiop.ClientSubcontract) o._get_delegate();
        }
        IOR ior = subcontract.marshal();
        Trc.complete(CLASS, "objectToIOR:3364");
        return ior;
    }

    /*
     * Convert an IOR into an object.
     */
    public org.omg.CORBA.Object IORToObject(IOR ior)
    {
        if (ior == null)
            throw new BAD_PARAM("Cannot create object from null IOR",
                            1229124139, CompletionStatus.COMPLETED_NO);

        return new IorURL(ior, this).resolve(this);
    }

    /**
     * @see org.omg.CORBA.ORB#object_to_string
     */
    @Override
    public String object_to_string(org.omg.CORBA.Object target)
    {
        checkState();
        // Do not allow a local object to be stringified.
        if ((null != target) &&
            (target instanceof LocalObject))
        {
            throw new MARSHAL("LocalObjects cannot be externalized with object_to_string", 1330446340, CompletionStatus.COMPLETED_NO);
        }

        // A null reference gives the stringified null IOR instead of an exception.
        if (target == null)
            return com.ibm.rmi.IOR.NULL.stringify(this);

        return objectToIOR(target).stringify();
    }

    /**
     * @see org.omg.CORBA.ORB#string_to_object
     */
    @Override
    public org.omg.CORBA.Object string_to_object(String url)
    {
        checkState();
        return (objectURLToObject(createObjectURL(url)));
    }

    /**
     * Create the appropriate ObjectURL for the string
     *
     * @param url java.lang.String containing URL information
     * @return the Corbaloc, Corbaname or IorURL object for the string
     */
    public static ObjectURL createObjectURL(String url)
    {
        return createObjectURL(url, 0);
    }

    // Any other URL is read and its first line is parsed again, up to
    // maxObjectURLIterations levels of indirection.
    private static ObjectURL createObjectURL(String s, int iterations)
    {
        Trc.begin2(s, iterations, CLASS, "createObjectURL:3430");

        // Each non-CORBA URL read adds one level; with maxObjectURLIterations of 2, a third level
        // of indirection is rejected.
        if (iterations > maxObjectURLIterations)
            throw new BAD_PARAM("Too many ObjectURL indirections",
                            1330446343, CompletionStatus.COMPLETED_NO);

        if (s == null)
            throw new BAD_PARAM("String is null", 1330446343, CompletionStatus.COMPLETED_NO);
        s = s.trim();

        // The corbaloc: and corbaname: prefixes match in any case; "IOR:" below must be upper
        // case.
        if ((s.length() < "corbaloc:".length()) ||
            !"corbaloc:".equalsIgnoreCase(s.substring(0, "corbaloc:".length())))
        {
            if ((s.length() < "corbaname:".length()) ||
               !"corbaname:".equalsIgnoreCase(s.substring(0, "corbaname:".length())))
            {
                if (!s.startsWith("IOR:"))
                {
                    URL url = null;
                    try
                    {
                        url = new URL(s);
                    }
                    catch(MalformedURLException e)
                    {
                        Trc.ffdc(e, CLASS, "createObjectURL:3482");
                        throw new BAD_PARAM(s+":"+e.toString(), 1330446346, CompletionStatus.COMPLETED_NO);
                    }
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream())))
                    {
                        // Only the first line of the fetched document is used; the rest is
                        // ignored. A document with no lines gives null, which the next call
                        // rejects as "String is null".
                        s = in.readLine();
                    }
                    catch(IOException e)
                    {
                        Trc.ffdc(e, CLASS, "createObjectURL:3496");
                        throw new BAD_PARAM(s+":"+e.toString(), 1330446346, CompletionStatus.COMPLETED_NO);
                    }
                    return createObjectURL(s, iterations+1);
                }
                else
                    return new IorURL(s);
            }
            else
                return new Corbaname(s);
        }

        return new Corbaloc(s);
    } // createObjectURL ()

    /**
     * Convert an ObjectURL into an Object.
     */
    public org.omg.CORBA.Object objectURLToObject(ObjectURL url)
    {
        checkState();

        if (url == null)
            throw new BAD_PARAM("Cannot create object from null ObjectURL",
                            1229124142, CompletionStatus.COMPLETED_NO);

        // Anything that is not an IOR is cast to Corbaloc, so a Corbaname must be a kind of
        // Corbaloc.
        if (url.isIOR())
        {
            IorURL iorUrl = (IorURL) url;
            return iorUrl.resolve(this);
        }
        else
        {
            Corbaloc corbaUrl = (Corbaloc) url;
            return corbaUrl.resolve(this);
        }
    }

    /**
     * @see org.omg.CORBA.ORB#connect
     */
    @Override
    public void connect(org.omg.CORBA.Object o)
    {
        Trc.begin1(o.getClass().getName(), CLASS, "connect:3533");
        checkState();
        try
        {
            // Server subcontract 0 is used with the transport's server profile; register() uses
            // subcontract 1.
            getSubcontractRegistry().getServerSubcontract(0)
            .createObjref(null, o, getTransport().getServerIIOPProfile());
        }
        catch(Exception e)
        {
            Trc.ffdc(e, CLASS, "connect:3544");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (5) - couldn't get Server Subcontract:"+e.toString(), 1229126543, CompletionStatus.COMPLETED_NO);
        }
        Trc.complete(CLASS, "connect:3552");
    }

    public void internalConnect(org.omg.CORBA.Object o)
    {
        Trc.begin1(o.getClass().getName(), CLASS, "internalConnect:3559");

        // Without client callbacks just call the regular connect method.
        if (! clientCallback)
        {
            connect(o);
            Trc.complete(CLASS, "internalConnect:3564");
            return;
        }

        try
        {
            getSubcontractRegistry().getServerSubcontract(0).createObjref(null, o, null);
        }
        catch(Exception e)
        {
            Trc.ffdc(e, CLASS, "internalConnect:3577");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (6) - couldn't get Server Subcontract:"+e.toString(), 1229126544, CompletionStatus.COMPLETED_NO);
        }
        Trc.complete("File read successfully", CLASS, "internalConnect:3585");
    }

    /**
     * @see org.omg.CORBA.ORB#disconnect
     */
    @Override
    public void disconnect(org.omg.CORBA.Object o)
    {
        checkState();
        // Any tie-to-stub mapping is purged first, even if the object turns out not to be
        // connected.
        com.ibm.rmi.util.Utility.purgeStubForTie(o);
        try
        {
            ObjectImpl ref;
            if (o instanceof DynamicStub)
                ref = ((DynamicStub) o).getStub();
            else
                ref = (ObjectImpl) o;

            Delegate delegate = ref._get_delegate();
            // An object already holding a DisconnectedDelegate is left as it is.
            if (!(delegate instanceof DisconnectedDelegate))
            {
                com.ibm.CORBA.iiop.ClientSubcontract scd = (com.ibm.CORBA.iiop.ClientSubcontract) delegate;
                IOR iior = scd.marshal();

                ObjectKey key = iior.getProfile().getObjectKeyObject();

                // The server subcontract is found from the object key in the object's own IOR, so
                // it is the one that created the reference.
                ServerSubcontract sc = getSubcontractRegistry().getServerSubcontract(key);
                if (sc == null)
                {
                    throw new OBJ_ADAPTER(
                        "Couldn't get subcontract for key " + key,
                        1229126534,
                        CompletionStatus.COMPLETED_MAYBE);
                }

                sc.destroyObjref(o);
            }
            return;
        }
        catch (BAD_OPERATION ex)
        {
            return;
        }
        catch (OBJ_ADAPTER _ex)
        {
            throw _ex;
        }
        catch (Exception _ex)
        {
            Trc.ffdc(_ex, CLASS, "disconnect:3631");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (7) - couldn't get Server Subcontract:" + _ex.toString(), 1229126545, CompletionStatus.COMPLETED_MAYBE);
        }
    }


    // ------------------------------------------------------------------------
    // Factory operations

    /**
     * @see org.omg.CORBA.ORB#get_primitive_tc
     */
    @Override
    public TypeCode get_primitive_tc(TCKind tcKind)
    {
        checkState();
        return TypeCodeImpl.get_primitive_tc(tcKind);
    }

    /**
     * @see org.omg.CORBA.ORB#create_struct_tc
     */
    @Override
    public TypeCode create_struct_tc(String id, String name, StructMember[] members)
    {
        checkState();
        return new TypeCodeImpl(
            this,
            TCKind._tk_struct,
            id, name,
            members);
    }

    /**
     * @see org.omg.CORBA.ORB#create_union_tc
     */
    @Override
    public TypeCode create_union_tc(
        String id, String name,
        TypeCode discriminatorType,
        UnionMember[] members)
    {
        checkState();
        return new TypeCodeImpl(
            this,
            TCKind._tk_union,
            id,
            name,
            discriminatorType,
            members);
    }

    /**
     * @see org.omg.CORBA.ORB#create_enum_tc
     */
    @Override
    public TypeCode create_enum_tc(String id, String name, String[] members)
    {
        checkState();
        return new TypeCodeImpl(
            this,
            TCKind._tk_enum,
            id,
            name,
            members);
    }

    /**
     * @see org.omg.CORBA.ORB#create_alias_tc
     */
    @Override
    public TypeCode create_alias_tc(
        String id,
        String name,
        TypeCode original)
    {
        checkState();
        return new TypeCodeImpl(
            this,
            TCKind._tk_alias,
            id,
            name,
            original);
    }

    /**
     * @see org.omg.CORBA.ORB#create_exception_tc
     */
    @Override
    public TypeCode create_exception_tc(String id, String name, StructMember[] members)
    {
        checkState();
        return new TypeCodeImpl(
            this,
            TCKind._tk_except,
            id, name,
            members);
    }

    /**
     * @see org.omg.CORBA.ORB#create_interface_tc
     */
    @Override
    public TypeCode create_interface_tc(String id, String name)
    {
        checkState();
        return new TypeCodeImpl(
            this,
            TCKind._tk_objref,
            id, name);
    }

    /**
     * @see org.omg.CORBA.ORB#create_string_tc
     */
    @Override
    public TypeCode create_string_tc(int bound)
    {
        checkState();
        return new TypeCodeImpl(
            this,
            TCKind._tk_string,
            bound);
    }

    /**
     * @see org.omg.CORBA.ORB#create_wstring_tc
     */
    @Override
    public TypeCode create_wstring_tc(int bound)
    {
        checkState();
        return new TypeCodeImpl(
            this,
            TCKind._tk_wstring,
            bound);
    }

    /**
     * @see org.omg.CORBA.ORB#create_sequence_tc
     */
    @Override
    public TypeCode create_sequence_tc(int bound, TypeCode elementType)
    {
        checkState();
        return new TypeCodeImpl(
            this,
            TCKind._tk_sequence,
            bound,
            elementType);
    }

    /**
     * @see org.omg.CORBA.ORB#create_recursive_sequence_tc
     */
    @Override
    public TypeCode create_recursive_sequence_tc(int bound, int offset)
    {
        checkState();
        return new TypeCodeImpl(
            this,
            TCKind._tk_sequence,
            bound,
            offset);
    }

    /**
     * @see org.omg.CORBA.ORB#create_array_tc
     */
    @Override
    public TypeCode create_array_tc(int length, TypeCode elementType)
    {
        checkState();
        return new TypeCodeImpl(
            this,
            TCKind._tk_array,
            length,
            elementType);
    }

    /**
     * @see org.omg.CORBA.ORB#create_native_tc
     */
    @Override
    public TypeCode create_native_tc(String id, String name)
    {
        checkState();
        return new TypeCodeImpl(
            this,
            TCKind._tk_native,
            id, name);
    }

    /**
     * @see org.omg.CORBA.ORB#create_abstract_interface_tc
     */
    @Override
    public TypeCode create_abstract_interface_tc(String id, String name)
    {
        checkState();
        return new TypeCodeImpl(
            this,
            TCKind._tk_abstract_interface,
            id, name);
    }

    /**
     * @see org.omg.CORBA.ORB#create_fixed_tc
     */
    @Override
    public TypeCode create_fixed_tc(short digits, short scale)
    {
        checkState();
        return new TypeCodeImpl(
            this,
            TCKind._tk_fixed,
            digits, scale);
    }

    /**
     * @see org.omg.CORBA.ORB#create_value_tc
     */
    @Override
    public TypeCode create_value_tc(
        String id, String name,
        short modifiers, TypeCode concrete_base,
        ValueMember[] members)
    {
        checkState();
        // A missing concrete base is replaced by a TypeCodeImpl built from kind 0.
        if (concrete_base == null) {
            concrete_base = new TypeCodeImpl(0);
        }

        return new TypeCodeImpl(
            this,
            TCKind._tk_value,
            id, name,
            modifiers,
            concrete_base,
            members);
    }

    /**
     * @see org.omg.CORBA.ORB#create_recursive_tc
     */
    @Override
    public TypeCode create_recursive_tc(String id)
    {
        checkState();
        return new TypeCodeImpl(this, id);
    }

    /**
     * @see org.omg.CORBA.ORB#create_value_box_tc
     */
    @Override
    public TypeCode create_value_box_tc(
        String id, String name,
        TypeCode boxed_type)
    {
        checkState();
        return new TypeCodeImpl(this,
                                TCKind._tk_value_box,
                                id, name,
                                boxed_type);
    }

    /**
     * @see org.omg.CORBA.ORB#create_any
     */
    @Override
    public Any create_any()
    {
        checkState();
        return new AnyImpl(this);
    }

    // Save the pair.  The first pair is kept in fields; a table is only
    // created when a second pair is stored.
    public synchronized void setTypeCode(String id, TypeCodeImpl type)
    {
        // Up to the first pair is held in the two fields; a second pair moves both into a 64-slot
        // table, after which the fields are always null.
        if (typeCodeMap == null) {
            if (savedId == null) {
                savedId = id;
                savedCode = type;
                return;
            } else {
                typeCodeMap = new Hashtable<String, TypeCodeImpl>(64);
                typeCodeMap.put(savedId, savedCode);
                savedId = null;
                savedCode = null;
            }
        }
        typeCodeMap.put(id, type);
    }

    /**
     * Before the table exists only the single saved pair can match; a null id with a saved pair
     * throws NullPointerException.
     */
    public TypeCodeImpl getTypeCode(String id)
    {
        if (typeCodeMap == null) {
            if (savedId == null)
                return null;
            if (id.equals(savedId))
                return savedCode;
            return null;
        } else {
            // The fields are read too while setTypeCode is still moving the first pair into the table.
            return id.equals(savedId) ? savedCode : (TypeCodeImpl) typeCodeMap.get(id);
        }
    }

    private Hashtable typeCodeMap = null;
    private String savedId = null;
    private TypeCodeImpl savedCode = null;



    // ------------------------------------------------------------------------
    // Bootstrap support

    /**
     * @see org.omg.CORBA.ORB#list_initial_services
     */
    @Override
    public String[] list_initial_services()
    {
        checkState();
        // Delegate invocation to InitialReferenceClient
        return initialReferenceClient.list_initial_services();
    }

    /**
     * @see org.omg.CORBA.ORB#resolve_initial_references
     */
    @Override
    public org.omg.CORBA.Object resolve_initial_references(String objId) throws InvalidName
    {
        // Works while ACTIVE, which the initialization steps rely on when they look up RootPOA.
        checkState();
        // Delegate invocation to InitialReferenceClient
        return initialReferenceClient.resolve_initial_references(objId);
    }

    /**
     * Resolve an object reference from the specified URLs
     *
     * @param objId java.lang.String containing the object reference identifier
     * @param objURLArray java.lang.String[] containing URLs to look it up from
     */
    protected org.omg.CORBA.Object resolve_initial_references_remote(String objId, String[] objURLArray)
        throws InvalidName
    {
        // Delegate invocation to InitialReferenceClient
        return initialReferenceClient.resolve_initial_references_remote(objId, objURLArray);
    }

    protected String[] list_initial_services_remote(String[] remoteServicesURL)
    {
        // Delegate invocation to InitialReferenceClient
        return initialReferenceClient.list_initial_services_remote(remoteServicesURL);
    }

    // ------------------------------------------------------------------------
    // Misc operations

    protected Object shutdownObj = new Object();

    /**
     * @see org.omg.CORBA.ORB#run
     */
    @Override
    public void run()
    {
        checkState();
        // Blocks until shutdownObj is notified. An interrupt also ends the wait and returns.
        synchronized (shutdownObj)
        {
            try
            {
                shutdownObj.wait();
            }
            catch (InterruptedException _ex)
            { /* user interrupted */ }
        }
    }

    /**
     * @see org.omg.CORBA.ORB#work_pending
     */
    @Override
    public boolean work_pending()
    {
        // Always throws; run() blocks instead of work being polled.
        throw new NO_IMPLEMENT("work_pending() not implemented",
            1229125929, CompletionStatus.COMPLETED_NO);
    }

    /**
     * @see org.omg.CORBA.ORB#perform_work
     */
    @Override
    public void perform_work()
    {
        throw new NO_IMPLEMENT("perform_work() not implemented",
            1229125930, CompletionStatus.COMPLETED_NO);
    }

    @Override
    public org.omg.CORBA.portable.ValueFactory register_value_factory(
        String id, ValueFactory factory)
    {
        // The message names which of the two arguments was null.
        if (id == null || factory == null)
            throw new BAD_PARAM((id == null ? "repositoryID" : id + ":valueFactory") + " is null", 1330446337, CompletionStatus.COMPLETED_NO);

        // Let the J2EE container plugin check the registration, if present
        J2EEContainerPlugin j2eeContainer = getJ2EEContainerPlugin();

        try
        {
            // The container plugin may refuse with NO_PERMISSION, which is traced and passed on
            // before the cache is touched.
            if (j2eeContainer != null)
                j2eeContainer.checkRegister_value_factory(id);
        }
        catch (NO_PERMISSION np)
        {
            Trc.ffdc(np, CLASS, "register_value_factory:4076");
            throw np;
        }

        // Returns the factory replaced for this id, or null when none was registered.
        return (org.omg.CORBA.portable.ValueFactory) valueFactoryCache.put(id, factory);
    }

    /**
     * Unregister a factory for a custom marshaled value
     * type.
     *
     * @param id the repository id
     */
    @Override
    public void unregister_value_factory(String id)
    {
        if (id == null)
            throw new BAD_PARAM("repositoryID is null", 1330446337, CompletionStatus.COMPLETED_NO);

        // Let the J2EE container plugin check the removal, if present
        J2EEContainerPlugin j2eeContainer = getJ2EEContainerPlugin();

        try
        {
            if (j2eeContainer != null)
                j2eeContainer.checkUnregister_value_factory(id);
        }
        catch (NO_PERMISSION np)
        {
            Trc.ffdc(np, CLASS, "unregister_value_factory:4108");
            throw np;
        }

        // Removing an id that was never registered is an error, not a no-op.
        if (valueFactoryCache.remove(id) == null)
            throw new BAD_PARAM(id + " not in value factory cache", 1330446337, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Lookup the factory for a custom marshaled value type.
     *
     * @param repositoryID the repository id
     */
    @Override
    public org.omg.CORBA.portable.ValueFactory lookup_value_factory(
        String repositoryID)
    {

       // Try and retrieve the ValueFactory from the cache first
       ValueFactory factory = (ValueFactory)valueFactoryCache.get(repositoryID);
       // Only registered factories are cached; one found by repository id below is looked up again
       // on every call.
       if (factory != null)
            return factory;

        // Otherwise look the factory up from the repository id
        try
        {
            return com.ibm.rmi.util.Utility.getFactory(null, null, null, repositoryID );
        }
        catch( MARSHAL _ex )
        {
            Trc.ffdc(_ex, CLASS, "lookup_value_factory:4140");
            // A failed lookup is reported as BAD_PARAM, not MARSHAL.
            throw new BAD_PARAM(repositoryID+":"+_ex.toString(), 1330446337, CompletionStatus.COMPLETED_NO);
        }
    }

    /*
     * Get the IOR of the CodeBase servant for a partner
     */
    protected IOR getServantIOR(PartnerVersion partnerVersion)
    {
        Object servant = null;

        com.ibm.CORBA.iiop.ClientSubcontract clientSubcontract =
                (com.ibm.CORBA.iiop.ClientSubcontract)
                   getCodeBaseServant(partnerVersion)._get_delegate();
        return clientSubcontract.marshal();
    }

//  For partners that cannot use wchars, a separate CodeBase servant
//  is created from the one used for partners that can.

    @Override
    protected ObjectImpl
        getCodeBaseServant(
                           PartnerVersion partnerVersion )
    {

        // Two CodeBase servants exist: one for partners that cannot take wchars and one for those
        // that can. Each is created on first need with the first partner's version info and then
        // shared with later partners of the same group.
        if (!PartnerVersionUtil.useWChar(partnerVersion.getPartnerMajor(), partnerVersion.getPartnerMinor())) {
            if (servantOld == null) {

                servantOld = createCodeBaseServant(partnerVersion);
            }
            return servantOld;
        }
        if (servantNew == null) {
            servantNew = createCodeBaseServant(partnerVersion);
        }
        return servantNew;
    }

        private ObjectImpl createCodeBaseServant(
                PartnerVersion partnerVersion) {
        FVDCodeBaseImpl fvdCodeBase = new FVDCodeBaseImpl();
            fvdCodeBase.setPartnerVersion(partnerVersion.getPartnerMajor(),
                    partnerVersion.getPartnerMinor(),
                    partnerVersion.getPartnerExtended());
            CodeBase_Tie _cbt = new CodeBase_Tie(fvdCodeBase);
            // Connected through internalConnect, so with client callbacks the servant gets no
            // transport server profile.
            internalConnect(_cbt);
            return _cbt;
        }

        protected ObjectImpl servantOld = null;
        protected ObjectImpl servantNew = null;

    /*
     * Register an initial reference.
     */
    protected void register_initial_reference( String initialReferenceKey, org.omg.CORBA.Object initialReferenceValue )
        throws InvalidName
    {
        // InvalidName from the client is passed on; the initialize methods turn it into INTERNAL.
        initialReferenceClient.register_initial_reference( initialReferenceKey, initialReferenceValue );

    }

    // Implementation of PI methods

    // Map that stores the PolicyFactories, keyed by their PolicyType
    // (an Integer object).
    private Map policyFactories = Collections.synchronizedMap(new HashMap());

    /**
     * Register a new Portable Interceptor PolicyFactory for a PolicyType.
     *
     * @param policyType The PolicyType that this PolicyFactory will create.
     * @param policyFactory The new PolicyFactory being registered with the
     *                      ORB.
     *
     * @exception BAD_INV_ORDER A PolicyFactory is already registered for
     *                                  the PolicyType.
     */
    public void register_policy_factory(int policyType,
                                        PolicyFactory policyFactory)
    {
        // If there is already one registered for this PolicyType, throw
        // a BAD_INV_ORDER.
        Integer key = new Integer(policyType);
        // The check and the put are done under the map's own lock, so two registrations for the
        // same type cannot both succeed.
        synchronized (policyFactories)
        {
            if (policyFactories.containsKey(key))
            {
                throw new BAD_INV_ORDER(
                    "A PolicyFactory already exists for PolicyType " +
                    policyType, 1330446348,
                    CompletionStatus.COMPLETED_NO);
            }

            policyFactories.put(key, policyFactory);
        }
    }

    /**
     * Returns the registered PolicyFactory for a PolicyType.
     *
     * @param policyType The PolicyType for this PolicyFactory
     *
     * @return The registered PolicyFactory, or null if one does not exist.
     */
    public PolicyFactory get_policy_factory(int policyType)
    {
        Integer key = new Integer(policyType);
        return (PolicyFactory)policyFactories.get(key);
    }

    /**
     * This operation creates a new Policy object of the type specified by
     * the type parameter, with the value provided by the val argument.
     *
     * @param type The PolicyType that is being created.
     * @param val The Any value that is the initial state for the Policy.
     *
     * @return A newly created Policy initialized with a given value.
     *
     * @exception PolicyError If no PolicyFactory is registered for the type.
     */
    @Override
    public Policy create_policy(int type, Any val) throws PolicyError
    {
        checkState();
        // If there is not one registered for this PolicyType, throw
        // a PolicyError.
        Integer key = new Integer(type);
        // Per the PI rule, an unknown type is PolicyError with BAD_POLICY_TYPE, not a system
        // exception.
        if (!policyFactories.containsKey(key))
        {
            // The ORB has never heard of the PolicyType: BAD_POLICY_TYPE.
            throw new PolicyError("A PolicyFactory does not exist for " +
                                  "PolicyType " + type,
                                  org.omg.CORBA.BAD_POLICY_TYPE.value);
        }
        else
        {
            // Create the Policy!
            return ((PolicyFactory)policyFactories.get(key)).create_policy(type,
                                                                           val);
        }
    }

    // end Implementation of PI methods

    // CORBA INS support
    private INSRegistry insRegistry = null;

    /**
     * Publish a CORBA Object as an CORBA INS Service
     * Parameters:
     * @param name the name of the ins service to bind this object under
     * @param obj the object to publish
     */
    protected void publishINSService(String name,
                                      org.omg.CORBA.Object obj)
    {

        // LocalObjects are never published as INS services, and no error is raised.
        if (obj instanceof LocalObject)
        {
            return;
        }
        // The INS registry is created on first publish and handed to the subcontract registry so
        // lookups can find the published services.
        if (insRegistry == null)
        {
            insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB)this);
            ((com.ibm.rmi.SubcontractRegistry) getSubcontractRegistry()).setINSRegistry(insRegistry);
        }

        insRegistry.registerService(name, obj);
    }

    // Return the PMI Server plug-in if it exists
    public PMIPlugin getPMIServer()
    {
        // Same caching rule as getWLMPlugin: a null result is remembered only once the ORB has
        // left the ACTIVE state.
        if (checkedPMIPlugin) return pmiServer;

        int state = checkState(true);
        if (pluginRegistry != null) pmiServer = (PMIPlugin)pluginRegistry.getPlugin(PluginRegistry.PMI_PLUGIN);
        if (pmiServer != null || state > ACTIVE) checkedPMIPlugin = true;
        return pmiServer;
    }

    // Return the LSD plug-in if it exists
    public LSDPlugin getLSDPlugin()
    {
        // Same caching rule as getWLMPlugin; a missing plugin found while still initializing is
        // looked up again next time.
        if (checkedLSDPlugin) return lsdPlugin;

        int state = checkState(true);
        if (pluginRegistry != null) lsdPlugin = (LSDPlugin)pluginRegistry.getPlugin(PluginRegistry.LSD_PLUGIN);
        if (lsdPlugin != null || state > ACTIVE) checkedLSDPlugin = true;
        return lsdPlugin;
    }

    public J2EEContainerPlugin getJ2EEContainerPlugin()
    {
        // Same caching rule as getWLMPlugin. register_value_factory and unregister_value_factory
        // call this, so it may run during initialization.
        if (checkedJ2EEPlugin) return j2EEPlugin;

        int state = checkState(true);
        if (pluginRegistry != null) j2EEPlugin = (J2EEContainerPlugin)pluginRegistry.getPlugin(PluginRegistry.J2EE_CONTAINER_PLUGIN);
        if (j2EEPlugin != null || state > ACTIVE) checkedJ2EEPlugin = true;
        return j2EEPlugin;
    }

    private PMIPlugin pmiServer;
    private LSDPlugin lsdPlugin;
    private WLMPlugin fWLMPlugin;
    private J2EEContainerPlugin j2EEPlugin;

    private boolean checkedPMIPlugin = false;
    private boolean checkedLSDPlugin = false;
    private boolean checkedWLMPlugin = false;
    private boolean checkedJ2EEPlugin = false;

    // This method allows a plug-in object to be retrieved
    // given the name of that plug-in.
    @Override
    public Plugin getPlugin(String pluginName)
    {
        // A NOTREADY ORB throws here; a null registry gives null.
        checkState();
        if (pluginRegistry == null)
            return null;

        return pluginRegistry.getPlugin(pluginName);
    }

    // This method returns all plug-ins registered for an interface name.
    @Override
    public Plugin[] getPlugins(String interfaceName)
    {
        checkState();
        if (pluginRegistry == null)
            return null;

        return pluginRegistry.getPlugins(interfaceName);
    }

    // This method allows the list of all plug-ins to be retrieved.
    @Override
    public Plugin[] getPlugins()
    {
        checkState();
        if (pluginRegistry == null)
            return null;

        return pluginRegistry.getPlugins();
    }

    /**
     * Static, so the marker is per thread across all ORB instances; callers must clear it after
     * the invocation.
     */
    private static ThreadLocal proxyInvoke = new ThreadLocal();

    public void setProxyServantInvoke(ServantObject servantObject)
    {
        proxyInvoke.set(servantObject);
    }

    public ServantObject getProxyServantInvoke()
    {
        return (ServantObject)proxyInvoke.get();
    }
    public void clearProxyServantInvoke()
    {
        proxyInvoke.set(null);
    }

    // Maps values of the deprecated sendCodeSetContext property to
    // SendConnectionContexts values
    private static HashMap sendConnectionContextsMap = null;
    static {
        // Maps the old sendCodeSetContext values to SendConnectionContexts values; any other old
        // value has no mapping and is dropped with a warning.
        if (sendConnectionContextsMap == null){
            sendConnectionContextsMap = new HashMap();
            sendConnectionContextsMap.put("true", "always");
            sendConnectionContextsMap.put("false", "once");
        }
    }

    // Integer representation of the internal state of the ORB
    private int orbState = NOTREADY;
    /**
     * States move forward in value order; getWLMPlugin and similar use "state > ACTIVE" to mean
     * initialization is over.
     */
    public static final int NOTREADY    = 0; // Constructed, unconfigured
    public static final int ACTIVE      = 1; // ORB is being initialized
    public static final int INITIALIZED = 2; // ORB plugins have been initialized and are ready for use
    public static final int SHUTDOWN    = 3;
    public static final int INACTIVE    = 4; // ORB has been shut down
    public static final int DESTROYED   = 5; // ORB has been destroyed

    protected void setState(int state)
    {
        orbState = state;
    }

    public int getState()
    {
        return orbState;
    }


    // Check that the ORB is usable; throws if not
    protected void checkState()
    {
        checkState(false);
    }


    // Check the state of the ORB; a shut down ORB is accepted if ok is true
    protected int checkState(boolean ok)
    {
        int state = getState();
        switch(state)
        {
            case NOTREADY:
                 throw new BAD_INV_ORDER("ORB has not been initialized", 1229123845, CompletionStatus.COMPLETED_NO);
            case INACTIVE:
                if (!ok)
                   throw new BAD_INV_ORDER("ORB has been shut down", 1330446340, CompletionStatus.COMPLETED_NO);
                break;
            case DESTROYED:
                throw new OBJECT_NOT_EXIST("ORB has been destroyed", 1229126692, CompletionStatus.COMPLETED_NO);
            default:
                break;
        }
        return state;
    }

    @Override
    public SubcontractRegistry getSubcontractRegistry()
    {
        return subcontractRegistry;
    }

    @Override
    protected abstract ClientGIOP getClientGIOP();
    @Override
    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream();
    @Override
    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream (int bufferSize, int fragmentSize);
    protected abstract IIOPOutputStream newOutputStream(Connection conn);

    @Override
    protected abstract CDRInputStream newInputStream (byte buf[], int size);
    @Override
    protected abstract CDRInputStream newInputStream (byte buf[], int size, int charCodeSet, int wCharCodeSet);
    @Override
    protected abstract CDRInputStream newInputStream (byte buf[], int size, boolean isLittleEndian);
    @Override
    protected abstract CDRInputStream newInputStream (byte buf[], int size, boolean isLittleEndian, int charCodeSet, int wCharCodeSet);
}
