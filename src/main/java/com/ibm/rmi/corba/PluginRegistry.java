/*
 * Keeps the ORB's plugins and looks them up by interface name. Each prerequisite group loader
 * scans a list of class names and picks out only classes assignable to its two target types. It
 * removes those names from the list, instantiates each one, initializes it with the ORB and
 * registers it, then adds built-in defaults for any types still missing. loadPlugin does the same
 * for a single target type and returns the first match, while loadPlugins instantiates every name
 * left in its list. Each plugin is recorded in two parallel tables keyed by interface name, and
 * the getters read instanceTable to return the first instance, all instances for one interface, or
 * every distinct instance.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.SubcontractInit;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.channel.IIOPChannelPluginImpl;
import com.ibm.rmi.channel.giop.GIOPChannelPluginImpl;
import com.ibm.rmi.iiop.ThreadPoolImpl;
import com.ibm.rmi.transport.ReaderPoolImpl;
import com.ibm.rmi.transport.TCPTransport;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class
PluginRegistry
{
    /**
     * Maps an interface name to one String of the implementation class names registered under it,
     * in registration order and separated by spaces. The ensureDefault methods test it for null to
     * decide whether a default is needed, and pluginTable hands out this live table.
     */
    private Hashtable nameTable = new Hashtable();
    /**
     * Maps the same interface names as nameTable to a Vector of plugin instances in the same
     * order. addToTables creates each Vector with one element already in it, so a Vector found
     * here is never empty, which getElement relies on when it calls firstElement.
     */
    private Hashtable instanceTable = new Hashtable();

    /**
     * Passed, cast to com.ibm.CORBA.iiop.ORB, to every plugin's init, and read for the default
     * ThreadPool's size and timeout settings.
     */
    private ORB orb;

    /**
     * The type loadPrereqPluginsGroupTwo tests candidate classes against, alongside ThreadPool.
     */
    private static final Class subcontractClass = SubcontractInit.class;

    /**
     * This and the three constants below hold interface names, not implementation names, so they
     * can be passed to getPlugin or getPlugins, which read tables keyed by interface name.
     */
    public static final String LSD_PLUGIN =
        com.ibm.CORBA.iiop.LSDPlugin.class.getName();

    public static final String PMI_PLUGIN =
        com.ibm.CORBA.iiop.PMIPlugin.class.getName();

    public static final String WLM_PLUGIN =
        com.ibm.CORBA.iiop.WLMPlugin.class.getName();

    public static final String J2EE_CONTAINER_PLUGIN =
        com.ibm.CORBA.iiop.J2EEContainerPlugin.class.getName();

    /**
     * Loads nothing; both tables stay empty until a load or ensureDefault method runs.
     */
    public
    PluginRegistry(ORB orb)
    {
        this.orb = orb;
    }

    //----------------------------------------------------------------------
    // Loads the PMI and PropertyManager plugins from the given list,
    // removing them from it, ahead of the other plugins.
    //----------------------------------------------------------------------
    protected
    void
    loadPrereqPluginsGroupOne (List plugins)
    {
        try {

            // A null list throws here and is caught by the outer handler, so only the trace and
            // ensureDefaultPrereqsGroupOne still run.
            Iterator it = plugins.iterator();

            while (it.hasNext()) {

                // The cast sits outside the per-name try, so an element that is not a String ends
                // the whole scan through the outer catch, leaving the names after it unexamined.
                String cName = (String)it.next();

                try {

                    // A name whose class cannot be found stays in the list and is traced only when
                    // trace logging is on.
                    Class plugin = Util.loadClass(cName,null,null);

                    // Classes implementing neither type stay in the list untouched, for a later
                    // group loader or loadPlugins.
                    if( PMIPlugin.class.isAssignableFrom(plugin) ||
                        PropertyManager.class.isAssignableFrom (plugin) ) 
                    {

                        // Removal comes before instantiation, so a matching class whose
                        // newInstance or init fails is still gone from the list and no later
                        // loader retries it.
                        it.remove(); // successful load, remove from list.
                            
                        // A matching class that does not implement Plugin throws
                        // ClassCastException here; the Throwable handler traces it and the scan
                        // moves on to the next name.
                        Plugin piInstance = (Plugin)plugin.newInstance();
                        piInstance.init((com.ibm.CORBA.iiop.ORB)orb);
                        addToTables(piInstance);
                    }
                } catch (ClassNotFoundException exc) {
                    if(ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(
                            4112L,
                            this, "loadPrereqPluginsGroupOne:144", exc.toString());
                } catch (InstantiationException exc) {
                    ORBRas.orbTrcLogger.exception(
                        4104L,
                        this, "loadPrereqPluginsGroupOne:149", exc);
                } catch (IllegalAccessException exc) {
                    ORBRas.orbTrcLogger.exception(
                        4104L,
                        this, "loadPrereqPluginsGroupOne:154", exc);
                } catch (Throwable e) {

                    // ThreadDeath is rethrown so stopping the thread is not swallowed; any other
                    // failure affects only this one name.
                    if (e instanceof ThreadDeath)
                        throw (ThreadDeath)e;

                    ORBRas.orbTrcLogger.trace(
                        4104L,
                        this, "loadPrereqPluginsGroupOne:161",
                        e.toString(), e);

                }

            }

        } catch (Throwable e) {

            // Reached by ThreadDeath rethrown from the inner handler and by failures outside it,
            // such as the iterator or the String cast.
            if (e instanceof ThreadDeath)
                throw (ThreadDeath)e;

            ORBRas.orbTrcLogger.trace(
                4104L,
                this, "loadPrereqPluginsGroupOne:170",
                e.toString(), e);

        }

        // Runs after the scan whether or not the scan completed.
        ensureDefaultPrereqsGroupOne();
    }

    //----------------------------------------------------------------------
    // Loads the Subcontract and ThreadPool plugins from the given list,
    // removing them from it, then adds a default ThreadPool if none loaded.
    //----------------------------------------------------------------------
    protected
    void
    loadPrereqPluginsGroupTwo (List plugins)
    {
        try {

            Iterator it = plugins.iterator();

            while (it.hasNext()) {

                String cName = (String)it.next();

                try {

                    Class plugin = Util.loadClass(cName,null,null);

                    // A subtype of SubcontractInit or ThreadPool matches. Unlike loadPlugin,
                    // several matches may be loaded in one pass, each removed from the list.
                    if( subcontractClass.isAssignableFrom( plugin ) ||
                        ThreadPool.class.isAssignableFrom (plugin) ) 
                    {

                        it.remove(); // successful load, remove from list.
                            
                        Plugin piInstance = (Plugin)plugin.newInstance();
                        piInstance.init((com.ibm.CORBA.iiop.ORB)orb);
                        addToTables(piInstance);
                    }
                } catch (ClassNotFoundException exc) {
                    if(ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(
                            4112L,
                            this, "loadPrereqPluginsGroupTwo:203", exc.toString());
                } catch (InstantiationException exc) {
                    ORBRas.orbTrcLogger.exception(
                        4104L,
                        this, "loadPrereqPluginsGroupTwo:208", exc);
                } catch (IllegalAccessException exc) {
                    ORBRas.orbTrcLogger.exception(
                        4104L,
                        this, "loadPrereqPluginsGroupTwo:213", exc);
                } catch (Throwable e) {

                    if (e instanceof ThreadDeath)
                        throw (ThreadDeath)e;

                    ORBRas.orbTrcLogger.trace(
                        4104L,
                        this, "loadPrereqPluginsGroupTwo:220",
                        e.toString(), e);

                }

            }

        } catch (Throwable e) {

            if (e instanceof ThreadDeath)
                throw (ThreadDeath)e;

            ORBRas.orbTrcLogger.trace(
                4104L,
                this, "loadPrereqPluginsGroupTwo:229",
                e.toString(), e);

        }
        
        // Adds the default ThreadPool only when nothing is registered under the ThreadPool
        // interface name. A failure there throws INITIALIZE out of this method, unlike the
        // per-name failures above, which are only traced.
        ensureDefaultPrereqsGroupTwo();
    }

    //----------------------------------------------------------------------
    // Loads the Transport and ReaderPool plugins from the given list,
    // removing them from it, then adds defaults for any not loaded.
    //----------------------------------------------------------------------
    protected
    void
    loadPrereqPluginsGroupThree (List plugins)
    {
        try {

            Iterator it = plugins.iterator();

            while (it.hasNext()) {

                String cName = (String)it.next();

                try {

                    Class plugin = Util.loadClass(cName,null,null);

                    // Transport and ReaderPool subtypes match. Whether a default is added
                    // afterwards depends on the interface names addToTables recorded for the
                    // loaded classes.
                    if( Transport.class.isAssignableFrom( plugin ) ||
                        ReaderPool.class.isAssignableFrom( plugin ) ) 
                    {

                        it.remove(); // successful load, remove from list.
                            
                        Plugin piInstance = (Plugin)plugin.newInstance();
                        piInstance.init((com.ibm.CORBA.iiop.ORB)orb);
                        addToTables(piInstance);
                    }
                } catch (ClassNotFoundException exc) {
                    if(ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(
                            4112L,
                            this, "loadPrereqPluginsGroupThree:263",
                            exc.toString());

                } catch (InstantiationException exc) {
                    ORBRas.orbTrcLogger.exception(
                        4104L,
                        this, "loadPrereqPluginsGroupThree:268", exc);
                } catch (IllegalAccessException exc) {
                    ORBRas.orbTrcLogger.exception(
                        4104L,
                        this, "loadPrereqPluginsGroupThree:273", exc);
                } catch (Throwable e) {

                    if (e instanceof ThreadDeath)
                        throw (ThreadDeath)e;

                    ORBRas.orbTrcLogger.trace(
                        4104L,
                        this, "loadPrereqPluginsGroupThree:280",
                        e.toString(), e);

                }

            }

        } catch (Throwable e) {

            if (e instanceof ThreadDeath)
                throw (ThreadDeath)e;

            ORBRas.orbTrcLogger.trace(
                4104L,
                this, "loadPrereqPluginsGroupThree:289",
                e.toString(), e);

        }

        // Each default is checked on its own: a loaded Transport with no ReaderPool still gets
        // ReaderPoolImpl added.
        ensureDefaultPrereqsGroupThree();
    }

    //----------------------------------------------------------------------
    // Loads the IIOP and GIOP channel plugins from the given list,
    // removing them from it, then adds defaults for any not loaded.
    //----------------------------------------------------------------------
    protected
    void
    loadPrereqPluginsGroupFour (List plugins)
    {
        try {

            Iterator it = plugins.iterator();

            while (it.hasNext()) {

                String cName = (String)it.next();

                try {

                    Class plugin = Util.loadClass(cName,null,null);

                    // A class implementing both channel interfaces is loaded once and is
                    // registered under both names if some class in its hierarchy declares both.
                    if( IIOPChannelPlugin.class.isAssignableFrom( plugin ) ||
                        GIOPChannelPlugin.class.isAssignableFrom (plugin) ) 
                    {

                        it.remove(); // successful load, remove from list.
                            
                        Plugin piInstance = (Plugin)plugin.newInstance();
                        piInstance.init((com.ibm.CORBA.iiop.ORB)orb);
                        addToTables(piInstance);
                    }
                } catch (ClassNotFoundException exc) {
                    if(ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(
                            4112L,
                            this, "loadPrereqPluginsGroupFour:322",
                            exc.toString());

                } catch (InstantiationException exc) {
                    ORBRas.orbTrcLogger.exception(
                        4104L,
                        this, "loadPrereqPluginsGroupFour:328", exc);
                } catch (IllegalAccessException exc) {
                    ORBRas.orbTrcLogger.exception(
                        4104L,
                        this, "loadPrereqPluginsGroupFour:333", exc);
                } catch (Throwable e) {

                    if (e instanceof ThreadDeath)
                        throw (ThreadDeath)e;

                    ORBRas.orbTrcLogger.trace(
                        4104L,
                        this, "loadPrereqPluginsGroupFour:341",
                        e.toString(), e);

                }

            }

        } catch (Throwable e) {

            if (e instanceof ThreadDeath)
                throw (ThreadDeath)e;

            ORBRas.orbTrcLogger.trace(
                4104L,
                this, "loadPrereqPluginsGroupFour:351",
                e.toString(), e);

        }

        // Adds IIOPChannelPluginImpl or GIOPChannelPluginImpl for whichever channel interface is
        // still unregistered.
        ensureDefaultPrereqsGroupFour();
    }


    /**
     * Loads the first name in the list whose class is assignable to targetPiClass, removes it,
     * initializes and registers it, and returns the instance; names after it, including other
     * matches, stay in the list. If that match fails in newInstance or init, it is still removed
     * and the scan goes on to the next name. For example, with names [A, T1, T2] where T1 and T2
     * implement the target, T1 is returned and the list becomes [A, T2]. Returns null when nothing
     * matched or the list could not be scanned.
     */
    protected 
    Plugin
    loadPlugin (List plugins, Class targetPiClass)
    {
        try {

            Iterator it = plugins.iterator();

            while (it.hasNext()) {
        
                // Get this plugin class name
                String cName = (String)it.next();

                try {

                    // Load the plugin class
                    Class plugin = Util.loadClass(cName,null,null);

                    if (targetPiClass.isAssignableFrom(plugin)) {

                        // successful load, remove from list.
                        it.remove();

                        // Create an instance of this Plugin.
                        Plugin piInstance = (Plugin)plugin.newInstance();

                        // Initialize the Orb Plugin with the ORB instance.
                        piInstance.init((com.ibm.CORBA.iiop.ORB)orb);

                        // register this Plugin in the tables under
                        // every interface it implements.
                        addToTables(piInstance);

                        // Returning here ends the scan at the first successful match.
                        return piInstance;
                    }

                } catch (ClassNotFoundException exc) {
                    if(ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(
                            4112L,
                            this, "loadPlugin:385", exc.toString());

                } catch (InstantiationException exc) {
                    ORBRas.orbTrcLogger.exception(
                        4104L,
                        this, "loadPlugin:390", exc);
                } catch (IllegalAccessException exc) {
                    ORBRas.orbTrcLogger.exception(
                        4104L,
                        this, "loadPlugin:395", exc);
                } catch (Throwable e) {

                    if (e instanceof ThreadDeath)
                        throw (ThreadDeath)e;

                    ORBRas.orbTrcLogger.trace(
                        4104L,
                        this, "loadPlugin:402",
                        e.toString(), e);

                }

            }
            

        } catch (Throwable e) {

            if (e instanceof ThreadDeath)
                throw (ThreadDeath)e;

            ORBRas.orbTrcLogger.trace(
                4104L,
                this, "loadPlugin:411", e.toString(), e);

        }

        return null;
    }

    
    //---------------------------------------------------------------------
    // Attempts to load all remaining Plugins named in the given list,
    // removing from the list those whose classes load.
    //---------------------------------------------------------------------
    protected
    void
    loadPlugins (List plugins)
    {

        try {

            Iterator it = plugins.iterator();
        
            while (it.hasNext()) {
        
                // Get this plugin class name
                String cName = (String)it.next();

                try {

                    // Load the plugin class
                    Class plugin = Util.loadClass(cName,null,null);
                                            
                    // successful load, remove from list.
                    it.remove();
                                                                                                                             
                    // Create an instance of this Plugin.
                    Plugin piInstance = (Plugin)plugin.newInstance();
            
                    // Initialize the Orb Plugin with the ORB instance.
                    piInstance.init((com.ibm.CORBA.iiop.ORB)orb);
                                                            
                    // register this Plugin in the tables under
                    // every interface it implements.
                    addToTables(piInstance);
        
                } catch (ClassNotFoundException exc) {
                    // A missing class is only traced, and its name stays in the list after this
                    // method returns.
                    if(ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(
                            4112L,
                            this, "loadPlugins:438", exc.toString());
                } catch (InstantiationException exc) {
                    // Instantiation and access errors are logged but, unlike the catch-all below,
                    // do not stop the remaining names from loading.
                    ORBRas.orbTrcLogger.exception(
                        4104L,
                        this, "loadPlugins:443", exc);
                } catch (IllegalAccessException exc) {
                    ORBRas.orbTrcLogger.exception(
                        4104L,
                        this, "loadPlugins:448", exc);
                } catch (Throwable e) {

                    if (e instanceof ThreadDeath)
                        throw (ThreadDeath)e;

                    ORBRas.orbTrcLogger.trace(
                        4104L,
                        this, "loadPlugins:455",
                        e.toString(), e);

                    // Any other failure, such as a class that is not a Plugin or an init that
                    // throws, aborts loading. This INITIALIZE leaves the inner try, and the outer
                    // handler rethrows it, so the remaining names, ensureDefaults and the final
                    // trace are all skipped.
                    throw new INITIALIZE("Unable to load plugins", 
                                            1229124868, CompletionStatus.COMPLETED_NO);
                }

            }

        } catch (Throwable e) {

            if (e instanceof ThreadDeath)
                throw (ThreadDeath)e;
            // the INITIALIZE of a plugin that failed above ends the ORB's initialization
            if (e instanceof INITIALIZE)
                throw (INITIALIZE)e;

            // Other failures outside the per-name try, such as a null list, are only traced, and
            // the method still finishes below.
            ORBRas.orbTrcLogger.trace(
                4104L,
                this, "loadPlugins:468", e.toString(), e);

        }

        // ensure that these plugins implements some properties that we _need_.
        ensureDefaults();
        // Dumps nameTable, so the trace shows each interface with the implementation class names
        // registered under it.
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(
                8208L,
                this, "loadPlugins:476",
                "All plugins:", nameTable.toString());
    }


    /**
     * Registers the plugin under each interface named in an implements clause of its class or any
     * superclass. getInterfaces returns only directly declared interfaces. So if the class
     * declares X and X extends Y, the plugin is found under X but not Y unless some class in its
     * chain also names Y.
     */
    private void
    addToTables (Plugin plugin)
    {

        // the name recorded for this plugin is its implementation class name.
        Class cls                 = plugin.getClass();                          
        // nameTable lists this implementation name. Registering the same class twice appends the
        // name twice and stores both instances.
        String key                = cls.getName();

        // Create a Hashtable containing the names of all interfaces 
        // this class implements.  We want to add this plugin to the
        // list of uses in the plugin table if it implements an
        // interface.
        Hashtable candidateIfaces = new Hashtable();
        
        // Keying by interface name collapses an interface declared at several levels into one
        // entry, so the plugin is added once per interface; the class stored as the value is never
        // read.
        while (cls != null) {
            Class[] interfaces = cls.getInterfaces();

            for (int i = 0; i < interfaces.length; i++) 
                candidateIfaces.put(interfaces[i].getName(), cls);
                    
            // The walk ends after Object, whose superclass is null.
            cls = cls.getSuperclass();
        }

        // The Hashtable's key order is unspecified, but each interface's own entry depends only on
        // the order plugins are registered.
        Enumeration ifaceKeys = candidateIfaces.keys();

        while (ifaceKeys.hasMoreElements()) {

            String ifaceKey = (String)ifaceKeys.nextElement();
        
            String oldPropertyLine = (String)nameTable.get(ifaceKey);
        
            if (oldPropertyLine == null) {

                // If there is currently no list of implementations
                // for this interface, create and add one.
                nameTable.put(ifaceKey, key);
                    
                // We need to add this plugin to the Vector
                // in the instance table associated with
                // this interface.
                Vector v = new Vector();
                v.addElement(plugin);
                    
                instanceTable.put(ifaceKey, v);

            } else {

                // Append this plugin's name to the name table entry
                // for this interface.
                nameTable.put(ifaceKey, oldPropertyLine + ' ' + key);

                // Add this plugin to the instance table vector.
                Vector v = (Vector)instanceTable.get(ifaceKey);
        
                if (v != null)
                    v.addElement(plugin);

            }

        }

    }


    /**
     * Returns the live nameTable, not a copy. Entries a caller adds or removes change which
     * defaults the ensureDefault methods add and what later registrations append to.
     */
    public 
    Hashtable
    pluginTable () 
    {
        return nameTable;
    }


    /**
     * Returns the earliest-registered plugin under the interface name key, or null when none is
     * registered.
     */
    public
    Plugin
    getElement(String key)
    {
        Plugin plugin = null;

        try {
            Vector vector = (Vector)instanceTable.get(key);
            if (vector != null)
                plugin = (Plugin)vector.firstElement();
        } catch(Throwable t) {

            if (t instanceof ThreadDeath)
                throw (ThreadDeath)t;

            ORBRas.orbTrcLogger.trace(
                4104L,
                this, "getElement:567", t.toString(), t);

        }

        return plugin;
    }


    /**
     * Returns the live Vector from instanceTable, so changing it changes the registry. When the
     * key is absent, a fresh empty Vector that is not stored is returned, so callers never get
     * null.
     */
    protected
    Vector
    getVector(String key)
    {
        Vector result = null;

        try {
            result = (Vector)instanceTable.get(key);
        } catch(Throwable t) {

            if (t instanceof ThreadDeath)
                throw (ThreadDeath)t;

            ORBRas.orbTrcLogger.trace(
                4104L,
                this, "getVector:585", t.toString(), t);

        }

        if (result == null)
            result = new Vector();

        return result;
    }


    /**
     * Has no body, so group one never supplies defaults for PMI or PropertyManager.
     */
    private
    void 
    ensureDefaultPrereqsGroupOne()
    {
    }


    /**
     * Builds a ThreadPoolImpl only when no plugin is registered under the ThreadPool interface
     * name. It sets the pool's min and max size, inactivity timeout and growable flag from the ORB
     * before init and registration.
     */
    public 
    void     
    ensureDefaultPrereqsGroupTwo()
    {
        if (nameTable.get(ThreadPool.class.getName()) == null) {
            try {
                ThreadPoolImpl threadPool = new ThreadPoolImpl();

                threadPool.setMinPoolSize(orb.getThreadPoolMinSize());
                threadPool.setMaxPoolSize(orb.getThreadPoolMaxSize());
                threadPool.setInactivityTimeout(orb.getThreadPoolTimeOut());
                threadPool.setGrowable(orb.getThreadPoolIsGrowable());

                threadPool.init((com.ibm.CORBA.iiop.ORB)orb);
                addToTables(threadPool);
            } catch(Throwable t) {

                if (t instanceof ThreadDeath)
                    throw (ThreadDeath)t;

                ORBRas.orbTrcLogger.trace(
                    4104L,
                    this,
                    "ensureDefaultPrereqsGroupTwo:626",
                    t.toString(), t);

                // Any failure while building the default pool is traced and then ends ORB
                // initialization with INITIALIZE and COMPLETED_NO.
                throw new INITIALIZE(
                        "Default Prereq Plugins (2) ThreadPool error", 
                        1229124868, CompletionStatus.COMPLETED_NO);

            }
        }
    }


    /**
     * Checks Transport and ReaderPool separately against nameTable. Either default failing throws
     * INITIALIZE, and a Transport failure prevents the ReaderPool check from running at all.
     */
    public 
    void     
    ensureDefaultPrereqsGroupThree()
    {

        // add default Transport implementations if none have been added yet
        if (nameTable.get(Transport.class.getName()) == null) {
            try {
                Plugin plugin = new TCPTransport();
                plugin.init ((com.ibm.CORBA.iiop.ORB)orb);
                addToTables(plugin);
            } catch(Throwable t) {

                if (t instanceof ThreadDeath)
                    throw (ThreadDeath)t;

                ORBRas.orbTrcLogger.trace(
                    4104L,
                    this,
                    "ensureDefaultPrereqsGroupThree:654",
                    t.toString(), t);

                throw new INITIALIZE(
                        "Default Prereq Plugins (3) TCPTransport error", 
                        1229124868, CompletionStatus.COMPLETED_NO);

             }
        }

        // add default ReaderPool implementation if none has been added yet
        if (nameTable.get(ReaderPool.class.getName()) == null) {
            try {
                Plugin plugin = new ReaderPoolImpl();
                plugin.init ((com.ibm.CORBA.iiop.ORB)orb);
                addToTables(plugin);
            } catch(Throwable t) {

                if (t instanceof ThreadDeath)
                    throw (ThreadDeath)t;

                ORBRas.orbTrcLogger.trace(
                    4104L,
                    this,
                    "ensureDefaultPrereqsGroupThree:675",
                    t.toString(), t);

                throw new INITIALIZE(
                        "Default Prereq Plugins (2) ReaderPool error", 
                        1229124868, CompletionStatus.COMPLETED_NO);

             }
        }
        
    }


    /**
     * Mirrors group three for the IIOP and GIOP channel interfaces. Both failures carry the same
     * message text, so only the trace entry tells them apart.
     */
    public 
    void     
    ensureDefaultPrereqsGroupFour()
    {

        // add default IIOPChannelFramework implementation if none have been added yet
        if (nameTable.get(IIOPChannelPlugin.class.getName()) == null) {
            try {
                Plugin plugin = new IIOPChannelPluginImpl();
                plugin.init ((com.ibm.CORBA.iiop.ORB)orb);
                addToTables(plugin);
            } catch(Throwable t) {

                if (t instanceof ThreadDeath)
                    throw (ThreadDeath)t;

                ORBRas.orbTrcLogger.trace(
                    4104L,
                    this,
                    "ensureDefaultPrereqsGroupFour:702",
                    t.toString(), t);

                throw new INITIALIZE(
                        "Default Prereq Plugins (4) CFW Transport error", 
                        1229124868, CompletionStatus.COMPLETED_NO);

             }
        }

        // add default GIOPChannelFramework implementation if none has been added yet
        if (nameTable.get(GIOPChannelPlugin.class.getName()) == null) {
            try {
                Plugin plugin = new GIOPChannelPluginImpl();
                plugin.init ((com.ibm.CORBA.iiop.ORB)orb);
                addToTables(plugin);
            } catch(Throwable t) {

                if (t instanceof ThreadDeath)
                    throw (ThreadDeath)t;

                ORBRas.orbTrcLogger.trace(
                    4104L,
                    this,
                    "ensureDefaultPrereqsGroupFour:721",
                    t.toString(), t);

                throw new INITIALIZE(
                        "Default Prereq Plugins (4) CFW Transport error", 
                        1229124868, CompletionStatus.COMPLETED_NO);
             }
        }
        
    }

    /**
     * Has no body, so loadPlugins adds no defaults after its scan.
     */
    private
    void
    ensureDefaults()
    {

    }

    /**
     * The key is an interface name, not an implementation class name.
     */
    public Plugin getPlugin(String interfaceName) {
        // Delegates to getElement, so it returns the earliest-registered implementation, or null.
        return getElement(interfaceName);
    }

    /**
     * Copies the Vector into a new array, so changing the array leaves the registry untouched; an
     * unknown name yields a zero-length array.
     */
    public Plugin[] getPlugins(String interfaceName) {
	Vector tmpVector = getVector(interfaceName);
	
	int size = tmpVector.size();
	
	Plugin[] plugins = new Plugin[size];
	
	for(int i = 0; i < size; i++) {
	    plugins[i] = (Plugin)tmpVector.elementAt(i);
	}

	return plugins;
    }

    /**
     * Gathers every instance from all interfaces into a HashSet, so a plugin registered under
     * several interfaces appears once, by its equals and hashCode. The array follows HashSet
     * iteration order, not registration order.
     */
    public Plugin[] getPlugins() {
	HashSet allPlugins = new HashSet();

	for(Iterator i = instanceTable.values().iterator(); i.hasNext();) {
	    Object vector = i.next();
	    allPlugins.addAll((Vector)vector);
	}
	
	return (Plugin[]) allPlugins.toArray(new Plugin[0]);
    }
}
