package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.rmi.SubcontractRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Bootstrap client for initial references in SINO mode. Every public entry point returns null or
 * throws InvalidName when the ORB is not a SINO client.
 */
public class InitialNamingClient {

    // an URL to services file on the web
    private URL servicesURL = null;

    // cached array of initial service names
    private String listOfInitialServices[];

    // cached set of resolved initial references
    private java.util.Properties resolvedInitialReferences = null;

    // The ORB we are part of.
    protected ORB orb;

    protected InitialNamingClient(ORB orb) {
        this.orb = orb;
    }

    /**
     * The URL is stored only in SINO mode. Set it before the first lookup, because both the
     * properties cache and the service list are filled once and never reloaded.
     */
    void setServicesURL(URL servicesURL) {
        if (orb.isSINOClient()) {
            this.servicesURL = servicesURL;
        }

    } // If not in SINO mode is a noop.

    URL getServicesURL() {
        return servicesURL;
    }

    /**
     * Non-SINO callers get null rather than an empty array, so they must check for null.
     */
    String[] list_initial_services() {
        if (orb.isSINOClient()) {
            return cachedServices();
        }

        return null;

    } // Return null if not in SINO mode.

    /**
     * Builds the cache on first use. With no services URL the cache starts empty and is later
     * filled by cachedInitialReferences with IORs fetched from the bootstrap host.
     */
    private synchronized java.util.Properties getInitialReferenceCache() {
        if (resolvedInitialReferences == null) {
            // cache not initialized, load now
            java.util.Properties props = new java.util.Properties();
            if (servicesURL != null) {
                // there is a services url, get data from there
                try {
                    // A read failure becomes COMM_FAILURE and the cache stays null, so the next
                    // call tries the URL again.
                    try (InputStream d = servicesURL.openConnection().getInputStream()) {
                        props.load(d);
                    }
                } catch (IOException ex) {
                    ORBRas.orbTrcLogger.exception(4104L, this,
                                                  "getInitialReferenceCache:144", ex);
                    throw new org.omg.CORBA.COMM_FAILURE(ex.toString(), 1229124376, CompletionStatus.COMPLETED_NO);
                }
            }
            // The cache is assigned only after a successful load, so a half-read file is never
            // cached.
            resolvedInitialReferences = props;
        }
        return resolvedInitialReferences;
    }

    /*
     * Loads the list of initial services into the local cache
     *
     * The list of initial services is determined as follows: 
     *    1) If using a services URL, then the list of services is determined
     * from the initial references in the resolved services URL. 
     *    
     * 2) If not using a services URL, the list of services is obtained via an
     * invocation of list at the bootstrap host.
     */
    private String[] cachedServices() {
        // This check is not synchronized, so two threads may both build the list. The last write
        // wins, and both results come from the same source.
        if (listOfInitialServices == null) {
            String[] initialServices = null;
            // if the services have not been cached and
            // there is a services url, get the services from it.
            if ((initialServices == null) && (servicesURL != null)) {
                java.util.Properties props = getInitialReferenceCache();

                // Locks the Properties object while copying its keys. The array is sized from
                // props.size(), so no put may happen between the size read and the enumeration.
                synchronized (props) {
                    String[] retval = new String[props.size()];
                    Enumeration e = props.keys();
                    int i = 0;
                    while (e.hasMoreElements()) {
                        retval[i] = (String) e.nextElement();
                        i++;
                    }
                    initialServices = retval;
                }
            } else { // no services file, ask bootstrap host
                // With no services URL, the list comes from a remote "list" call to the ORB
                // initial host and port.
                initialServices = getInitialServices(orb.getORBInitialHost(),
                                                     orb.getORBInitialPort());
            }
            listOfInitialServices = initialServices;
        }

        return listOfInitialServices;
    }

    /**
     * Sends "list" to the bootstrap object. The reply is a long count followed by that many
     * strings. For example, count 2 followed by "NameService" and "RootPOA" gives a two-element
     * array.
     */
    private String[] getInitialServices(String host, int port) {
        String[] retval = null;

        ClientSubcontract c = getInitialRep(host, port);

        ObjectImpl o = new _ObjectStub();
        o._set_delegate(c);
        ClientRequest req = c.createRequest(o, "list", false);

        try {
            ClientResponse rsp = c.invoke(req);
            if (rsp.isSystemException()) {
                // A system exception in the reply is rethrown here and reaches the caller
                // unchanged.
                throw rsp.getSystemException();
            }

            int len = rsp.read_long();
            retval = new String[len];
            for (int i = 0; i < len; i++) {
                retval[i] = rsp.read_string();
            }
        } catch (RemarshalException ex) {
            // A RemarshalException retries the whole request with a fresh subcontract. The retries
            // have no limit, so the recursion depth depends on how many remarshals occur.
            return getInitialServices(host, port);
        }

        return retval;
    }

    /**
     * All bootstrap requests target this one fixed SINO object key.
     */
    private static final ObjectKey initialKey = ObjectKey.getSINOKey();

    private ClientSubcontract getInitialRep(String host, int port) {
        IOR ior = com.ibm.CORBA.iiop.ORB.createBootstrapIOR((com.ibm.CORBA.iiop.ORB) orb,
                                                                               host, port, initialKey);
        // The profile minor version is forced to 0 before the subcontract is chosen from the IOR.
        ior.getProfile().setMinor((byte) 0);
        return ((SubcontractRegistry) orb.getSubcontractRegistry())
                        .getClientSubcontract(ior);
    }

    org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        if (orb.isSINOClient()) {
            return cachedInitialReferences(id);
        } else {
            throw new InvalidName(id);
        }
    }

    /**
     * Sends "get" with the id to the bootstrap object at host:port. It may return null, and it
     * retries on remarshal the same way as getInitialServices.
     */
    private org.omg.CORBA.Object resolve(String id, String host, int port) {
        ClientSubcontract c = getInitialRep(host, port);

        ObjectImpl o = new _ObjectStub();
        o._set_delegate(c);
        ClientRequest req = c.createRequest(o, "get", false);

        req.write_string(id);

        ClientResponse rsp;
        try {
            rsp = c.invoke(req);
            if (rsp.isSystemException()) {
                throw rsp.getSystemException();
            }
            return rsp.read_Object();
        } catch (RemarshalException ex) {
            return resolve(id, host, port);
        }
    }

    /**
     * modifierAndPort must be "host:port" with a non-empty host. For example, "myhost:2809" gives
     * host "myhost" and port 2809. A leading ':' or a missing ':' throws DATA_CONVERSION minor
     * 1229124485.
     */
    private org.omg.CORBA.Object resolve_initial_references(String id, String modifierAndPort) throws InvalidName {
        int ix = modifierAndPort.indexOf(":");
        if (ix <= 0) {
            throw new org.omg.CORBA.DATA_CONVERSION("BAD_MODIFIER (1) ':' missing from modifier",
                                                    1229124485, CompletionStatus.COMPLETED_NO);
        }
        try {
            // Any failure here becomes DATA_CONVERSION minor 1229124486. That includes a
            // non-numeric port and an InvalidName from the lookup itself.
            int port = Integer.parseInt(modifierAndPort.substring(ix + 1, modifierAndPort.length()));

            return resolve_initial_references(id, modifierAndPort.substring(0, ix), port);

        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this,
                                          "resolve_initial_references:309", ex);
            throw new org.omg.CORBA.DATA_CONVERSION("BAD_MODIFIER (2)",
                                                    1229124486, CompletionStatus.COMPLETED_NO);
        }
    }

    /*
     * Resolves an object by obtaining a reference from the middleware.
     */
    protected org.omg.CORBA.Object resolve_initial_references(String id, String toHost, int toPort) throws InvalidName {
        if (!orb.isSINOClient())
            throw new InvalidName(toHost + ":" + toPort + "/" + id);

        // A null reply from the bootstrap host is reported as InvalidName, never returned.
        org.omg.CORBA.Object obj = resolve(id, toHost, toPort);
        if (obj == null) {
            throw new InvalidName("Unable to resolve initial references (1)");
        }
        return obj;
    }

    /*
     * Resolves an object by obtaining a reference from a local cache of
     * references. References are either loaded from a locally defined services
     * file or obtained from the middleware
     */
    private org.omg.CORBA.Object cachedInitialReferences(String id) throws InvalidName {

        // Lookup order: the cache first, then the bootstrap host only when no services URL exists.
        // With a services URL, ids not in the file are never fetched remotely.
        String ior = null;
        org.omg.CORBA.Object retVal = null;
        java.util.Properties props = getInitialReferenceCache();
        // either no services url, or is the id in the services url?
        ior = props.getProperty(id);
        if (ior == null && servicesURL == null) { // no services file, ask bootstrap host
            retVal = resolve(id, orb.getORBInitialHost(), orb.getORBInitialPort());
            // may be null but doesnt matter
            if (retVal != null) {
                // Stored as a stringified IOR so that cache entries have the same form as entries
                // loaded from the services file.
                ior = orb.object_to_string(retVal);
                // save in cache
                props.put(id, ior);
            }
        }

        // An empty property value counts as unresolved, as if the id were absent.
        if (ior == null || ior.length() == 0) {
            throw new InvalidName("Unable to resolve initial reference");
        }

        // A freshly resolved object is returned directly. Cached strings are converted back to
        // objects.
        if (retVal == null) {
            retVal = orb.string_to_object(ior);
        }

        return retVal;

    }

    /*
     * When using a remote bootstrap, the steps to obtaining an object reference are: 
     *    1) try each modifier in the list in turn.
     *     2) parse modifier validating the host name and port are okay.
     *     3) resolve the proxy for the remotely running bootstrap host.
     *     4) issue a resolve against the proxy obtained in step 3 and return
     * the reference.
     * 
     * NOTE: currently we only support the iiop method of resolution.
     */
    org.omg.CORBA.Object resolve_initial_references_remote(String id,
                                                           String modifierList[]) throws org.omg.CORBA.ORBPackage.InvalidName {
        org.omg.CORBA.Object result = null;
        Exception failureObj = null;

        if (!orb.isSINOClient()) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this,
                                          "resolve_initial_references_remote:404",
                                          "this ORB is not a SINO client, therefore resolve_initial_references_remote is not supported");
            throw new org.omg.CORBA.ORBPackage.InvalidName(id);
        }

        // Modifiers are tried in order until one resolves. Only the last failure is kept for
        // reporting.
        for (int i = 0; i < modifierList.length; i++) {
            String modifier;
            int port;
            try {
                // substring(0, 7) throws for entries shorter than 7 characters. The catch below
                // records that and moves on to the next entry.
                if (modifierList[i].substring(0, 7).toLowerCase().equals("iiop://")) {
                    modifier = modifierList[i].substring(7);
                } else {
                    failureObj = new org.omg.CORBA.BAD_PARAM("resolve_initial_references_remote() - Syntax of modifierList - Only iiop is currently supported",
                                                             1229124128,
                                                             CompletionStatus.COMPLETED_NO);
                    continue; // try next modifier in the list
                }

                // parse the modifier for the host and port
                int ix = modifier.indexOf(":");
                if (ix < 0) {
                    port = orb.getBootstrapPort();
                } else if (ix == 0) {
                    port = Integer.parseInt(modifier.substring(1));
                    modifier = orb.getBootstrapHost();
                } else {
                    port = Integer.parseInt(modifier.substring(ix + 1));
                    modifier = modifier.substring(0, ix);
                }
                result = resolve_initial_references(id, modifier, port);
                // we found the object, no need to continue looking
                if (result != null)
                    break;
            } catch (Exception ex) {
                // trap all to keep trying and catch in our failure object that we
                // pass to the user for the last failed modifier.
                ORBRas.orbTrcLogger.exception(4104L, this,
                                              "resolve_initial_references_remote:461", ex);
                failureObj = ex;
                continue;
            }
        }

        // We resolved an object
        if (result != null)
            return result;

        // An empty modifier list returns null rather than throwing.
        if (failureObj == null)
            return null;

        // Failures that are not InvalidName or SystemException are swallowed and give null.
        // NumberFormatException is one example.
        if (failureObj instanceof org.omg.CORBA.ORBPackage.InvalidName)
            throw (org.omg.CORBA.ORBPackage.InvalidName) failureObj;
        else if (failureObj instanceof org.omg.CORBA.SystemException)
            throw (org.omg.CORBA.SystemException) failureObj;
        else
            return null;
    }

    // Use the middleware to obtain all bootstrap names
    /*
     * When using a remote bootstrap, the steps to obtaining a list of service
     * names are: 1) try each modifier in the list in turn. 2)
     * parse modifier validating the host name and port are okay. 3) resolve the
     * proxy for the remotely running bootstrap host. 4) issue a list
     * against the proxy obtained in step 3 and return a list of names.
     * 
     * NOTE: currently we only support the iiop method of resolution.
     */
    String[] list_initial_services_remote(String modifierList[]) {
        // Mirrors resolve_initial_references_remote, but uses "list" instead of "get" and never
        // throws InvalidName.
        String result[] = null;
        Exception failureObj = null;

        if (!orb.isSINOClient()) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this,
                                          "list_initial_services_remote:509",
                                          "this ORB is not a SINO client, therefore list_initial_services_remote is not supported");
            return null;
        }

        for (int i = 0; i < modifierList.length; i++) {
            String modifier;
            int port;
            try {
                if (modifierList[i].substring(0, 7).toLowerCase().equals("iiop://")) {
                    modifier = modifierList[i].substring(7);
                } else {
                    failureObj = new org.omg.CORBA.BAD_PARAM("list_initial_services_remote() - Syntax of modifierList - Only iiop is currently supported",
                                                             1229126547,
                                                             CompletionStatus.COMPLETED_NO);
                    continue; // try next modifier in the list
                }

                int ix = modifier.indexOf(":");
                if (ix < 0) {
                    port = orb.getBootstrapPort();
                } else if (ix == 0) {
                    port = Integer.parseInt(modifier.substring(1));
                    modifier = orb.getBootstrapHost();
                } else {
                    port = Integer.parseInt(modifier.substring(ix + 1));
                    modifier = modifier.substring(0, ix);
                }
                result = getInitialServices(modifier, port);
                // we found the list, no need to continue looking
                if (result != null)
                    break;
            } catch (Exception ex) {
                // trap all to keep trying and catch in our failure object that we
                // pass to the user for the last failed modifier.
                ORBRas.orbTrcLogger.exception(4104L, this,
                                              "list_initial_services_remote:567", ex);
                failureObj = ex;
                continue;
            }
        }

        // We resolved a list
        if (result != null)
            return result;

        // We do not throw an Invalid Name if no list was found.
        if (failureObj instanceof org.omg.CORBA.SystemException)
            throw (org.omg.CORBA.SystemException) failureObj;
        else
            return null;

    }

}
